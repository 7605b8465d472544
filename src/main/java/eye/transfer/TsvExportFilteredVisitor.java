/*
 * Writes tab-separated output holding only the column indexes given at construction, in that
 * order. The header takes each name from getCol and ENTRY_SEP, and each row emits only those cells
 * through emitColumnValue.
 */
package eye.transfer;

import eye.util.FileDataInfo;

import java.io.IOException;
import java.io.Writer;

/** export to tab, only certain columns */
public class TsvExportFilteredVisitor extends TsvExportVisitor {

	/**
	 * Indexes into the full table's columns; the order given is the output order.
	 */
	private final int cols[];

	public TsvExportFilteredVisitor(int... cols) {
		this.cols = cols;
	}

	@Override
	public void createHeader() throws IOException {
		Writer writer = getWriter();
		for (int k = 0; k < cols.length; k++) {
			int i = cols[k];
			if (k != 0) {
				writer.append(FileDataInfo.ENTRY_SEP);

			}
			writer.append(getCol(i));
		}
		writer.append("\n");

	}
	@Override
	protected void emitRow(EyeTable table, int colLength, Writer writer, Object[] row) throws IOException {
		for (int k = 0; k < cols.length; k++) {
			if (k != 0)
				writer.append("\t");
			emitColumnValue(table, writer, row, cols[k]);
		}
	}

}
