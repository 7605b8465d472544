package eye;

/** Switches of the client that change at run time */
public class EyeOptions {

	/** after an unexpected error, log out instead of returning to the home page */
	public static boolean LOG_OUT_ON_ERROR = false;
}
