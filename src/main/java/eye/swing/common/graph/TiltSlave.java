/*
 * Plots two columns of a time chart's source against each other as a scatter chart, one point per
 * time slice. The header binds the x and y column choices to the chart vodel's tiltX and tiltY
 * boxes. update resolves those names to column indexes and builds the point model by ranging the
 * shared slave time table over each consecutive pair of slice dates, then builds the chart. When
 * both columns are scaled, points are coloured by their x minus y gap and a y = x reference line
 * is drawn; otherwise colours cycle through a fixed set.
 */
package eye.swing.common.graph;

import com.jidesoft.chart.ZeroAlignedAutoRanger;
import com.jidesoft.chart.annotation.AutoPositionedLabel;
import com.jidesoft.chart.axis.AxisPlacement;
import com.jidesoft.chart.axis.NumericAxis;
import com.jidesoft.chart.fit.LineFitter;
import com.jidesoft.chart.fit.Polynomial;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.ChartPoint;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.interval.OpenInterval;
import com.jidesoft.palette.FixedPalette;
import com.jidesoft.palette.InterpolatedPalette;
import com.jidesoft.palette.Palette;
import com.jidesoft.range.Positionable;

import eye.swing.ColorGen;
import eye.swing.ColorService;
import eye.swing.Sizes;
import eye.swing.treemap.EyeSimpleColorMap;
import eye.swing.widget.EyePanel;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.util.DateUtil;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.vodel.common.TextBoxVodel;
import eye.vodel.common.graph.TimeChartVodel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Date;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JLabel;

import net.miginfocom.layout.CC;

public class TiltSlave extends TimePeriodSlave {

	/**
	 * Column indexes used when a tilt box has no value yet.
	 */
	private final static int DEFAULT_X = 1, DEFAULT_Y = 2;
	private ScatterChart chart;

	private int xCol;
	private boolean xColScaled;
	private int yCol;
	private boolean yColScaled;

	EyeTableModel source;

	private ScatterChartModel scatterModel;

	private EyeSimpleColorMap colorMap;

	private ColorGen randomColors;

	TiltSlave(TimeChartView view, String title) {
		super(view, title + " Tilt", "scatter-chart.png");
		setLayout(new BorderLayout());

		DEBUG = false;

		createColors();
		// Must match one of the fillInTimeOptions strings exactly, trailing spaces included,
		// because the period switch in createPoint compares against these strings.
		selectedPeriod = "weekly  ";
	}

	@Override
	public JComponent configureForScreenshot() {
		if (chart != null) {
			return chart;
		}
		return super.configureForScreenshot();
	}

	@Override
	public void setOutOfDate(boolean dirty) {
		super.setOutOfDate(dirty);
		if (chart != null) {
			chart.setEnabled(!dirty);
		}
	}

	/**
	 * For slices [d0, d1, d2], the table is ranged to d0..d1 and then to d1..d2. Periods with no
	 * rows are skipped, and each point's start date is moved one day past the slice start before
	 * it is used for the label and title.
	 */
	protected void createChartModel() {
		Date calStart, calEnd;
		scatterModel = new ScatterChartModel("scatter chart", getModel());
		for (int i = 1; i < slices.size(); i++) {
			calStart = slices.get(i - 1);
			calEnd = slices.get(i);
			slaveTime.setRange(calStart, calEnd, true);
			if (slaveTime.getRowCount() == 0)
				continue;
			calStart = DateUtil.addDays(calStart, 1);
			createPoint(calStart, calEnd);
		}
	}

	@Override
	protected void createHeader() {
		super.createHeader();

		// Each call adds an axis button docked east, so the y button is added before the x button.
		yCol = setupButton(((TimeChartVodel) view.vodel).tiltY, DEFAULT_Y);
		xCol = setupButton(((TimeChartVodel) view.vodel).tiltX, DEFAULT_X);
	}

	@Override
	protected void fillInTimeOptions(DefaultComboBoxModel model) {
		model.addElement("yearly  ");
		model.addElement("quarterly  ");
		model.addElement("monthly  ");
		model.addElement("weekly  ");
		model.addElement("daily  ");
	}

	@Override
	protected String getSlaveToolTip() {
		return "<HTML>Compare Tilts<br/>";
	}

