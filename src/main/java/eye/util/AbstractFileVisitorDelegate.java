/*
 * Holds a FileImportVisitor and forwards row, column, path and error calls to it, so import
 * processes share that visitor's state; setVisitor must come before any other call.
 */
package eye.util;

import java.util.List;

public abstract class AbstractFileVisitorDelegate {
	/**
	 * Package-private, so same-package subclasses read and write its fields directly.
	 */
	FileImportVisitor visitor;

	public static boolean isEmpty(Object x) {
		return FileImportVisitor.isEmpty(x);
	}
	public String[] getCurRow() {
		return visitor.curRow;
	}
	public boolean isEmpty(String x) {
		return FileImportVisitor.isEmpty(x);
	}
	public void setVisitor(FileImportVisitor v) {
		visitor = v;
	}

	public String toString() {
		return visitor.toString();
	}

	protected List getColumnNames(){
		return visitor.columnNames;
	}
	protected String getPath() {
		return visitor.path;
	}

	protected void maybeThrow(RuntimeException t) {
		visitor.maybeThrow(t);	
	}
	protected boolean stopOnError(Throwable t) {
		return visitor.stopOnError(t);
	}
	protected void warn(String key) {
		visitor.warn(key);
	}

}
