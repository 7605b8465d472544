/*
 * Draws an XY scatter model as translucent coloured dots, or as text labels once the dots would be
 * as large as labelThreshold, and can add a fitted regression curve. chartModel must be set before
 * configureChart. That method installs the renderer, sizes the points from the point count, adds
 * the data model and the optional fit, and hooks zooming so the size is recomputed from the points
 * still in view. The renderer reads pointSize each time it draws, so changing the size switches
 * between dots and labels.
 */
package eye.swing.common.graph;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.PointShape;
import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.fit.CurveFitter;
import com.jidesoft.chart.fit.PolynomialFitter;
import com.jidesoft.chart.fit.QuadraticFitter;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.Chartable;
import com.jidesoft.chart.render.DefaultPointRenderer;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.range.Range;
import com.jidesoft.utils.ColorUtils;

import eye.service.ServiceEnv;
import eye.swing.ColorService;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.transfer.EyeTableModel;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;

import org.apache.commons.math.linear.SingularMatrixException;

public abstract class ScatterChart extends XYChart {

    /**
     * configureChart compares regressionType with these values. Any other non-null value falls
     * through to the quadratic fitter.
     */
    public static final String NO_REGRESSION = "none";
    public static final String CUBIC_REGRESSION = "cubic";
    public static final String LINEAR_REGRESSION = "linear";
    public static final String QUAD_REGRESSION = "quadratic";

    /**
     * Opacity of the dots. It is read when configureChart builds the composite, so it must be set
     * before that call.
     */
    public float alpha = .4f;
    private int pointSize;
    public ScatterChartModel chartModel;
    /**
     * Scaled size at which points switch from dots to labels. Before scaling, the default of 8
     * equals the size adjustSize uses for 30–49 points, so only the 6 used at 50 or more stays
     * below it.
     */
    private int labelThreshold;
    public ChartModel fittedLine;
    public String regressionType;

    /**
     * A null regression type means a cubic fit.
     */
    public ScatterChart(String regressionType) {
        setLabelThreshhold(8);
        this.regressionType = regressionType;
        if (this.regressionType == null) {
            this.regressionType = CUBIC_REGRESSION;
        }
    }


