/*
 * Builds the page where a homework strategy's filter, grading criteria and metadata are edited or
 * viewed. Building the scaffold adds links to the master course and homework, ties the backtest
 * chart range to the summary's start and end dates, and adds grade and submission-date fields. A
 * new record takes its course from the parent page, starts with a placeholder filter and gets
 * default grading criteria. Loading a record checks whether the viewer is a student and, if so,
 * locks metadata, summary, trading rules and criteria. Both paths end in customize, which derives
 * the score and filter dates.
 */
package eye.vodel.school;

import eye.page.stock.EyeRef;
import eye.page.stock.HomeworkDataService;
import eye.page.stock.NavService;
import eye.page.stock.PickFilterPage;
import eye.page.stock.PickFilterSummaryVodel;
import eye.page.stock.RefVodel;
import eye.prop.Prop;
import eye.prop.PropLookupService;
import eye.transfer.EyeType;
import eye.util.DateUtil;
import eye.util.NumberUtil;
import eye.util.StringUtil;
import eye.vodel.DataVodel;
import eye.vodel.FieldVodel;
import eye.vodel.Vodel;
import eye.vodel.VodelVisitor;
import eye.vodel.common.CheckBoxVodel;
import eye.vodel.common.DateBoxVodel;
import eye.vodel.common.DateVodel;
import eye.vodel.common.DoubleVodel;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.term.Ops;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;
import eye.vodel.term.userparser.TermParserService;

import java.util.Date;
import java.util.concurrent.Future;

/** 
 * This vodel represents filter criteria for a homework strategy, along with some metadata like name and grade.
 */
