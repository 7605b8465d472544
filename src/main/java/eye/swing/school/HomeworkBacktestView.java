/*
 * Backtest view for homework pages: the backtest button runs the test for students, or asks a
 * teacher whether to save and switch to a dummy student account. When the backtest finishes, the
 * resulting match table is kept in positions and a dialog grades the result against the home
 * requirements and the affirm_ grading criteria. From there a student can submit the score, which
 * is saved before navigating back. positions is shared between onBacktaskFinish and the dialog,
 * which reads it during grading.
 */
package eye.swing.school;

import eye.client.yaml.TimeTableModel;
import eye.page.stock.BacktestVodel;
import eye.page.stock.EditorDataService;
import eye.page.stock.NavService;
import eye.service.ServiceEnv;
import eye.service.stock.report.AbsoluteDailyStory;
import eye.service.stock.report.SummaryMonthlyStory;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.EyeDialog;
import eye.swing.EyeWorker;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.ServerWorker;
import eye.swing.stock.BacktestView;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeTable;
import eye.util.DateUtil;
import eye.util.NumberUtil;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.util.swing.ImageUtil;
import eye.vodel.VodelVisitor;
import eye.vodel.common.DateRangeVodel;
import eye.vodel.page.Env;
import eye.vodel.school.CourseHomeworksVodel;
import eye.vodel.school.HomeReqsVodel;
import eye.vodel.school.HomeworkFilterPage;
import eye.vodel.term.TermVodel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import net.miginfocom.layout.CC;

public class HomeworkBacktestView extends BacktestView {


	/**
	 * Set in onBacktaskFinish just before the submit dialog opens; the dialog's criteria check
	 * reads its column names.
	 */
	private EyeTable positions ;

	public HomeworkBacktestView() {
	}
	
	@Override
	public EyeButton createBacktestButton() {
		button = new EyeButton() {
			@Override
			public void actionPerformed(ActionEvent e) {
				callBacktestAction();
			}

			private void callBacktestAction() {
				final HomeworkFilterPage page = (HomeworkFilterPage) Env.getPage();
				// Students test over the chart's data range; teachers get the dummy-account prompt
				// instead.
				if (page.isStudent()) {
					DateRangeVodel range = vodel.chart.range;
					range.useDataRange();
					new EyeWorker() {
						@Override
						protected void doInBackground() {
							EditorDataService.get().save();
						}

						@Override
						protected void done() {
						}
					};

					startBacktest(true);
				} else {
					int sure = JOptionPane.showConfirmDialog(this, "As a teacher you cannot evaluate homework. \nDo you want to save and test  using a dummy student account?");
					// Navigation happens in done(), after the save has finished; any answer but
					// yes does nothing.
					if (sure == JOptionPane.YES_OPTION) {
						new EyeWorker() {
							@Override
							protected void doInBackground() {
								EditorDataService.get().save();
							}

							@Override
							protected void done() {
								CourseHomeworksVodel.gotoStuartStudent(page.getRecordId());
							};
						}.execute();
					}
				}
			}
		};

		ImageIcon refreshIcon = ImageUtil.getScaledIcon("backtest.png", 30, 30);
		button.setIcon(refreshIcon);
		button.setToolTipText("Evaluate homework");

		return button;
	}

	/**
	 * Saves only for a real, non-fake student who is editing an incomplete homework; teachers,
	 * browsing and completed homeworks skip the save.
	 */
	public void saveHomework() {
		HomeworkFilterPage page = (HomeworkFilterPage) Env.getPage();
		if (!page.fakeStudent)
		if (page.isStudent() && !page.browsing && !page.isComplete()) {
			new EyeWorker() {
				@Override
				protected void doInBackground() {
					EditorDataService.get().save();
				}

				@Override
				protected void done() {
				}
			}.execute();
		}
		
	}

	@Override
	protected void onBacktaskFinish() {
		// With no matches, the report message is shown and no dialog opens, because grading needs
		// the positions table.
		new LazyAction(100) {
			public void run() {
				positions = vodel.map.getSource().getTable();
				if (positions == null||positions.getRowCount() == 0)
					ServiceEnv.report("Must have at least one stock match before we can generate a report");
				else
					new HomeworkSubmitDialog().display();
			}

		};
	}
	@Override
	protected void onShowDialog() {
		saveHomework();
	}


