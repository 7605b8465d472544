package eye.util.logging;

import eye.service.ServiceEnv;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.StringUtil;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Builds one record as a block: two blank lines, timestamp, environment fields, level, optional
 * tag, then message and throwable.
 */
public class StandardFormatter extends Formatter {
	
	private String tag;


	public StandardFormatter() {
	}

	public StandardFormatter(String tag) {
		this.tag = tag;
	}

	/**
	 * Emits message and also the throwable.
	 */
	public void emitMessageAndThrowable(LogRecord record, StringBuilder b) {
		String msg = record.getMessage();
		// With neither a message nor a throwable there is nothing to write; this fails under -ea
		// and otherwise returns without output.
		if (!StringUtil.hasContent(msg) && record.getThrown() == null) {
			assert false : "Why are we trying to log a message that doesn't exist?";
			return;
		}
		if (StringUtil.hasContent(msg)) {
			int equalsIndex = msg.indexOf("=");
			int newlineIndex = msg.indexOf("\n");
			int htmlIndex = Math.max(msg.indexOf("http:"), msg.indexOf("https:")); // dont confuse "http://" with an '=' sign
			// An '=' after the start of a URL belongs to the URL, not to a key=value pair.
			if (htmlIndex != -1 && equalsIndex > htmlIndex) {
				equalsIndex = -1;
			}
			if (newlineIndex > -1 && equalsIndex > newlineIndex) {
				equalsIndex = -1; // only regard equals of within the first newline
				//as a key fragment and to be pulled -out
			}
			// Example: "a=1 b=2\nbody" becomes " a=1 b=2 msg=\nbody", while "done" becomes "
			// msg=\ndone".
			if (equalsIndex == -1) {
				// no key=value pairs, so put the whole message under msg=
				b.append(" msg=");
				b.append("\n");
				b.append(msg);

			} else if (newlineIndex == -1) {
				b.append(" ");
				b.append(msg);
			} else {
				b.append(" ");
				b.append(msg.substring(0, newlineIndex));
				b.append(" msg=");
				b.append(msg.substring(newlineIndex));
			}
		}
		if (record.getThrown() != null) {
			if (ExceptionUtil.isExpected(record.getThrown()) && record.getThrown().getCause() == null) {
				// expected exception without a cause: the message alone is logged,
				// without the stack trace
				if (b.indexOf(":", b.length() - 2) == -1) {
					// The separator is added only when no ':' is among the last two characters
					// already written.
					b.append(":  ");
				}
				b.append(record.getThrown().getMessage());
			} else {			
				b.append(ExceptionUtil.toStringWithStackTrace(record
						.getThrown()));
			}
		}
	}

	@Override
	public String format(LogRecord record) {
		try {

			StringBuilder b = new StringBuilder();
			// A failure while building the header is written into the text instead, so the message
			// itself is still emitted.
			try {
				ServiceEnv env = ServiceEnv.get();
				b.append("\n\n");
				b.append(DateUtil.splunkLoggingFormat.format(record
						.getMillis()));
				b.append(" ");
				if (env != null) {
					env.addToLog(b);
				}
				b.append(" level=" + record.getLevel().getName());
				if (tag != null) {
					b.append(tag);
				}
			} catch (Throwable t) {
				b.append("\n");
				b.append(ExceptionUtil.toStringWithStackTrace(t));
				b.append("\n");
			}
			emitMessageAndThrowable(record, b);
			return b.toString();
		} catch (Throwable e) {
			e.printStackTrace(System.err);
			return "error writing log";
		}
	}

}
