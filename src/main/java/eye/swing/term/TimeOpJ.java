/*
 * Template renderer whose only change is drawing the op as a TimeOpButton.
 */
package eye.swing.term;

import eye.swing.term.widget.OpButton;
import eye.swing.term.widget.TimeOpButton;
import eye.vodel.term.TermVodel;

public class TimeOpJ extends TemplateOpJ {

	@Override
	protected OpButton createOpButton(TermVodel vodel) {
		OpButton button = new TimeOpButton(vodel);
		return button;
	}


}
