package eye.util;

import eye.transfer.EyeTable;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

/** Writes a table as a file: a header line of column names, then the rows */
public abstract class FileExportVisitor {

	private Writer writer;
	private List<String> cols;

	public abstract void addRow(Object row);

	public void createHeader() throws IOException {
		for (int i = 0; i < getColSize(); i++) {
			if (i != 0)
				writer.append(FileDataInfo.ENTRY_SEP);
			writer.append(getCol(i));
		}
		writer.append("\n");
	}

	public String getCol(int i) {
		return cols.get(i);
	}

	public int getColSize() {
		return cols.size();
	}

	public Writer getWriter() {
		return writer;
	}

	public String runToString(EyeTable table) {
		StringWriter out = new StringWriter();
		writer = out;
		cols = table.getColumnNames();
		try {
			createHeader();
			run(table);
		} catch (IOException e) {
			throw ExceptionUtil.wrap(e);
		}
		return out.toString();
	}

	/** Writes the rows of the table */
	protected abstract void run(EyeTable table) throws IOException;
}
