/*
 * Paints a tree map leaf's label: the leaf's value in a font sized to fit the cell, and in cells
 * wider than MIN_LABEL_SIZE, the leaf's detail text below it in a smaller font.
 * getTreeMapLabelRendererComponent stores the leaf and the cell size on the one shared instance
 * and returns it, and paintMe reads both, so each paint uses the state from the latest call.
 * Subclasses can call paintMe with an outline color to get a rounded box behind the value.
 */
package eye.swing.treemap;

import com.jidesoft.treemap.TreeMapField;
import com.jidesoft.treemap.TreeMapLabelRenderer;
import com.jidesoft.treemap.TreeMapView;

import eye.swing.Sizes;
import eye.swing.Styles;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class TickerLabelRenderer<Leaf extends TickerLeaf> extends JLabel implements TreeMapLabelRenderer {
    /**
     * Both thresholds pass through Sizes.scale, so they follow the display scale.
     */
    protected static final int MIN_LABEL_SIZE = Sizes.scale(80);
    protected static final int MIN_ANY_LABEL = Sizes.scale(8);

    /**
     * Shared singleton; its leaf and dimension fields are overwritten by every render call.
     */
    private static TickerLabelRenderer instance = new TickerLabelRenderer();

    protected Leaf leaf;
    Color detailColor = Color.decode("#444444");
    Color mainColor = Color.decode("#111111");
    private Dimension dimension;

    public static TickerLabelRenderer get() {
        return instance;
    }

    public JLabel getTreeMapLabelRendererComponent(TreeMapView tree, TreeMapField field,
                                                   Object node,
                                                   Dimension dimension) {

        // Unchecked cast: node must be a TickerLeaf of the expected type.
        leaf = (Leaf) node;

        this.dimension = dimension;
        setPreferredSize(dimension);
        return this;
    }

    public int getVerticalAlignment(Object node) {
        return SwingConstants.CENTER;
    }

    @Override
    public void paintComponent(Graphics g1) {
        paintMe(g1, mainColor, null);
    }

    protected final void paintMe(Graphics g1, Color mainColor, Color outline) {
        Graphics2D g = (Graphics2D) g1;
        String text = leaf.value;

        if (text == null) {
            return; // how could this happen?
        }

        double width = dimension.getWidth();
        double height = dimension.getHeight();

        // Cells narrower than 8 scaled pixels get no label at all.
        if (width < MIN_ANY_LABEL) {
            return; // painting where no one can see
        }

        int startX = 6;
        int textWidth = text.length();
        // calculate by width to make sure it all fits inside
        double letterWidth = width / textWidth;
        double letterHeight;

        // Cells taller than 80 use a third of the height for the letters, leaving room for the
        // detail line; shorter cells use the height minus 6.
        if (height > 80) {
            letterHeight = height / 3;
        } else {
            letterHeight = height - 6;
        }

        // The font fits both width and height; for example, a 120x60 cell with a 4-letter value
        // gives letterWidth 30 and letterHeight 54, so the size is 30.
        int fontSize = (int) Math.min(letterWidth, letterHeight);

        g.setColor(mainColor);

        Font font = Styles.Fonts.deriveUnscaledSystem(fontSize);
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();

        // in the rectangle case, where we aren't stacking, the y is just 3
        int startY;
        // Wide cells put the text 3 pixels from the top; other cells start a third of the way down
        // the space left under one text line.
        if (width > height) {
            startY = 3;
        } else {
            startY = (int) ((height - fm.getHeight()) / 3);

        }

        double y = fm.getAscent() + startY;

        // The box is filled with the outline color and then bordered in the main color. Its width
        // is the text width plus the corner radius plus 2.
        if (outline != null) {
            // there is a border.  put this guy in an outline
            g.setColor(outline);

            int outlineHight = fm.getHeight();
            int round = fm.getHeight() / 6;
            int outWidth = fm.stringWidth(text) + round + 2;

            g.fillRoundRect(startX - 2, startY, outWidth, outlineHight, round, round);
            g.setColor(mainColor);
            g.drawRoundRect(startX - 2, startY, outWidth, outlineHight, round, round);

        }
        // The baseline is the font ascent below startY.
        g.drawString(text, startX, (int) y);

        // we have plenty o'room for text
        if (width > MIN_LABEL_SIZE) {
            // draw company info

            int top = (int) y + fm.getDescent();

            // For example, a 200-wide cell with a 10-character detail gives 20, boosted to 26,
            // then capped at 70% of a 30 font, so 21. It never goes below 6.
            double companyTextSize = Math.round(width/ leaf.detail.length());
            // boost company size to make coy names more evident
            companyTextSize *=1.3;

            // never make the company text bigger than the ticker symbol.
            companyTextSize = Math.min(companyTextSize, fontSize * .7);
            companyTextSize = Math.max(companyTextSize, 6);

            g.setColor(detailColor);

            Font detail = Styles.Fonts.deriveUnscaledSystem((int) companyTextSize);
            g.setFont(detail);
            // The detail baseline sits 6 pixels below the value's descent plus the detail font's
            // ascent.
            int detailY = top + g.getFontMetrics().getAscent() + 6;
            g.drawString(leaf.detail, startX, detailY);

        }

    }
}
