/*
 * Base for batch jobs that collect refs and extract them one at a time, writing each ref's output
 * under its own directory and finally a summary.tsv. run calls setup, which resolves dir and
 * creates the collector, then runs a batch page; once loaded, doAfterPageLoad runs one backtest,
 * collectAndExtract gathers candidates and extractNext takes them from the front of the collector.
 * Each extraction gets a fresh extractor with the command-line options reapplied, and failures
 * pass through handleException, which requeues the ref, records the error or stops the job. With
 * the collector empty, done writes the summary and, outside the UI, exits the process.
 */
package eye.client.batch;

import eye.EyeConstants;
import eye.client.service.ClientAuthService;
import eye.page.stock.EyeRef;
import eye.page.stock.NavService;
import eye.service.ServiceEnv;
import eye.swing.LazyAction;
import eye.swing.common.graph.TimeChartView;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.MemoryUtil;
import eye.util.ObjectUtil;
import eye.util.TryAgainException;
import eye.util.TypedObject;
import eye.util.UserException;
import eye.util.collection.ArrayUtil;
import eye.util.logging.Log;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.OptionHandlerRegistry;

/**
 * Generic class which incorporates both a collector and an extractor so that we
 * can keep all of the common mechanics of running the job in-synch.
 * 
 * STEP 1 - Creates a collector. Using the collector we know exactly how many we need to go through 
 * 
 * STEP 2 - The extractor goes through the collector one at a time. 
 * 
 * STEP 3 - save the summary statistics based on the output files in the target directory  
 */
public abstract class ClientJob extends TypedObject {

	/**
	 * Last job constructed; BatchPickFilterView calls doAfterPageLoad through it.
	 */
	public static ClientJob instance;
	/**
	 * When true, done and the error limit leave the JVM running, and errors are also reported
	 * through ServiceEnv.
	 */
	public static boolean CALLED_FROM_UI;

	@Option(name = "-errorLimit", usage = "errors until exit.")
	public int errorLimit = 500;

	/** directory this is stored in */
	@Option(name = "-dir", usage = "directory to use")
	public String dir;

	/** simply lists matching only */
	@Option(name = "-onlyList", usage = "use to simply list matching filters")
	public boolean onlyList;

	/** Time stamp for which if we regenerated before we will regenerate again */
	@Option(name = "-cacheDays", usage = "Regenerate backtests older then this number of days")
	public int cacheDays = -1;

	/**
	 * Defaults to five days before the job object was created; setup replaces it when -cacheDays
	 * is zero or more.
	 */
	@Option(name = "-cacheFrom", usage = "Regenerate backtests older the given date")
	public Date cacheFrom = DateUtil.addDays(new Date(), -5);
	@Option(name = "-account", usage = "account to target")
	
	// if null will use the default account
	public String account = null; 

	@Option(name = "-password", usage = "password of the account")
	public String password;

	@Option(name = "-onlySummarize", usage = "Only construct summary table")
	public boolean onlySummarize;

	@Option(name = "-clear", usage = "Clear all data")
	public boolean clear;

	@Option(name="-name", usage= "name used for this job. Defaults to the job name. Also changes root directory")
	protected String name;

	@Option(name="-started", usage= "When this job was started. ")
	protected Date started = new Date();

	@Option(name="-reportMemory", usage= "Report the memory between each run. Number is number of elements to report after.")
	protected int reportMemory;

	private int reportMemoryCounter;

	public boolean suspendIfSlow = true;
	
	/** number of errors */
	private int errorCount;
	
	/**
	 * Set by unexpected failures; done then exits with status 1.
	 */
	private boolean hadError;

	/** needed for when we build extractors 
	 * this is an easy way to populatre our options */
	private String[] batchArgs;

	/**
	 * Created in setup; extractNext takes from index 0 and the error paths add refs back.
	 */
	protected Collector	collector;
	private Extractor extractor;

	// lets Date options be parsed from the command line
	static {
		// Registered on class load, before any parser for a job is built, so -started and
		// -cacheFrom can be read as dates.
		OptionHandlerRegistry.getRegistry().registerHandler(Date.class, DateOptionHandler.class);
	}

	public ClientJob()  {
		instance = this;
	}

	public abstract Collector createCollector();

	public abstract Extractor createExtractor();
	
