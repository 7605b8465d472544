package eye.util;

import java.nio.channels.ClosedByInterruptException;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.text.StringEscapeUtils;

public final class ExceptionUtil {

	private ExceptionUtil() {
	}

	/** For "throw ExceptionUtil.wrap(e)": unchecked exceptions as they are, the rest wrapped. Errors are thrown right here. */
	public static RuntimeException wrap(Throwable t) {
		if (t instanceof Error)
			throw (Error) t;
		if (t instanceof RuntimeException)
			return (RuntimeException) t;
		if (t instanceof InterruptedException)
			return new Interupt(t);
		return new UtilException(t);
	}

	/** always throws; declared to return so callers can write "throw ExceptionUtil.throwUnsupported()" */
	public static UnsupportedOperationException throwUnsupported() {
		throw new UnsupportedOperationException();
	}

	public static UnsupportedOperationException throwUnsupported(Object value) {
		throw new UnsupportedOperationException("Unsupported: " + value);
	}

	public static String getMessage(Throwable t) {
		String msg = t.getMessage();
		if (StringUtil.isBlank(msg))
			return t.getClass().getSimpleName();
		return msg;
	}

	/** the message from context, or why we could not get it */
	public static String extractMessage(Callable<String> context) {
		try {
			return context.call();
		} catch (Exception e) {
			return "(could not get message: " + getMessage(e) + ")";
		}
	}

	public static Throwable getRootCause(Throwable t) {
		Throwable root = ExceptionUtils.getRootCause(t);
		return root == null ? t : root;
	}

	public static boolean isCauseOf(Throwable t, Class<? extends Throwable> clazz) {
		return ExceptionUtils.indexOfType(t, clazz) != -1;
	}

	/** the thread was interrupted somewhere along the chain */
	public static boolean isInterupt(Throwable t) {
		return isCauseOf(t, Interupt.class) || isCauseOf(t, InterruptedException.class)
				|| isCauseOf(t, ClosedByInterruptException.class);
	}

	/** an exception that is part of normal use, to tell the user about but not a bug */
	public static boolean isExpected(Throwable t) {
		return UserException.isExpected(t);
	}

	public static String toStringWithStackTrace(Throwable t) {
		return ExceptionUtils.getStackTrace(t);
	}

	public static String toHTMLWithStackTrace(Throwable t) {
		return StringEscapeUtils.escapeHtml4(toStringWithStackTrace(t)).replace("\t", "&nbsp;&nbsp;&nbsp;")
				.replace("\n", "<br>");
	}
}
