/*
 * Shared layout for sequence ops. addChildren chooses the vertical layout when the vodel asks for
 * it, and otherwise calls the subclass's addHChildren. The vertical layout creates the op button
 * first, renders each live child on a gradient background, and may change the button text to the
 * op's verticalLabel. It adds the button last.
 */
package eye.swing.term;

import eye.swing.GradientPanelUI;
import eye.swing.Styles;
import eye.swing.term.widget.OpButton;
import eye.swing.term.widget.TermView;
import eye.swing.widget.DecorativeLabel;
import eye.vodel.term.AbstractSeqOp;
import eye.vodel.term.TermVodel;

import java.awt.Color;

public abstract class AbstractSeqOpJ extends OpRenderer {
	
	/** horizontal unless the vodel asks for vertical layout */
	public final void addChildren(TermView widget) {
		TermVodel vodel = widget.vodel;
		if (vodel.verticalLayout) {
			verticalLayout(widget, vodel);
		} else {
			addHChildren(widget);
		}
	}

	protected abstract void addHChildren(TermView widget);

	/** adds the operator button followed by the separator */
	public void addOperator(TermVodel vodel, String sep, TermView widget) {
		OpButton button = new OpButton(vodel);
		// Storing the button in widget.op lets later code reach it.
		widget.op = button;
		widget.add(button);
		DecorativeLabel colon = new DecorativeLabel(sep);
		widget.add(colon);
	}
		
	public void verticalLayout(final TermView widget, TermVodel vodel) {
		widget.op = new OpButton(vodel);
		
		createBox(widget);

		for (TermVodel child : vodel.iter()) {
			child.checkDead();
			renderVerticalChild(widget,  child);
		}
		// This assumes the vodel's op is an AbstractSeqOp.
		String verticalLabel = ((AbstractSeqOp)widget.vodel.op).verticalLabel;
		if (verticalLabel!=null) {
			widget.op.setText(verticalLabel);
			widget.op.setFont(Styles.Fonts.op);
		}
		widget.add(widget.op);
	}


	protected final void renderVerticalChild(final TermView widget, TermVodel child) {
			final TermView childView = renderChild(child,widget);
			childView.container.setUI(new GradientPanelUI(Color.white,
					Color.decode("#efefef")));
		}
}
