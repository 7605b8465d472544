/*
 * Builds the HTML time, highlight and portfolio reports by chaining story objects. Each story
 * either builds a table or appends rows to a table made earlier, and the result goes into an
 * HtmlRepresenter under a section name. Several methods read the current page and table models
 * from Env. Some methods need the current page to be a FilterPage or StrackPage and fail on the
 * cast otherwise. The last daily, monthly-summary and ticker-summary stories stay in public
 * fields, and saveTimeReport writes the finished HTML under the reports directory.
 */
package eye.service.stock.report;

import eye.EyeConstants;
import eye.client.yaml.TimeTableModel;
import eye.page.stock.FilterPage;
import eye.page.stock.StrackPage;
import eye.page.stock.StrackSummaryVodel;
import eye.service.EyeService;
import eye.service.IsLocalService;
import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.swing.SwingRenderingService;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.transfer.HtmlRepresenter;
import eye.util.DateUtil;
import eye.util.FileUtil;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.vodel.backtest.BackFilterPage;
import eye.vodel.common.DateRangeVodel;
import eye.vodel.common.TableVodel;
import eye.vodel.page.Env;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.io.FileUtils;

/** service for creating page views*/
public class TableReportService extends EyeService implements IsLocalService {
	/**
	 * Set by init; saveTimeReport prepends it to every file name.
	 */
	public String dir;
	/**
	 * Replaced on each createDailySummary and cleared at the start of createTimeReport.
	 */
	public DailyStory returnSeries;
	/**
	 * Replaced on each createTimeReport; stays null if that call exits early.
	 */
	public SummaryMonthlyStory timeReportSummaryStory;
	/**
	 * Set when createTimeReport receives positions, otherwise reset to null.
	 */
	public TickerSummaryStory tickerSummaryStory;

	public TableReportService() {
		setGlobalService(false);
	}
	/**
	 * in percent.
	 */
	public static double calcRiskFreeInterest(Date start, Date end) {
		// Turns a growth factor into percent; for example, 1.05 gives (1.05-1)*100 = 5.0.
		double value = FinanceUtil.calcInterest(start, end);
		double result = (value-1)*100;
		assert result <10000 : result +" should neve be more then a 10000. Range was "+DateUtil.format(start, end)+" value was "+value;
		return result;
	}
	public static TableReportService get() {
		return ServiceUtil.requireService(TableReportService.class);
	}

	public void appendPositionsSection(HtmlRepresenter rep) {
		// Requires the current page to be a FilterPage; the cast in getRange throws otherwise.
		DateRangeVodel range = getRange();
		boolean fullRange = range.isFullRange();
		if (fullRange) {
			rep.append("<div> <h2>Positions </h2>", "positions-header");
		} else {
			rep.append("<div> <h2>Positions </h2><h3 style='color:red' title='for example, if you held GE from July 2002 to October, your GE position would be included if you are looking at Aug 2002'> Only includes positions that were active anytime between "+ DateUtil.format(range.getBeginDate(), range.getEndDate()) +" </h3></div>", "positions-header");
		}
	}

	public EyeTable comparePositions(EyeTable first, EyeTable second) {
		EyeTable lt = new CompareTableStory().report(first, second, 1,7);
		return lt;
	}

	/**
	 * Each file must hold a record with a "tradeTable" entry; require is used to read it.
	 */
	public EyeTable comparePositions(File first, File second) {
		EyeRecord firstRec = EyeRecord.load(first);
		EyeRecord secondRec = EyeRecord.load(second);
		watch.report("Loaded record");
		EyeTable lt = comparePositions((EyeTable) firstRec.require("tradeTable"), (EyeTable) secondRec.require("tradeTable"));
		return lt;
	}
	public String createBacktestHighlightTimeReport(TimeTableModel backtest, EyeTableModel positions, String label) {
		config("Report for "+backtest);
		HtmlRepresenter rep=new HtmlRepresenter("highlight",true);
		EyeTable trailingTable = createScoreHighlights(backtest, label);
		TickerSummaryStory story=new TickerSummaryStory(backtest);
		// Position rows are added to the highlights only when there are positions.
		if (positions.getRowCount()>0) {
			story.appendReport(positions,trailingTable);
		}
		trailingTable.setLabel(0,  "close "+DateUtil.format(backtest.getFirstDate(), backtest.getLastDate()));
		rep.append(trailingTable, "first");
		return rep.toHtml();
	}

