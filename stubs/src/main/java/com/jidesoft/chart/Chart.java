// Stand-in for JIDE's commercial com.jidesoft.chart.Chart: a panel that plots its models on an x and a y axis
// (numeric, time or category) with Java2D — bars, lines and points in each model's style or its points'
// highlight styles, grid, ticks, axis labels, title and line markers — or, as a PIE chart, its model as pie
// segments. It keeps the shapes it drew so that getCurrentChartPoint() can tell the point under the mouse.
package com.jidesoft.chart;

import com.jidesoft.chart.annotation.AutoPositionedLabel;
import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.axis.AxisPlacement;
import com.jidesoft.chart.axis.Tick;
import com.jidesoft.chart.model.ChartCategory;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.ChartModelListener;
import com.jidesoft.chart.model.Chartable;
import com.jidesoft.chart.model.Highlight;
import com.jidesoft.chart.render.DefaultPointRenderer;
import com.jidesoft.chart.render.PieSegmentRenderer;
import com.jidesoft.chart.render.PointRenderer;
import com.jidesoft.chart.render.RaisedBarRenderer;
import com.jidesoft.chart.render.RaisedPieSegmentRenderer;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.range.Range;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class Chart extends JPanel {
	private Axis xAxis;
	private Axis yAxis;
	private final List<ChartModel> models = new ArrayList<ChartModel>();
	private final Map<ChartModel, ChartStyle> styles = new HashMap<ChartModel, ChartStyle>();
	private final Map<Highlight, ChartStyle> highlightStyles = new HashMap<Highlight, ChartStyle>();
	private final List<LineMarker> drawables = new ArrayList<LineMarker>();
	private final ChartModelListener modelListener = () -> modelChanged();
	private final PropertyChangeListener axisListener = e -> repaint();
	private PointRenderer pointRenderer = new DefaultPointRenderer();
	private RaisedBarRenderer barRenderer = new RaisedBarRenderer();
	private PieSegmentRenderer pieSegmentRenderer = new RaisedPieSegmentRenderer();
	private ChartType chartType = ChartType.XY;
	private AutoRanger autoRanger = new ZeroAlignedAutoRanger();
	private boolean autoRanging;
	private Paint panelBackground;
	private Paint chartBackground = Color.white;
	private Color gridColor = new Color(230, 230, 230);
	private Border chartBorder;
	private AutoPositionedLabel title;
	private boolean titleVisible = true;
	private int tickLength = 5;
	private int axisLabelPadding = 4;
	private boolean allowTickLabelOverlap;
	private boolean rolloverEnabled;
	private boolean barsGrouped;
	private double barGroupGapProportion = 0.2;
	private BarResizePolicy barResizePolicy;
	private double barRangeSize;
	private boolean verticalGridLinesVisible = true;
	private boolean selectionShowsOutline = true;
	private boolean shadowVisible;
	private boolean recordingShapes = true;
	private int lazyRenderingThreshold = Integer.MAX_VALUE;
	private final Rectangle plot = new Rectangle();
	private final JLabel text = new JLabel();
	private final List<Hit> hits = new ArrayList<Hit>();
	private Point mouse;
	private Chartable rollover;

	public Chart() {
		MouseAdapter tracker = new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				track(e);
			}

			@Override
			public void mousePressed(MouseEvent e) {
				track(e);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				mouse = null;
				track(e);
			}
		};
		addMouseListener(tracker);
		addMouseMotionListener(tracker);
	}

	// ---- models and styles

	public void addModel(ChartModel model, ChartStyle style) {
		if (!models.contains(model)) {
			models.add(model);
			model.addChartModelListener(modelListener);
		}
		styles.put(model, style);
		modelChanged();
	}

	/** Makes the model the only one of this chart. */
	public void setModel(ChartModel model, ChartStyle style) {
		for (ChartModel m : models) {
			m.removeChartModelListener(modelListener);
		}
		models.clear();
		styles.clear();
		addModel(model, style);
	}

	public List<ChartModel> getModels() {
		return new ArrayList<ChartModel>(models);
	}

	public ChartModel getModel(int index) {
		return models.get(index);
	}

	public ChartModel getModel(String name) {
		for (ChartModel m : models) {
			if (name.equals(m.getName())) {
				return m;
			}
		}
		return null;
	}

	public ChartStyle getStyle(ChartModel model) {
		return styles.get(model);
	}

	public void setHighlightStyle(Highlight highlight, ChartStyle style) {
		highlightStyles.put(highlight, style);
		repaint();
	}

	/** The style a point is drawn in: that of its highlight (or its category's highlight), else its model's. */
	public ChartStyle getPointStyle(ChartModel model, Chartable point) {
		Highlight h = point.getHighlight();
		if (h == null && point.getX() instanceof ChartCategory) {
			h = ((ChartCategory<?>) point.getX()).getHighlight();
		}
		ChartStyle base = styles.get(model);
		if (base == null) {
			base = new ChartStyle();
		}
		if (h == null) {
			return base;
		}
		ChartStyle style = highlightStyles.get(h);
		if (style == null && h instanceof ChartColor.ColorHighlight) {
			style = new ChartStyle(((ChartColor.ColorHighlight) h).color);
			style.setBarWidthProportion(base.getBarWidthProportion());
			style.setPointSize(base.getPointSize());
		}
		return style == null ? base : style;
	}

	public void addDrawable(LineMarker marker) {
		drawables.add(marker);
		repaint();
	}

	private void modelChanged() {
		if (autoRanging) {
			autoRange();
		}
		repaint();
	}

	// ---- axes and ranging

	public Axis getXAxis() {
		return xAxis;
	}

	public void setXAxis(Axis axis) {
		xAxis = swapAxis(xAxis, axis);
	}

	public Axis getYAxis() {
		return yAxis;
	}

	public void setYAxis(Axis axis) {
		yAxis = swapAxis(yAxis, axis);
	}

	private Axis swapAxis(Axis old, Axis axis) {
		if (old != null) {
			old.removePropertyChangeListener(axisListener);
		}
		if (axis != null) {
			axis.addPropertyChangeListener(axisListener);
		}
		if (autoRanging) {
			autoRange();
		}
		repaint();
		return axis;
	}

	public void setAutoRanger(AutoRanger autoRanger) {
		this.autoRanger = autoRanger;
	}

	public boolean isAutoRanging() {
		return autoRanging;
	}

	public void setAutoRanging(boolean autoRanging) {
		this.autoRanging = autoRanging;
		if (autoRanging) {
			autoRange();
		}
	}

	private void autoRange() {
		Range<?> x = autoRanger.calculateXRange(models), y = autoRanger.calculateYRange(models);
		if (xAxis != null && x != null) {
			xAxis.setRange(x.minimum(), x.maximum());
		}
		if (yAxis != null && y != null) {
			yAxis.setRange(y.minimum(), y.maximum());
		}
	}

	// ---- renderers and appearance

	public void setPointRenderer(PointRenderer pointRenderer) {
		this.pointRenderer = pointRenderer;
		repaint();
	}

	public void setBarRenderer(RaisedBarRenderer barRenderer) {
		this.barRenderer = barRenderer;
		repaint();
	}

	public PieSegmentRenderer getPieSegmentRenderer() {
		return pieSegmentRenderer;
	}

	public void setPieSegmentRenderer(PieSegmentRenderer pieSegmentRenderer) {
		this.pieSegmentRenderer = pieSegmentRenderer;
		repaint();
	}

	public void setChartType(ChartType chartType) {
		this.chartType = chartType;
		repaint();
	}

	public void setPanelBackground(Paint panelBackground) {
		this.panelBackground = panelBackground;
		repaint();
	}

	public void setChartBackground(Paint chartBackground) {
		this.chartBackground = chartBackground;
		repaint();
	}

	public void setGridColor(Color gridColor) {
		this.gridColor = gridColor;
		repaint();
	}

	public void setChartBorder(Border chartBorder) {
		this.chartBorder = chartBorder;
		repaint();
	}

	public Object getTitle() {
		return title;
	}

	public void setTitle(Object newTitle) {
		if (newTitle instanceof AutoPositionedLabel) {
			title = (AutoPositionedLabel) newTitle;
		} else if (newTitle == null) {
			title = null;
		} else if (title != null) {
			title.setText(newTitle.toString());
		} else {
			title = new AutoPositionedLabel(newTitle.toString());
		}
		repaint();
	}

	public void setTitleVisible(boolean titleVisible) {
		this.titleVisible = titleVisible;
		repaint();
	}

	public void setTickLength(int tickLength) {
		this.tickLength = tickLength;
	}

	public void setAxisLabelPadding(int axisLabelPadding) {
		this.axisLabelPadding = axisLabelPadding;
	}

	public void setAllowTickLabelOverlap(boolean allowTickLabelOverlap) {
		this.allowTickLabelOverlap = allowTickLabelOverlap;
	}

	public void setRolloverEnabled(boolean rolloverEnabled) {
		this.rolloverEnabled = rolloverEnabled;
	}

	public void setBarsGrouped(boolean barsGrouped) {
		this.barsGrouped = barsGrouped;
	}

	public void setBarGroupGapProportion(double barGroupGapProportion) {
		this.barGroupGapProportion = barGroupGapProportion;
	}

	/** With RESIZE_OFF bars keep the pixel width they have for the x range at the time of this call. */
	public void setBarResizePolicy(BarResizePolicy barResizePolicy) {
		this.barResizePolicy = barResizePolicy;
		barRangeSize = xAxis == null ? 0 : xAxis.getRange().size();
	}

	public void setVerticalGridLinesVisible(boolean verticalGridLinesVisible) {
		this.verticalGridLinesVisible = verticalGridLinesVisible;
		repaint();
	}

	public boolean isSelectionShowsOutline() {
		return selectionShowsOutline;
	}

	public void setSelectionShowsOutline(boolean selectionShowsOutline) {
		this.selectionShowsOutline = selectionShowsOutline;
	}

	/** A shadow is drawn under lines when visible. */
	public void setShadowVisible(boolean shadowVisible) {
		this.shadowVisible = shadowVisible;
	}

	public void setAnimateOnShow(boolean animateOnShow) {
		// this stand-in never animates
	}

	/** When recording, the shapes the point renderer returns are used to find the point under the mouse. */
	public void setRecordingShapes(boolean recordingShapes) {
		this.recordingShapes = recordingShapes;
	}

	/** Models with more points than this have only every n-th point drawn, to stay under the threshold. */
	public void setLazyRenderingThreshold(int lazyRenderingThreshold) {
		this.lazyRenderingThreshold = Math.max(1, lazyRenderingThreshold);
	}

	// ---- coordinates

	/** The plot area as of the last paint. */
	public Rectangle getPlotBounds() {
		return new Rectangle(plot);
	}

	public int getXStart() {
		return plot.x;
	}

	public int getYStart() {
		return plot.y + plot.height;
	}

	public int calculatePixelX(double x) {
		Range<?> r = xAxis.getRange();
		return plot.x + (int) Math.round((x - r.minimum()) / (r.maximum() - r.minimum()) * plot.width);
	}

	public int calculatePixelY(double y) {
		Range<?> r = yAxis.getRange();
		return plot.y + plot.height - (int) Math.round((y - r.minimum()) / (r.maximum() - r.minimum()) * plot.height);
	}

	public double calculateUserX(int px) {
		Range<?> r = xAxis.getRange();
		return r.minimum() + (px - plot.x) * (r.maximum() - r.minimum()) / Math.max(1, plot.width);
	}

	public double calculateUserY(int py) {
		Range<?> r = yAxis.getRange();
		return r.minimum() + (plot.y + plot.height - py) * (r.maximum() - r.minimum()) / Math.max(1, plot.height);
	}

	// ---- the point under the mouse

	/** The point under the mouse: a drawn bar, segment or point shape, else the nearest line vertex within 10 pixels. */
	public Chartable getCurrentChartPoint() {
		if (mouse == null) {
			return null;
		}
		Hit nearest = null;
		double best = 100;
		for (int i = hits.size() - 1; i >= 0; i--) {
			Hit hit = hits.get(i);
			if (hit.shape != null) {
				if (hit.shape.contains(mouse)) {
					return hit.point;
				}
			} else if (mouse.distanceSq(hit.x, hit.y) < best) {
				best = mouse.distanceSq(hit.x, hit.y);
				nearest = hit;
			}
		}
		return nearest == null ? null : nearest.point;
	}

	private void track(MouseEvent e) {
		if (e.getID() != MouseEvent.MOUSE_EXITED) {
			mouse = e.getPoint();
		}
		Chartable current = getCurrentChartPoint();
		if (rolloverEnabled && current != rollover) {
			rollover = current;
			repaint();
		}
	}

	private static class Hit {
		final Shape shape;
		final int x, y;
		final Chartable point;

		Hit(Shape shape, int x, int y, Chartable point) {
			this.shape = shape;
			this.x = x;
			this.y = y;
			this.point = point;
		}
	}

	// ---- painting

	@Override
	protected void paintComponent(Graphics g0) {
		Graphics2D g = (Graphics2D) g0.create();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			if (panelBackground != null) {
				g.setPaint(panelBackground);
				g.fillRect(0, 0, getWidth(), getHeight());
			} else if (isOpaque()) {
				super.paintComponent(g);
			}
			hits.clear();
			Insets in = getInsets();
			Rectangle area = new Rectangle(in.left, in.top, getWidth() - in.left - in.right, getHeight() - in.top - in.bottom);
			if (titleVisible && title != null && title.getText() != null) {
				Dimension d = textSize(title.getText(), title.getFont() != null ? title.getFont() : getFont().deriveFont(Font.BOLD));
				paintText(g, title.getText(), title.getFont(), area.x + (area.width - d.width) / 2, area.y, d);
				area.y += d.height + axisLabelPadding;
				area.height -= d.height + axisLabelPadding;
			}
			if (chartType == ChartType.PIE) {
				paintPie(g, area);
			} else if (xAxis != null && yAxis != null) {
				paintXY(g, area);
			}
		} finally {
			g.dispose();
		}
	}

	private void paintXY(Graphics2D g, Rectangle area) {
		Tick[] xTicks = xAxis.isTicksVisible() ? xAxis.getTicks() : new Tick[0];
		Tick[] yTicks = yAxis.isTicksVisible() ? yAxis.getTicks() : new Tick[0];
		Font xFont = xAxis.getTickFont() != null ? xAxis.getTickFont() : getFont();
		Font yFont = yAxis.getTickFont() != null ? yAxis.getTickFont() : getFont();
		FontMetrics xfm = g.getFontMetrics(xFont), yfm = g.getFontMetrics(yFont);
		int yTickWidth = 0;
		for (Tick t : yTicks) {
			yTickWidth = Math.max(yTickWidth, yfm.stringWidth(t.getLabel()));
		}
		int xTickHeight = xfm.getHeight();
		double rot = xAxis.getTickLabelRotation();
		if (rot != 0) {
			int widest = 0;
			for (Tick t : xTicks) {
				widest = Math.max(widest, xfm.stringWidth(t.getLabel()));
			}
			xTickHeight = (int) Math.ceil(Math.abs(Math.sin(rot)) * widest + Math.abs(Math.cos(rot)) * xfm.getHeight());
		}
		String xLabel = axisText(xAxis), yLabel = axisText(yAxis);
		Dimension xl = xLabel == null ? new Dimension() : textSize(xLabel, getFont());
		Dimension yl = yLabel == null ? new Dimension() : textSize(yLabel, getFont());
		int left = yTickWidth + tickLength + axisLabelPadding + (yl.height > 0 ? yl.height + axisLabelPadding : 0) + 2;
		int bottom = xTickHeight + tickLength + xAxis.getTickLabelOffset() + axisLabelPadding + (xl.height > 0 ? xl.height + axisLabelPadding : 0);
		int right = Math.max(8, xfm.stringWidth("0000") / 2);
		plot.setBounds(area.x + left, area.y + yfm.getHeight() / 2, Math.max(1, area.width - left - right),
				Math.max(1, area.height - bottom - yfm.getHeight() / 2));

		if (chartBackground != null) {
			g.setPaint(chartBackground);
			g.fill(plot);
		}
		g.setColor(gridColor);
		for (Tick t : yTicks) {
			int y = calculatePixelY(t.getPosition());
			g.drawLine(plot.x, y, plot.x + plot.width, y);
		}
		if (verticalGridLinesVisible) {
			for (Tick t : xTicks) {
				int x = calculatePixelX(t.getPosition());
				g.drawLine(x, plot.y, x, plot.y + plot.height);
			}
		}

		Graphics2D clip = (Graphics2D) g.create();
		clip.clip(new Rectangle(plot.x, plot.y - 1, plot.width + 1, plot.height + 2));
		paintBars(clip);
		paintLinesAndPoints(clip);
		for (LineMarker marker : drawables) {
			marker.draw(clip);
		}
		clip.dispose();
		if (chartBorder != null) {
			chartBorder.paintBorder(this, g, plot.x - 1, plot.y - 1, plot.width + 2, plot.height + 2);
		}

		// axes, ticks and labels
		g.setColor(getForeground());
		int xLine = plot.y + plot.height, yLine = plot.x;
		if (xAxis.getPlacement() == AxisPlacement.FLOATING) {
			xLine = clamp(calculatePixelY(0), plot.y, plot.y + plot.height);
		}
		if (yAxis.getPlacement() == AxisPlacement.FLOATING) {
			yLine = clamp(calculatePixelX(0), plot.x, plot.x + plot.width);
		}
		g.drawLine(plot.x, xLine, plot.x + plot.width, xLine);
		g.drawLine(yLine, plot.y, yLine, plot.y + plot.height);
		g.setFont(xFont);
		int lastEnd = Integer.MIN_VALUE;
		for (Tick t : xTicks) {
			int x = calculatePixelX(t.getPosition());
			g.drawLine(x, xLine, x, xLine + tickLength);
			int top = plot.y + plot.height + tickLength + xAxis.getTickLabelOffset();
			int w = xfm.stringWidth(t.getLabel());
			if (rot != 0) {
				AffineTransform old = g.getTransform();
				g.rotate(rot, x, top);
				g.drawString(t.getLabel(), x, top + xfm.getAscent());
				g.setTransform(old);
			} else if (allowTickLabelOverlap || x - w / 2 > lastEnd) {
				g.drawString(t.getLabel(), x - w / 2, top + xfm.getAscent());
				lastEnd = x + w / 2 + 4;
			}
		}
		g.setFont(yFont);
		for (Tick t : yTicks) {
			int y = calculatePixelY(t.getPosition());
			g.drawLine(yLine - tickLength, y, yLine, y);
			g.drawString(t.getLabel(), plot.x - tickLength - 2 - yfm.stringWidth(t.getLabel()), y + yfm.getAscent() / 2);
		}
		if (xLabel != null) {
			paintText(g, xLabel, null, plot.x + (plot.width - xl.width) / 2, area.y + area.height - xl.height, xl);
		}
		if (yLabel != null) {
			Graphics2D r = (Graphics2D) g.create();
			r.rotate(-Math.PI / 2);
			// in the rotated frame x runs upwards, y runs right
			paintText(r, yLabel, null, -(plot.y + (plot.height + yl.width) / 2), area.x, yl);
			r.dispose();
		}
	}

	private void paintBars(Graphics2D g) {
		List<ChartModel> barModels = new ArrayList<ChartModel>();
		for (ChartModel m : models) {
			ChartStyle s = styles.get(m);
			if (s != null && s.isBarsVisible()) {
				barModels.add(m);
			}
		}
		double rangeSize = barResizePolicy == BarResizePolicy.RESIZE_OFF && barRangeSize > 0 ? barRangeSize : xAxis.getRange().size();
		for (int mi = 0; mi < barModels.size(); mi++) {
			ChartModel m = barModels.get(mi);
			double unit = Math.max(1, minGap(m) * plot.width / rangeSize);
			double group = unit * (1 - barGroupGapProportion);
			double slot = barsGrouped ? group / barModels.size() : group;
			int base = clamp(calculatePixelY(0), plot.y, plot.y + plot.height);
			for (int i = 0; i < m.getPointCount(); i++) {
				Chartable p = m.getPoint(i);
				if (p == null || Double.isNaN(p.getY().position())) {
					continue;
				}
				ChartStyle s = getPointStyle(m, p);
				double width = Math.max(1, slot * s.getBarWidthProportion());
				double center = calculatePixelX(p.getX().position()) + (barsGrouped ? -group / 2 + slot * (mi + 0.5) : 0);
				int y = calculatePixelY(p.getY().position());
				Rectangle bar = new Rectangle((int) Math.round(center - width / 2), Math.min(y, base), (int) Math.round(width), Math.max(1, Math.abs(y - base)));
				barRenderer.renderBar(g, s.getBarColor(), bar, rolloverEnabled && p == rollover);
				hits.add(new Hit(bar, 0, 0, p));
			}
		}
	}

	/** The smallest distance between neighbouring x positions of a model (1 for a single point). */
	private static double minGap(ChartModel m) {
		double gap = Double.MAX_VALUE;
		for (int i = 1; i < m.getPointCount(); i++) {
			double d = Math.abs(m.getPoint(i).getX().position() - m.getPoint(i - 1).getX().position());
			if (d > 0) {
				gap = Math.min(gap, d);
			}
		}
		return gap == Double.MAX_VALUE ? 1 : gap;
	}

	private void paintLinesAndPoints(Graphics2D g) {
		Stroke old = g.getStroke();
		for (ChartModel m : models) {
			ChartStyle s = styles.get(m);
			if (s == null || (!s.isLinesVisible() && !s.isPointsVisible())) {
				continue;
			}
			int n = m.getPointCount();
			int step = Math.max(1, (int) Math.ceil((double) n / lazyRenderingThreshold));
			Path2D.Double line = new Path2D.Double();
			boolean pen = false;
			for (int i = 0; i < n; i += step) {
				Chartable p = m.getPoint(i);
				if (p == null || Double.isNaN(p.getY().position())) {
					pen = false;
					continue;
				}
				int x = calculatePixelX(p.getX().position()), y = calculatePixelY(p.getY().position());
				if (pen) {
					line.lineTo(x, y);
				} else {
					line.moveTo(x, y);
					pen = true;
				}
				Shape drawn = null;
				if (s.isPointsVisible()) {
					drawn = pointRenderer.renderPoint(g, this, m, p, false, rolloverEnabled && p == rollover, false, x, y);
				}
				hits.add(new Hit(recordingShapes ? drawn : null, x, y, p));
			}
			if (s.isLinesVisible()) {
				g.setStroke(new BasicStroke(1.5f));
				if (shadowVisible) {
					g.setColor(new Color(0, 0, 0, 40));
					g.draw(AffineTransform.getTranslateInstance(2, 2).createTransformedShape(line));
				}
				g.setColor(s.getLineColor());
				g.draw(line);
				g.setStroke(old);
			}
		}
	}

	private void paintPie(Graphics2D g, Rectangle area) {
		plot.setBounds(area);
		if (models.isEmpty()) {
			return;
		}
		ChartModel m = models.get(0);
		double total = 0;
		for (int i = 0; i < m.getPointCount(); i++) {
			total += Math.max(0, m.getPoint(i).getY().position());
		}
		if (!(total > 0)) {
			return;
		}
		int d = Math.max(1, Math.min(area.width, area.height) - 8);
		double cx = area.x + area.width / 2.0, cy = area.y + area.height / 2.0, start = 90;
		List<Arc2D> arcs = new ArrayList<Arc2D>();
		for (int i = 0; i < m.getPointCount(); i++) {
			Chartable p = m.getPoint(i);
			double extent = -360 * Math.max(0, p.getY().position()) / total;
			Arc2D arc = new Arc2D.Double(cx - d / 2.0, cy - d / 2.0, d, d, start, extent, Arc2D.PIE);
			arcs.add(arc);
			pieSegmentRenderer.renderSegment(g, this, m, p, arc, getPointStyle(m, p).getBarColor(), rolloverEnabled && p == rollover);
			hits.add(new Hit(arc, 0, 0, p));
			start += extent;
		}
		for (int i = 0; i < m.getPointCount(); i++) {
			if (arcs.get(i).getAngleExtent() != 0) {
				pieSegmentRenderer.renderLabel(g, this, m, m.getPoint(i), arcs.get(i));
			}
		}
	}

	private static int clamp(int v, int lo, int hi) {
		return Math.max(lo, Math.min(hi, v));
	}

	private static String axisText(Axis axis) {
		return axis.isLabelVisible() && axis.getLabel() != null ? axis.getLabel().getLabel() : null;
	}

	// plain or HTML text, through a label renderer
	private Dimension textSize(String s, Font font) {
		text.setFont(font != null ? font : getFont());
		text.setText(s);
		return text.getPreferredSize();
	}

	private void paintText(Graphics2D g, String s, Font font, int x, int y, Dimension size) {
		text.setFont(font != null ? font : getFont());
		text.setForeground(getForeground());
		text.setText(s);
		SwingUtilities.paintComponent(g, text, this, x, y, size.width, size.height);
	}
}
