/*
 * Builds a read-only table with one row per input row, keyed by ticker id in the first column.
 * Each row is widened with that ticker's metadata columns (the ticker column itself dropped), a
 * sort-category column and a row-id column, plus extra columns for position tables. Rows are
 * indexed three ways: by row id through the row map, by ticker id through a multimap, and by
 * position in rows. copy rebuilds the ticker index for the copy.
 */
package eye.service.stock;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.transfer.ReadOnlyEyeTable;
import eye.util.logging.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class TickerTable extends ReadOnlyEyeTable
	{
	public Object[] spyRow;

	@Override
	public TickerTable copy()
		{
		// The copy gets its own multimap built from its own rows, so getByTicker on the copy
		// returns the copy's row arrays.
		TickerTable copy = (TickerTable) super.copy();
		copy.mapByTicker = HashMultimap.create();
		for (Object[] row : copy.rows)
			copy.mapByTicker.put((String) row[0], row);
		return copy;
		}

	/*
	 * table should have first column be the tickerId, remaining ones arbitrary.
	 */
	public TickerTable(EyeTable table, boolean positions)
		{
		hasPositions = positions;
		final boolean isPosition = SimPosUtil.isPosition(table);
		EyeTable tickers = TickerService.get().getTickerTable();
		// ticker table should have had the same rows more-or-less, and be first
		assert table.getColumnNames().get(0).equals("TickerId") : "Table is not expected format:"
				+ table.toPrettyString();
		assert getRowCount() == 0 || table.getRowCount() == table.getRow(0).length;

		// The input rows are merged first, and every loop below rewrites them in place.
		table.mergeInto(this);
		// copy columns from tickerTable without the symbol col (which we know to
		// be first)

		addColumnNamesAndTypes(tickers.getColumnNames().subList(1, tickers.getColumnNames().size()),
				tickers.getColumnTypes().subList(1, tickers.getColumnTypes().size()));

		addColumn("cat-index", EyeType.String);
		addColumn(TickerService.ROW_ID, EyeType.Integer);
		
		if(positions)
			{
			addColumn("weight", EyeType.Float);
			addColumn("position-type", EyeType.String);
			addColumn("Estimated Value", EyeType.String);
			}
		else if (isPosition)
			addColumn("average-yearly-returns", EyeType.Percent);
		
		// Placeholder metadata for tickers that neither lookup can find; its length must match the
		// ticker table's column count.
		Object[] missingRow = new Object[] { null, "unknown", null, null, "unknown", "unknown", "unknown", "unknown",
				"unknown", "unknown" };
		assert missingRow.length == tickers.getColumnCount() : "missing row:" + missingRow.length + " vs "
				+ tickers.getColumnCount();
		int rowIndex = 0;
		final int catIndex = findColumn("cat-index");
		final int idIndex = findColumn(TickerService.ROW_ID);
		setIndexCol(idIndex);
		HashMap<Integer, Object[]> rowMap = new HashMap<Integer, Object[]>();
		setRowMap(rowMap);
		for (Object[] row : rows)
			{
			String tickerName = (String) row[0];
			Object[] tickerRow = tickers.getRowById(tickerName);
			// Looks in the shared ticker table first and falls back to a per-ticker lookup; if
			// both miss, a warning is logged and the placeholder row is used.
			if (tickerRow == null)
				{
				tickerRow = TickerService.get().getTickerRow(tickerName);
				if (tickerRow == null)
					{
					Log.warning("Missing metadata for " + tickerName);
					tickerRow = missingRow;
					}
				}

			// The input values, the metadata values minus the ticker column, the category column
			// and the row id add up to row.length + tickerRow.length + 1. For example, 2 + 10 + 1
			// = 13, with room added for the position-only columns.
			int length = row.length + tickerRow.length + 1;
			if (hasPositions)
				length += 3;
			else if (isPosition)
				length +=1;
			
			assert row.length < idIndex;
			Object[] newRow = new Object[length];
			// Category and id are set before the copies; the asserts below check that neither copy
			// overwrites the id slot.
			newRow[catIndex] = "default sort";
			newRow[idIndex] = rowIndex;
			assert newRow[idIndex].equals(rowIndex) : newRow[idIndex]+" should equal "+rowIndex;
			
			
			System.arraycopy(row, 0, newRow, 0, row.length);
			assert newRow[idIndex].equals(rowIndex) : newRow[idIndex]+" should equal "+rowIndex;
			
			System.arraycopy(tickerRow, 1, newRow, row.length, tickerRow.length - 1);
			assert newRow[idIndex].equals(rowIndex) : newRow[idIndex]+" should equal "+rowIndex;

			// Keeps a reference to the row for this one ticker id in spyRow.
			if(tickerName.equals("s-SPY-20060203"))
				spyRow = newRow;
			
			assert newRow[idIndex].equals(rowIndex) : newRow[idIndex]+" should equal "+rowIndex;
			rowMap.put(rowIndex, newRow);
			mapByTicker.put(tickerName, newRow);
			// Replaces the merged row with the widened one at the same index.
			rows.set(rowIndex++, newRow);
			assert typeCheck(newRow);
			}

		if (getRowCount() != 0)
			{
			Object[] row = this.getRow(0);
			assert row.length == this.getColumnCount() : table.getName() + " has " + row.length
					+ " items when it needs " + this.getColumnCount() + " columns";
			}

		// Annual returns are filled in only after every row has its final width.
		if (isPosition)
			SimPosUtil.fillAnnualizedReturn(this);
		}

	/**
	 * Field initializers run before the constructor body, so this map exists when the constructor
	 * fills it. Several rows may share a ticker id; each is kept, since arrays compare by
	 * identity.
	 */
	private Multimap<String, Object[]> mapByTicker = HashMultimap.create();

	public boolean hasPositions;

	public Collection<Object[]> getByTicker(String id)
		{
		return mapByTicker.get(id);
		}

	public eye.service.stock.TickerService.Ticker getTicker(int row)
		{
		// Column 0 holds the ticker id, which is resolved through the ticker service.
		String tickerId = (String) getValueAt(row, 0);
		final TickerService tickerSrv = TickerService.get();
		return tickerSrv.getTickerById(tickerId);
		}

	}