	/** create the "trailing yearly" and "absolute daily" return summaries*/
	public DailyStory createDailySummary(TimeTableModel timeChart,
			HtmlRepresenter rep, TimeTableStory template) {
		AbsoluteDailyStory daily=new AbsoluteDailyStory(template);
		EyeTable summary = daily.report(timeChart);
		returnSeries = new DailyStory(daily);
		returnSeries.appendReport(timeChart, summary);
		rep.append(summary, "trailingYearly");
		return returnSeries;
	}

	public String createHighlightTimeReport(TimeTableModel backtest, String label) {
		config("Report for "+backtest+" of "+label);
		HtmlRepresenter rep=new HtmlRepresenter("highlight");
		EyeTable trailingTable = createScoreHighlights(backtest, label);
		trailingTable.setLabel(0,  DateUtil.format(backtest.getFirstDate(), backtest.getLastDate()));
		rep.append(trailingTable, "first");
		return rep.toHtml();
	}

	public String createPortfolioHighlightTimeReport(TimeTableModel backtest, EyeTableModel positions, String label) {
		// Null and empty positions get short HTML messages and skip all other work.
		if (positions==null)
			return "<p>Sorry, there was an error loading your portfolio</p>";
		if (positions.getRowCount()==0)
			return "<p>Sorry, no positions are included in your time frame.</p>";
		try {
			HtmlRepresenter rep=new HtmlRepresenter("portfolio");
			// The returns section appears only when the backtest has rows; the key-value section
			// below always runs.
			if (backtest.getRowCount()>0) {
				TrailingYearlyStory trailing=new TrailingYearlyStory();
				trailing.setData(backtest, null);
				EyeTable summary=trailing.createTable();
				config("Report for "+backtest);
				// Column 1 is renamed to the caller's label before the daily and position rows are
				// appended.
				summary.getColumnNames().set(1,label);
				AbsoluteDailyStory daily=new AbsoluteDailyStory(trailing);
				daily.appendReport(backtest, summary);
				DailyStory metrics=new DailyStory(daily);
				metrics.appendReport(backtest, summary);
				TickerSummaryStory story=new TickerSummaryStory(backtest);
				story.appendReport(positions,summary);
				rep.append(summary, "positions");
			}
			// The summaryTable and overview entries must be present in Env, since require is used
			// to read them.
			TableVodel summaryData = (TableVodel) Env.require("summaryTable");
			TableVodel overviewData = ((TableVodel)Env.require("overview"));
			EyeTable overviewTable = overviewData.getTable();
			assert overviewTable!=null : "Overview table missing";
			EyeTable summaryTable = summaryData.getTable();
			assert summaryTable!=null : "Summary table is missing";
			rep.appendAsKeyValueSet("portfolio", overviewTable,summaryTable);
			
			String lt = rep.toHtml();
			// The HTML is also saved to the log only when the data.analysis log category is
			// enabled.
			if (Log.isConfig("data.analysis")) {
				String file= Log.save("portfolio.html", lt,"data.analysis"); 
				Log.info("Saved config at "+file);
			}
			return lt;
		} catch (Throwable e) {
			SwingRenderingService.get().report(e);
			return "Sorry, we had a problem generating your portfolio summary report. Please send your logs to support@vendor.example so we can figure out what the heck is going wrong!";
		}
	}

	/** high level summary of the backtest*/
	public EyeTable createScoreHighlights(TimeTableModel backtest, String label) {
		// setData must run before createHighlightsTable. The same story then appends its rows to
		// the table it built, and a DailyStory appends more.
		AbsoluteDailyStory absolute=new AbsoluteDailyStory();
		absolute.setData(backtest, null);
		EyeTable accum = absolute.createHighlightsTable();
		accum.getColumnNames().set(1,label);
		absolute.appendReport(backtest,accum);
		DailyStory metrics=new DailyStory(absolute);
		metrics.appendReport(backtest, accum);
		return accum;
	}

