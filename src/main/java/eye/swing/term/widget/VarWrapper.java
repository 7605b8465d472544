/*
 * Wraps a VarButton, choosing its border by whether the parent term is local, and paints a rounded
 * tab behind it. The tab uses the owner's tab color and, where a top color is set, a gradient that
 * fades from the tab color to the top color. Vertical variables and killed vodels are not painted.
 */
package eye.swing.term.widget;

import eye.swing.Sizes;
import eye.swing.Styles;
import eye.vodel.term.TermVodel;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

public class VarWrapper extends TermWrapper {

    /**
     * When true, configureBorder leaves the border unset and paintComponent paints nothing.
     */
    public boolean verticalVar;

    public VarWrapper(VarButton content) {
        super(content);
    }

    @Override
    protected void configureBorder() {
        TermVodel vodel = ((TermButton) content).vodel;
        TermVodel parent = (TermVodel) vodel.getParent();
        // Variables under a local parent get the compact border; others get the normal one unless
        // vertical.
        if (parent.isLocal()) {
            setBorder(Styles.varCompact);
        } else {
            if (!verticalVar) {
                setBorder(Styles.varNormal);
            }
        }

    }

    @Override
    protected void paintComponent(Graphics g) {
        // With IGNORE_PAINT set, only default painting happens.
        if (IGNORE_PAINT) {
            super.paintComponent(g);
            return;
        }
        // Returns before any painting, so vertical or killed variables draw nothing at all.
        if (verticalVar || vodel.killed) {
            return;
        }
        VarButton content = (VarButton) this.content;
        // The default background is skipped while painting a drag image.
        if (!AbstractTermTransferHandler.paintingForDrag) {
            super.paintComponent(g);
        }
        Color top = content.child.owner.topColor;
        // Without a top color there is no tab, only default painting.
        if (top == null) {
            super.paintComponent(g);
            return;
        }

        Graphics2D g2 = (Graphics2D) g;
        int x = content.getX();
        int y = content.getY();

        int width = content.getWidth() - 2;
        // The height runs from the button's top to the wrapper's bottom. Rectangles are filled at
        // twice this height, so they extend past the bottom edge and only their top corners appear
        // rounded.
        int height = getHeight() - y;
        Color tab = content.child.owner.getTabColor();
        if (!verticalVar) {
            g2.setPaint(tab);
            // A solid tab fill 2 pixels wider on each side is painted first. A gradient inset 1
            // pixel from the top then fades from the tab color to the top color over TERM_HEIGHT -
            // 15 pixels.
            g2.fillRoundRect(x - 2, y, width + 4, height * 2, 15, 15);
            GradientPaint p = new GradientPaint(0, 0, tab, 0,
                    Sizes.TERM_HEIGHT - 15, top, false);
            g2.setPaint(p);
            g2.fillRoundRect(x, y + 1, width, height * 2, 15, 15);
        } else {
            GradientPaint p = new GradientPaint(0, 0, tab, width, 0, top, false);
            g2.setPaint(p);
            g2.fillRoundRect(x, y + 1, width, height - 4, 4, 4);
        }
    }
}