	public final void extractNext() {

		// An empty collector ends the run through done.
		if (collector.size()==0) {
			done();
			Log.info("Done with batch run", "capture");
			return;
		}

		EyeRef ref = collector.remove(0);

		Log.config("Extract  " + ref, "capture");	

		// With reportMemory 30 the counter first exceeds it on the 31st ref, reports and resets,
		// so a report is written every 31 extractions.
		if (reportMemory > 0) {
			if (++reportMemoryCounter > reportMemory) {

				info("==========Start " + 
						ref.toHandle() + 
						MemoryUtil.memoryReport("\n"), "capture");	
				reportMemoryCounter=0;
			}
		}

		try {
			// A new extractor starts with default options, so the stored arguments are applied to
			// it again.
			extractor = createExtractor();
			
			// reapply the cmd args
			if (batchArgs != null) {
				BatchUtil.addArgs(extractor, getBatchArgs());
			}
			
			// onlyList just logs the ref and moves on without extracting.
			if (onlyList) {
				Log.info("Collected " + ref + ". Index:" + collector.size(), "capture");
				extractNext();				
			} else {
				extractor.extract(ref, this);
			}
			
		} catch(Throwable e) {
			// A failure during extraction goes to handleException, which decides whether to
			// continue.
			handleException(extractor, e);
		}
	}

	
	public String[] getBatchArgs() {
		return batchArgs;
	}

	@Override
	public String getDefaultType() {
		return super.getDefaultType().toLowerCase();
	}
	
	/**
	 * Requeued refs (try-again, canceled, socket timeout) skip the error count; out-of-memory ends
	 * the process; any other failure is saved, logged, written to the ref's summary, copied to the
	 * errors directory and counted.
	 */
	public void handleException(Extractor extractor, Throwable e) {

		EyeRef node = extractor.ref;
		try {			
			if (e instanceof TryAgainException) {					
				Log.config(() ->  "Not recording exception for " + node + " as we got a try again exception", "capture");
				retry(node);
				return;
			} 
			
			
			// A canceled user exception is handled like a try-again and requeued.
			if (e instanceof UserException && e.getMessage().contains("Canceled")) {
				Log.warning("why was running "+ node +" canceled rather then sending a try again?");
				retry(node);
				return;				
			}

			if (e instanceof OutOfMemoryError) {
				Log.severe("Client out of memory, aborting", e); 
				System.exit(-1);
			}

			// A socket timeout anywhere in the cause chain puts the ref back and continues.
			if (ExceptionUtil.isCauseOf(e, SocketTimeoutException.class)) {
				Log.warning("Client had to terminate connection for " +node + ", not sure why server didn't do it instead.",
						"capture");  
				collector.add(node);
				extractNext();
				return;
			}

			String path = getPathForExtraction(node); assert path!=null;
			File errorPath = new File(path + "error.txt");
			// The stack trace goes to error.txt in the ref's extraction directory, which also
			// makes isCached treat the ref as not cached.
			FileUtil.save(errorPath, ExceptionUtil.toStringWithStackTrace(e));
			
			if (CALLED_FROM_UI) {
				if (e instanceof UserException) {
					ServiceEnv.report("While processing "+node+": "+e.getMessage());					
				} else {
					ServiceEnv.report(e);
				}
			}

			String report = "\n Saved in " + errorPath.getCanonicalPath();
			// Expected user exceptions are logged as warnings and leave hadError unset, though
			// they still count toward errorLimit.
			if (e instanceof UserException && ((UserException)e).isExpected()) {				
				Log.warning(e);
			} else {
				Log.severe("Error while processing "+node + report, e);
				hadError=true;
			}

			extractor.hadError.setTrue();

			// if we had a failure we need to record it in the summary
			EyeRecord sum = extractor.ensureSummary();
			sum.set("error", ExceptionUtil.getMessage(e));
			extractor.writeSummary();


			// copy the extraction directory to the error directory
			String metaErrorPath = getErrorPathForExtraction(node);
			// The copy lands under errors/, mirroring the extraction path; run empties that
			// directory at the start of each job.
			FileUtils.copyDirectory(new File(path), new File(metaErrorPath));
		} catch(Throwable t) {
			hadError=true;
			if (t instanceof OutOfMemoryError) {
				Log.severe("Client out of memory, so must abort", t); 
				System.exit(-1);
			}

			try {
				Log.severe(t);
			} catch(Throwable e1) {
				// main top level error recording method
			}
		}

		errorCount++;

		// With the default limit of 500, errors 1 to 499 continue to the next ref and the 500th
		// stops the loop.
		if (errorCount < errorLimit) {
			extractNext();
		} else {
			Log.severe("Reached error maximum, aborting", e);

			// Inside the UI the loop just stops here without exiting.
			if (!CALLED_FROM_UI) {				
				System.exit(10);
			}
		}
	}

	public boolean isHadError() {
		return hadError;
	}

