/*
 * Course page: a teacher edits students, grades, portfolio evaluation settings and homeworks, and
 * in browsing mode a student views it read-only. conf installs a CourseDataService so the rest of
 * the page can reach it through CourseDataService.get(). createVodel builds the child tables and
 * fields and wires their handlers. The date, key and outlawed-filter fields are saved lazily.
 * onNewRecord seeds a start date and an empty homework table.
 */
package eye.vodel.school;

import eye.page.folio.CourseReportVodel;
import eye.page.folio.PortfolioPage;
import eye.page.stock.HasAccountPage;
import eye.page.stock.NavService;
import eye.page.stock.RefVodel;
import eye.service.ServiceUtil;
import eye.service.integration.SimBrokerageService;
import eye.swing.PageWorker;
import eye.swing.Sizes;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.DateUtil;
import eye.util.HtmlUtil;
import eye.util.LinkedEyeMap;
import eye.util.NumberUtil;
import eye.vodel.FieldVodel;
import eye.vodel.VodelUtil;
import eye.vodel.common.DateBoxVodel;
import eye.vodel.common.StringVodel;
import eye.vodel.common.TableVodel;
import eye.vodel.common.TextBoxVodel;
import eye.vodel.common.screen.ButtonVodel;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.service.RenderingService;

import java.util.Date;

import javax.swing.JOptionPane;

/**
 * Stuart student is assigned to a course and can be assigned to the homeworks in this course.
 */
public class CoursePage extends HasAccountPage<CourseSummaryVodel> { 
	public TableVodel students, studentHomeworks, portfolios;
	/**
	 * Enables portfolios to be created to evaluate student performance
	 */
	public DateBoxVodel startPortEval, endPortEval;

	/**
	 * Portfolios that contain this folio key will be used for students portfolio.
	 */
	public StringVodel  folioKey;
	public CourseReportVodel courseReport;
	public RefVodel defaultOutlawed;

	public ButtonVodel resetHomeworks;

	/**
	 * The page's widget must implement this for the reset button to work; the click handler casts
	 * getWidget() to it.
	 */
	public interface Widget  {
		void resetHomeworks();
	}
	
	public CoursePage () {
		setName( "Course");
		setType("Course");  
		dataPath = "Course";
		setInitialDocks("Course");
	}
	
	@Override
	public EyeType getRecordType() {
		return EyeType.course;
	}
	
	/**
	 * Overring so we don't get a save on change semantics when a student browses the page.
	 */
	@Override 
	public boolean isDirty() {
		// A browsing student never counts as having unsaved changes, so no save is triggered.
		if (browsing)  { return false; }
		return super.isDirty();
	}
	
	@Override
	public void onLoadRecord() {
		super.onLoadRecord();
		if (browsing) {
			// if the student is browsing, remain read only
			setReadOnly(true);
		}
	}
	
	@Override
	protected void conf (Env env, PageVodel.Mode mode) {
		// This must come after super.conf. Otherwise CourseDataService.get() would find some other
		// service and its cast would fail.
		super.conf(env, mode);

 		// class needs its own blocking data service
		ServiceUtil.replaceService(new CourseDataService(), false);
	}
	
	@Override
	protected CourseSummaryVodel createSummary() {
		return new CourseSummaryVodel("My Course");
	}

