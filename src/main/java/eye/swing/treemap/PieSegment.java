/*
 * Holds one slice of a pie chart. It collects the table row indexes in the slice and the min and
 * max of their values, a weight used as the slice's Y value, and a score that sets its color. It
 * also builds the slice's tooltip panel. render() requires cat to be set, then adds the point to
 * the owning pie's chart model.
 */
package eye.swing.treemap;

import com.jidesoft.chart.model.ChartCategory;
import com.jidesoft.chart.model.ChartPoint;
import com.jidesoft.chart.model.RealPosition;

import eye.swing.Sizes;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.util.NumberUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import net.miginfocom.layout.CC;

import org.jdesktop.swingx.color.ColorUtil;

class PieSegment extends ChartPoint {
	private final Pie pie;
    double score;
    public double begin, end;
    public Color scoreColor;
    public ChartCategory<String> cat;
    /**
     * Starting at opposite extremes lets the first add set both bounds; a segment never added to
     * keeps MAX_VALUE and -MAX_VALUE.
     */
    public double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
	public Color baseColor;
    final List<Integer> rows = new ArrayList<Integer>();
    /**
     * Stays NaN until assigned, and render uses it as the Y position.
     */
    public double weight = Double.NaN;

    public PieSegment(Pie pie) {
        this.pie = pie;
    }

    /**
     * Records the row index and widens the value range, so getCount equals the number of add
     * calls.
     */
    public void add(int i, double val) {
        rows.add(i);
        min = Math.min(min, val);
        max = Math.max(max, val);
    }

    /**
     * The HTML label lists name, size, return and range, followed by the optional description and
     * the chart tip; the slave then appends a sort button, and the whole is wrapped in a scroll
     * pane capped at 300 by 450 with the vertical bar always shown.
     */
    public JComponent createToolTip() {
        MigPanel p = new MigPanel(MigPanel.layoutLC().maxWidth("450").insets("4"));
        String content = Sizes.getTableHTMLHeader(Sizes.scale(350)) + "<hr><h3>" + getName() + "</h3> <b>Size: </b>" + pie.formatSize(this, true) +
                         "<br><b>Return: </b>" + NumberUtil.formatAsPercent(getScore()) +
                         "<br><b>Range:</b>" + pie.formatRange(this);
        if (pie.chartTipDesc != null) {
			content += pie.chartTipDesc;
        }
		content += pie.chartTip;
		JLabel label = new JLabel(content);
        p.addLine(label);
		pie.chart.tip.setColor(baseColor);
		pie.pieChartSlave.configurePopup(p, this);
		EyePanel panel = new EyePanel(p);
		JScrollPane pane = new JScrollPane(panel);
		pane.setOpaque(false);
		pane.setBorder(null);
		pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		MigPanel holder = new MigPanel();
		holder.setOpaque(false);
		holder.setBackground(null);
		holder.add(pane, new CC().maxHeight("300").maxWidth("450"));
        return holder;
    }

	public String getChartName() {
		return pie.chartName;
	}

	public int getCount() {
        return rows.size();
    }

    public double getScore() {
        return score;
    }

    public void render() {
        assert cat != null;
        setX(cat);
        setY(new RealPosition(weight));
        pie.chartModel.addPoint(this);
    }

    /**
     * The view maps the score to a color, kept at alpha 220 of 255 so the slice is slightly
     * translucent.
     */
    public void setScore(double score) {
        this.score = score;
        Color color = pie.pieChartSlave.view.getColor(score);
		scoreColor = ColorUtil.setAlpha(color, 220);
    }

    @Override
    public String toString() {
        // Produces name:rowCount(weight with units), for example "Tech:12(1.5M)".
        return getName() + ":" + rows.size() + "(" + NumberUtil.formatWithUnits(weight) + ")";
    }
}
