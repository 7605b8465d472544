/*
 * Produces chart screenshots, bar chart screenshots, an html report and a row of summary
 * statistics for a record, for several time frames. doExtract shows the chart docks, then runs a
 * later event-thread task that calls doCapture once per frame. Each doCapture sets the chart
 * range, saves both screenshots, then calls saveReport and createSummaryEntry. emit appends to
 * summaryDiv, which createSummary creates, so the summary has to be started before any capture.
 * Rows go both into that buffer and into the summary record's entries list, and the buffer is
 * saved as summary.html after the last frame.
 */
package eye.client.batch.capture;

import eye.client.batch.Extractor;
import eye.client.connection.ClientConnectionService;
import eye.page.stock.BackChartView;
import eye.page.stock.BacktestVodel;
import eye.service.stock.report.DailyStory;
import eye.service.stock.report.TableReportService;
import eye.swing.S;
import eye.swing.SwingRenderingService;
import eye.swing.common.graph.TimeBreakdownSlave;
import eye.swing.common.graph.TimeChartView;
import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.util.DateUtil;
import eye.util.FileUtil;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.util.swing.ScreenshotUtil;
import eye.vodel.page.Env;
import eye.vodel.service.RenderingService;

import java.io.File;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/** Captures backtest charts, bar charts and reports of a record
 *  over several time frames, and builds an html summary of them.
 */
class CaptureExtractor extends Extractor {
	/**
	 * Start of the long-term frame; the constructor sets start one day before it.
	 */
	private static Date START_FROM = DateUtil.parseUserDate("2000-1-4");
	/**
	 * Static, so only the first extractor to load data creates the client connection.
	 */
	private static boolean first = true;
	/**
	 * HTML of this record's summary table: created in createSummary, filled by emit, saved as
	 * summary.html.
	 */
	private StringBuilder summaryDiv;
	/**
	 * Entry for the frame being captured; set() writes rounded values into it.
	 */
	EyeData currentEntry;
	
	CaptureExtractor() {
		// we will still use start/end, but we now have several time frames within each start/end		
		start = DateUtil.addDays( START_FROM, -1);			
		setPriority(10);
	}
	
	/** Displays the backtest and uses its chart as the screenshot source of the chart dock.
	 **/	
	public void captureBacktest() {
		// Starts a fresh summary record before the backtest is displayed.
		summary = new EyeRecord();

		backtestView.displayBacktest();
		
		final BackChartView backChart = (BackChartView) ((BacktestVodel) backtestView.vodel).chart.getWidget();
		// The chart dock's screenshot is taken from whatever component configureForScreenshot
		// returns at that time.
		backtestView.chartDock.setScreenshot(() ->
			backChart.configureForScreenshot());

		Env.getPage().setInitialDocks("Overview Backtest");
	}
	
	@Override
	public void doExtract() {
		// Swing components are changed directly below, so this must run on the event dispatch
		// thread.
		assert SwingUtilities.isEventDispatchThread();
		
		TimeChartView view = (TimeChartView) ((BacktestVodel) backtestView.vodel).chart.getWidget();
		// Set on the class rather than on this view.
		TimeChartView.SUPRESS_LOWER_PANEL = true;
		final TimeBreakdownSlave time = view.breakdownSlave;
		S.docker.showFrame( time.dock);
		S.docker.showFrame( view.getDock());
		
		view.chart.setLazyRenderingThreshold(Integer.MAX_VALUE);

		SwingRenderingService.get();
		
		assert dataEnd != null;
		assert end != null;
		
		

// Captures run in a later event-thread task, after the docks shown above have had time to appear.
// Any failure goes to the job's exception handler instead of escaping the task.
RenderingService.runOnEventThread( () -> {
				try {

					// Example: if dataStart is only two years before dataEnd, the -3m and -1y
					// frames are captured. The -5y frame begins before dataStart, so doCapture
					// logs it and skips it.
					if( ((CaptureClientJob) job).debugRange) {
						// debug range: capture the whole loaded data range
						doCapture("-2000", dataStart, dataEnd);
					} else {
					
	                    // save the month captures
						doCapture("-3m", DateUtil.addMonths( dataEnd, -3), dataEnd);
						
						// save the year captures
						doCapture("-1y", DateUtil.addYears( dataEnd, -1), dataEnd);		                    
									
						// save the 5 year captures
						doCapture("-5y", DateUtil.addYears( dataEnd, -5), dataEnd);
						
						// save the long term backtest from 2000 up to the end date
						doCapture("-2000", START_FROM, end);
					}

					// Closes the table opened in createSummary; each captured frame added one row
					// in between.
					emit("</table>");
					
					if (summaryDiv != null) {
						FileUtil.save( new File(path + "summary.html"), summaryDiv.toString());
					}

					// Called only after summary.html is written, so the extraction ends with the
					// summary already saved.
					finishExtract();
				} catch (Throwable e) {
					job.handleException(this, e);
				}
		}, 1000);
	}
		
