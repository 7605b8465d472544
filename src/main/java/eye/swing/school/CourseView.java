/*
 * Shows a course page as a summary dock plus, when not browsing, three south docks for students,
 * student homeworks and student portfolios, whose content is built lazily through the callbacks
 * handed to the docker. Homework and portfolio content comes from two worker classes: each fetches
 * a table from CourseDataService in doInBackground and then, in done(), loads it into the page
 * vodel and rebuilds its dock's panel. The summary dock is created in doRenderBeforeData and
 * filled in doRenderWithData, so those calls must run in that order. The workers write into
 * homeworkDock and portfolioDock, which are only assigned on the non-browsing path.
 */
package eye.swing.school;

import com.jidesoft.docking.DockableFrame;
import com.jidesoft.popup.JidePopup;

import eye.page.stock.EyeRef;
import eye.service.ServiceEnv;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.EyeDock;
import eye.swing.EyeWorker;
import eye.swing.FieldView;
import eye.swing.S;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.swing.common.table.TableView;
import eye.swing.folio.CourseReportDialog;
import eye.swing.menu.EqMenuBar;
import eye.swing.stock.HasAccountView;
import eye.swing.strack.EyeToolBar;
import eye.swing.strack.RefView;
import eye.swing.widget.EyeBorderPanel;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.LinkedEyeMap;
import eye.util.StringUtil;
import eye.util.swing.EyeLabel;
import eye.vodel.page.Env;
import eye.vodel.school.CourseDataService;
import eye.vodel.school.CoursePage;
import eye.vodel.school.CourseSummaryVodel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Map;

import javax.swing.JLabel;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

public class CourseView extends HasAccountView<CoursePage> implements CoursePage.Widget {

	/**
	 * Created empty in doRenderBeforeData and given the rendered CourseSummaryVodel in
	 * doRenderWithData.
	 */
	DockableFrame summary;
	/**
	 * These three docks are only assigned when the page is not browsing; otherwise they stay null,
	 * which doRestorePage checks for the portfolio dock.
	 */
	EyeDock studentDock;
	EyeDock homeworkDock;
	EyeDock portfolioDock;
	
	@Override
	public void addMenuBarItems(EqMenuBar menuBar) {
	}

	/**
	 * The refresh button is null when not browsing (see createRefreshButton).
	 */
	@Override
	public void customizeToolBar(EyeToolBar bookEnd) {
		bookEnd.split();
		bookEnd.add(createRefreshButton());
	}

	/**
	 * Reloads portfolios only when the portfolio dock exists and is showing, so a hidden or
	 * never-created dock triggers no fetch.
	 */
	public void doRestorePage() {
		super.doRestorePage();
		if (portfolioDock != null && portfolioDock.isVisible())
			new PortfolioWorker().execute();
		updatePage(true);	
	}
	
	/**
	 * Pops up one reset button per homework entry whose value is an EyeRef, labelled with the key
	 * text before ":". Entries with any other value are skipped, and with none found the popup
	 * just says so.
	 */
	@Override
	public void resetHomeworks() {
		MigPanel p = new MigPanel();
		LinkedEyeMap<Object> row = (LinkedEyeMap)vodel.studentHomeworks.getValue();
		final JidePopup tip = new JidePopup();
		boolean foundOne = false;
		int wrap = 0;
		for(Map.Entry<String, Object> entry: row.entrySet()) {
			Object o = entry.getValue();
			if (o instanceof EyeRef) {
				final EyeRef ref = (EyeRef) o;
				EyeButton b = new EyeButton("Reset  " + StringUtil.substring(entry.getKey(), null, ":")) {
					public void actionPerformed(ActionEvent e) {
						// Deletes the homework's pick filter record by its id, then closes the
						// popup and starts a fresh StudentHomeWorker so the grade table reflects
						// the removal.
						CourseDataService.get().deleteItem(EyeType.pickFilter, ref.getRecordId(), 
								"<HTML> Removed homework. <br>Note: you must click 'Reload Homeworks' to update your display", null);
						tip.hidePopup();
						new StudentHomeWorker().execute();
					}
				};
				b.asRaised();
				foundOne = true;
				// wrap is incremented before the test, so a separator goes in before the 3rd, 6th,
				// 9th… button: with four buttons the order is b1, b2, separator, b3, b4.
				if (++wrap > 0 && wrap % 3 == 0)
					p.addVerticalSep();
				p.add(b);
			}			
		}
		// The panel is set as content before the closing label is added; since it is the same
		// object, the label still shows in the popup.
		tip.setContentPane(p);
		if (!foundOne) {
			p.add(new JLabel("No homeworks started"));
		} else {
			// The reminder is docked north, so it sits above the buttons even though it is added
			// last.
			p.add(new JLabel("<HTML>After resetting all homeworks, remember to click on <b>Reload Homework </b>"), new CC().dockNorth());
		}
		tip.showPopup(0, this);
		
	}
	/**
	 * Fetches the homework grade table in the background, then in done() rebuilds the homework
	 * dock with a header, a reload button and the table. Its reload button starts a new instance
	 * of this worker, so each reload refetches from the service.
	 */
	public final class StudentHomeWorker extends EyeWorker {

