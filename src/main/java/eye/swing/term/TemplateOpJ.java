/*
 * Renders a term from its op's template, a sequence of the op itself, argument slots and literal
 * words. Words pile up in a buffer and are flushed as one label before the op button or a child is
 * placed, and once more at the end. The final flush is flagged with whether the term is last on
 * its line.
 */
package eye.swing.term;

import eye.swing.term.widget.OpButton;
import eye.swing.term.widget.TermView;
import eye.swing.widget.DecorativeLabel;
import eye.vodel.term.TemplateOp;
import eye.vodel.term.TermVodel;

public class TemplateOpJ extends OpRenderer {

	@Override
	public void addChildren(TermView widget) {
		TermVodel vodel = widget.vodel;
		assert vodel.op instanceof TemplateOp;
		TemplateOp op = (TemplateOp) vodel.op;
		StringBuffer accum = new StringBuffer();
		TermVodel last = null;

		for (Object part : op.template) {
			if (part == op) {
				addLabel(accum, widget, last, false);
				OpButton button = createOpButton(vodel);
				widget.add(button);
				widget.op = button;
				// Resetting last stops a space being inserted after the button when no words
				// follow.
				last = null;
			}
			else if (part instanceof TemplateOp.Arg) {
				addLabel(accum, widget, last, false);
				TemplateOp.Arg arg = (TemplateOp.Arg) part;
				last = vodel.getChild(arg.getIndex());
				renderChild(last, widget);
			}
			else if (part instanceof String) {
				// Each word gets a leading space, so the words "a" and "b" flush as the label " a
				// b".
				accum.append(" " + part.toString());
			}
			else
				throw new IllegalStateException("I don't know how to handle"
					 + part);
		}
		addLabel(accum, widget, last, vodel.isLastOnLine());
		widget.checkStructure();
	}

	protected OpButton createOpButton(TermVodel vodel) {
		OpButton button = new OpButton(vodel);
		return button;
	}

	private void addLabel(StringBuffer accum, TermView widget, TermVodel last,
			boolean isLast) {
		// With no pending words, a bare space still separates a named preceding child when the
		// term itself is named.
		if (accum.length() > 0) {
			DecorativeLabel label = new DecorativeLabel(accum.toString());
			widget.add(label, isLast);
			accum.setLength(0);
		}
		else if (last != null && last.getName() != null && widget.vodel.getName() != null)
			widget.add(" ", isLast);
	}


}
