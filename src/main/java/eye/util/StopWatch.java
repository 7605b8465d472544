package eye.util;

import eye.util.logging.Log;

/*
 * Logs how long the steps of a job take: each report gives the time since the last mark and since the start.
 */
public class StopWatch {

	private final String name;

	/** report at info level, otherwise at config level in the "timer" category */
	private final boolean info;

	private long start;

	private long mark;

	/** reports of steps quicker than this many milliseconds are not logged */
	private int reportThreshold;

	public StopWatch(String name) {
		this(name, true);
	}

	public StopWatch(String name, boolean info) {
		this.name = name;
		this.info = info;
		reset();
	}

	public void start() {
		reset();
	}

	public void reset() {
		start = System.nanoTime();
		mark = start;
	}

	public void mark() {
		mark = System.nanoTime();
	}

	public void setReportThreshold(int millis) {
		reportThreshold = millis;
	}

	public StopWatch copy() {
		StopWatch copy = new StopWatch(name, info);
		copy.start = start;
		copy.mark = mark;
		copy.reportThreshold = reportThreshold;
		return copy;
	}

	public void report(String msg) {
		report(msg, true);
	}

	/** @param newMark the next report times from now */
	public void report(String msg, boolean newMark) {
		long now = System.nanoTime();
		log(msg, now - mark, now);
		if (newMark)
			mark = now;
	}

	/** time since sinceNanos, a System.nanoTime() */
	public void report(String msg, long sinceNanos) {
		long now = System.nanoTime();
		log(msg, now - sinceNanos, now);
	}

	private void log(String msg, long stepNanos, long now) {
		long stepMillis = stepNanos / 1000000;
		if (stepMillis < reportThreshold)
			return;
		String line = name + ": " + msg + " " + stepMillis + "ms (total " + (now - start) / 1000000 + "ms)";
		if (info)
			Log.info(line, "timer");
		else
			Log.config(line, "timer");
	}
}
