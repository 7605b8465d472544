/*
 * Measures request time for a record under parallel load. loadData starts a summary, then queues
 * repeat clones of this extractor on the job's pool, each with its own index, and moves the job on
 * without waiting. Each clone's run() times either a backtest request, whose date is shifted by
 * its index, or a home record request. A run that finds repeat results collected writes them,
 * sorted by index, unless an error was recorded.
 */
package eye.client.batch.loadtest;

import com.google.common.base.Stopwatch;

import eye.client.batch.Extractor;
import eye.page.stock.EditorDataService;
import eye.page.stock.NavService;
import eye.service.AuthService;
import eye.service.ConnectionService;
import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.transfer.HttpConnectionService;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.logging.Log;
import eye.vodel.page.Env;

import java.util.Collections;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.kohsuke.args4j.Option;

/** Load tests a single record by running repeated requests for it in parallel
 *  and recording how long each run took.
 */
public class LoadTestExtractor extends Extractor implements Runnable, Cloneable {

	/**
	 * Number of parallel runs per record, and also the results count that completes the test.
	 */
	@Option(name="-repeat")
	int repeat = 30;
	
	@Option(name="-reportMemory")
	boolean reportMemory;
	
	@Option(name="-testNav")
	public boolean testNav;
	
	/**
	 * Run number of a clone, from 0 to repeat-1; it shifts the requested date and orders the
	 * results.
	 */
	int index;
	/**
	 * Elapsed milliseconds of one run, named run-<index>, compared by index rather than by
	 * completion order.
	 */
	private static class Results extends EyeData implements Comparable<Results> {
		public int index;
		public Results( int index, long elapsed) {
			this.index = index;
			setName( "run-" + index);
			set( "elapsed", elapsed);
		}
		@Override
		public int compareTo(Results o) {
			return Integer.compare(index, o.index);
		}
	}
	
	/**
	 * A Vector, so that add calls from runs on different pool threads are synchronized.
	 */
	private Vector results = new Vector(); 

	@Override public void run() {
		// Only run 0 logs the starting GC report.
		if( index == 0)
			Log.info("Starting run for " + ref + HttpConnectionService.get().getHtml( "AdminControl/reportGC") + 
					" test nav: " + testNav);
		
		if( hadError.isTrue()) {
			Log.info("Skipping run " + index + " of  " + ref + " as error has already been reported");
			return;
		}
		
		Log.config("Staring run " + index + " of " + ref, "capture");
		EditorDataService service = (EditorDataService) Env.getDataService();
		Stopwatch watch = Stopwatch.createStarted();

		// Times a home record request as eq_robot, with backtest data ignored, instead of a
		// backtest request.
		if( testNav) {

			// load the home record without backtest data
			NavService.IGNORE_BACKTEST_DATA = true;
			AuthService.get().setUserName("eq_robot");
			EyeRecord home = ConnectionService.get().get( "AccountControl/getHome", null);
			assert home != null;
			
		} else {
			if( ref.recordId == null || ref.recordId <= 0) {
				throw new IllegalStateException("Cannot currently backtest node without record id");
			}
			// Example: run 3 asks for the backtest as of three days after the parsed date, so each
			// run requests a different date.
			Date date = DateUtil.parseUserDate("2000");
			date = DateUtil.addDays( date,  index);		
	
			try {
				
				EyeRecord backtestRec = service.getBacktestAsOf( ref.recordId, date, getPriority());
				// Stopped right after the request, so the sanity check below is not timed.
				watch.stop();

				// quick sanity check just to make sure that our getBacktest call is actually useful.
				assert backtestRec.toYaml().length() > 500;
			} catch( Throwable e) {
				// report the error and move on
				hadError.setTrue();
				assert summary != null;
				// Writes to summary are synchronized on it because runs finish on different pool
				// threads.
				synchronized( summary) {					
					summary.set( "error-" + index, ExceptionUtil.getMessage(e));
					writeSummary();
				}
				return;
			}			
		}

		long elapsed = watch.elapsed(TimeUnit.MILLISECONDS);

		Log.config("Finished " + ref.toHandle() + index + " in " + elapsed + " millis", "capture"); 

			results.add( new Results( index, elapsed));
			
			// Failed and skipped runs return before adding a result, so the count can only reach
			// repeat when no run failed.
			if( results.size() == repeat) {
				// done...as long as there is no error....
				Log.info("Done with all " + ref + " tests"); 
			
				synchronized( summary) {
					if( hadError.isFalse()) {
						Collections.sort( results);  // sort by counter rather than order done
						summary.set( "entries", results);
						writeSummary();
					}
				}
			}
	}

	@Override
	protected void doExtract() {
		// the runs are started in parallel from loadData
	}
	
	@Override
	protected void loadData() {
		// The summary is created before any clone starts, because runs write to it.
		createSummary();
		summary.set("repeats", repeat);
		
		try {
			for( int i=0; i<repeat; i++) {
				LoadTestExtractor clone = (LoadTestExtractor) clone();
				clone.index = i;
				LoadTestClientJob.exec.execute(clone);
			}
		} catch( CloneNotSupportedException e) {
			throw ExceptionUtil.wrap( e);
		}
		
		// Moves to the next candidate without waiting; the job's writeSummaryTable waits for the
		// pool instead.
		job.extractNext();
	}
}
