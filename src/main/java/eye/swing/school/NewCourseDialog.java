/*
 * Asks for a new course code and creates the course in the background. run rejects names without a
 * period. Otherwise it starts a worker that creates the record, loads its body into the course
 * page, and flags navigation for update. The worker's done step either closes the dialog and
 * focuses the new course's label, or reports the server message and lets the user edit the name
 * again. Cancelling, including after an unexpected failure, also steps the course page's
 * breadcrumbs back.
 */
package eye.swing.school;

import eye.page.stock.NavService;
import eye.service.ServiceEnv;
import eye.swing.EyeWorker;
import eye.swing.FieldView;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.ScaledDim;
import eye.swing.common.AbstractNameDialog;
import eye.transfer.EyeRecord;
import eye.util.Interupt;
import eye.util.StringUtil;
import eye.vodel.school.CourseDataService;
import eye.vodel.school.CoursePage;
import eye.vodel.school.CourseSummaryVodel;

public final class NewCourseDialog extends AbstractNameDialog {
	private final CourseView courseView;

	public NewCourseDialog(CourseView courseView) {
		super("Create Course", "northfield.a.econ101",
						"<HTML>Create your unique course code. "
								+ "<br>Note, the code should start with your school's identify and must contain at least one period.");
		this.courseView = courseView;
		setPreferredSize(new ScaledDim(700, 400));
	}

	@Override
	public void callCancel() {
		super.callCancel();
		((CoursePage) courseView.vodel).crumbs.goBack();
	}

	@Override
	protected boolean run() {
		// For example, econ101 is rejected with "econ101 must contain at least one period.", while
		// school.econ101 passes.
		if (StringUtil.isEmpty(name.getText())
				|| !name.getText().contains(".")) {
			report(name.getText() + " must contain at least one period.");
			return false;
		}
		new EyeWorker() {

			public String message;

			@Override
			protected void doInBackground() {
				try {
					EyeRecord rec = CourseDataService.get().create(
							name.getText().trim());
					Long recordId = rec.getLong("id");
					// A course-message in the reply counts as a failure in done, which reports it
					// and keeps the dialog open for another try.
					message = (String) rec.get("course-message");
					if (recordId != null) {
						CourseDataService.get().populateBody(rec);
						((CoursePage) courseView.vodel)
								.setRecordId(recordId);
						CourseSummaryVodel sum = ((CoursePage) courseView
								.vodel).summary;
						assert sum.pageName.getValue().equals(
								name.getText());
						NavService.get().needsUpdate = true;
						
					}
				} catch (Interupt e) {
					// The failure text is taken from the cause wrapped in Interupt, and done
					// treats it like a server message.
					message = e.getCause().getMessage();

				}
			}

			@Override
			protected void done() {
				if (message == null) {
					NewCourseDialog.this.cleanup();
					courseView.afterWizard();
					// After a delay of 300, the label field is focused. Its widget may not exist
					// yet, hence the null check.
					new LazyAction(300) {
						@Override
						public void run() {
							FieldView label = (FieldView) (((CourseSummaryVodel) ((CoursePage) courseView.vodel).summary).labelBox
									.getWidget());
							if (label != null)
								S.setEditor(label.getDisplay());
							NavService.get().maybeUpdate();
						}
					};

				} else { // try again
					NewCourseDialog.this.report(message);
					name.selectAll();
					name.requestFocus();

				}
			}

			@Override
			protected void handleThrowable(Throwable e) {
				// Unexpected failures cancel the dialog, which also steps the breadcrumbs back,
				// and are then reported.
				NewCourseDialog.this.callCancel();
				ServiceEnv.report(e);
			};

		}.execute();

		// Returns false whether or not validation passed. On success, the worker's done closes the
		// dialog through cleanup.
		return false;
	}
}
