package eye;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Facts about this build of the client and the mode it runs in */
public class EyeInfo {

	/** set by tests: errors are thrown instead of reported to the user */
	public static boolean TESTING = false;

	/** every reported exception that is not a UserException is thrown */
	public static boolean ALL_REPORTED_EXCEPTIONS_SEVERE = false;

	private static String timeClock;

	/** When this build was made: the time stamp of the compiled classes */
	public static synchronized String getTimeClock() {
		if (timeClock == null) {
			URL url = EyeInfo.class.getResource("EyeInfo.class");
			long time;
			try {
				time = url.openConnection().getLastModified();
			} catch (IOException e) {
				time = 0;
			}
			timeClock = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
		}
		return timeClock;
	}
}
