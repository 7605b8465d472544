/*
 * Lays out the homework summary with name and description widths of 300px minimum, 50% preferred
 * and 800px maximum. It then configures the vodel for students, or, for teachers, relays
 * hideHomework changes to labelBox, before the inherited layout runs.
 */
package eye.swing.school;

import eye.swing.strack.PageSummaryView;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.page.Env;
import eye.vodel.school.HomeworkFilterPage;
import eye.vodel.school.HomeworkSummaryVodel;

public class HomeworkSummaryView extends PageSummaryView<HomeworkSummaryVodel> {
	
	@Override
	protected void doLayoutSummary() {
		nameCC.width("300px:50%:800px");
		descCC.width("300px:50%:800px");
		HomeworkFilterPage page = (HomeworkFilterPage) Env.getPage();		
		if (page.isStudent()) {
			vodel.configureForStudent();
		} else {
			vodel.hideHomework.addValueChangeHandler( e -> vodel.labelBox.fireEvent(new ValueChangeEvent(false)));
		}
		
		super.doLayoutSummary();
	}
	
	

}
