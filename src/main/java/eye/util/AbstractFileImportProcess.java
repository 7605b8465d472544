/*
 * Reads a delimited text file into a FileImportVisitor. A subclass's processTabFile opens the file
 * through createNewReader and turns each header entry into a column name with prepareColumn. After
 * updateEntry has filled the visitor's curRow, the subclass calls prepareToProcessRow once per
 * row. accum holds the entry being read, while the visitor holds rowPos, rowNum and the row array,
 * so both sides must reset them consistently. Each kept row passes to visitor.processRow, then
 * postProcessRow and validateRow, and failures are rethrown with the visitor's position text.
 */
package eye.util;

import eye.util.logging.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public abstract class AbstractFileImportProcess extends AbstractFileVisitorDelegate {
	/**
	 * Characters of the entry currently being read; createNewReader gives each file a fresh
	 * buffer.
	 */
	protected StringBuffer accum;

	/**
	 * Header column count; after each row, prepareToProcessRow clears this many slots of curRow.
	 */
	protected int maxSize;
	protected boolean inQuotes;

	protected int saveClock = 0;

	/** 
	 * Clears the state of the visitor.
	 */
	public void clear() {
		visitor.clear();
	}

	/**
	 * Must return a java.io.Reader that can be used to read the contents of the file represented by the given path. 
	 * @param newPath The pathname string for the file represented by the reader returned by this routine.
	 */
	public Reader createNewReader(String newPath) throws IOException {
		// Visitor state is cleared before opening, so nothing from a previous file carries over.
		clear();
		String encoding = determineEncoding(newPath);
		// The encoding is sniffed from newPath, but the stream and the length check both use
		// getPath(), the visitor's path.
		Reader reader = new InputStreamReader(new FileInputStream(getPath()), encoding);

		File file = new File(getPath());
		accum = new StringBuffer();
		// For an empty file the reader is closed and null is returned, so callers must check for
		// null and skip the file.
		if (file.length() == 0) {
			Log.info(newPath + " represents a 0 length file", "file");
			reader.close();
			return null;
		} else {
			return reader;
		}

	}

	public abstract void processTabFile(String newPath) throws IOException;

	/**
	 * Counts a processed line
	 */
	protected void bookkeeping() {
		visitor.codeLine++;
	}
  protected String determineEncoding(String filename) {
		Reader bogusReader = null;
		try {
			// A 0 byte among the first ten characters indicates UTF-16 data;
			// otherwise the file is treated as 8859_1.
			bogusReader = new InputStreamReader(new FileInputStream(filename), "8859_1");
			// At most ten characters are checked, and end of file returns -1, not 0, so a short
			// file falls through to 8859_1.
			for (int i=0; i < 10;i++) {
				int c = bogusReader.read();
				if (c == 0) return "UTF-16";
			}
			return "8859_1";
		} catch (Throwable t) {
			throw new RuntimeException("Unexpected File Import exception. Directory is" + new File(".").getAbsolutePath(), t);
		} finally {
			try {
				if (bogusReader != null) bogusReader.close();
		  } catch (IOException e) {
		  	throw new RuntimeException("Unexpected IO exception: ", e);
 		  }  
		}
	}

	protected void postProcessRow(Object newRow) {
		// Typically this method is overridden, but not necessarily so.
	}

	protected void prepareColumn(String finalAccum) {
		finalAccum = finalAccum.trim();
		if (FileDataInfo.HANDLE_EMBEDDED_SEPERATORS) {
			finalAccum = StringUtil.stripQuotes(finalAccum, "\"");
		}
		// Text from the first '(' is cut when a ')' follows it, so "Age (years)" is stored as "Age
		// " with its space, because trimming came first.
		int commentBegin = finalAccum.indexOf("(");
		int commentEnd = finalAccum.indexOf(")");
		if (commentBegin > -1 && commentEnd > commentBegin) {
			finalAccum = finalAccum.substring(0, commentBegin);
		}


		if (finalAccum.indexOf("\"") > -1) {
			throw new UtilException("Column " + finalAccum + " should not have quotes in it");
		}
		getColumnNames().add(finalAccum);

	}

	protected void prepareToProcessRow() throws IOException {
		visitor.rowNum++;
		// The pending entry is stored before the row is judged, so the last entry of the line
		// counts.
		updateEntry();

		boolean process = false;
		// A row is processed only if it has slots, the comment indicator is not at position 0 of
		// the first entry, and some entry among the first rowPos is non-empty; skipped rows still
		// count in rowNum.
		if ((getCurRow().length > 0) && (StringUtil.indexOf(getCurRow()[0], visitor.commentIndicator) != 0)) {
			for (int i = 0; i < visitor.rowPos; i++) {
				if ((getCurRow()[i] != null) && !(getCurRow()[i].equals(""))) {
					process = true;
				}
			}
		}
		if (process) {
			try {
				if (FileDataInfo.CHECK_FOR_SQUARE_IMPORT_FILES) {
					if (visitor.rowPos != getColumnNames().size()) {
						throw new UtilException("We have " + visitor.rowPos + " entries, and " + getColumnNames().size() + "columns");
					}
				}
				bookkeeping();
				Object rowAccum = visitor.processRow();
				if (rowAccum != null) {
					postProcessRow(rowAccum);
					visitor.validateRow(rowAccum);
				}

			} catch (Throwable t) {
				String posInfo = visitor.toStringCurrentState();
				if (FileDataInfo.ON_ERROR_SHOW_ROW) {
					posInfo = posInfo + "\n\tColumns: " + StringUtil.columns(30, visitor.getColNames())
						+ "\n\tValues :  " + StringUtil.columns(30, getCurRow());
				}
				// Since && binds tighter than ||, this means STOP_ON_ERROR 0, or 1 together with
				// stopOnError(t), wraps the error; any other setting throws what Log.fatal
				// returns.
				if (FileDataInfo.STOP_ON_ERROR == 0 || FileDataInfo.STOP_ON_ERROR == 1 && stopOnError(t)) {
					throw new RuntimeException(posInfo, t);

				} else {
					if (FileDataInfo.ON_ERROR_SHOW_STACK_TRACE) {
						throw Log.fatal(posInfo + t.getMessage(), t);
					} else {
						throw Log.fatal(posInfo + ":\n" + t.getMessage());
					}

				}
			}

		}
		// Runs whether or not the row was processed, so the next row always starts empty at
		// position 0.
		for (int i = 0; i < maxSize; i++) {
			getCurRow()[i] = null;
		}
		visitor.rowPos = 0;

	}

	protected abstract void updateEntry() throws IOException;
}
