/*
 * Builds a course-joining form: a combo box of named courses labelled as a section header, plus
 * student id and course id text boxes. Each text box has a west-side label and a placeholder
 * prompt, and the course id box also carries HTML instructions; showPublic is a plain flag not
 * read here.
 */
package eye.page.stock;

import eye.util.NamedObject;
import eye.vodel.FieldVodel;
import eye.vodel.Vodel;
import eye.vodel.common.ComboBoxVodel;
import eye.vodel.common.StringVodel;
import eye.vodel.common.TextBoxVodel;

public class JoinCourseVodel extends Vodel {
	public ComboBoxVodel<NamedObject> courses = add(new ComboBoxVodel());
	public StringVodel privateCourse;
	public StringVodel studentId;
	public boolean showPublic;

	public JoinCourseVodel() {
		super();
		  courses.setLabel("Join Ticker Studio Tutorial");
		  courses.labelPos=FieldVodel.LabelPos.Section;

		  // Only this text box gets an explicit name ("studentId"); the course id box uses the
		  // no-argument constructor.
		  studentId=add(new TextBoxVodel("studentId", null));
		  studentId.setLabel("Student Id: ");
		  studentId.labelPos=FieldVodel.LabelPos.West;
		  studentId.setDefaultContent("Enter student id:");

		  privateCourse = add(new TextBoxVodel());
		  privateCourse.setLabel("Course Id: ");
		  privateCourse.labelPos = FieldVodel.LabelPos.West;
		  privateCourse.setDefaultContent("Enter Course Id:");
		  privateCourse.setInstructions("<HTML>Please enter class code (ex: univ.econ304.b).  <br> Contact your professor if you don't have one.");
	}



}
