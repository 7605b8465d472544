/*
 * Base class for per-operator renderers. render chooses a layout: vertical when the parent vodel
 * uses vertical layout, otherwise the same line for local vodels and the next line for the rest.
 * Subclasses fill the created widget through addChildren. rerender rebuilds a container's contents
 * in place. Parenthesis depth is a counter on the container owner: addLeftSep raises it before
 * drawing and addRightSep lowers it after drawing. The static helpers delegate to
 * OpRendererService.
 */
package eye.swing.term;

import com.jidesoft.swing.PartialLineBorder;

import eye.swing.ColorService;
import eye.swing.GradientPanelUI;
import eye.swing.Styles;
import eye.swing.term.widget.TermContainer;
import eye.swing.term.widget.TermView;
import eye.swing.term.widget.VarButton;
import eye.swing.widget.DecorativeLabel;
import eye.util.TypedObject;
import eye.util.logging.Log;
import eye.vodel.term.Ops;
import eye.vodel.term.TermVodel;
import eye.vodel.term.WeightedGridOp;

import java.awt.Color;
import java.awt.GridBagConstraints;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

/**
 * Editor rendering for an operator
 */
public abstract class OpRenderer extends TypedObject {

    /**
     * Only replaces underscores with spaces, for example "A_B" becomes "A B"; other text is
     * returned unchanged.
     */
    public static String getHTMLLabel(String text) {
        if (text.contains("_")) {
            text = text.replace('_', ' ');
        }
        return text;
    }

    public static TermView renderChild(TermVodel term, TermView parent) {
        return OpRendererService.get().renderChild(term, parent);
    }

    public static void rerenderChild(TermView widget) {
        OpRendererService.get().rerenderChild(widget);
    }

    public abstract void addChildren(TermView widget);

    public void render(TermVodel vodel, TermView parent) {
        Log.config("Render " + vodel, "render");
        // The old widget is cleared first, and the widget is read back from the vodel after
        // layout, so each layout method must leave a TermView attached to it.
        vodel.clearWidget();
        assert vodel.getParent() != null : vodel + " should have a parent";
        assert !vodel.isRootTerm() : " Should no longer get here";
        if (parent.vodel.verticalLayout) {
            renderVertical(vodel, parent);
        } else {
            if (vodel.isLocal()) {
                renderOnSameLine(vodel, parent);
            } else {
                renderOnNextLine(vodel, parent);
            }
        }
        TermView widget = (TermView) vodel.getWidget();
        widget.checkStructure();
    }

    /**
     * Requires a normalized vodel and a startIndex of 0. It clears the child widgets, resets the
     * container, refills it through addChildren, then packs and revalidates so the change shows.
     */
    public final void rerender(TermView widget) {
        Log.config("Rerender " + widget, "render");
        widget.checkStructure();
        assert widget.vodel.isNormalized();
        assert widget.startIndex == 0 : "Currently only support rerendering widgets with variables, not widget:"
                + widget;
        TermContainer container = widget.getContainer();
        widget.vodel.getChildren().clearWidgets();
        container.reset();
        // Refills from the container's owner, which may not be the widget that was passed in.
        addChildren(container.owner);

        container.pack();
        container.revalidate();
        widget.checkStructure();
    }

    /**
     * The depth is raised before the label is created, so an outermost "(" is styled at level 1.
     * Its anchor is EAST, with a large horizontal weight.
     */
    protected void addLeftSep(String sep, TermView parent) {
        parent.container.owner.childParens++;
        parent.getStyle().anchor = GridBagConstraints.EAST;
        parent.getStyle().weightx = 1000;
        DecorativeLabel begin = createSep(sep, parent);
        parent.add(begin).setBorder(Styles.leftParen);
    }

    /**
     * The label is created before the depth is lowered, so each closing paren gets the same level
     * as its opening one. For example, in ((x)) the inner pair is drawn at level 2 and the outer
     * pair at level 1.
     */
    protected void addRightSep(String sep, TermView parent) {
        DecorativeLabel begin = createSep(sep, parent);
        parent.getStyle().weightx = 1000;
        parent.getStyle().anchor = GridBagConstraints.WEST;
        parent.add(begin).setBorder(Styles.rightParen);
        parent.container.owner.childParens--;
    }

    /**
     * Builds the same rounded partial border, 30-pixel right padding and white-ending gradient
     * that IfElseOpJ.verticalLayout sets up inline.
     */
    protected void createBox(final TermView widget) {
        PartialLineBorder border = new PartialLineBorder(widget.getTabColor(), 2);
        border.setRoundedCornerSize(3);
        border.setSides(10);
        widget.container.setBorder(new CompoundBorder(border, new EmptyBorder(0, 0, 0, 30)));
        GradientPanelUI ui = new GradientPanelUI(widget.topColor, Color.white);
        widget.container.setUI(ui);
    }

    @Override
    protected String getTypeSuffix() {
        return "OpJ";
    }

    /**
     * Level 1 uses the editor paren color, level 2 dark gray, and any other level, including 0 or
     * 3 and above, light gray.
     */
    private DecorativeLabel createSep(String sep, TermView parent) {
        int level = parent.container.owner.childParens;
        DecorativeLabel begin = new DecorativeLabel(sep);
        if (level == 1) {
            begin.setFont(Styles.Fonts.paren1);
            begin.setForeground(ColorService.editorParen);
        } else if (level == 2) {
            begin.setFont(Styles.Fonts.paren2);
            begin.setForeground(Color.darkGray);
        } else {
            begin.setFont(Styles.Fonts.paren3);
            begin.setForeground(Color.lightGray);
        }
        return begin;
    }

    private void renderOnNextLine(TermVodel vodel, TermView parent) {
        TermView view = parent.getContainer().createWidget(vodel);
        // The new container wraps the view, so addChildren fills that container; it is packed
        // before the view is attached to the parent's container.
        TermContainer childPanel = new TermContainer(view);
        addChildren(view);
        childPanel.pack();

        parent.getContainer().addChild(view, parent);
    }

    private void renderOnSameLine(TermVodel vodel, TermView parent) {
        // Parentheses are left out for an only child, a childless term, the else and if/else item
        // operators, and any term inside a weighted-grid row.
        boolean skipParens = vodel.isOnlyChild() || vodel.getChildCount() == 0 || vodel.op == Ops.IF_ELSE.elseOp
                || vodel.op == Ops.IF_ELSE.ifElseItemOp || parent.vodel.op instanceof WeightedGridOp.RowOp;
        TermView widget = parent.getContainer().createWidget(vodel);
        if (!skipParens) {
            addLeftSep("(", widget);
        }
        addChildren(widget);
        if (!skipParens) {
            addRightSep(")", widget);
        }
    }

    private void renderVertical(TermVodel vodel, TermView parent) {
        TermView view = parent.getContainer().createWidget(vodel);
        TermContainer childPanel = new TermContainer(view);
        // Only non-local vodels get a variable button in vertical layout.
        if (!view.vodel.isLocal()) {
            view.var = new VarButton(view.vodel, view.getContainer());
        }

        addChildren(view);
        childPanel.pack();
        // A gridy above zero after packing means the children used more than one row, so inner
        // padding is added inside the etched border; a single row gets the border alone.
        if (childPanel.style.gridy > 0) {
            Border border = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
            EmptyBorder inner = new EmptyBorder(5, 10, 5, 10);
            border = new CompoundBorder(border, inner);
            childPanel.setBorder(border);
        } else {
            Border border = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
            childPanel.setBorder(border);
        }
        parent.getContainer().addVerticalChild(view, parent);
    }
}
