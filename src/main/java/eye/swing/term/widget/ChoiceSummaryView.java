/*
 * Swing view of a ChoiceSummaryVodel whose display method does nothing.
 */
package eye.swing.term.widget;

import eye.page.stock.ChoiceSummaryVodel;
import eye.swing.AbstractView;

public class ChoiceSummaryView extends AbstractView<ChoiceSummaryVodel> {

	@Override
	public void display() {
	}
	
}