		EyeTable homeworkTable;
		@Override
		protected void doInBackground() {
			homeworkTable = CourseDataService.get().getHomeworkGrades();
		}

		@Override
		protected void done() {
			// Dropping the existing widget before setTable lets the render below build the table
			// view against the newly fetched data.
			vodel.studentHomeworks.clearWidget(); // recalc again
			vodel.studentHomeworks.setTable(homeworkTable);
			TableView studentHomeworks = (TableView)render(vodel.studentHomeworks);
			
			MigPanel header = new MigPanel(MigPanel.layoutLC().fillX());		
			header.add(new EyeLabel("Student Homeworks", Styles.Fonts.sectionLabel).color(Color.BLACK), new CC().gapLeft("20px"));
			EyeButton reload = new EyeButton("Reload homeworks") {

				@Override
				public void actionPerformed(ActionEvent e) {
					new StudentHomeWorker().execute();
				}
				
			};					
			header.add(reload, new CC().alignX("right").spanX());
			header.add(new EyeLabel("Right click on header to configure the visible columns"), new CC().wrap().newline().gapLeft("20px"));
		
			header.setUI(ColorService.editorUI.copy());
			EyeBorderPanel content = new EyeBorderPanel();
			content.north(header);
			content.setUI(ColorService.editorUI.copy());
			content.center(studentHomeworks);			
			homeworkDock.removeScroller();
			homeworkDock.setContentPane(content);
		}

	}

	/**
	 * Fetches the portfolio table, then in done() rebuilds the portfolio dock with a reload
	 * button, the evaluation panel, the outlawed-list view and the table. portTable is kept on the
	 * worker so the report button in createPortEval uses the table fetched by the same worker.
	 */
	public final class PortfolioWorker extends EyeWorker {
		
		EyeTable portTable;
		/**
		 * Builds the evaluation box: start and evaluation date fields, instructions, the folio key
		 * field and the report button docked at the bottom.
		 */
		public EyePanel createPortEval() {

			EyePanel eval = new EyePanel(new MigLayout(MigPanel.layoutLC()), "Evaluate Student Portfolios");
			FieldView view = (FieldView)render(vodel.startPortEval);
			eval.add(view);
			eval.add(render(vodel.endPortEval), new CC().newline());
			eval.add(new JLabel(Sizes.getScaledHTMLHeader() + "Evaluate portfolios from the close of the <b>Start Date </b> to the close of the <b>Eval Date.</b> <br> <p> <b>Important</b>: You must set <b> Start Date</b> before you can evaluate any student portfolio.<br> "), new CC().newline().alignY("top").gapBottom("10"));
			// Defaults the folio key from the summary page name via StringUtil.getSuffix on "."
			// only when no key is set yet and the page name field exists.
			if (vodel.folioKey.getValue() == null && vodel.summary.pageName != null)
				vodel.folioKey.setValue(StringUtil.getSuffix(vodel.summary.pageName.getValue(), "."), false);
			
			eval.add(ensureWidget(vodel.folioKey), new CC().newline());
			
			// per student portfolio report
			eval.add(new EyePanel(new EyeButton("Create Student Portfolio Report") {



				@Override
				public void actionPerformed(ActionEvent e) {
					// The report runs only for a saved course with a start date and at least one
					// portfolio row; each failed check reports its reason and returns without
					// opening the dialog.
					CoursePage page = (CoursePage) Env.getPage();
					if (page.isNewRecord()) {
						ServiceEnv.report("You must save your course before running all portfolios");
						return;
					}				
					if (page.startPortEval.getValue() == null) {
						ServiceEnv.report("<HTML> You must set <b>Start Date </b> before evaluating all portfolios <br> (Look above for <font color=red>Click to Set </font>)");
						return;
					}					
					if (page.portfolios.getRowCount() == 0) {
						ServiceEnv.report("<HTML>You must have students with portfolios to run this report");
						return;
					}
					new CourseReportDialog(page.courseReport, portTable).display();
				}
			}), new CC().newline().dockSouth());
			return eval;
		}
		@Override
		protected void doInBackground() {
			portTable = CourseDataService.get().getPortfolios();
		}
		