	/** 
	 *  Creates an html page with the report in it.
	 *  
	 * TODO: generalize for all reports; refactor them all. 
	 * */
	public void saveReport(String timeCode, Date start, Date end) {
		// The header links the chart image saved by doCapture under the same time code. For
		// example, code -1y shows chart-1y.jpg and the result is saved as report-1y.html. The
		// report slave merges its report into this html.
		String html = "<table id='backtest-data'><tr><td><h3>"+ page.getLabel() + "<br> <br>" + ""
				+ DateUtil.format(start,end) + "</h3></td><td width=65%>"
		        ;
		html += "<img width = 95% src=\"./chart"+timeCode+".jpg\"/> </td></tr></table>";
		
		String reportHtml = backtestView.chart.reportSlave.updateReport( html);

		// save report
		File file = new File( path + "report"+timeCode+".html");
		FileUtil.save( file, reportHtml);
	}	
	
	@Override
	protected void createSummary() {
		try {
			super.createSummary();
			
			// A new buffer per record, so each summary.html holds only that record's rows.
			summaryDiv = new StringBuilder();		
					
			emit("<div class='backtest-data'> <table class='data-table'>" +  
					"<tr><th> As of <span style='color:purple'>" + DateUtil.monthAndDayFormat.format(new Date()) + "</span></th> " + 
					"<th title='Daily Alpha'>Alpha <br><span style='color:#33333;'><sub>(annual)</sub></span></th>" + 
					"<th>Beta</th>" +
					"<th title='Percentage months that this strategy beat the S&P 500'>Win%</th>" + 
					"</tr>");	
		} catch (Throwable e) {
			// Failures are only logged, and extraction goes on.
			Log.warning(e);
		}
	}
	@Override
	protected void loadData() {
		// The client connection is created once, before the first record's data loads.
		if( first)  {
			ClientConnectionService.get().createClient( 900000, true);
			first = false;
		}
		super.loadData();
	}
	
