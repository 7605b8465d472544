/*
 * Command-line entry point for batch jobs: it fills its own options, builds the job named by -type
 * and checks every argument against the run, the job and fresh collector and extractor instances.
 * With -help or an undeclared option it prints all three usages; otherwise it sets up file logging
 * under the job's directory, optionally echoes to the console, and runs the job. Any throwable
 * ends in a fatal log entry.
 */
package eye.client.batch;

import eye.EyeConstants;
import eye.client.batch.capture.CaptureClientJob;
import eye.client.batch.capture.CaptureStockClientJob;
import eye.client.batch.loadtest.LoadTestClientJob;
import eye.client.connection.ClientConnectionService;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.UserException;
import eye.util.collection.ArrayUtil;
import eye.util.logging.ConsoleFormatter;
import eye.util.logging.Log;
import eye.util.logging.LogConfig;
import eye.util.logging.StandardFormatter;

import java.io.File;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class BatchRun {
	
	/**
	 * Declared without a leading dash; BatchUtil.addArgs still recognises it, so it is given as
	 * playUrl followed by the url.
	 */
	@Option(name="playUrl", usage="play url")
	private String playUrl = "http://localhost:9080/";
	@Option(name="-type", usage="specify batch type. If omitted is capture")
	private String type = "mock";
	@Option(name="-help", usage="specify batch type")
	private boolean help;
	@Option(name="-logToConsole", usage="logs to the console")	
	protected boolean logToConsole = true; 
	
	private static CmdLineParser parser;
	
	public static void main(String... args) throws CmdLineException {
		try {
			System.out.println("Batch Run with:" + ArrayUtil.toString(args, " + "));

			BatchRun run = new BatchRun();
			
			BatchUtil.addArgs(run, args);
			
			ClientConnectionService.PLAY_URL = run.playUrl;

			ClientJob job = null;
			switch(run.type) {
			case "capture": 
				job = new CaptureClientJob(); 
				break;
			
			case "captureStock":
				job = new CaptureStockClientJob();
				break;
				
			case "mock":
				job = new MockClientJob();
				break;
			case "loadTest":
				job = new LoadTestClientJob();
				break;
			default:
				// An unknown -type value stops the run here and is logged as fatal by the catch
				// below.
				throw ExceptionUtil.throwUnsupported(run.type);
			}

			// an option that no target declares is refused with the usage
			String undeclared = BatchUtil.findUndeclared(args, run, job, job.createCollector(), job.createExtractor());
			if (run.help || undeclared != null) {

				System.out.println("----job options for " + job.getType() + "-----");
				parser = new CmdLineParser(job);
				parser.printUsage(System.out);

				System.out.println("----collector options -----");
				parser = new CmdLineParser(job.createCollector());
				parser.printUsage(System.out);

				System.out.println("----extractor options -----");
				parser = new CmdLineParser(job.createExtractor());
				parser.printUsage(System.out);
				// Thrown after the usages are printed; the catch below records it as fatal.
				if (undeclared != null)
					throw new UserException("\"" + undeclared + "\" is not an option of the " + run.type + " job", true);
			} else {
				job.setBatchArgs(args);
				
				// Without -name the job is named after its type, e.g. -type loadTest logs under
				// batch/loadTest in the logging dir.
				if (job.name==null)
					job.name = run.type; 
				

				// no need for the log to console feature. 
				// we just allow they log to console option for when we want to run in eclipse
				LogConfig.PRINT_LOG_TO_CONSOLE=false; 
				
				// Token carrying the job name and start time, given to both the file and console
				// formatters.
				String token =" job=" + job.name + " started=" + DateUtil.BATCH_FORMAT.format(job.started);
				
				String loggingDir = EyeConstants.getLoggingDir()+"/batch/"+job.name;
				LogConfig.standardSetup(loggingDir, new StandardFormatter(token));
				
				Log.info("Batch Run Starting job " + job.name + " logs are in " + new File(loggingDir).getCanonicalPath());
				
				if (run.logToConsole) {
					// Flushing after each record makes console output appear as it is logged
					// rather than when the buffer fills.
					StreamHandler streamHandler = new StreamHandler(System.out, new ConsoleFormatter(token)) {
						@Override
						public synchronized void publish(LogRecord record) {
							super.publish(record);
							flush();
						}
					} ;
					LogConfig.addHandler(streamHandler);
				}
				
				job.setBatchArgs(args);
				
				// run !
				job.run();
			}
		} catch(Throwable e) {
			// Logging may not be set up yet when the failure happens, so it is reset to print to
			// the console and write under ./logs/batch before the fatal entry.
			LogConfig.PRINT_LOG_TO_CONSOLE = true;
			LogConfig.standardSetup("./logs/batch");
			Log.fatal(e);
		}
	}
}
