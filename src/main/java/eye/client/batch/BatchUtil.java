/*
 * Helpers for batch runs: sharing one command line among several option holders, and running a
 * backtest on the current filter page. addArgs parses for a target only the arguments it declares,
 * so the run, job, collector and extractor can all read the same array; findUndeclared uses the
 * same name matching to find an argument none of them claims. populateBacktest fetches a backtest
 * on a background worker, shows it in the page's backtest view and then calls back.
 */
package eye.client.batch;

import com.google.common.base.Stopwatch;

import eye.client.service.ClientStatusService;
import eye.page.stock.EditorDataService;
import eye.page.stock.EyeRef;
import eye.page.stock.FilterPage;
import eye.swing.EyeWorker;
import eye.swing.LazyAction;
import eye.swing.stock.BacktestView;
import eye.transfer.EyeRecord;
import eye.util.DateUtil;
import eye.util.FileUtil;
import eye.util.UserException;
import eye.util.charactoristic.Lambda;
import eye.util.logging.Log;
import eye.vodel.page.Env;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import java.util.ArrayList;
import java.util.List;
import org.kohsuke.args4j.spi.BooleanOptionHandler;
import org.kohsuke.args4j.spi.OptionHandler;
import org.kohsuke.args4j.NamedOptionDef;

public class BatchUtil {

	/** populates the options of the target from the given command line args; the batch run, its job, collector
	 * and extractor each take the options they declare from the same args and leave the others */
	public static void addArgs(Object target, String... args) {
		if (args==null || args.length==0 || target==null)
			return;
		
		CmdLineParser parser = new CmdLineParser(target) {
			@Override
			protected boolean isOption(String arg) { // an option may be named without a dash, as BatchRun's playUrl
				// Lets args4j treat a dashless declared name as an option.
				return super.isOption(arg) || handler(this, arg) != null;
			}
		};
		List<String> own = new ArrayList<>();
		// Keeps each declared name and, unless it is a boolean flag, the argument after it as its
		// value. For a job declaring -dir and -clear, the args -dir /tmp -clear -x 1 leave -dir
		// /tmp -clear; -x and 1 are dropped.
		for (int i = 0; i < args.length; i++) {
			OptionHandler<?> h = handler(parser, args[i]);
			if (h != null) {
				own.add(args[i]);
				if (!(h instanceof BooleanOptionHandler) && i + 1 < args.length)
					own.add(args[++i]);
			}
		}
		try {
			parser.parseArgument(own);
		} catch (CmdLineException e) {
			throw new UserException("While adding "+Arrays.toString(args) +
					" to "+target.getClass(), e);
		}
	}

	/** adds the args to each of the targets, so that args4j refuses a bad value before the job starts; returns
	 * the first arg that no target declares as an option (nor takes as an option's value), or null */
	public static String findUndeclared(String[] args, Object... targets) {
		// Parsing each target first makes a bad value fail before the job starts.
		List<CmdLineParser> parsers = new ArrayList<>();
		for (Object target : targets) {
			if (target != null) {
				addArgs(target, args);
				parsers.add(new CmdLineParser(target));
			}
		}
		for (int i = 0; i < args.length; i++) {
			OptionHandler<?> h = null;
			for (int p = 0; h == null && p < parsers.size(); p++)
				h = handler(parsers.get(p), args[i]);
			if (h == null)
				return args[i];
			if (!(h instanceof BooleanOptionHandler))
				i++;
		}
		return null;
	}

	/**
	 * Compares the argument exactly with each option's primary name, so -Dir does not match -dir.
	 */
	private static OptionHandler<?> handler(CmdLineParser parser, String arg) {
		for (OptionHandler<?> h : parser.getOptions())
			if (arg.equals(((NamedOptionDef) h.option).name()))
				return h;
		return null;
	}

	public static void populateBacktest(final Extractor extractor, final Date from, final Date to,
			final ClientJob job, final File savePath, final Lambda<EyeRecord> after) {
		final FilterPage page = (FilterPage) Env.getPage();
		final EyeRef ref = extractor.ref;
		page.setRecord(ref);
		
		new EyeWorker() {
			private EyeRecord backtestRec;

			@Override
			protected void doInBackground()  {
				// A failure while checking the server's speed is logged and the backtest goes
				// ahead.
				if (job.suspendIfSlow) {
					Log.config("Checking to see if we need to suspend", "timer.server");					
					try {
						ClientStatusService.get().suspendThreadIfSlow(null);
					} catch (Throwable e) {
						Log.severe(e);
					}								
				}
				
				EditorDataService service = (EditorDataService) Env.getDataService();
				final Stopwatch time = Stopwatch.createStarted();
				// Only refs with a positive record id can be backtested; others throw.
				if (ref.recordId!=null && ref.recordId > 0) {
					Log.config("Start populate batch backtest for " + ref, "capture");

					// The backtest is taken as of from; to only appears in the log line.
					backtestRec = service.getBacktestAsOf(ref.recordId, from, extractor.getPriority());
					Log.config("Finished backtest for " + ref, "capture"); 

					if (savePath!=null) {
						FileUtil.save(savePath, backtestRec.source);
					}

					long elapsed = time.elapsed(TimeUnit.MILLISECONDS);

					Log.config("backtest_millis="+elapsed + "\n Retrieved Batch Backtest for " + 
							ref.toHandle() + " " +  DateUtil.format(from, to), "capture"); 
					// Stored under backtest_millis, the key emitSummaryRow reads for its millis
					// column.
					backtestRec.set("backtest_millis", elapsed);
					
					page.backtest.validate(backtestRec);
				} else {
					throw new IllegalStateException("Cannot currently backtest node without record id");
				}
			}

			@Override
			protected void done() {
				BacktestView backtest = (BacktestView) page.backtest.getWidget();
				backtest.populateBacktest(backtestRec);

				new LazyAction() {
					@Override
					public void run() {
						after.apply(backtestRec);
					}
				};
			}

			@Override
			protected void handleThrowable(Throwable t) {
				job.handleException(extractor, t);
			}

		}.execute();
	}	
}