    @Override
    public void configureChart(Axis xAxis, Axis yAxis, EyeTableModel source) {
        super.configureChart(xAxis, yAxis, source);

        int type = AlphaComposite.SRC_OVER;
        // The composite is built once here and captured by the renderer, so a later change to
        // alpha needs another configureChart.
        final AlphaComposite pointComposite = AlphaComposite.getInstance(type, alpha);
        DefaultPointRenderer r = new DefaultPointRenderer() {
            @Override
            public Shape renderPoint(Graphics oldG, Chart chart, ChartModel m, Chartable point, boolean isSelected, boolean hasRollover, boolean hasFocus, int x, int y) {
                Graphics2D g = (Graphics2D) oldG;
                // This cast requires every point in the model to be a ScatterPoint.
                ScatterPoint myPoint = (ScatterPoint) point;
                if (ScatterChart.this.pointSize < ScatterChart.this.labelThreshold) {
                    g.setColor(myPoint.color);
                    g.setComposite(pointComposite);
                    // Shifts by half the size so the oval is centred on the point's pixel
                    // position.
                    x -= ScatterChart.this.pointSize /2;
                    y -= ScatterChart.this.pointSize /2;
                    g.fillOval(x, y, ScatterChart.this.pointSize, ScatterChart.this.pointSize);
                    // Only the larger dots get a darker outline.
                    if (ScatterChart.this.pointSize > Sizes.scale(5)) {
                        g.setColor(myPoint.darker);
                        g.drawOval(x, y, ScatterChart.this.pointSize, ScatterChart.this.pointSize);
                    }
                } else {
                    // In label mode the text is drawn in a derived shade of the point's colour,
                    // and the larger label font is used above 15 scaled pixels.
                    g.setColor(ColorUtils.getDerivedColor(myPoint.color, .3f));

                    // glyph vector better than layout
                    FontRenderContext fontRendContext = g.getFontRenderContext();
                    GlyphVector glyphVector;
                    if (ScatterChart.this.pointSize > Sizes.scale(15)) {
                        glyphVector = Styles.Fonts.scatterChartLabel.createGlyphVector(fontRendContext, myPoint.label);
                    } else {
                        glyphVector = Styles.Fonts.scatterChartLabelMicro.createGlyphVector(fontRendContext, myPoint.label);
                    }
                    Rectangle2D bounds = glyphVector.getLogicalBounds();
                    // This centres the label horizontally only, and y stays the text baseline.
                    x -= (int)bounds.getWidth() / 2;  // centers note we use ints

                    g.drawGlyphVector(glyphVector, x, y);
                }
                return null;
            }
        };
        setPointRenderer(r);
        // The first size comes from the total point count. Zooming later recounts only the visible
        // points.
        adjustSize(chartModel.getPointCount());
        ChartStyle style = createChartStyle();
        addModel(chartModel, style);

        // ADD FIT LINE if possible
        if (chartModel.getPointCount() > 9 ) {
            // A fit is tried only with 10 or more points and when the type is not "none". It spans
            // the x axis output range with 100 samples.
            try {
                if (!NO_REGRESSION.equals(regressionType)) {
                    CurveFitter fitter;
                    if (LINEAR_REGRESSION.equals(regressionType)) {
                        fitter = new PolynomialFitter(1);
                    } else if (CUBIC_REGRESSION.equals(regressionType)) {
                        fitter = new PolynomialFitter(3);
                    } else {
                        fitter = QuadraticFitter.getInstance();
                    }

                    try {
                        // A singular matrix means the data cannot be fitted, and it just leaves
                        // out the line. Any other failure is reported and the chart is still
                        // shown.
                        fittedLine = fitter.performRegression("Regression", chartModel, xAxis.getOutputRange(), 100);
                        ChartStyle cubicStyle = new ChartStyle(Color.blue, false, true);
                        addModel(fittedLine, cubicStyle);
                    } catch (SingularMatrixException e) {
                        // no fit line for singular data
                    } catch (Throwable e) {
                        ServiceEnv.adminReport(e);
                    }
                }
            } catch (Throwable e) {
                ServiceEnv.adminReport(e);
            }
        } else {
            // Clears any fit from an earlier configuration when there are too few points.
            fittedLine = null;
        }

        // Pan and zoom are only added when the axes auto-range.
        if (isAutoRanging()) {
            addPan();
            addZoom();
        }

        // After each zoom, the point size is set again from the number of points inside both
        // visible ranges.
        zoomer.addZoomListener (event -> adjustSize(getVisibleValues()));
    }

    /**
     * @param alpha  a value between 0 and 1
     */
    public void configureChart(Axis xAxis, Axis yAxis, EyeTableModel source, float alpha) {
        // alpha is stored before delegating, because the composite is built from it inside
        // configureChart.
        this.alpha = alpha;
        configureChart(xAxis, yAxis, source);
    }

    public void setLabelThreshhold(int num) {
        labelThreshold = Sizes.scale(num);
    }


    protected ChartStyle createChartStyle() {
        ChartStyle style = new ChartStyle(ColorService.alertBorder, PointShape.CIRCLE);
        style.setPointsVisible(true);
        style.setPointSize(Sizes.scale(30));
        return style;
    }

    // blank out all use of popup
    @Override
    protected void doRightContext(MouseEvent e) {

    }

    /**
     * Fewer visible points get bigger marks. For example, 25 points fall in the second step and
     * get a size of 12 before scaling.
     */
    private void adjustSize(int numValues) {
        if (numValues < 20) {
            pointSize = Sizes.scale(20);   // this helps for longer labels
        } else if (numValues < 30 ) {
            pointSize = Sizes.scale(12);
        } else if (numValues < 50 ) {
            pointSize = Sizes.scale(8);
        } else {
            pointSize = Sizes.scale(6);   // super tight
        }
    }

    /**
     * Counts the points whose x and y both lie inside the current axis ranges.
     */
    private int getVisibleValues() {
        int accum = 0;
        Range xRange = getXAxis().getRange();
        Range yRange = getYAxis().getRange();

        for (int i = 0; i < chartModel.getPointCount(); i++) {
            ScatterPoint p = chartModel.getPoint(i);
            if (xRange.contains(p.getX().position())  &&
                yRange.contains(p.getY().position())) {
                accum++;
            }
        }
        return accum;
    }


}