	/** 
	 * @param benchmarkCol: if positive then its the trailing column
	 * @param positions may be null, then no positions section is emitted
	 */
	public String createTimeReport(TimeTableModel timeChart, EyeTableModel positions, int benchmarkCol, String prefix, String postscript) {
		Date start = new Date(timeChart.getFirstDate());
		Date end = new Date(timeChart.getLastDate());
		// Cleared first so an early return leaves no result from an earlier report.
		this.returnSeries=null;
		this.timeReportSummaryStory=null;
		config("Report for "+timeChart+" from "+DateUtil.format(start,end));
		// Fewer than two rows yields a short message page instead of a report.
		if (timeChart.getRowCount() < 2)
			return "<HTML><h1>Must have at least two rows to create a summary report </h1>";
		HtmlRepresenter rep=new HtmlRepresenter("time");
		if (prefix!=null) {
			rep.insert(prefix);
		}
		
		WorstMonthlyStory worst=new WorstMonthlyStory();
		worst.startRange=start;
		worst.endRange=end;
		worst.benchmarkCol=benchmarkCol;
		// worst computes the monthly scores and benchmarkScores. The best, summary and percentile
		// stories below then report from worst instead of re-reading timeChart.
		EyeTable worstTable = worst.report(timeChart);
		rep.append(worstTable,"worstMonthly");
		assert worst.benchmarkScores!=null;
		rep.append(new BestMonthlyStory().report(worst),"bestMonthly");
		timeReportSummaryStory=new SummaryMonthlyStory();
		rep.append(timeReportSummaryStory.report(worst),"summaryMonthly");
		rep.append(new PercentileMonthlyStory().report(worst),"percentileMonthly");
		//todo add worse percent?  score < 90% score's vol /average vol - % neighbors with x staking their volativity /average volativity

		createDailySummary(timeChart,rep, worst);
		createYearlySummary(timeChart, rep,worst);
		if (positions!=null) {
			appendPositionsSection(rep);
			TickerPercentileStory tickerPer=new TickerPercentileStory();
			EyeTable lt = tickerPer.report(positions);
			rep.append("<div id='percentile'>","positions-body");
			rep.append(lt,"percentile");
			TickerSummaryStory story=new TickerSummaryStory(timeChart);
			EyeTable sumTable = story.report(positions);
			rep.append("<div id='posSummary'>","positions-body");
			rep.append(sumTable,"posSummary");
			// Stored so callers can reach the ticker summary after the report is built.
			tickerSummaryStory=story;
		}
		else {
			tickerSummaryStory=null;
		}
		TableVodel summaryTable = (TableVodel) Env.get("summaryTable");
		// The summary section is added only when Env holds a non-empty summaryTable with a table
		// behind it.
		if (summaryTable!=null && summaryTable .getRowCount()>0) {
			EyeTable table = summaryTable.getTable();
			if (table!=null) {
				DateRangeVodel range = getRange();
				String header="<h2>Summary Table ";
				// Needs a FilterPage through getRange; the header names the full period only when
				// a sub-range is selected.
				if (!range.isFullRange()) {
					header +=" for entire period of "+range.toFormattedDataRange();
				}
				header +="</h2>";
				rep.append(header,"summary-header");
				rep.appendAsTwoColumnKeyValueSet("summary-body",table);
			}
		}

		rep.append(postscript);
		String lts = rep.toHtml();
		return lts;
	}

	public void createYearlySummary(TimeTableModel timeChart, HtmlRepresenter rep, WorstMonthlyStory worst) {
		// Copies worst's date range and benchmark column so the yearly figures match the monthly
		// ones.
		SummaryYearlyStory yearSum=new SummaryYearlyStory();
		yearSum.startRange=worst.startRange;
		yearSum.endRange=worst.endRange;
		yearSum.benchmarkCol=worst.benchmarkCol;
		EyeTable report = yearSum.report(timeChart);
		rep.append(report,"summaryYearly");
	}

	/** logging file */
	public final File getCurrentBacktest() {
		// A cached backtest uses the loadResponse log file, otherwise the backtest_response file.
		if (isCachedBacktest()) {
			return new File(Log.loggingDir.getAbsolutePath()+"/server/loadResponse_response.yyml.txt");
		}
		return new File(Log.loggingDir.getAbsolutePath()+"/server/backtest_response.yyml.txt");
	}
	public String getReportDir() {
		// Resets dir first, then adds the backtest or model part chosen by the page type.
		init();
		String name=dir;
		if (Env.getPage() instanceof FilterPage) {
			name += "backtest";
		} else {
			name += "model/";
		}
		return name;
	}

