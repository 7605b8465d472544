package eye.util.logging;

/** ANSI escape codes for coloured console output */
public final class ConsoleColor {

	public static final String RESET = "\u001B[0m";
	public static final String RED = "\u001B[31m";
	public static final String WHITE = "\u001B[37m";

	private ConsoleColor() {
	}
}