	public void run() {
		// I. SETUP 
		setup();

		// -clear empties the whole job directory; otherwise only errors/ is emptied, so earlier
		// outputs stay for the cache check.
		if (clear) {			
			// II. CLEAR any previous files
			FileUtil.ensureEmptyDir(dir);			
			Log.info("Cleared all data from " + dir);
		} else {
			FileUtil.ensureEmptyDir(dir+"errors/");
		}

		String argString;
		if (getBatchArgs()==null) {			
			argString= "none";
		} else {
			argString = ArrayUtil.toString(batchArgs, " ");
		}
		assert argString!= null; // remove warning. not sure I need this yet

		// III. CREATE or UPDATE Summary file
		if (onlySummarize) {
			writeSummaryTable(); //create the summary report, overwriting the old one
		} else {
			// run the page; once it is loaded we gather the candidates and extract them
			BatchPickFilterPage p = createPage();
			p.run();
			// With the mock UI, run starts the load step itself; otherwise the batch view's
			// doAfterRender calls it.
			if (p.useMockUI) {
				doAfterPageLoad();
			}
		}
	}
	
	/**
	 * Splits one string into arguments on whitespace, keeping double-quoted parts together and
	 * removing the quotes: -dir "/tmp/my dir" -clear gives -dir, /tmp/my dir and -clear. The trim
	 * comes first because a leading space would itself match [^"] and start a token.
	 */
	public final void setBatchArgs(String batchArgs) {
		batchArgs=batchArgs.trim();
		 ArrayList<String> list = new ArrayList<>();
		 Matcher m = Pattern.compile("([^\"]\\S*|\".+?\")\\s*").matcher(batchArgs);
		 while (m.find())
		     list.add(m.group(1).replace("\"", ""));

		setBatchArgs(list.toArray(new String[0]));
	}

	public void setBatchArgs(String[] batchArgs) {
		// Stores the array for later extractors and fills this job's options from it.
		this.batchArgs = batchArgs;
		BatchUtil.addArgs(this, this.batchArgs);
	}
	
	/**
	 * One row per subdirectory of dir that holds a summary.yyml; other subdirectories are skipped.
	 */
	public void writeSummaryTable() {		
		FileUtil.delete(dir + "summary.tsv",true);
		EyeTable summaryTable = createSummaryTable();

		for (File entry : FileUtil.getDirs(dir)) {
			File sumFile = new File (entry.getAbsolutePath() + "/summary.yyml");
			if (sumFile.exists()) {
				EyeRecord sumRecord = EyeRecord.load(sumFile);				
				ArrayList row = emitSummaryRow(sumRecord);				
				summaryTable.addRow(row);
			}
		}


		File f = new File(dir + "summary.tsv");
		FileUtil.save(f, summaryTable.ensureRawData());

		Log.info("Wrote Summary to " + FileUtil.toString(f));
	}

	// ======================================= protected ==========================
	protected void collectAndExtract() {
		NavService.get().ready();
		Log.config("Ready to start capturing", "job");
		collector.gatherCandidates(this);							
		Log.config("Processing size:" + collector.size() + "\n----------\n" + 
				collector +
				"\n----------\n", "job");				

		extractNext();		
	}
	

	protected void config(Object... target) {
		if (Log.isConfig("capture")) {
			Log.config(ObjectUtil.format(target), "job");
		}
	}

	protected BatchPickFilterPage createPage() {	
		return new BatchPickFilterPage(account);
	}
	

	protected EyeTable createSummaryTable() {
		EyeTable summary = new EyeTable();
		// Column order must match the order in which emitSummaryRow adds values; millis holds
		// backtest_millis.
		summary.addColumns("label:String, account:String, name:String, millis:Float,as_of:Date, start:Date, end:Date, error:String");

		return summary;
	}


	protected void doAfterPageLoad() {
		
		// Before collecting, one backtest of the Large Cap pick filter from four months back is
		// run, and collection starts in its callback; onlyList skips that step.
		EyeRef ref = NavService.get().getLoadNode("Large Cap", EyeType.pickFilter).createRef();		
		Extractor mine = createExtractor();
		mine.ref = ref;
		if (onlyList) {
			collectAndExtract();	
		} else {
			BatchUtil.populateBacktest(mine, DateUtil.addMonths(-4), null, this, null, r -> {
				collectAndExtract();
				return true;
			});			
		}
	}

	protected void done() {
		Log.config("Finished extracting data, writing summary now", "job");
		writeSummaryTable();		
		Log.config("Finished", "job");
		 
		// Exit status 1 if any unexpected error was recorded, else 0.
		if (!CALLED_FROM_UI) {
			if (isHadError()) {
				System.exit(1);
			} else {
				System.exit(0);
			}
		} else {
			// for the UI
			new LazyAction(30) {
				@Override
				public void run() {
					TimeChartView.CONFIGURE_FOR_CAPTURE = false;				}
			};								
		}
	}