	@Override 
	protected void createVodel() {
		super.createVodel();
		
		students= add (new TableVodel("student-table"));
		// Needs a selected row, whose "owner" column names the student account. Option 0 is
		// JOptionPane's yes answer. The removal and the follow-up update are put in a PageWorker's
		// doInBackground.
		students.rowButtons.add(new ButtonVodel("remove student", e -> {
			LinkedEyeMap<Object> row = (LinkedEyeMap) students.getValue();
			if (row != null) {
				String account = (String) row.require("owner");
				int option = JOptionPane.showConfirmDialog(eye.swing.S.root, "Remove student from course? All current homeworks will be deleted");
				if (option == 0) {
					new PageWorker() {
						@Override
						protected void doInBackground() {
							CourseDataService.get().removeStudent(account);
							CourseDataService.get().update();
						}
					};
				}
			}
		}));
		
		// The HTML details show the row label as a heading, then the email, then the last login
		// when present. After that comes every column whose key ends in "grade", skipping NaN
		// values.
		studentHomeworks= add(new TableVodel("grade-table") {
			// override so that user can see the finer points of each student row
			@Override
			public String getValueAsHtml() {

				LinkedEyeMap<Object> row= (LinkedEyeMap) getValue();
				
				StringBuilder accum = new StringBuilder ();
				accum.append( "<HTML><h2>" + row.require("label") + "</h2> <table width=100%>");
				
				HtmlUtil.emitRow("email", accum, row.get("email"));
				
				Object lastLogin= row.get("last login");
				if (lastLogin != null) {
					HtmlUtil.emitRow("last login", accum, DateUtil.format(lastLogin));
				}
				
				for (String key: row.keySet()) {
					if(key.endsWith("grade")) {
						Double value= (Double) row.get(key);
						if (!value.isNaN()){
							HtmlUtil.emitRow(key, accum, value);  
						}
					}
				}
				
				return accum.toString();
			}
		});
		
		portfolios= add(new TableVodel("portfolios") {
			@Override
			public String getValueAsHtml() {
				// Always shows this fixed message as the table's HTML.
				return "Cannot evaluate student portfolios before setting Start Date";
			}
		});
		
		courseReport = add (new CourseReportVodel());
		
		// No start date is set by default; the red "Click to set" text shows in its place.
		startPortEval= add(new DateBoxVodel("meta-eval-start-date", null));
		startPortEval.setDefaultContent("<HTML><font color=red>Click to set");
		
		folioKey= add(new TextBoxVodel("meta-class-folio-key"));
		folioKey.labelPos= FieldVodel.LabelPos.West;
		folioKey.setInstructions("<HTML>"+"Northwind Markets will prefer student portfolios containing this key");
		
		// Clearing the selection does nothing. Without a start date the selection is cleared and
		// nothing opens. Otherwise a PortfolioPage opens in professor mode for the row's id, and
		// only ids above 0 are used. Its window runs from the start date to the eval date, or to
		// today's date when the eval date is unset.
		portfolios.addValueChangeHandler( e -> {
			if (portfolios.getValue() == null) return;
			
			SimBrokerageService.require();
			if (startPortEval.getValue() == null) {
				portfolios.setValue(null, false);
				return;
			} 
			
			// Our requested portfolio
			PortfolioPage page= new PortfolioPage("Student Portfolio");  
			long id= NumberUtil.toLong( ((LinkedEyeMap)portfolios.getValue()).require("id"));
			if (id > 0) {
				page.professor = true;
				page.requestedPort = id;
				page.requestedStart = startPortEval.getValue();
				page.requestedEnd = endPortEval.getValue();
				
				// if eval date is not specified, use current date
				if (page.requestedEnd == null) {
					page.requestedEnd = DateUtil.getPureDate();
				}
				// The selection is cleared without notification before leaving the page.
				portfolios.setValue(null, false);
				NavService.get().goForward(page);
			}
		});
		
		startPortEval.labelPos= FieldVodel.LabelPos.West;
		startPortEval.setLocal(false);

		endPortEval= add(new DateBoxVodel("meta-eval-end-date", null));
		endPortEval.setDefaultContent("<HTML> Current Date");
	
		// set up the table headers
		startPortEval.setLabel(Sizes.getTableHTMLHeader(Sizes.scale(100)) +  "Start Date:"); 
		// Each label is prefixed with a table header scaled from 100, so the three labels line up.
		endPortEval.labelPos= FieldVodel.LabelPos.West;
		
		endPortEval.setLabel(Sizes.getTableHTMLHeader(Sizes.scale(100)) + "Eval Date:");
		folioKey.setLabel(Sizes.getTableHTMLHeader(Sizes.scale(100)) + "Portfolio Key:");
		
		defaultOutlawed= add(new RefVodel("defaultOutlawed", EyeType.pickFilter));  
		defaultOutlawed.setLabel("Default Outlawed Stocks");
		defaultOutlawed.setDefaultContent("Allow All");
	
		// These four fields save lazily when changed.
		VodelUtil.addLazySave(startPortEval, endPortEval, defaultOutlawed, folioKey);
		defaultOutlawed.setInstructions("<HTML>" +
				"Set the default outlawed stocks for portfolios created by students. <br> <br>" +
				"<b color='red'> You must use a system outlawed term, not one from your own account!</b> <br>" +
				"Please contact support@northwind-markets.example if you want an outlawed term that is not currently available for your students. <br/> <br/>" +
				"Any stock that matches the outlawed filter cannot be bought. You can use plotted variables to explain why a stock was outlawed.  <br> <br> " +
				"<b>Note:</b> Will only apply to portfolios created AFTER the student is enrolled in the class.  " +
		"");
		
		/**
		 * This the super user feature to reset the homework status. This should not be used by students use with care!
		 */
		resetHomeworks = new ButtonVodel("Open Reset Dialog");
		studentHomeworks.rowButtons.add(resetHomeworks);
		resetHomeworks.addClickVodelHandler( e -> {
			// Nothing happens when the page has no widget yet. The reset dialog is opened on the
			// rendering thread.
			Widget view = (Widget) this.getWidget();   
			if (view != null) {
				   RenderingService.get().runOnRenderingThread(() ->  view.resetHomeworks()  );  
			}
		});
			
			
		NavService.get().maybeUpdate();
	}

	@Override
	protected void onNewRecord() {
		super.onNewRecord();  
		// default set up the simulated start port with a default of today
		startPortEval.setValue(new Date(), false);
		// a new course has no homeworks yet
		EyeTable none = new EyeTable("homeworks");
		none.addColumns("label:String, description:String, id:Long");
		summary.homeworks.setTable(none);
	}
}
