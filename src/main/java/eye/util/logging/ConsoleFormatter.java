/*
 * Formats each java.util.logging record for a console. It writes a blank line, a color code (red
 * from WARNING up, white below), a 12-hour timestamp, any text the current service environment
 * adds, the thread id and an optional tag, and then the message and any exception trace. Failures
 * while building the header are written into the output instead of being thrown. A failure of the
 * whole format prints its trace to standard error and returns a fixed fallback string.
 */
package eye.util.logging;

import eye.service.ServiceEnv;
import eye.util.ExceptionUtil;
import eye.util.UserException;

import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.apache.commons.lang3.time.FastDateFormat;

public class ConsoleFormatter extends Formatter {
	public static FastDateFormat FORMAT = FastDateFormat
			.getInstance("hh:mm:ss:SSS");

	private String tag;

	public ConsoleFormatter() {

	}

	/**
	 * The tag is appended directly after the thread id with no separator, so any spacing has to be
	 * part of the tag itself.
	 */
	public ConsoleFormatter(String tag) {
		this.tag = tag;
	}

	@Override
	public String format(LogRecord record) {

		try {
			StringBuilder b = new StringBuilder();
			try {
				ServiceEnv env = ServiceEnv.get();
				b.append("\n");
				// Compares numeric level values, so SEVERE and any custom level at or above
				// WARNING are also shown in red.
				if (record.getLevel().intValue() >= Level.WARNING.intValue())
					b.append(ConsoleColor.RED);
				else
					b.append(ConsoleColor.WHITE);
				b.append(FORMAT.format(record.getMillis()));
				b.append(" ");
				// Only an environment that is still open is asked to add text; if that throws, the
				// error is printed to standard output and the header continues.
				if (env != null && !env.isClosed()) {
					try {
						env.addToLog(b);
					} catch (Throwable e) {
						System.out.println("While adding to log, error was thrown:"
								+ ExceptionUtil.getMessage(e));
					}
				}
				b.append(" thread=").append(Thread.currentThread().getId());
				if (tag != null)
					b.append(tag);
			} catch (ClassCastException t) {
				b.append("\n Play Env Error");
			} catch (Throwable t) {
				b.append("\n");
				b.append(ExceptionUtil.toStringWithStackTrace(t));
				b.append("\n");
			}

			String msg = record.getMessage();
			if (msg != null) {
				int equalsIndex = msg.indexOf("=");// if it has field1 = field2\n - the color reset goes before the first line break
				int newlineIndex = msg.indexOf("\n");
				// Example: "a=b\nrest" has '=' before its first newline, so it becomes " a=b" +
				// RESET + "\nrest" and the first line stays colored on the header line; "hello"
				// gets RESET and a newline first, which puts it on its own line.
				if (equalsIndex != -1 && newlineIndex != -1 && equalsIndex <= newlineIndex) {
					b.append(" ");
					msg = msg.replaceFirst("\n", ConsoleColor.RESET + "\n");
				} else {
					b.append(ConsoleColor.RESET);
					b.append("\n");
				}
				b.append(msg);
			}
			b.append("\n");

			if (record.getThrown() != null) {
				// For a UserException the top stack frame is written first, directly ahead of the
				// full trace.
				if (record.getThrown() instanceof UserException)
					b.append(record.getThrown().getStackTrace()[0]);
				b.append(ExceptionUtil.toStringWithStackTrace(record
						.getThrown()));
				b.append("\n");
			}
			return b.toString();

		} catch (Throwable e) {
			e.printStackTrace(System.err);
		}
		return "error writing log";
	}
}