	/**
	 * Reads the statistics TableReportService currently holds, stores them in a new entry for the
	 * frame, adds that entry to the summary's entries list and emits one html row for it.
	 */
	private void createSummaryEntry(String timeCode, Date start, Date end) {
		currentEntry = new EyeData(timeCode);
		currentEntry.set("begin", start);
		currentEntry.set("end", end);

		DailyStory geoStory = TableReportService.get().returnSeries;
		
		double alpha = geoStory.getAlpha();
		set("alpha", alpha);
		String alphaFormatted = NumberUtil.formatAsPercent( alpha);
		double beta = geoStory.getBeta();
		set("beta",beta);
		currentEntry.set("report", "report" + timeCode + ".html");		
		double win = TableReportService.get().timeReportSummaryStory.getPercentBeat();
		set("months_win%", win);

		set("drawdown%", geoStory.absolute.getDrawdown());

		// The ticker story can be absent; in that case the position fields are left out of the
		// entry.
		if (TableReportService.get().tickerSummaryStory != null) {						
			double above = TableReportService.get().tickerSummaryStory.calcPercentAboveBench();
			set("positions_above_bench%", above);
			set("average_positions", TableReportService.get().tickerSummaryStory.calcAveragePositionsHeld());				
		}
						
		List entries = (List) summary.require("entries");
		entries.add(currentEntry);
		
		// The link text drops the dash from the time code, so -5y shows as 5y. REPORT_URL is
		// written into the html as literal text.
		emit("<tr><td><a href='REPORT_URL/"+ page.getRecordId() + "/report" + timeCode + ".html' title='see report from ", DateUtil.format(start, end) + "'>" + timeCode.replace("-", "") + "  </a></td>");
		emitCell( alphaFormatted);
		emitCell(NumberUtil.formatDecimal( beta, 2));
		emitCell( NumberUtil.formatAsPercent( win));
		
		emit("</tr>");
	}
	
	
	private void doCapture(String timeCode, Date begin, Date end) {
		// A frame that starts before the loaded data is logged and skipped rather than captured as
		// a partial chart.
		if( begin.before( dataStart)) {
			Log.config( ObjectUtil.format("This backtest chart starts on ", start, " so can't include ", begin),
							"capture");
			return;
		}
		assert SwingUtilities.isEventDispatchThread();
		
		File file = new File( path + "chart" + timeCode + ".jpg");
		
		// A chart with no rows stops the record with a UserException.
		if (((BacktestVodel) backtestView.vodel).chart.getRowCount() == 0) {
			throw new UserException("No data available", true);
		}		
		TimeChartView view =  (TimeChartView) ((BacktestVodel) backtestView.vodel).chart.getWidget();
		
		if( ((BacktestVodel) backtestView.vodel).chart.getWidget() == null) {
			// TODO: hit Reload and try again.
			Log.warning("Chart is not initialized for "+ path + DateUtil.format(begin, end));
			return;
		}
		
		view.chart.setRange( begin, end, true);
		
		// The dock is shown and validated before configuring, so the screenshot target is showing
		// and has children when it is captured.
		S.docker.showFrame( view.getDock());
		view.validate();
		view.verifyChartAvailable();
		
		JComponent target = view.configureForScreenshot();

		assert target.isVisible() && target.isShowing() && target.getComponentCount() > 0; 
		ScreenshotUtil.captureExternal( target, file, null, false);			

		// The breakdown bar chart is updated for the new range, then shown and captured the same
		// way.
		TimeBreakdownSlave time = view.breakdownSlave;
		time.triggerUpdate();
		
		S.docker.showFrame( time.dock);
		JComponent barChart = time.configureForScreenshot();
		
		// TODO: is this actually working?  I don't' see children in the returned objet.
		time.validate();
		assert barChart.isVisible() && barChart.isShowing() && barChart.getHeight() >0 : barChart + " is not showing after triggerUpdate";
		
		File barChartFile = new File( path + "bar" + timeCode + ".jpg");
		ScreenshotUtil.captureExternal( barChart, barChartFile, false);
		
		// The report embeds chart<code>.jpg, so it is written after the screenshots. The summary
		// entry comes last.
		saveReport( timeCode, begin, end);
		
		createSummaryEntry(timeCode, begin, end);
	}
	
	/**
	 * Every value is joined through ObjectUtil.format; the link row passes two values this way.
	 */
	private void emit( Object ...values) {
		summaryDiv.append(ObjectUtil.format(values));
	}
	private void emitCell( Object ...formatted) {
		emit("<td>");
		emit( formatted);
		emit("</td>");
	}
	/**
	 * Rounds to three significant figures, so 0.123456 is stored as 0.123.
	 */
	private void set(String code, double number) {
		currentEntry.set( code, NumberUtil.roundToSignificantFigures(number,3));
	}
	
}
