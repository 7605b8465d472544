/*
 * Read-only table of a course's homeworks whose behaviour depends on the current page's browsing
 * flag, which isStudent reads. In student mode, a row selection asks the server for the student's
 * work record in the background and then opens a HomeworkFilterPage on it. The default selection
 * is the first homework not yet finished. Otherwise, each row gets buttons to edit, take the
 * homework via gotoStuartStudent, or delete it. createModel trims the description and status
 * columns for display.
 */
package eye.vodel.school;

import eye.page.stock.NavService;
import eye.page.stock.PickFilterPage;
import eye.service.ServiceEnv;
import eye.swing.EyeWorker;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.transfer.EyeType;
import eye.util.LinkedEyeMap;
import eye.util.StringUtil;
import eye.vodel.common.TableVodel;
import eye.vodel.common.screen.ButtonVodel;
import eye.vodel.page.Env;
import eye.vodel.service.RenderingService;

/**
 * Provides functionality a list of homeworks in which rows can define handlers to be run when the user
 * double clicks on the row.
 */
public class CourseHomeworksVodel extends TableVodel{
	public CourseHomeworksVodel() {
		super("homeworks");
		setReadOnly(true);
	}
	

	/**
	 * Opens the homework filter page for the given record id with fakeStudent set, and pushes it
	 * on the navigation stack.
	 */
	public static void gotoStuartStudent(long  id) {
		HomeworkFilterPage page=new HomeworkFilterPage();
		page.setRecordId(id);
		page.fakeStudent = true;
		NavService.get().goForward(page);
  }

	public void addActions() {
		if (isStudent()) {
			// The id is read from the selected row. The server call runs in doInBackground, and
			// navigation waits for done, so the page is built only after the record has arrived.
			rowSelectedAction = () -> {
				Number id = (Number) ((LinkedEyeMap) getValue()).require("id");
				new EyeWorker() {
					EyeRecord record;
					@Override
					protected void doInBackground() {
						record = CourseDataService.get().workOnHomework(id); 
					}
					@Override
					protected void done() {
						PickFilterPage page= new HomeworkFilterPage();
						page. recordData = record;
						// The page's id comes from the returned record, not from the row id that
						// was selected.
						page.setRecordId(page.recordData.getId());
						NavService.get().goForward(page);
					}
				}.execute();
			};
		} else {
			ButtonVodel editHomework = new ButtonVodel("Edit");
			editHomework.addClickVodelHandler( e -> {
				PickFilterPage page = new HomeworkFilterPage();
				Number id = (Number) ((LinkedEyeMap) getValue()).require("id");
				page.setRecordId(id.longValue());	
				NavService.get().goForward(page);
			});
			rowButtons.add(editHomework);

			ButtonVodel takeHomework = new ButtonVodel("Take as Stuart Student");
			takeHomework.addClickVodelHandler( e -> {
				Number id = (Number) ((LinkedEyeMap) getValue()).require("id");
				gotoStuartStudent(id.longValue());
			});
			rowButtons.add(takeHomework);

			if (!Env.getPage().browsing) {
				ButtonVodel deleteHomework = new ButtonVodel("Delete Homework");
				deleteHomework.addClickVodelHandler( e -> {
					String label = (String) ((LinkedEyeMap) getValue()).require("label");
					// Deletion needs a yes from the user. After the delete, the callback reports
					// it and reloads the current CoursePage so the table shows the change.
					boolean check = RenderingService.get().ask("Are you sure you want to delete '"+label  +"'? This action cannot be undone.");
					if (check) {
						Number id = (Number) ((LinkedEyeMap) getValue()).require("id");
						CourseDataService.get().deleteItem(EyeType.homework, id.longValue(),label+" deleted", 
								() -> {
									ServiceEnv.report("Deleted " + label);
									CoursePage page = (CoursePage) Env.getPage();
									page.reload();
								});
					}
				});
				rowButtons.add(deleteHomework);
			}
		}
		// Called after all row buttons are in place.
		normalize();
	}

	@Override
	public int getDefaultSelectedRow() {
		if (isStudent()) {
			return getNextHomework();
		}
		// -1 means no row is preselected.
		return -1;
	}
	
	@Override
	public String[] getFixedRows() {
		return new String[0];
	}
	
	/**
	 * Scans from row 0 and returns the first row whose status is "not started" or "in process".
	 * For example, statuses complete, in process, not started give 1. If every row is complete, or
	 * there is no source model, the result is -1.
	 */
	public int getNextHomework () {
		EyeTableModel homework = getSource();
		if (homework == null) {
			return -1;
		}
		value = getValue();
		// the first homework that is not started or still in process
		int current = -1;
		
		for (int index= current + 1; index < homework.getRowCount(); index++) {
			String status= (String) homework.getValueAt(index, "homework status");
			boolean isNotComplete= StringUtil.isIn(status, "not started", "in process");
			if (isNotComplete) {
				return index;
			} 
		}

		return -1; 
	}
	
	@Override
	protected EyeTableModel createModel(EyeTable data) {
		EyeTableModel model = super.createModel(data);
		CoursePage page = (CoursePage) Env.getPage();

		// Students see 50 description characters, editors 80. The status column is capped at 15
		// either way.
		if (page.browsing) {
			model.setDisplayedChars("description", 50);
		} else {
			model.setDisplayedChars("description", 80);
		}
		
		model.setDisplayedChars("homework status", 15);
		return model;
	}
	
	private boolean isStudent() {
		return Env.getPage().browsing;
	}
	
}
