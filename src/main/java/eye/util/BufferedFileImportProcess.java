/*
 * Reads a file whose entries are split by FileDataInfo.ENTRY_SEP and rows by LINE_SEP, one
 * character at a time. processTabFile reads the header line up to '\n' into column names and
 * splits any "name:Type" header, then runs visitor.start, processAllRows and visitor.finish.
 * processAllRows tracks read, the current character, and oldRead, the last character kept, which
 * is -1 at an entry's start. It uses the inherited inQuotes to track an open quoted entry, storing
 * entries through updateEntry and rows through prepareToProcessRow.
 */
package eye.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public class BufferedFileImportProcess extends AbstractFileImportProcess {
	Reader buffered;
	char read;
	int oldRead;

	public void processTabFile(String newPath) throws IOException {

		Reader reader = createNewReader(newPath);
		// An empty file returns here and the visitor is never started.
		if (reader == null) return;

		buffered = new BufferedReader(reader);
		int readChar = buffered.read();
		char curChar;
		// A '\r' before the '\n' stays in the last header text until prepareColumn trims it.
		while ((readChar != -1 & readChar != '\n')) {
			curChar = (char) readChar;
			if (curChar == FileDataInfo.ENTRY_SEP ) {
				String finalAccum = accum.toString();

				assert finalAccum.indexOf(FileDataInfo.ENTRY_SEP) == -1;
				prepareColumn(finalAccum);
				accum.setLength(0);
			} else {
				accum.append(curChar);
			}
			readChar = buffered.read();

		}
		prepareColumn(accum.toString());

		accum.setLength(0);

		maxSize = getColumnNames().size();
		visitor.curRow = new String[maxSize];
		String[] columns = new String[maxSize];
		String[] types = new String[maxSize];
		for (int i = 0; i < maxSize; i++) {
			String colName = (String) getColumnNames().get(i);
			// check to see whether this is a name:Integer or similar
			if (colName.indexOf(":") > -1) {
				String[] names = colName.split(":");
				// "age:Integer" gives column "age" with type "Integer"; headers without ':' leave
				// a null type.
				types[i] = names[1].trim().intern();
				colName = names[0].trim().intern();
			}
			columns[i] = colName;
		}
		visitor.setColNames(columns);
		visitor.colTypes = types;

		visitor.start();

		processAllRows();

		buffered.close();
		visitor.finish();
	}

	protected void updateEntry() throws IOException {
		// Entries past the header count are ignored when blank, otherwise the read fails.
		if (visitor.rowPos >= getCurRow().length) {
			if (accum.toString().trim().length() == 0) {
				return;
			} else {
				throw new RuntimeException("While reading " + getPath() + " " + accum
				    + " we have been given an entry at index  " + visitor.rowPos
				    + " However there are only " + getCurRow().length + " column headers. Current row is\n"
				    + toString() + " ");
			}
		}

		String answer;
		if (inQuotes) {
			// drop the closing quote
			answer = accum.substring(0, accum.length() - 1).trim();
			inQuotes = false;
		} else {
			answer = accum.toString().trim();
		}
		visitor.curRow[visitor.rowPos] = answer;
		visitor.rowPos++;

		accum.setLength(0);
		// -1 marks the next character as the start of an entry, which is the only place an opening
		// quote is recognised.
		oldRead = -1;

	}

	private void addCharToEntry() {
		accum.append(read);
		oldRead = read;
	}

	private void processAllRows() throws IOException {
		visitor.rowPos = 0;
		int rowSize = visitor.getColSize() - 1; // index of the last column
		int rawRead; 

		accum.setLength(0);
		rawRead = buffered.read();
		read = (char) rawRead;
		oldRead = -1; //Assume that oldRead initially is not a quote 

		while (rawRead != -1) {
			// Skip carriage returns
			if (read == '\r') {
				// do nothing
			}
			else if (!inQuotes & FileDataInfo.HANDLE_EMBEDDED_SEPERATORS & read == '"' & oldRead == -1) {
				// opening quote at the start of an entry
				inQuotes = true;
			} else if (read == FileDataInfo.LINE_SEP) {
				// Inside an open quote a line break becomes a space unless the previous character
				// was the closing quote, in which case the row ends.
				if (inQuotes && (visitor.rowPos <= rowSize) && oldRead != '"') {
					// a line break inside a quoted entry is kept as a space
					read = ' ';
					addCharToEntry();
				} else {
					prepareToProcessRow();
					assert !inQuotes;
				}
			} else if (read == FileDataInfo.ENTRY_SEP) {
				if (inQuotes && FileDataInfo.HANDLE_EMBEDDED_SEPERATORS) {
					// inside quotes the separator ends the entry only after a closing quote

					if (oldRead == '"') {
						updateEntry();
					} else {
						addCharToEntry();
					}
				} else {
					// The separator goes into accum before storing; the trim in updateEntry
					// removes it only when it is whitespace such as a tab.
					accum.append(read);
					updateEntry();
				}
			} else {
				addCharToEntry();
			}
			rawRead = buffered.read();
			read = (char) rawRead;
		}

		// process the last row
		prepareToProcessRow();
		// The last line may lack a LINE_SEP, so it is processed at end of file; a quote still open
		// after that is an error.
		if (inQuotes) {
			throw new UtilException("Unclosed quoted entry detected, on row " + visitor.rowPos
			    + " of " + getPath() + " with  buf  " + accum);
		}
	}
}
