/*
 * Renders a template term like TemplateOpJ but wraps its parts in braces. Each brace uses the
 * second paren font and its side's paren border.
 */
package eye.swing.term;

import eye.swing.Styles;
import eye.swing.term.widget.TermView;
import eye.swing.widget.DecorativeLabel;

public class TemplateChoiceOpJ extends TemplateOpJ {

	@Override
	public void addChildren(TermView widget) {
		DecorativeLabel left = new DecorativeLabel("{", Styles.Fonts.paren2);
		widget.add(left).setBorder(Styles.leftParen);
		super.addChildren(widget);
		DecorativeLabel right = new DecorativeLabel("}", Styles.Fonts.paren2);
		widget.add(right).setBorder(Styles.rightParen);
		widget.checkStructure();
	}
}