	protected ArrayList emitSummaryRow(EyeRecord sumRecord) {
		ArrayList row = new ArrayList();

		// label and account are read with require; the other fields may be missing.
		row.add(sumRecord.require("label"));
		row.add(sumRecord.require("account"));
		row.add(sumRecord.get("name"));			
		row.add(sumRecord.get("backtest_millis"));			
		row.add(sumRecord.get("as_of"));
		row.add(sumRecord.get("start"));			
		row.add(sumRecord.get("end"));			
		
		String error = (String) sumRecord.get("error");
		if (error!=null) {			
			// Errors are cut at the first tab or newline so each fits on one TSV row, e.g. Timeout
			// followed by a newline and a stack becomes Timeout...; a missing error gives an empty
			// cell.
			int cutoff = StringUtils.indexOfAny(error, '\t', '\n');			
			if (cutoff!=-1) {				
				error= error.substring(0,cutoff)+"...";
			}
		} else {
			error = "";
		}
		row.add(error);
		
		return row;
	}


	/** override to customize behavior. relationship should match getPathForExtraction */
	protected String getErrorPathForExtraction(final EyeRef node) {
		// Mirrors getPathForExtraction under errors/: id 42 gives dir + errors/42/, an id of zero
		// or less uses recordName, and a null ref or id goes to errors/new_screener/.
		String errorDir = dir+"errors/";
		if (node==null || node.getRecordId()==null) {
			return errorDir +"new_screener/";
		}
		
		long id = node.getRecordId();
		
		String fileName;
		if (id > 0) {
			fileName = errorDir + id + "/";
		} else {
			if (node.recordName==null) {
				throw new IllegalStateException("We do not know what file prefix to use with " + node);				
			}
			fileName = errorDir + node.recordName + "/";
		}
		
		return fileName;
	}
	
	/** override to customize behavior. relationship should match getErrorPathForExtraction */
	protected String getPathForExtraction(final EyeRef node) {
		
		if (node==null || node.getRecordId()==null) {
			return dir+"/new_screener/";
		}
		
		long id = node.getRecordId();
		
		String fileName;
		// With dir /data/batch/mock/, id 42 gives /data/batch/mock/42/; id 0 with recordName abc
		// gives /data/batch/mock/abc/, and no recordName throws.
		if (id > 0) {
			fileName = dir + id + "/";
		} else {
			if (node.recordName==null) {
				throw new IllegalStateException("We do not know what file prefix to use with " + node);				
			}
			fileName = dir + node.recordName + "/";
		}
		
		return fileName;
	}

	@Override
	protected String getTypeSuffix() {
		return "ClientJob";
	}

	protected void info(Object... target) {
		if (Log.isInfo("capture")) {
			Log.info(ObjectUtil.format(target), "capture");
		}
	}

	protected boolean isCached(EyeRef ref) {
		// If backtest.yyml is missing its lastModified is 0, the epoch, so with any later
		// cacheFrom the ref is not cached.
		File file = new File (getPathForExtraction(ref)+ "backtest.yyml");
		File error = new File (getPathForExtraction(ref)+ "error.txt");

		if (new Date(file.lastModified()).after(cacheFrom) && !error.exists()) {
			Log.config("Skipping "+ ref.toHandle() + " because it was generated after "  + DateUtil.format(cacheFrom), "capture");
			return true;
		}

		return false;
	}

	protected void retry(EyeRef node) {
		collector.add(node);
		extractNext();
	}

	protected void setup() {

		if (name==null) {
			name=getType();
		}

		if (dir==null) {
			dir=EyeConstants.getEqDir() + "/batch/" + name + "/";
		} else if (!dir.endsWith("/")) {
			dir += "/";
		}
		
		// -cacheDays 3 sets cacheFrom to three days before now, overriding -cacheFrom.
		if (cacheDays>=0) {
			cacheFrom = DateUtil.addDays(-1 * cacheDays);
		}

		if (password != null) {
			ClientAuthService.PASSWORD_OVERRIDE = password;
		}

		collector = createCollector();
		BatchUtil.addArgs(collector, getBatchArgs());


		// The -reportMemory option is replaced here: -1 when only listing, 30 otherwise.
		if (onlyList) {
			reportMemory=-1;
		} else {
			reportMemory=30;
		}

		StringBuilder extraArgs = new StringBuilder();
		if (reportMemory > 0) { 
			extraArgs.append(" Report memory every "+ reportMemory + " run(s)");
		}

		RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
		List<String> arguments = runtimeMxBean.getInputArguments();

		Log.info("Starting Client Job" + getType() +
				" clear:" + clear + 
				" cache from:" + ObjectUtil.format(cacheFrom) +
				" "+ extraArgs + "\n" +
				"JVM Args:" + arguments);


		if (reportMemory > 0) { 
			Log.info(MemoryUtil.memoryReport("\n"));
		}
	}
}
