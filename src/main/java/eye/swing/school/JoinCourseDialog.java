/*
 * Lets a user join a course, either by picking a public tutorial from a combo box or by entering a
 * student id and a private class code. launch stores the vodel. When public courses are shown, a
 * background worker loads the course table before the dialog is displayed. Each join button
 * validates its inputs and starts a worker that calls joinCourse off the event thread. On
 * completion the worker closes the dialog, refreshes navigation, shows a confirmation, and queues
 * a jump to the joined course's page.
 */
package eye.swing.school;

import com.jidesoft.dialog.JideOptionPane;

import eye.client.yaml.HasAccountDataService;
import eye.page.stock.JoinCourseVodel;
import eye.page.stock.NavService;
import eye.service.ServiceEnv;
import eye.swing.EyeButton;
import eye.swing.EyeDialog;
import eye.swing.EyeWorker;
import eye.swing.FieldView;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.Styles;
import eye.swing.common.ComboBoxView;
import eye.swing.common.TextBoxView;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.util.NamedObject;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.swing.EyeTitledBorder;
import eye.vodel.school.CoursePage;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

public class JoinCourseDialog extends EyeDialog {

	public JoinCourseVodel vodel;
	/**
	 * The course table is read by its name and label columns and kept across launches. It is
	 * fetched again only while it is null or empty.
	 */
	public EyeTable courses;

	public void launch(JoinCourseVodel v) {
		this.vodel = v;
		// Listing public courses needs the table, so display waits for the loader worker;
		// otherwise the dialog opens at once.
		if (vodel.showPublic) {
			new LoadClassesWorker().execute();
		} else
			display();
	}

	@Override
	protected JComponent createContent() {
		setTitle("Join Class");
		// clean this up in case cached previously
		vodel.courses.clearWidget();

		MigPanel panel = new MigPanel();
		// Each section gets 10px gaps on all sides, starts on its own row and stretches
		// horizontally.
		CC sectionCC = new CC().wrap().newline().gap("10px", "10px", "10px",
				"10px").growX();
		if (vodel.showPublic)
			joinPublicCourse(panel, sectionCC);

		MigPanel privateCourse = createPrivateCourse();
		panel.add(privateCourse, sectionCC);

		// Joining happens only through the section buttons, so the dialog's own OK button is
		// hidden.
		okButton.setVisible(false);
		return panel;
	}

	protected MigPanel createPrivateCourse() {
		CC optionsCC = new CC().newline().width("600").wrap();
		MigPanel privateCourse = new MigPanel();
		EyeTitledBorder border = new EyeTitledBorder("Join private course");
		border.setTitleColor(Color.DARK_GRAY);
		border.setTitleFont(Styles.Fonts.subSectionLabel);
		CompoundBorder compound = new CompoundBorder(border, new EmptyBorder(5,
				10, 5, 10));
		privateCourse.setBorder(compound);

		FieldView studentId = (FieldView) render(vodel.studentId);
		privateCourse.add(studentId, optionsCC);

		FieldView course = (FieldView) render(vodel.privateCourse);
		privateCourse.add(course, optionsCC);
		studentId.next(course);
		privateCourse.add(new EyeButton("Join Private Course") {

			@Override
			public void actionPerformed(ActionEvent event) {
				// The active editor is cleared before the field values are read.
				S.setEditor(null);
				privateSubmit();
			}
		}.asRaised());
		return privateCourse;
	}

