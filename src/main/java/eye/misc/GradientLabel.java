/*
 * A Swing label that paints a vertical two-colour gradient behind its text. The GradientPaint is
 * fixed at construction for the given height. paint fills the whole current bounds with it, then
 * lets JLabel draw the text on top.
 */
package eye.misc;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;

import javax.swing.JLabel;

public class GradientLabel extends JLabel {
    private final Color end;
    private final Color start;
    GradientPaint paint;
    int savedHeight;

	public GradientLabel(final String text, final Color start, final Color end, final int height) {
        super(text);
        this.start = start;
        this.end = end;
        // The gradient runs from start at y=0 to end at y=height and is acyclic, so rows below
        // height stay the end colour: height 20 on a 30-pixel label leaves the bottom 10 rows
        // solid end.
        paint = new GradientPaint(new Point(0, 0), start, new Point(0, height), end);
    }

	public GradientLabel(final String text, final int height) {
        super(text);
        start = Color.LIGHT_GRAY;
        end = Color.white;
        paint = new GradientPaint(new Point(0, 0), start, new Point(0, height), end);
    }

    @Override
    public void paint(final Graphics g) {
        final int width = getWidth();
        final int height = getHeight();
        final Graphics2D g2d = (Graphics2D) g;
        g2d.setPaint(paint);
        g2d.fillRect(0, 0, width, height);
        // Called after the fill so the text is drawn over the gradient rather than hidden by it.
        super.paint(g);
    }

}