	@Override
	protected void update() {
		super.update();

		/* get the columns to plot. */
		xCol = getModel().findColumn(((TimeChartVodel) view.vodel).tiltX.getValue());
		// Whether a column is scaled decides the axis number format, the point colouring and
		// whether the reference line is drawn.
		xColScaled = getModel().isScaled(xCol);

		String yColName = ((TimeChartVodel) view.vodel).tiltY.getValue();
		yCol = getModel().findColumn(yColName);
		yColScaled = getModel().isScaled(yCol);

		// The scatter model must exist before createChart, which hands it to the chart.
		createChartModel();
		createChart();
		if (xColScaled && yColScaled) {
			createAverageLine();
		}
	}

	/**
	 * AverageLine ignores its coefficient and returns x, so the fitted model is the diagonal y =
	 * x, sampled at 2 points across the x axis output range and drawn in gray.
	 */
	private void createAverageLine() {
		LineFitter fitter = LineFitter.getInstance();

		ChartModel fittedLine = fitter.createModel(
				new AverageLine(new double[] { 1 }),
				this.chart.getXAxis().getOutputRange(), 2);
		ChartStyle cubicStyle = new ChartStyle(Color.gray, false, true);
		this.chart.addModel(fittedLine, cubicStyle);
	}

	private NumericAxis createAxis(int col, boolean scaled, boolean yCol) {
		String label = getModel().getColumnLabel(col);

		AutoPositionedLabel labelWidget = new AutoPositionedLabel(
				"<HTML><Font color="
						+ ColorService.get().getHTMLColor(getModel().getTable(),
								col) + "><b>" + label + "</font></b> <br/>"
						+ selectedPeriod + "returns");

		NumericAxis axis = new NumericAxis(labelWidget);
		axis.setPlacement(AxisPlacement.FLOATING);
		// Scaled columns get a percent suffix on ticks, so 12.3 shows as 12.3%; other columns use
		// unit formatting.
		if (scaled) {
			axis.setNumberFormat("#.#'%'");
		} else {
			axis.setNumberFormat(NumberUtil.UNIT_FORMAT);
		}

		return axis;
	}

	private void createChart() {
		NumericAxis xAxis = createAxis(xCol, xColScaled, false);
		NumericAxis yAxis = createAxis(yCol, yColScaled, true);

		chart = new ScatterChart(null) {
			@Override
			protected void createPopupContent() {
				// The popup depends on which model is nearest the mouse. A scatter point shows its
				// title and both values, the fitted line shows its slope from first to last point,
				// and anything else is labelled as the neutral line.
				ChartModel gModel = TiltSlave.this.chart.nearest;
				if (gModel instanceof ScatterChartModel) {
					ScatterPoint point = (ScatterPoint) TiltSlave.this.chart.selection
							.getSelected();

					EyePanel content = new EyePanel();
					String tooltip = createTooltip(point);
					content.add(new JLabel(tooltip));
					TiltSlave.this.chart.tip.setContent(content);

				} else if (gModel == TiltSlave.this.chart.fittedLine) {
					ChartPoint pointFirst = (ChartPoint) TiltSlave.this.chart.fittedLine
							.getPoint(0);
					ChartPoint pointLast = (ChartPoint) TiltSlave.this.chart.fittedLine
							.getPoint(TiltSlave.this.chart.fittedLine
									.getPointCount() - 1);

					double yDif = pointLast.getY().position()
							- pointFirst.getY().position();
					double xDif = pointLast.getX().position()
							- pointFirst.getX().position();
					// Slope from the end points: a first point (0, 0) and a last point (10, 5)
					// give 5 / 10 = 0.5.
					double slope = yDif / xDif;

					JLabel label = new JLabel(
							"<HTML><b>Regression line</b><br/> Slope is "
									+ ObjectUtil.format(slope) + "");
					TiltSlave.this.chart.tip.setContent(label);

				} else {
					TiltSlave.this.chart.tip.setContent(new JLabel(
							"Neutral Line"));
				}
			}

			private String createTooltip(ScatterPoint point) {
				String format;
				format = Sizes.getScaledHTMLHeader() + "<h2>" + point.title
						+ "</h2>";
				format += createToolTipForColumn(xCol,
						formatPosition(point.getX(), xColScaled));
				format += createToolTipForColumn(yCol,
						formatPosition(point.getY(), yColScaled));

				return format;
			}

			private String formatPosition(Positionable point, boolean isScaled) {
				if (isScaled) {
					return NumberUtil.formatAsPercent(point.position());
				} else {
					return NumberUtil.formatWithUnits(point.position());
				}
			}
		};

		chart.chartModel = scatterModel;

		chartPanel.add(chart);
		chart.setLabelThreshhold(12);

		// Both axes always include zero, so the origin stays within the auto-ranged view.
		ZeroAlignedAutoRanger ranger = new ZeroAlignedAutoRanger();
		ranger.setAlwaysIncludeXZero(true);
		ranger.setAlwaysIncludeYZeros(true);
		chart.setAutoRanger(ranger);
		chart.setAutoRanging(true);

		chart.configureChart(xAxis, yAxis, getModel(), .6f);

		chart.limitZoom();
		chart.update();
	}

