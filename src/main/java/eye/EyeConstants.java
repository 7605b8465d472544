package eye;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.commons.lang3.time.FastDateFormat;

/** Constants shared by the client, and the directories it writes to */
public class EyeConstants {

	public static final String VERSION = "1.0";

	/** the earliest date with data */
	public static Date firstDate = new GregorianCalendar(1999, Calendar.JANUARY, 4).getTime();

	/** where "All" begins in a date range */
	public static Date FIRST_PUBLIC_DATE = new GregorianCalendar(2000, Calendar.JANUARY, 3).getTime();

	public static FastDateFormat dateFormat = FastDateFormat.getInstance("MMM d, yyyy");

	/** label of the explorer root that holds the shared records */
	public static final String GLOBAL = "Global";

	/** the table of the user's own properties in the home record */
	public static final String PER_USER_PROPS_KEY = "perUserProps";

	/** the table of the user's backtests */
	public static final String BACKTEST_TABLE_NAME = "backtests";

	/** option of the colour and scatter buttons that uses no column */
	public static final String UNUSED = "unused";

	/** sort option that groups the tree map by sector (and industry) */
	public static final String CUSTOM_GROUP_SECTOR = "Sector";

	/** size option that gives every tree map cell the same size */
	public static final String CUSTOM_SIZE_EQUALS = "equal";

	// names of the tree map settings
	public static final String SORT_BY = "sortBy";
	public static final String SORT_BY_MAX = "sortByMax";
	public static final String SORT_BY_LIST = "sortByList";
	public static final String CUSTOM_SIZE = "customSize";

	/** private files of the client: logs, caches, autosaves; ends with a separator */
	public static String getEqDir() {
		return System.getProperty("user.home") + File.separator + ".equitieslab" + File.separator;
	}

	public static File getHelpCssFile() {
		return new File(getEqDir(), "help.css");
	}

	public static String getLoggingDir() {
		return getEqDir() + "logs" + File.separator;
	}

	/**
	 * Fills {0}, {1}, ... of the message with the args.
	 */
	public static String getMsg(String message, Object... args) {
		for (int i = 0; i < args.length; i++) {
			message = message.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return message;
	}

	/**
	 * The address of an outside host's url: with -Deye.outside set to a base address on this machine (such as
	 * http://localhost:9080/outside/), base + host + path; else, and for this machine's own addresses, the url itself.
	 */
	public static String outside(String url) {
		String base = System.getProperty("eye.outside");
		if (base == null || url == null || !url.matches("https?://.*") || url.matches("https?://(localhost|127\\.0\\.0\\.1)([:/].*)?")) {
			return url;
		}
		return base + url.substring(url.indexOf("//") + 2);
	}

	/** files for the user to open or share: screenshots, reports; ends with a separator */
	public static String getPublicEqDir() {
		return System.getProperty("user.home") + File.separator + "EquitiesLab" + File.separator;
	}

	/** creates the directories */
	public static void init() {
		new File(getEqDir()).mkdirs();
		new File(getPublicEqDir()).mkdirs();
	}
}
