/*
 * Renders a placeholder term as an operator button with a null value, widened to a scaled width of
 * 180 while keeping its natural height. Any children are rendered after the button.
 */
package eye.swing.term;

import eye.swing.Sizes;
import eye.swing.term.widget.OpButton;
import eye.swing.term.widget.TermView;
import eye.vodel.term.TermVodel;

import java.awt.Dimension;

/**
 * serves as a terminator for a list of children.
 */
public class PlaceholderOpJ extends OpRenderer {
    public PlaceholderOpJ() {
    }

    @Override
    public void addChildren(TermView widget) {

        OpButton b = new OpButton(widget.vodel);
        widget.op = b;
        b.setValue(null);
        widget.add(b);
        // The height is taken from the button's current preferred size; only the width is fixed.
        b.setPreferredSize(new Dimension(Sizes.scale(180), (int) b.getPreferredSize().getHeight()));
        if (widget.vodel.getChildCount() > 0) {
            for (TermVodel child : widget.vodel.iter()) {
                renderChild(child, widget);
            }
        }

        widget.checkStructure();
    }

}
