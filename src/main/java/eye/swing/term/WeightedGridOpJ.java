/*
 * Lays out a weighted grid term as rows. One op button is created, showing the op's vertical label
 * in the op font. Each child is drawn as its own row view that shares that button, and a ColsOp
 * row also shows the button followed by "of".
 */
package eye.swing.term;

import eye.swing.Styles;
import eye.swing.term.widget.OpButton;
import eye.swing.term.widget.TermContainer;
import eye.swing.term.widget.TermView;
import eye.swing.widget.DecorativeLabel;
import eye.vodel.term.AbstractSeqOp;
import eye.vodel.term.TermVodel;
import eye.vodel.term.WeightedGridOp;

import java.util.Iterator;

public class WeightedGridOpJ extends OpRenderer {

	@Override
	public void addChildren(TermView widget) {
		TermVodel vodel = widget.vodel;
		TermContainer layout = widget.container;
		createBox(widget);
		createOp(vodel, widget);
		renderOnLine(vodel.getChild(0), widget);
		// Child 0 needs no line break; every later child is preceded by layout.nextLine(). A term
		// with no children fails at getChild(0).
		for (int i = 1; i < vodel.getChildCount(); i++) {
			layout.nextLine();
			renderOnLine(vodel.getChild(i), widget);
		}
		widget.checkStructure();
	}

	private void createOp(TermVodel vodel, TermView widget) {
		widget.op = new OpButton(vodel);
		String verticalLabel = ((AbstractSeqOp) widget.vodel.op).verticalLabel;
		widget.op.setText(verticalLabel);
		widget.op.setFont(Styles.Fonts.op);
	}

	private void renderOnLine(TermVodel row, TermView widget) {
		TermView childView = widget.getContainer().createWidget(row);
		childView.op = widget.op;
		if (row.op instanceof WeightedGridOp.ColsOp) {
			childView.add(widget.op);
			childView.add(new DecorativeLabel("of"));
		}

		Iterator<TermVodel> iter = row.iter().iterator();
		boolean first = true;
		// Insets on the shared container style are reset per row: the first cell gets top 4 and
		// left 0. Later cells get left 30, and gridx becomes 100 after the first cell.
		widget.container.style.insets.top = 4;
		widget.container.style.insets.left = 0;
		while (iter.hasNext()) {
			if (!first)
				widget.container.style.insets.left = 30;
			renderChild(iter.next(), childView);
			if (first) {
				first = false;
				widget.container.style.gridx = 100;
			}
		}
	}

}
