/*
 * Memory diagnostics: a daemon timer that logs reports periodically, forced collection when the
 * heap passes a fullness ratio, and reports that show used memory against the previous report. The
 * fields lowwater and lastUsedMem are static and shared between callers and the timer thread.
 */
package eye.util;

import com.google.common.base.Stopwatch;

import eye.util.logging.Log;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class MemoryUtil
{

	public static final long FIVE_MINUTES = 5L * 60 * 1000;
	public static final long ONE_MINUTE = 1L * 60 * 1000;
	static float lowwater = 0;
	private static Timer memoryTimer;
	private static long lastUsedMem;

	public static void addMemoryMonitor(long timeOut)
	{
		// Cancelling the old timer lets a repeat call replace the monitor rather than add a second
		// one.
		if (memoryTimer != null) {
			memoryTimer.cancel();
		}

		// A daemon timer does not keep the JVM alive; the first report runs immediately, then
		// every timeOut milliseconds.
		memoryTimer = new Timer(true);
		memoryTimer.schedule(new MemoryMonitor(), 0, timeOut);
	}

	public static void gcIfFull(float percentFull)
	{
		Runtime runtime = Runtime.getRuntime();
		float total = runtime.totalMemory() / 1000000F;
		float used = (((float) runtime.totalMemory() - runtime.freeMemory())) / 1000000F;

		// Collection needs both a ratio over percentFull (90 of 100 MB is 0.9) and usage more than
		// 4% above the level left by the previous call.
		if (((used / total) > percentFull) && (used > (lowwater * 1.04f)))
		{
			for (int i = 0; i < 10; i++)
			{
				runtime.gc();
				runtime.runFinalization();
			}
		}
		// The baseline is reset on every call, whether or not collection ran.
		lowwater = ((float) runtime.totalMemory() - runtime.freeMemory()) / 1000000F;
	}

	public static String memoryReport(String newline)
	{
		// A newline containing "<br" marks HTML output, which selects an h3 title.
		if (newline.contains("<br"))
		{
			return memoryReport("<h3>Memory Statistics[MB] </h3>", newline);
		}

		return memoryReport(newline + "#####  Memory statistics [MB] #####" + newline, newline);
	}

	public static String memoryReport(String title, String newline)
	{
			final StringBuilder accum = new StringBuilder();

			//ensure that memory is released before we start check
			Object obj = new Object();
			// Once this weak reference is cleared, at least one collection has actually run.
			final WeakReference ref = new WeakReference<Object>(obj);
			obj = null;
			// keep requesting a collection until the weak reference is cleared, for up to 5 seconds
			Stopwatch watch = Stopwatch.createStarted();
			while (ref.get() != null)
			{
				System.gc();
				if (watch.elapsed(TimeUnit.SECONDS) > 5L)
				{
					accum.append(newline + "Warning:Could not get System.gc to trigger");
					break;
				}
			}

		Runtime runtime = Runtime.getRuntime();
		// Report figures use 2^20-byte megabytes, while gcIfFull divides by 1,000,000.
		int mb = 1048576;
		accum.append(title);
		long usedMem = runtime.totalMemory() - runtime.freeMemory();
		accum.append("Used Memory:" + usedMem / mb);
		accum.append(newline + "Free Memory:" + runtime.freeMemory() / mb);
		accum.append(newline + "Max Memory:" + runtime.maxMemory() / mb);
		// Diff appears only after the first report and is in whole megabytes.
		if (lastUsedMem > 0)
		{
			accum.append(" Diff:" + NumberUtil.formatNumber(((usedMem - lastUsedMem) / mb)));
		}
		lastUsedMem = usedMem;

		return accum.toString();
	}

	/**
	 * Timer task that logs how much memory is used by the program.
	 */

	private static class MemoryMonitor extends TimerTask
	{

		public MemoryMonitor()
		{
		}

		@Override
		public void run()
		{
			Log.info(memoryReport("\n####Memory Monitor#####\n\t", "\n\t"), "memory");
		}
	}


}