public class HomeworkFilterPage extends PickFilterPage {
/**
 * Set in onNewRecord to the parent course page; isStudent compares its record id with the parent
 * page's id.
 */
RefVodel masterCourse;
RefVodel masterHomework;
public DoubleVodel homeworkScore;
public DateVodel submittedOn;
/**
 * Forces the student view, reports the page as never dirty, and is carried over by newInstance.
 */
public boolean fakeStudent;
/**
 * Set only by customizeForStudent, to true when the grade is above zero.
 */
private boolean complete;

public HomeworkFilterPage() {
	setName("HomeworkFilter");
	setType("HomeworkFilter");
	}

@Override
public void doFirstUpdate(Future realWorker) {
	// nothing to do here		
	}

@Override
public String getBlankLabel() {
	return "My " + getRecordType().shortLabel();
	}

/** The exact record type of the page.
 */
@Override
public EyeType getRecordType() {
	return EyeType.homework;
	}

/** If our homework is complete.
 */
public boolean isComplete() {
	return complete;
	}

@Override
public boolean isDirty() {
	// A fake-student view reports clean whatever has changed.
	if(fakeStudent)
		return false;
	return super.isDirty();
	}

public boolean isStudent() {
	// A viewer is a student unless the homework's course is the parent page. For example, a master
	// id of 7 under parent 7 gives the teacher view, and under parent 9 it gives the student view.
	// A master course with no record id also gives the student view.
	Long master = masterCourse.getValue().getRecordId();
	return
		fakeStudent
		|| master == null
		|| ! master.equals(NavService.get().getParentPage().getRecordId())
		;
	}

/** Copy the fake-student flag to the new instance.
 */
@Override
public HomeworkFilterPage newInstance(boolean copyCrumbs) {
	HomeworkFilterPage copy=(HomeworkFilterPage)super.newInstance(copyCrumbs);
	// The flag is a plain field of this class, so it is set on the copy here to keep the student
	// preview.
	copy.fakeStudent=fakeStudent;
	return copy;
	}

@Override
public void onLoadRecord() {
	super.onLoadRecord();
	// super.onLoadRecord runs first so masterCourse holds the loaded value before isStudent reads
	// it.
	if(isStudent()) {
		customizeForStudent();
		if(fakeStudent)
			// label it clearly
			setLabel("<HTML> <font color=red size=20px>Stuart Student's </font>" + getLabel());		
		else
			// they should only see their own records!
			assert masterHomework.getValue() != null;		
		}
	else if(fakeStudent) {
		customizeForStudent();
		}
	else {
		assert(masterCourse.getValue() != null);
		}
	
	customize();
	// Customizing and locking change field values, so dirtiness is cleared last so those changes
	// do not count as user edits.
	setDirty(false);
	}

@Override
protected void conf(Env env, PageVodel.Mode mode) {
	super.conf(env, mode);
	env.ensureService(HomeworkDataService.class);
	}

/** Prepare basic vodel tree.
 */
@Override
protected void createScaffold() {
	super.createScaffold();
	masterCourse=add(new RefVodel("master-course", EyeType.course));
	masterHomework=add(new RefVodel("master-homework", EyeType.homework));

	// setup my backtest option
	backtest.setType("HomeworkBacktest");
	// connect dates
	DateVodel beginDate=(DateVodel) Env.require("meta-start-date");
	// The start date drives both low bounds and the end date both high bounds. Only the data
	// bounds stay editable.
	beginDate.addSlave(backtest.chart.range.dataLow);
	beginDate.addSlave(backtest.chart.range.low);
	DateVodel endDate=(DateVodel) Env.require("meta-end-date");
	endDate.addSlave(backtest.chart.range.dataHigh);
	endDate.addSlave(backtest.chart.range.high);
	backtest.chart.range.setReadOnly(true);
	backtest.chart.range.high.setReadOnly(true);
	backtest.chart.range.low.setReadOnly(true);
	backtest.chart.range.dataHigh.setReadOnly(false);
	backtest.chart.range.dataLow.setReadOnly(false);
	backtest.chart.range.setLabel("Evaluation Period");
	
	// metadata
	homeworkScore=add(new DoubleVodel("meta-homework-grade", "Grade", 0.0));
	// The grade defaults to 0.0, which customizeForStudent treats as not complete.
	submittedOn=add(new DateBoxVodel("meta-homework-submitted", new Date("1/1/1990")));
	
	setInitialDocks("Tools Overview");	
	}

@Override
protected PickFilterSummaryVodel createSummary() {
	header.setLabel("homework:Homework");
	return new HomeworkSummaryVodel("summary", 
		"<HTML>Add a description of your "
			+ " homework <b>here</b>. <br/> Please read our"
			+ " <a href=QuickStart/university/homework>"
				+ " quick start guide </a> to learn how to create"
					+ " homework <br> and turn in completed assignments </HTML>");
	}

/** Lock down tree
 */
protected void customizeForStudent() {
	// the metadata is now locked in
	for(Vodel child : Env.getVodels()) {
		// Only non-local field vodels with a non-empty name starting with "meta-" are locked and
		// marked saved.
		if(child instanceof FieldVodel && ! child.isLocal() && StringUtil.hasContent(child.getName()))
			if(child.getName().startsWith("meta-")) {
				child.setReadOnly(true);
				if(child instanceof DataVodel)
					((DataVodel)child).saved=true;				
				}
		}
	// record is locked in
	complete=homeworkScore.getValue() > 0;
	
	// make the user's summary read only
	summary.setReadOnly(true);
	for(FieldVodel child : (Iterable<FieldVodel>) summary.getChildren().fields()) {
		if(child.getName() != null) {
			child.saved=true;
			}
		}
	// trading rules are locked in also
	trading.rebalance.saved=true;
	trading.rebalance.setReadOnly(true);
	trading.tradingCost.saved=true;
	trading.tradingCost.setReadOnly(true);
	
	// criteria are hidden
	TermVodel grade=(TermVodel) Env.require("grading_criteria");
	// The criteria are always hidden from students. When "meta-hide-criteria" is checked, the
	// whole parent tab is hidden too.
	grade.setReadOnly(true);
	grade.setNeverRendered(true);
	CheckBoxVodel hide=(CheckBoxVodel) Env.require("meta-hide-criteria");
	if(hide.getValue()) {
		RootTermVodel gradeTab=(RootTermVodel) grade.getParent();
		gradeTab.setNeverRendered(true);
		}

	// "Completed:" is prefixed to the label only if it is not already there, so reloading does not
	// stack it. The description gets the submission date and the percent-formatted grade placed
	// before its existing text.
	if(isComplete()) {
		String completed="Completed:";
		if(!((PickFilterSummaryVodel)summary).labelBox.getValue().contains(completed)) {
			((PickFilterSummaryVodel)summary).labelBox.setValue(completed + ((PickFilterSummaryVodel)summary).labelBox.getValue(), false);			
			}
		((PickFilterSummaryVodel)summary).description.setValue("<b>Submitted on " + DateUtil.displayFormat.format(submittedOn.getValue()) + 
			emitSummary(homeworkScore)
			+ "<hr/>" + ((PickFilterSummaryVodel)summary).description.getValue(), false);
		}
	
	// clear placeholder values from the filter terms
	final Prop booleanPlaceHolder=PropLookupService.get().getProp("IsPlaceholder");
	// Any value term under "filter" holding either placeholder prop is set to null, so students
	// see no placeholder values.
	final Prop numberPlaceHolder=PropLookupService.get().getProp("Placeholder");
	Env.require("filter").getChildren().visit(new VodelVisitor<ValueTermVodel>(ValueTermVodel.class) {
		@Override
		public boolean beginVisit(ValueTermVodel vodel) {
			if(booleanPlaceHolder.equals(vodel.getValue()) || numberPlaceHolder.equals(vodel.getValue()))
				vodel.setValue(null, false);
			return false;
			}
		});
	}

@Override
protected void onNewRecord() {
	super.onNewRecord();
	// The parent page must be a CoursePage, or this cast throws ClassCastException.
	CoursePage parent=(CoursePage) crumbs.getParentPage();
	masterCourse.setValue(new EyeRef(parent), false);
	ValueTermVodel filter=((ValueTermVodel)Env.require("filter"));
	Prop placeholder=PropLookupService.get().getProp("IsPlaceholder");
	assert placeholder != null;
	// The filter starts as the IsPlaceholder prop, which customizeForStudent later clears.
	filter.setValue(placeholder, true);
	
	
	// this is the default grading criteria to shove into the tree
	RootTermVodel criteria=new RootTermVodel();
	// Named "grading_criteria", non-local and nailed down, this is the term customizeForStudent
	// looks up. It joins "NumMatched > 5" and "MarketCap > 0" with AND.
	TermVodel macro=new TermVodel();
	macro.setName("grading_criteria");
	macro.setLocal(false);
	macro.setNailedDown(true);
	TermVodel numHeld=TermParserService.parse("NumMatched > 5");
	numHeld.setName("affirm_matches");
	numHeld.setLocal(false);
	macro.add(numHeld);
	TermVodel score=TermParserService.parse("MarketCap > 0");
	score.setName("affirm_market_cap");
	score.setLocal(false);
	macro.add(score);
	macro.becomeOp(Ops.AND);
	criteria.add(macro);
	
	strategy.add(criteria);
	customize();
	}

private void customize() {
	// The score date is set to the evaluation end date. The filter date is set a number of months
	// before it, chosen from the rebalance record's label.
	DateVodel scoreDate=(DateVodel) Env.require("score-date");
	DateVodel filterDate=(DateVodel) Env.require("filter-date");
	DateVodel endDate=(DateVodel) Env.require("meta-end-date");
	Date end=endDate.getValue();
	scoreDate.setValue(end, false);
	RefVodel rebalance=(RefVodel) Env.require("ref-rebalance");
	String ref=((EyeRef)rebalance.getValue()).recordLabel;
	Date filterBegin;
	// A null label or "Rebalance Monthly" gives 1 month, "Rebalance Semi" gives 6, and any other
	// label gives 3. For example, an end of 1/1/2020 with a semi label gives 7/1/2019.
	if(ref == null || ref.contains("Rebalance Monthly"))
		// 1 month
		filterBegin=DateUtil.addMonths(end, -1);
	else if(ref.contains("Rebalance Semi"))
		// 6 months
		filterBegin=DateUtil.addMonths(end, -6);
	else
		// 3 months
		filterBegin=DateUtil.addMonths(end, -3);
	filterDate.setValue(filterBegin, false);
	resetCuz();
	}


private String emitSummary(DoubleVodel v) {
	// Produces "<br>", then the field's label, ": " and its value formatted as a percent.
	return "<br>" + v.getLabel() + ": " + NumberUtil.formatAsPercent(v.getValue());
	}
}