	protected void joinPublicCourse(MigPanel panel, CC sectionCC) {
		// This relies on courses having been filled, which LoadClassesWorker does before display
		// whenever showPublic is set.
		final int nameCol = courses.findColumn("name");
		final int labelCol = courses.findColumn("label");
		ArrayList<NamedObject> courseList = new ArrayList<>();
		for (int i = 0; i < courses.getRowCount(); i++) {
			final String name = (String) courses.get(i, nameCol);
			final String label = (String) courses.get(i, labelCol);
			// Each combo item keeps the course name as its identity and returns the row label. For
			// example, a row with name a.b and label Intro gives an item named a.b whose tooltip
			// reads Intro.
			NamedObject named = new NamedObject(name) {
				public String getLabel() {
					return label;
				}
			};

			courseList.add(named);

		}
		vodel.courses.setSource(courseList);

		ComboBoxView courseView = (ComboBoxView) render(vodel.courses);

		// Giving the combo view a MigLayout places the Join Tutorial button on a new line beneath
		// the combo.
		courseView.setLayout(new MigLayout());
		courseView.add(new EyeButton("Join Tutorial") {
			@Override
			public void actionPerformed(ActionEvent e) {
				JoinCourseDialog.this.joinPublicCourse();
			}
		}.asRaised(), new CC().newline().wrap());
		courseView.combo.setFont(Styles.Fonts.h3);

		courseView.combo.setRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				JLabel superItem = (JLabel) super.getListCellRendererComponent(
						list, value, index, isSelected, cellHasFocus);
				NamedObject val = (NamedObject) value;
				superItem.setToolTipText(val.getLabel());

				return superItem;
			}
		});
		panel.add(courseView, sectionCC);
		panel.addLine(new JSeparator());

	}

	@Override
	protected boolean run() {
		// Returns false. The workers call cleanup themselves once a join succeeds.
		return false;
	}

	private void joinPublicCourse() {
		String value = vodel.courses.getValue().getName();
		// The selected item's name is the code sent to joinCourse. An empty name only produces the
		// message, and no worker starts.
		if (!StringUtil.hasContent(value)) {
			report("must select a tutorial");
		} else
			new PublicCourseWorker(value).execute();
	}

	private void privateSubmit() {
		String value = vodel.privateCourse.getValue();
		String studentId = vodel.studentId.getValue();
		// The student id is checked before the class code, so when both are blank only the student
		// id message appears.
		if (StringUtil.isEmpty(studentId)) {
			report("must enter your student id");
			return;
		}
		if (StringUtil.hasContent(value)) {
			new JoinPrivateCourseWorker(value, studentId).execute();
			return;
		} else {
			report("must provide the class code");
			// After the message, focus moves to the class code text box later, through a
			// LazyAction.
			new LazyAction() {
				@Override
				public void run() {
					TextBoxView courseID = (TextBoxView) vodel.privateCourse.getWidget();
					S.setEditor(courseID.getDisplay());
					vodel.privateCourse.requestFocus();
				}
			};
		}
	}

	private final class JoinPrivateCourseWorker extends EyeWorker {
		private final String value;
		private final String studentId;
		public EyeRecord privateRecord;

		private JoinPrivateCourseWorker(String value, String studentId) {
			this.value = value;
			this.studentId = studentId;
		}

		@Override
		protected void doInBackground() {
			privateRecord = HasAccountDataService.get().joinCourse(value, studentId);
		}

		@Override
		protected void done() {
			JoinCourseDialog.this.cleanup();
			// Navigation is flagged stale before update. The teleport to the joined course's page
			// is then queued with addPending instead of run at once.
			NavService.get().needsUpdate = true;
			NavService.get().update();
			JideOptionPane.showMessageDialog(S.root, "You have joined "
					+ privateRecord.getLabel()
					+ ". Your course will appear in your explorer tab in a few seconds");
			NavService.get().addPending(() -> {
					final CoursePage p = new CoursePage();
					p.setRecordId(privateRecord.getId());
					NavService.get().teleportTo(p);
					
				});
		}
	}

	private final class LoadClassesWorker extends EyeWorker {
		@Override
		protected void doInBackground() {
			// Fetches only when no course rows are cached, so later launches reuse the table.
			if (courses == null || courses.getRowCount() == 0) {
				courses = HasAccountDataService.get().getCourses();
			}
		}

		@Override
		protected void done() {
			JoinCourseDialog.this.display();
		}
	}

	private final class PublicCourseWorker extends EyeWorker {
		private final String value;
		public EyeRecord publicRecord;

		private PublicCourseWorker(String value) {
			this.value = value;
		}

		@Override
		protected void doInBackground() {
			// This is the same call as the private join, but with null for the student id.
			publicRecord = HasAccountDataService.get().joinCourse(value, null);
		}

		@Override
		protected void done() {
			JoinCourseDialog.this.cleanup();
			NavService.get().needsUpdate = true;
			NavService.get().update();
			JideOptionPane.showMessageDialog(S.root, "You have joined "
					+ publicRecord.getLabel()
					+ ". Your course will appear in your explorer tab in a few seconds");
			NavService.get().addPending(() -> {
					final CoursePage p = new CoursePage();
					p.setRecordId(publicRecord.getId());
					NavService.get().teleportTo(p);
					
				});
		}

		@Override
		protected void handleThrowable(Throwable e) {
			// User errors are shown inside this dialog; any other failure goes to the global
			// ServiceEnv report.
			if (e instanceof UserException)
				JoinCourseDialog.this.report(e.getMessage());
			else
				ServiceEnv.report(e);
		}
	}

}
