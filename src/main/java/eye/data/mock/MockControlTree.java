/*
 * Builds a control tree model for demos, after first seeding the current page with mock bread
 * crumbs.
 */
package eye.data.mock;

import eye.util.StringUtil;
import eye.vodel.FieldVodel;
import eye.vodel.common.TextBoxVodel;
import eye.vodel.common.screen.controltree.ControlTreeVodel;
import eye.vodel.page.Env;

public class MockControlTree {

	public static ControlTreeVodel create() {
		ControlTreeVodel model = new ControlTreeVodel();
		MockBreadCrumbs.addMockData(Env.getPage());
		FieldVodel<String> field = new TextBoxVodel();
		field.setInstructions("Select new filter");
		field.setValue("My Filter", false);
		// An empty value restores the prompt; any other value is shown as the current filter.
		field.addValueChangeHandler(e->{
			if (StringUtil.isEmpty(field.getValue())) {
				field.setInstructions("Select new filter");
			} else {
				field.setInstructions("Current filter:" + field.getValue());
			}
		});
		return model;
	}
	
	
	
}