	/**
	 * Builds an HTML grading report from the backtest, shows it, also posts it to the alert panel,
	 * and offers a submit button whose state depends on the viewer and completion status.
	 */
	private class HomeworkSubmitDialog extends EyeDialog {
		HomeReqsVodel.HomeworkReport report = new HomeReqsVodel.HomeworkReport();
		SummaryMonthlyStory story;
		protected JComponent createContent() {
			setTitle("Homework report");
			MigPanel panel = new MigPanel();
			this.cancelButton.setVisible(false);
			this.okButton.setText("Keep Working");
			final TermVodel grading = (TermVodel)Env.require("grading_criteria");
			TimeTableModel model = vodel.chart.getSource();
			report.append(DateUtil.format(model.getFirstDate(), model.getLastDate()));
			
			// The monthly story yields average, std, CVaR and beta, and the daily story below
			// yields drawdown; each is passed to its requirement in home-reqs, which appends to
			// the report.
			story = new SummaryMonthlyStory();
			story.setSource(vodel.chart.getSource());
			double average = story.getAverage();
			double stdResult = story.getStd();
			HomeReqsVodel reqs = (HomeReqsVodel)Env.require("home-reqs");
			reqs.minScore.report(average, report);
			reqs.std.report(stdResult, report);
			reqs.maxCvar.report(story.getCvar(), report);
			reqs.beta.report(story.getBeta(), report);
			// This local daily story shadows the field, which keeps holding the monthly story.
			AbsoluteDailyStory story = new AbsoluteDailyStory();
			story.setSource(model);
			double drawdown = story.getDrawdown();
			reqs.drawdown.report(drawdown, report);
			grading.getChildren().visit(new VodelVisitor<TermVodel>() {
							
				@Override
				public boolean beginVisit(TermVodel vodel) {
					// Only nodes named affirm_… are counted as grading criteria.
					if (vodel.getName() != null && vodel.getName().startsWith("affirm_")) {															
						checkForFailure(vodel);
						return false;
					} else {
						return true;
					}
				}

				// A criterion fails when the positions table has a column with its name; names
				// containing "matches" also check the backtest chart's table, and any error there
				// is logged and leaves that criterion passed. The label passes the name with
				// "affirm" removed, so affirm_x becomes _x.
				private void checkForFailure(TermVodel vodel) {						
					
					report.numCriteria++;
					if (positions.getColumnNames().indexOf(vodel.getName()) > -1) {
						report.failed++;
						report.emitFailed("Failed homework " + TermVodel.getLabel(vodel.getName().replace("affirm", "")) 
								+ " criteria");
					} else if (positions.getColumnNames().indexOf(vodel.getName()) > -1) {
						report.failed++;
						report.emitFailed("Failed homework " + TermVodel.getLabel(vodel.getName().replace("affirm", "")) 
								+ " criteria");
					} else if (vodel.getName().contains("matches") ) {
						try {
							HomeworkFilterPage page = (HomeworkFilterPage)Env.getPage();
							EyeTable backtest = page.backtest.chart.getSource().getTable();
							if (backtest.getColumnNames().indexOf(vodel.getName()) > -1) {
								report.failed++;
								report.emitFailed("Failed homework " + TermVodel.getLabel(vodel.getName().replace("affirm", "")) + " criteria");
							}
						} catch (Throwable e) {
							Log.severe(e);
						}
						
					}
				}
			});
			// Example: 5 criteria with 1 failed gives passed 4, score 0.8 and finalScore 80.
			int passed = report.numCriteria - report.failed;
			double score = (double)passed / report.numCriteria;
			
			final double finalScore = Math.round(score * 100);
				
			// A rule separates the summary line only when the report already has more than 100
			// characters.
			if (report.accum.length() > 100) {
				report.append("<hr>");
			}
			report.emitLine(passed + " out of " + report.numCriteria + " criteria passed: " + NumberUtil.formatAsPercent(finalScore));
		
			String reportText = report.toString();
			
			JEditorPane p = new JEditorPane("text/html",reportText);
			
			S.getAlertPanel().addAlert(new UserException(reportText, true));
			
			p.setBackground(ColorService.alertBackground);
			p.setEditable(false);
			panel.add(new JScrollPane(p), new CC().maxHeight("500px").width("600px"));
			EyeButton submit = createSubmitButton(average, stdResult, finalScore);
			HomeworkFilterPage page = (HomeworkFilterPage)Env.getPage();
			// Submission stays enabled only for an editing student on an incomplete homework;
			// everyone else gets a disabled button, and OK reads Try Again.
			if (page.isStudent() && !page.browsing) {
				if (page.isComplete()) {				
					submit.setText("Already completed. Cannot resubmit.");
					submit.setToolTipText("Already submitted");
					submit.setEnabled(false);			
				}
			} else {
				submit.setEnabled(false);
				submit.setText("Browsing,Cannot Submit");
				submit.setButtonStyle(2);
				submit.setBackground(Color.gray);
				submit.setToolTipText("As the teacher, you cannot submit homeworks");
				okButton.setText("Try Again");
			}
			
			return panel;
		}

		/**
		 * A zero score is refused, scores under 100 need confirmation, and browsing only reports
		 * and goes back. Otherwise the score and submission time are set and saved, and navigation
		 * back happens only after the save completes.
		 */
		protected EyeButton createSubmitButton(double average, double stdResult,
				final double finalScore) {
			EyeButton submit = new EyeButton("Submit homework") {
				@Override
				public void actionPerformed(ActionEvent e) {
					final HomeworkFilterPage page = (HomeworkFilterPage)Env.getPage();
					if (finalScore == 0) {
						cleanup();
						ServiceEnv.report("Cannot submit a homework where you got nothing correct");
						return;
					}
					if (finalScore < 100) {
						int sure = JOptionPane.showConfirmDialog(this, "Are you sure you want to submit your homework?");
						if (sure != JOptionPane.YES_OPTION) {
							cleanup();
							return;
						}
					}
					if (page.browsing) {
						ServiceEnv.report("If you were a student, you would have submitted the homework");
						goToNext();
						return;
					}
					
					page.homeworkScore.setValue(finalScore, true);
					// Cleared before setting the value so the submission time keeps the time of
					// day as well as the date.
					page.submittedOn.dateOnly = false;
					page.submittedOn.setValue(new Date(), true);
					S.root.doWaitingForServer(new ServerWorker() {
						
						@Override
						protected void doInBackground() {
							EditorDataService.get().save();
						}
						
						@Override
						protected void done() {
							new LazyAction() {
								public void run() {
									goToNext();										
								}
							};
							cleanup();
						}
					});
				}
			};
			
			submit.asRaised();
			buttonPanel.add(submit);
			return submit;
		}

		protected void goToNext() {
			NavService.get().goBack();
		}

		@Override
		protected boolean run() {
			return true;
		}
	}


}
