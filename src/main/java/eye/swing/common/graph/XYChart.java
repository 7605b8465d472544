package eye.swing.common.graph;

import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.Chartable;
import com.jidesoft.chart.model.Highlight;
import com.jidesoft.chart.style.ChartStyle;

import eye.transfer.EyeTableModel;
import eye.util.StringUtil;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * A chart of x and y values taken from the columns of an EyeTableModel. Clicking a point
 * selects it: the model holding it becomes the nearest model and its popup is shown.
 */
public abstract class XYChart extends EyeChart {
	/** Highlight of the points whose value is not a number: they are not drawn */
	public static final Highlight NAN = new Highlight("NaN");

	public EyeTableModel source;

	/** the model of the selected point */
	public ChartModel nearest;

	public Selection selection;

	/** extra y axes, for lines whose values do not fit the primary axis */
	public final List<MyAxis> auxAxises = new ArrayList<MyAxis>();

	/** where the popup of the selection points to */
	private Point selectionPoint;

	public XYChart() {
		setHighlightStyle(NAN, new ChartStyle(Color.white, false, false));
	}

	/**
	 * Sets the axes and the source; pan and zoom are limited to the axes' ranges, so
	 * auto ranging charts add them once their models are in.
	 */
	public void configureChart(Axis xAxis, Axis yAxis, EyeTableModel source) {
		this.source = source;
		configureChart(xAxis, yAxis);
		if (!isAutoRanging()) {
			addPan();
			addZoom();
		}
	}

	/**
	 * @return the description of the source column, or its label if it has none
	 */
	public String getColumnDescription(String name) {
		String description = source.getTable().getColumnDescription(name);
		if (StringUtil.isEmpty(description)) {
			return source.getColumnLabel(name);
		}
		return description;
	}

	public EyeTableModel getTableModel() {
		return source;
	}

	/**
	 * Redraws after points, highlights or ranges changed; auto ranging charts fit their
	 * axes to the models again.
	 */
	public void update() {
		if (isAutoRanging()) {
			setAutoRanging(true);
		}
		repaint();
	}

	/**
	 * Left and right arrows move the selection along its line, escape closes the popup.
	 */
	protected void addKeys() {
		setFocusable(true);
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				switch (e.getKeyCode()) {
				case KeyEvent.VK_LEFT:
					moveSelection(-1);
					break;
				case KeyEvent.VK_RIGHT:
					moveSelection(1);
					break;
				case KeyEvent.VK_ESCAPE:
					if (tip != null) {
						tip.setVisible(false);
					}
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Selects the point under the mouse, if any, and shows it.
	 */
	@Override
	protected boolean showPopup(Point myPoint) {
		Chartable point = getCurrentChartPoint();
		if (point == null) {
			return true;
		}
		for (ChartModel model : getModels()) {
			for (int i = 0; i < model.getPointCount(); i++) {
				if (model.getPoint(i) == point) {
					nearest = model;
					selection = new Selection(point, i);
					selectionPoint = myPoint;
					showSelection();
					return true;
				}
			}
		}
		return true;
	}

	/**
	 * Fills the popup for the selection and shows it at the selected point.
	 */
	protected void showSelection() {
		createPopupContent();
		tip.show(this, selectionPoint.x, selectionPoint.y);
	}

	private void moveSelection(int step) {
		if (selection == null || nearest == null) {
			return;
		}
		int index = selection.getIndex() + step;
		if (index < 0 || index >= nearest.getPointCount()) {
			return;
		}
		Chartable point = nearest.getPoint(index);
		if (point == null) {
			return;
		}
		selection = new Selection(point, index);
		selectionPoint = new Point(calculatePixelX(point.getX().position()),
				calculatePixelY(point.getY().position()));
		showSelection();
	}

	/**
	 * The selected point and its index in the nearest model
	 */
	public static class Selection {
		private final Chartable selected;
		private final int index;

		public Selection(Chartable selected, int index) {
			this.selected = selected;
			this.index = index;
		}

		public int getIndex() {
			return index;
		}

		public Chartable getSelected() {
			return selected;
		}
	}
}