		@Override
		protected void done() {
			// done() re-renders all four of these widgets below, so each is cleared first.
			vodel.portfolios.clearWidget(); // recalc again
			vodel.startPortEval.clearWidget();
			vodel.endPortEval.clearWidget();
			vodel.defaultOutlawed.clearWidget();
			
			vodel.portfolios.setTable(portTable);

			TableView ports = (TableView)render(vodel.portfolios);
			
			MigPanel header = new MigPanel(MigPanel.layoutLC().fillX());		
			header.add(new EyeLabel("Student Portfolios", Styles.Fonts.sectionLabel).color(Color.BLACK), new CC().gap("20px"));
			EyeButton reload = new EyeButton("Reload Portfolios") {

				@Override
				public void actionPerformed(ActionEvent e) {
					new PortfolioWorker().execute();
				}
				
			};
			header.add(reload, new CC().alignX("right").spanX().growY(0f));
			EyePanel eval = createPortEval();
			header.add(eval, new CC().growY(0f).gap("20px"));
			RefView outlawed = (RefView)render(vodel.defaultOutlawed);
			outlawed.setFilter("Outlawed");
			header.add(outlawed, new CC().spanY().alignY("top").width("50%"));
			EyeBorderPanel content = new EyeBorderPanel();
			content.north(header);
			content.setUI(ColorService.editorUI.copy());
			content.center(ports);			
			portfolioDock.removeScroller();
			portfolioDock.setContentPane(content);
		}
	}
	
	/**
	 * Passed to the docker as the content callback for the homework dock.
	 */
	protected void createGrades() {
		new StudentHomeWorker().execute();
	}
	
	/**
	 * Passed to the docker as the content callback for the portfolio dock.
	 */
	protected void createPortfolios() {
		new PortfolioWorker().execute();		
	}
	
	/**
	 * Only browsing pages get a refresh button; the editing path returns null.
	 */
	protected EyeButton createRefreshButton() {
		if (vodel.browsing)
			return super.createRefreshButton();
		return null;
	}
	
	@Override
	protected void doRenderBeforeData() {
		super.doRenderBeforeData();
		// New courses are expected to go through doWizard's NewCourseDialog rather than this
		// render path.
		assert !vodel.isNewRecord();
		summary = S.docker.south("Course", null);
	}

	@Override
	protected void doRenderWithData() {
		super.doRenderWithData();
		CourseSummaryVodel summaryVodel = vodel.summary;
		// Actions are added to the summary's homework list before it is rendered into the summary
		// dock.
		summaryVodel.homeworks.addActions();
		summary.setContentPane(renderChild(summaryVodel));	
		// The student, homework and portfolio docks exist only when editing; while browsing, only
		// the summary dock is shown.
		if (!vodel.browsing) {
			studentDock = S.root.docker.south("Students", "students", this::createStudentTable);
			homeworkDock = S.root.docker.south("Student Homeworks", "course", this::createGrades);
			portfolioDock = S.root.docker.south("Student Portfolios", "portfolio", this::createPortfolios);								
		}
	}

	@Override
	protected void doWizard() {
		if (vodel.isNewRecord())
			new NewCourseDialog(this).display();
		else
			super.doWizard();
	}
	

	/**
	 * The header's student count is taken from the row count at build time and is not updated
	 * afterwards.
	 */
	private void createStudentTable() {		
		TableView students = (TableView)render(vodel.students);
		MigPanel header = new MigPanel(new LC().fillX().fillY());		
		header.setUI(ColorService.editorUI.copy());
		header.add(new EyeLabel("Students:" + vodel.students.getRowCount(), Styles.Fonts.sectionLabel), new CC().gapBefore("20px").dockNorth());
		EyeBorderPanel content = new EyeBorderPanel();
		content.north(header);
		content.setUI(ColorService.editorUI.copy());
		content.center(students);
		studentDock.removeScroller();
		studentDock.setContentPane(content);
	}	
}
