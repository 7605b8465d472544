/*
 * Renders a term whose op wraps a single child by drawing that child into the term's widget.
 */
package eye.swing.term;

import eye.swing.term.widget.TermView;
import eye.vodel.term.TermVodel;

public class SingleOpJ extends OpRenderer {

    @Override
    public void addChildren(TermView widget) {
        TermVodel vodel = widget.vodel;
        // With assertions on, any other child count fails with the count and the term's pretty
        // form.
        assert vodel.getChildCount() == 1 : "simple ops should have only one child, not " + vodel.getChildCount() + vodel.toPrettyString();
        TermVodel value = vodel.getChild(0);
        renderChild(value, widget);
        widget.checkStructure();
    }
}
