/*
 * Renders an if/else term so that a single operator button stands for the condition. Horizontally,
 * the button is added first and the condition's own op button is then removed. Vertically, the
 * term sits in a rounded, gradient-filled box, and the button replaces the display of the
 * condition's first focusable wrapper. The remaining children are rendered after the condition, in
 * order.
 */
package eye.swing.term;

import com.jidesoft.swing.PartialLineBorder;

import eye.swing.GradientPanelUI;
import eye.swing.term.widget.ItemWrapper;
import eye.swing.term.widget.OpButton;
import eye.swing.term.widget.TermView;
import eye.vodel.term.TermVodel;

import java.awt.Color;

import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * Renders an if/else operator, either across a row or vertically inside a
 * colored box.
 */
public class IfElseOpJ extends SeqOpJ {
	public IfElseOpJ() {
	}

	/**
	 * render across a row.
	 */
	@Override
	public void addHChildren(TermView widget) {
		TermVodel vodel = widget.vodel;
		OpButton button = new OpButton(vodel);
		widget.op = button;
		widget.add(button);
		// Structure is checked once the op button is in place and before any children are
		// rendered.
		widget.checkStructure();
		TermView first = renderChild(vodel.getChild(0), widget);
		// Removes the condition's own op button from its parent component, so that only the
		// if/else button shown above stands for the condition.
		first.op.getParent().remove(first.op);
		for (int i = 1; i < vodel.getChildCount(); i++) {
			TermVodel next = vodel.getChild(i);
			renderChild(next, widget);
		}

	}

	/**
	 * Render vertically in a bordered box; the op button takes the place of the
	 * condition's display.
	 */
	@Override
	public void verticalLayout(final TermView widget, TermVodel vodel) {
		widget.op = new OpButton(vodel);

		PartialLineBorder border = new PartialLineBorder(widget.getTabColor(),
				2);
		border.setRoundedCornerSize(3);
		border.setSides(10);
		widget.container.setBorder(new CompoundBorder(border, new EmptyBorder(
				0, 0, 0, 30)));
		GradientPanelUI ui = new GradientPanelUI(widget.topColor, Color.white);
		widget.container.setUI(ui);
		// Suppresses the container's first line, since the op button is now shown inside the
		// condition's wrapper.
		widget.container.supressFirstLine = true;
		TermVodel first = vodel.getChild(0);
		TermView view = renderChild(first, widget);
		// Assumes the rendered condition has at least one focusable wrapper, and that it is an
		// ItemWrapper.
		final ItemWrapper ifWrapper = (ItemWrapper) view.container.focusableWrappers.get(0);
		ifWrapper.setDisplay(widget.op);

		for (int i = 1; i < vodel.getChildCount(); i++) {
			TermVodel next = vodel.getChild(i);
			renderChild(next, widget);
		}

	}
}