	private void createColors() {
		// Two end colours are interpolated across the open interval -10 to 20, which is the range
		// the x minus y difference is mapped onto.
		String text = "FF0000 00FF08 ";
		String[] colorTexts = text.split(" ");
		Color[] colors = new Color[colorTexts.length];
		int i = 0;
		for (String colorText : colorTexts) {
			colors[i++] = Color.decode("#" + colorText);
		}
		Palette pallet = new FixedPalette(colors);

		InterpolatedPalette blurred = new InterpolatedPalette(pallet);
		colorMap = new EyeSimpleColorMap(new OpenInterval(-10, 20), blurred);

		randomColors = new ColorGen(Color.blue, Color.GRAY, Color.GREEN,
				Color.YELLOW, Color.ORANGE, Color.PINK);
	}

	private void createPoint(Date calStart, Date calEnd) {
		double xScore = calculateReturn(slaveTime, xCol);
		double yScore = calculateReturn(slaveTime, yCol);
		ScatterPoint point = new ScatterPoint(scatterModel, xScore, yScore);

		if (xColScaled && yColScaled) {
			// The colour value is the x return minus the y return, so x 8 and y 3 give 5 on the
			// interval set up in createColors.
			double color = xScore - yScore;
			assert colorMap != null;
			point.color = colorMap.getColor(color);
		} else {
			point.color = randomColors.next(this);
		}

		// Monthly and longer periods label points by month; shorter periods use the full start
		// date.
		switch(currentPeriod) {
			case "monthly  ": case "quarterly  ": case "yearly  ":
				point.label = DateUtil.monthFormat.format(calStart);
				break;
			default:
				point.label = ObjectUtil.format(calStart);
				break;
		}

		point.title = DateUtil.format(calStart, calEnd);
		scatterModel.addPoint(point);
	}

	private String createToolTipForColumn(int col, String content) {
		String label = getModel().getColumnLabel(col);
		return "<tr><td><font color="
				+ ColorService.get().getHTMLColor(getModel().getTable(), col)
				+ "><b>" + label + "</font></b> </td><td>"
				+ content + "</td></tr></font>";

	}

	/**
	 * Returns the column index for a tilt box and adds its axis button. A null value is filled
	 * with the default column's name without firing an event. A name not found in the model clears
	 * the box and recurses once into the null branch, so the default column is used.
	 */
	private int setupButton(TextBoxVodel box, int defaultCol) {
		int value;
		if (box.getValue() == null) {
			box.setValue(view.vodel.getSource().getColumnName(defaultCol),
					false);
			value = defaultCol;
		} else {
			try {
				value = getModel().findColumn(box.getValue());
			} catch (EyeTable.ColumnNotFoundException ex) {
				box.setValue(null, false);
				return setupButton(box, defaultCol);
			}
		}
		header.add(new TiltAxisButton(box), new CC().dockEast().gapBefore("10")
				.minWidth("80"));
		return value;
	}

	private final class TiltAxisButton extends TableButton {
		private TiltAxisButton(TextBoxVodel box) {
			super(TiltSlave.this.view.vodel.getSource(), box, true, false);
		}

		@Override
		protected void select(int col) {
			// Picking a new column only triggers an update, which rereads tiltX and tiltY from the
			// vodel.
			TiltSlave.this.triggerUpdate();
		}
	}

	private static final class AverageLine extends Polynomial {
		private AverageLine(double[] coefficients) {
			super(coefficients);
		}

		@Override
		public double eval(double x) {
			return x;
		}
	}

}
