package eye.vodel.school;

import eye.page.stock.PickFilterSummaryVodel;
import eye.vodel.common.CheckBoxVodel;
import eye.vodel.common.DateBoxVodel;
import eye.vodel.common.DateRangeVodel;
import eye.vodel.common.screen.SectionVodel;

import java.util.Date;

/**
 * Add more details on the summary info.
 * 
 */
public class HomeworkSummaryVodel extends PickFilterSummaryVodel {
	/** The date range for the simulation 
	 */
	public DateRangeVodel range;
	public CheckBoxVodel hideTradingRules;
	public CheckBoxVodel hideCriteria;
	public CheckBoxVodel hideHomework;
	public CheckBoxVodel allowExport;
	
	/** Hide the entire section for students
	 */
	SectionVodel settings;

	/** They also see performance
	 */
	HomeReqsVodel performance;

/** This guy keeps track of the summary tab of pages.
 * 
 */
public HomeworkSummaryVodel(String newName, String newDefaultDescription) {
	super(newName, newDefaultDescription);
	
	// The default evaluation period runs from 1/1/2017 to 1/1/2020.
	DateBoxVodel startDate=add(new DateBoxVodel("meta-start-date", new Date("1/1/2017")));
	startDate.setLabel("Start Date: ");
	DateBoxVodel endDate=add(new DateBoxVodel("meta-end-date", new Date("1/1/2020")));
	range=new DateRangeVodel(startDate, endDate);
	// The upper bound is the time of construction, so dates after that point are outside the
	// range.
	range.setValidRange(new Date("1/1/1990"), new Date());
	
	SectionVodel dates=new SectionVodel();
	dates.setLabel("Evaluation Period");
	dates.add(range);
	
	
	// setup settings
	settings=new SectionVodel();
	settings.grid = 2;
	settings.setLabel("Settings");
	
	hideHomework=new CheckBoxVodel("meta-hide-homework", "Hide Homework");
	hideHomework.setToolTip("Hide the homework from the students");
	settings.add(hideHomework);
	
	hideTradingRules=new CheckBoxVodel("meta-hide", "Hide Trading Rules");
	// By default the trading rules and grading criteria are hidden and import is allowed, while
	// the homework itself stays visible.
	hideTradingRules.setValue(true, false);
	settings.add(hideTradingRules);

	allowExport=new CheckBoxVodel("meta-public-homework", "Allow import");
	allowExport.setToolTip("Allow this homework to be imported by other professors");
	allowExport.setValue(true, false);
	settings.add(allowExport);

	// HomeworkFilterPage looks up this name, so renaming it breaks the criteria hiding.
	hideCriteria=new CheckBoxVodel("meta-hide-criteria", "Hide Grading Criteria");
	hideCriteria.setValue(true, false);
	settings.add(hideCriteria);
	
	
	// add all at once, so they manage the same
	SectionVodel formal=new SectionVodel();
	formal.add(dates);
	formal.add(settings);
	
	performance=new HomeReqsVodel();
	formal.add(performance);
	
	// The combined section becomes the east-side fields of the summary.
	eastFields=add(formal);
	}

/** Hide the settings for students.
 */
public void configureForStudent() {
	// Only the settings section is hidden, and the evaluation period stays visible.
	settings.setNeverRendered(true);
	performance.configureForStudent();
	}


@Override
protected String formatLabel(String defaultValue) {
	// The suffix is appended with no space, so "Week 1" becomes "Week 1(hidden)".
	if(hideHomework.isTrue())
		return defaultValue + "(hidden)";
	return defaultValue;
	}


}
