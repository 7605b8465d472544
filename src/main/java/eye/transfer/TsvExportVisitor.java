/*
 * Writes an EyeTable's rows as tab-separated text, one line per row. run captures the column types
 * and walks the rows, emitRow puts tabs between cells, and emitColumnValue encodes each cell by
 * its column type. Null, list, date and boolean cells use the table's export tokens and "##" list
 * separators, the same forms TsvLoader reads back. The current row index is kept in a field so
 * cell errors can name and print the failing row.
 */
package eye.transfer;

import eye.util.DateUtil;
import eye.util.FileExportVisitor;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.collection.ArrayUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.List;

public class TsvExportVisitor extends FileExportVisitor {
	
	/**
	 * Column types captured by run; emitColumnValue indexes this by column, so run must set it
	 * before any cell is written.
	 */
	private List<EyeType> eyeTypes; 

	@Override
	public void addRow(Object x) {

	}
	
	/**
	 * Index of the row being written; it is a field so the error in emitColumnValue can report the
	 * row number and print the whole row.
	 */
	protected int rowIdx;
	
	/**
	 * Any String value is written verbatim whatever the column type, and a null is written as the
	 * table's null token; other values are encoded by column type. Any failure is rethrown as a
	 * UserException naming the value, column, type, class and row.
	 */
	protected void emitColumnValue(EyeTable table, Writer writer, Object[] row, int colIdx) throws IOException {
			try {
			EyeType type =  eyeTypes.get(colIdx);
			if ( row [colIdx] != null) {

				if (row[colIdx] instanceof String) {
					writer.append((row[colIdx].toString()));
				} else {
					switch (type) {
					case DateList:
						@SuppressWarnings("unchecked")
						List<Date> list = ((List) (row[colIdx]));
						// An empty date list writes the null token; a non-empty one writes its
						// dates joined by "##", so two dates become "d1##d2".
						if (list.size() == 0) {
							writer.append(table.exportNullToken);
						}
						for (int i = 0; i < list.size(); i++) {
							if (i > 0)
								writer.append("##");
							writer.append(DateUtil.serverFormat.format(list.get(i)));
						}
						break;
					case StringList:
						// String lists may arrive as arrays or as Lists; both are joined with
						// "##", and List elements pass through ObjectUtil.format first.
						if (row[colIdx] instanceof String[]) {
							String[] strings = ((String[])row[colIdx]);
							for (int i = 0; i < strings.length; i++) {
								if (i > 0)
									writer.append("##");
								writer.append(strings[i]);
							}
						} else {
							@SuppressWarnings("unchecked")
							List<String> stringList = ((List) (row[colIdx]));
							for (int i = 0; i < stringList.size(); i++) {
								if (i > 0)
									writer.append("##");
								String value = ObjectUtil.format(stringList.get(i));
								writer.append(value);
							}
						}
						break;
					case Date:
					case DateOnly:
						String result = DateUtil.serverFormat.format((row[colIdx]));
						writer.append(result);
						break;
					case DateTime:
						// DateTime cells are written as epoch milliseconds; for example, a Date at
						// 1000 ms writes "1000".
						Date date = (Date) row[colIdx];
						writer.append(date.getTime() + "");
						break;
					case Boolean:
						Boolean value = ((Boolean) row[colIdx]);
						if (value.booleanValue()) {
							writer.append(table.exportTrueToken);
						} else {
							writer.append(table.exportFalseToken);
						}
						break;
					default:
						writer.append(row[colIdx].toString());
					}
				}
			} else { // null
				writer.append(table.exportNullToken);
			}
			

		} catch (Throwable e) {
			throw new UserException(
				" could not parse " + row [colIdx] + " of column " + table.getColumnNames().get(colIdx) + 
				" with type " + table.getColumnTypes().get(colIdx) +
				" of class " + row[colIdx].getClass() +  " of row " + rowIdx + " with values \n"+ table.toPrettyStringRow(rowIdx, true)
				, e);
		}
	}

	/**
	 * Writes columns 0 to colLength-1 with a tab between them and none at the end; run adds the
	 * newline.
	 */
	protected void emitRow(EyeTable table, int colLength, Writer writer, Object[] row) throws IOException {
		for (int j = 0; j < colLength; j++) {
			if (j != 0)
				writer.append("\t");
			emitColumnValue(table, writer, row, j);
		}
	}

	@Override
	protected void run(EyeTable table) throws IOException {
		List<Object[]> accum = table.getRows();
		int colLength = getColSize();
		eyeTypes = table.getColumnTypes();
		
		if (accum.size() > 0) {
			Object[] row = accum.get(0);
			// Only the first row's width is checked, and only when assertions are enabled.
			assert row.length == colLength : "Column/Content mis-match:\n" + StringUtil.columns(20, table.getColumnNames()) + "\n" + StringUtil.columns(20, row);
		}
		
		Writer writer = getWriter();
		Object[] row = null;
		try {
			int rowCount = accum.size();
			for (rowIdx = 0; rowIdx < rowCount; rowIdx ++) { 
				row = accum.get(rowIdx);				
				emitRow(table, colLength, writer, row);
				writer.append("\n");
			}
			assert table.getRowCount() == rowCount;
		} catch (Throwable e) {
			// A UserException from emitColumnValue already carries column and row detail, so it
			// passes through; anything else is wrapped with the contents of the row at rowIdx.
			if (e instanceof UserException)
				throw e;
			
			String message = "While parsing " + ArrayUtil.toString(accum.get(rowIdx));
			throw new RuntimeException(message, e);
		}
	}

}
