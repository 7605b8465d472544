/*
 * Summary panel of the course page, holding the course name, the homework table and an import
 * tree. When the current page is browsing, the panel and its description are read-only. Each
 * value-bearing child added in the constructor gets a handler that lazy-saves only on user input.
 * formatLabel appends the course name to the label.
 */
package eye.vodel.school;

import eye.page.stock.HasAccountTreeVodel;
import eye.vodel.HasValueVodel;
import eye.vodel.Vodel;
import eye.vodel.common.StringVodel;
import eye.vodel.common.TableVodel;
import eye.vodel.common.TextBoxVodel;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.page.Env;
import eye.vodel.term.PageSummaryVodel;

/**
 * The course page is a class in which a teacher creates and assigns homeworks to students.
 */
public class CourseSummaryVodel extends PageSummaryVodel {
	public StringVodel pageName;
	public CourseHomeworksVodel homeworks;
	public TableVodel homeworkGradingSummary;
	public HasAccountTreeVodel importHomework;
	
	public CourseSummaryVodel(String newDefaultDescription) {
		super(newDefaultDescription);
		// The browsing flag is read from the page current at construction, so the panel must be
		// built while that page is current.
		if (Env.getPage().browsing) {
			setReadOnly(true);
			description.setReadOnly(true);
		}
		
		pageName= add( new TextBoxVodel("course-name"));
	    homeworks= add( new CourseHomeworksVodel());
	    importHomework= add(new HasAccountTreeVodel() {
			@Override
			protected ControlNode getParent(String owner) {
				// Import entries are placed under an "Account" action root for their owner.
				return ensureActionRoot(owner, "Account");  
			}
	    });
	    
		// Only children added above this loop get the save handler.
		for (Vodel child: this) {
			if (child instanceof HasValueVodel) { 
				((HasValueVodel) child).addValueChangeHandler( e -> {
					// Changes set by code are ignored, so loading a record does not trigger a
					// save.
					if (e.userInput) {
						Env.getDataService().lazySave();
					}
				});
			}
		}
	   
	}
	
	@Override
	protected String formatLabel(String defaultValue) {
		// Example: "Course" with name "Algebra" gives "Course(Algebra)"; a null name gives
		// "Course(null)".
		return defaultValue  + "(" + pageName.getValue() +")";
	}
}