	@Override
	public boolean isCritical() {
		return false;
	}

	/** not cool to write data only works locally*/
	@Override
	public boolean isCurrent() {
		return false;
	}

	/** save report based on the current page and parameters.
	 * for instance : model/GOOG_rebalance_85%_97_-2010 -- we want to be able to find these reports later & re-create them
	 */
	public File saveTimeReport(String html) {
		// FilterPage reports go under "backtest/<label>-from-<range>". Any other page is cast to
		// StrackPage and goes under "model/<security> <trading model or buy and
		// hold>-from-<range>".
		String name = Env.getPage().getSimpleLabel();
		if (Env.getPage() instanceof FilterPage) {
			FilterPage page = (FilterPage) Env.getPage();
			String time = page.backtest.chart.range.toRangeString();
			name = "backtest/"+name+"-from-"+time;
		} else {
			StrackPage page = (StrackPage) Env.getPage();
			String label = page.getTradingModelLabel();
			if (label==null) {
				label=" buy and hold";
			}  else {
				label = " "+label;
			}
			name = "model/" + ((StrackSummaryVodel)page.summary).sec.getValue().getLabel()+label+ "-from-";
			name += page.viewGraph.range.toRangeString();
		}
		name=StringUtil.toFileName(name);
		String fileName = dir +name+ ".html";
		File f=new File(fileName);
		int i=0;
		// Tries name.html, then name.1.html up to name.1000.html. If a file there already holds
		// the same HTML, it is returned without saving again.
		for (; i < 1000; i++) {
			if (!f.exists())
				break;
			String content=FileUtil.load(f);
			if (content.equals(html)) {
				Log.info("Skipping save as "+f+" already exists");
				return f;
			}
			fileName = dir +name+ "."+(i+1)+".html";
			f=new File(fileName);
		}
		FileUtil.save(f, html);
		if (Env.getPage() instanceof FilterPage) {
			File backtest = getCurrentBacktest();
			if (backtest.exists()) {
				try {
					// The stored backtest goes in a folder named after the report, for example
					// backtest/X-from-Y.html becomes backtest/yyml/X-from-Y/response.yyml.txt, and
					// the request file is copied beside it.
					String backtestName=fileName.replace("backtest","backtest/yyml");
					backtestName=backtestName.replace(".html", "/response.yyml.txt");
					File backtestStorage=new File(backtestName);
					FileUtils.copyFile(backtest, backtestStorage);
					File request=getRequestFile();
					backtestName=backtestName.replace("response","request.");
					File requestStorage=new File(backtestName);
					FileUtils.copyFile(request, requestStorage );

				} catch (Throwable e) {
					ServiceEnv.adminReport(e);
				}

			} else {
				assert false : "Should always have a current logging dir";
			}
		}
		try {
			// If the canonical path cannot be resolved, the message shows the unresolved name.
			fileName=f.getCanonicalPath();
		} catch (IOException e) {
			ServiceEnv.adminReport(e);
		}
		ServiceEnv.report("<HTML>Saved report in <br>"+fileName);
		return f;
	}

	@Override
	protected void init() {
		dir = EyeConstants.getPublicEqDir()+"reports/"+"/";
	}

	private DateRangeVodel getRange() {
		FilterPage page = (FilterPage) Env.getPage();
		DateRangeVodel range = page.backtest.chart.range;
		return range;
	}

	private File getRequestFile() {
		if (isCachedBacktest()) {
			return new File(Log.loggingDir.getAbsolutePath()+"/server/loadResponse_request.yyml.txt");
		}
		return new File(Log.loggingDir.getAbsolutePath()+"/server/backtest_request.yyml.txt");
	}

	private boolean isCachedBacktest() {
		// Only a BackFilterPage can use cached values; every other page counts as not cached.
		if (Env.getPage() instanceof BackFilterPage) {
			BackFilterPage page = (BackFilterPage) Env.getPage();
			return page.usingCachedValues;
		}
		return false;
	}
}
