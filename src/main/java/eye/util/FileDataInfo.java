package eye.util;

/** Settings shared by the tab separated file import and export */
public final class FileDataInfo {

	public static final char ENTRY_SEP = '\t';
	public static final char LINE_SEP = '\n';

	/** entries may be quoted so that they can hold separators (as Excel writes them) */
	public static boolean HANDLE_EMBEDDED_SEPERATORS = true;

	/** every row must have as many entries as there are columns */
	public static boolean CHECK_FOR_SQUARE_IMPORT_FILES = false;

	/** 0: any bad row stops the import, 1: the visitor decides (stopOnError), otherwise it is logged as fatal */
	public static int STOP_ON_ERROR = 1;

	public static boolean ON_ERROR_SHOW_ROW = true;
	public static boolean ON_ERROR_SHOW_STACK_TRACE = true;

	private FileDataInfo() {
	}
}
