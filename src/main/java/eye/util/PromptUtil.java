/*
 * Console prompting on System.out and System.in. Each prompt prints the message plus a spacer,
 * then reads one line. Yes/no answers are classified by their first letter, and passwords are read
 * through InputMasker instead of the plain reader.
 */
package eye.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class PromptUtil {
	
	public static String ANSWER_YES  = "y";
	public static String ANSWER_NO   = "n";
	public static String SPACER_DEFAULT = ": ";
	public static String SPACER_YES_NO = " (" + ANSWER_YES + "/" + ANSWER_NO + ")? ";
	
	public static String changePassword() {
		String password = null;
		String confirmation = null;
		// Loops until both entries match, so it only returns a confirmed password.
		while (true) {
			password = promptPassword("Enter password");
			confirmation = promptPassword("Confirm password");
			if (password.equals(confirmation)) {
				break;
			}
			System.out.println("Passwords do not match.");
		}
		return password;
	}
	
	public static BufferedReader getReader() {
		// Builds a new reader on System.in for each call.
		return new BufferedReader(new InputStreamReader(System.in));
	}
	
	public static boolean isAffirmative(String response) {
		// A prefix match, so "yes" counts but "Y" does not, and null is never affirmative.
		return response != null && response.startsWith(ANSWER_YES);
	}
	
	public static boolean isNegative(String response) {
		// Null counts as negative, so end of input reads as a no.
		return response == null || response.startsWith(ANSWER_NO);
	}
	
	public static String prompt(String message) {
		return prompt(message, SPACER_DEFAULT);
	}
	
	public static String prompt(String message, String spacer) {
		// A null spacer prints the message alone.
		System.out.print(spacer != null ? message + spacer : message);
		return read();
	}
		
	public static String promptPassword(String message) {
		return promptPassword(message, SPACER_DEFAULT);
	}
	
	public static String promptPassword(String message, String spacer) {
		System.out.print(spacer != null ? message + spacer : message);
		// TODO : might be wise to scrub (wipe out password in memory)
		String password = InputMasker.readMasked();
		return password;
	}
	
	/**
	 * Returns null at end of input, and also after an IOException, which is printed rather than
	 * thrown.
	 */
	public static String read() {
		String line = null;
		try {
			line = PromptUtil.getReader().readLine();
		} catch (IOException e) {
			System.out.println("IO Error on read: " + e.toString());
		}
		
		return line;
	}
	
	public static boolean verify(String message) {
		// Adds " (y/n)? " to the message, so only answers starting with "y" return true.
		return isAffirmative(prompt(message, SPACER_YES_NO));
	}
	
}
