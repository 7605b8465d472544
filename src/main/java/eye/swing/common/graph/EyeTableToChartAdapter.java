/*
 * Exposes a table model as a chart model: each row becomes a point whose x and y come from two
 * chosen columns, built lazily and cached by row. A table change, a column switch or a delegate
 * swap clears the cache and notifies chart listeners. The next getPoint or range query then
 * rebuilds every point and recomputes the x and y bounds. When discardOutliers is set, extreme y
 * values are trimmed from the y range and their points are dropped from the cache. Highlights are
 * keyed by absolute row index and applied whenever a point is built.
 */
package eye.swing.common.graph;

import com.jidesoft.chart.annotation.Annotation;
import com.jidesoft.chart.model.AnnotatedChartModel;
import com.jidesoft.chart.model.ChartModelIterator;
import com.jidesoft.chart.model.ChartModelListener;
import com.jidesoft.chart.model.ChartPoint;
import com.jidesoft.chart.model.Chartable;
import com.jidesoft.chart.model.Highlight;
import com.jidesoft.chart.model.RealPosition;
import com.jidesoft.range.NumericRange;
import com.jidesoft.range.Positionable;
import com.jidesoft.range.Range;

import eye.service.ServiceEnv;
import eye.transfer.EyeTableModel;
import eye.util.ExceptionUtil;
import eye.util.logging.Log;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Adapt an EyeTableModel to the Jidesoft ChartModel
 */
public class EyeTableToChartAdapter implements AnnotatedChartModel, TableModelListener {
	
	private EyeTableModel delegate;

	private final String name;
	private final List<Annotation> annotations = new ArrayList<Annotation> ();

	private final List<ChartModelListener> chartModelListeners = new CopyOnWriteArrayList<ChartModelListener>();
	private final Map<Integer, Highlight> highlights = new HashMap<Integer, Highlight>();

	private final PropertyChangeSupport propertySupport = new PropertyChangeSupport(this);
	
	/**
	 * Keyed by relative row index; update empties it and populate refills it.
	 */
	private final Map<Integer, ChartPoint> cache = new HashMap<Integer, ChartPoint>();
	
	/**
	 * False after each update; ensureUpdate then calls populate on the next read.
	 */
	private boolean populated = false;
	private double minX;
	double minY;
	private double maxX;
	double maxY;
	private boolean cyclical = false;
	private int xIndex = 0;
	private int yIndex = 1;
	/**
	 * Zero turns trimming off; at least this many unique y values are trimmed, and more when this
	 * percentage of them is larger.
	 */
	public int discardOutliers = 0; // percent to get rid of outliers
	
	/**
	 * index is the relative row, so toString prints that row through the delegate.
	 */
	public class TablePoint extends ChartPoint {

		public int index;

		public TablePoint(Positionable x, Positionable y, int index) {
			super(x, y);
			this.index = index;
		}

		public String toString() {
		    return delegate.toPrettyRow(index, false);
		}
	}

	public EyeTableToChartAdapter(String name, EyeTableModel model) {
		assert model != null;
		// No chart listeners exist yet, so the update this triggers only resets the cache.
		setDelegate(model);
		assert model != null;
		this.name = name;
	}

	public void addAnnotation(Annotation annotation) {
		annotations.add(annotation);
	}

	public void addChartModelListener(ChartModelListener listener) {
		// A listener added twice is notified once.
		if (!chartModelListeners.contains(listener)) {
			chartModelListeners.add(listener);
		}
	}

	/**
	 * Rebuilds only this point, so the highlight shows without a full update; the absolute index
	 * is mapped to the delegate's current relative row.
	 */
	public void addHighlight(int absoluteIndex, Highlight highlight) {
		highlights.put(absoluteIndex, highlight);
		createPoint(delegate.getRelativeIndex(absoluteIndex));
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertySupport.addPropertyChangeListener(listener);
	}

	public void clearAnnotations() {
		annotations.clear();
	}

	/* (non-Javadoc)
	 * @see com.jidesoft.chart.model.AnnotatedChartModel#getAnnotation(int)
	 */
	public Annotation getAnnotation(int index) {
		return annotations.get(index);
	}

	/* (non-Javadoc)
	 * @see com.jidesoft.chart.model.AnnotatedChartModel#getAnnotationCount()
	 */
	public int getAnnotationCount() {
		return annotations.size();
	}

	public EyeTableModel getDelegate() {
		return delegate;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns null for rows trimmed as outliers and for rows not in the cache.
	 */
	public Chartable getPoint(int rowIndex) {
		ensureUpdate();
		
		ChartPoint point = cache.get(rowIndex);
		
		return point;
	}

	/**
	 * Unlike the range and point reads, this neither populates nor throws when there is no
	 * delegate.
	 */
	public int getPointCount() {
		if (delegate == null) {
			return 0;
		}
		return delegate.getRowCount();
	}

	public int getXColumn() {
		return xIndex;
	}

	public Range<?> getXRange() {
		ensureUpdate();
		return new NumericRange(minX, maxX);
	}

	public int getYColumn() {
		return yIndex;
	}

	public Range<?> getYRange() {
		ensureUpdate();
		return new NumericRange(minY, maxY);
	}

	/* (non-Javadoc)
	 * @see com.jidesoft.chart.model.AnnotatedChartModel#isAnnotationsVisible()
	 */
	public boolean isAnnotationsVisible() {
		return true;
	}

	public boolean isCyclical() {
		return cyclical ;
	}

	public Iterator<Chartable> iterator() {
		return new ChartModelIterator(this);
	}

	public void removeAnnotation(Annotation annotation) {
		annotations.remove(annotation);
	}

	public void removeChartModelListener(ChartModelListener listener) {
		chartModelListeners.remove(listener);
	}

	public void removeHighlight(int absoluteIndex) {
		if (delegate != null) {
			highlights.remove(absoluteIndex);
			int startIndex = delegate.getRelativeIndex(absoluteIndex);
			createPoint(startIndex);
		}
		else {
			Log.config("No delegate, so cannot remove " + absoluteIndex + " highlight","chart");
		}
	}

	/* (non-Javadoc)
	 * @see com.jidesoft.chart.model.AnnotatedChartModel#setAnnotationsVisible(boolean)
	 */
	public void setAnnotationsVisible(boolean visible) {
		// Annotations are always visible; turning them off is not supported.
		throw new UnsupportedOperationException();
	}

	public void setCyclical(boolean value) {
		cyclical = value;
	}

	/**
	 * Moves the table listener from the old model to the new one. With null, the adapter stays
	 * detached, and range and point reads throw IllegalStateException.
	 */
	public void setDelegate(EyeTableModel newDelegate) {
		if (delegate != null) {
			delegate.removeTableModelListener(this);
		}

		delegate = newDelegate;
		if (delegate != null) {
			delegate.addTableModelListener(this);
			update();
		}
	}

	public void setXColumn(int newXIndex) {
		int oldXIndex = xIndex;
		xIndex = newXIndex; 
		// The property change fires before update clears the cache, so points get rebuilt from the
		// new column.
		propertySupport.firePropertyChange("XColumn", oldXIndex, newXIndex);
		update();
	}

	public void setYColumn(int newY) {
		int oldY = yIndex;
		this.yIndex = newY;
		propertySupport.firePropertyChange("YColumn", oldY, newY);
		update();
	}

	public void tableChanged(TableModelEvent event) {
		update();
	}

	/**
	 * Only drops cached points; they are rebuilt on the next read through ensureUpdate.
	 */
	public void update() {
		cache.clear();
		populated = false;
		fireModelChanged();
	}

	protected ChartPoint createPoint(int rowIndex) {
		// The x column may hold any Number, but the y column must hold a Double for the cast to
		// succeed. A NaN y gets the NAN highlight, which a stored highlight for the same absolute
		// row replaces.
		assert delegate != null;
		
		Object xValue = delegate.getValueAt(rowIndex, xIndex);
		Double yValue = (Double) delegate.getValueAt(rowIndex, yIndex);

		Object xPosition = new RealPosition(((Number) xValue).doubleValue());
		Object yPosition = new RealPosition(yValue);

		TablePoint point = new TablePoint((Positionable) xPosition, (Positionable) yPosition, rowIndex);
		if (yValue.isNaN()) {
			point.setHighlight(XYChart.NAN);
		}
		int absoluteIndex = delegate.getAbsoluteIndex(rowIndex);
		Object highlight = highlights.get(absoluteIndex);
		if (highlight != null) {
			point.setHighlight((Highlight) highlight);
		}
		cache.put(rowIndex, point);

		return point;
	}

	protected void fireModelChanged() {
		// Unless ChartPoint.e is set, the loop stops after the first listener.
		boolean notifyAll = ChartPoint.e;
		for (ChartModelListener listener : chartModelListeners) {
			listener.chartModelChanged();
			if (!notifyAll) break;
		}
	}

	protected void populate() {
		maxX = Double.MIN_VALUE;
		minX = Double.MAX_VALUE;

		maxY = Double.MIN_VALUE;
		minY = Double.MAX_VALUE;

		int pointCount = getPointCount();

		double prevY = Double.MIN_VALUE;
		// A y is kept only when it differs from the previous row's, so consecutive repeats are
		// dropped but repeats elsewhere are not.
		List<Double> uniqueYs = (discardOutliers > 0) ? new ArrayList<Double>() : null;
		for (int i = 0; i < pointCount; i++) {
            Chartable point = createPoint(i);
			double xPos = point.getX().position();
			double yPos = point.getY().position();
			if (uniqueYs != null) {
				if (yPos != prevY) {
					uniqueYs.add(yPos);
					prevY = yPos;
				}
			}
			if (xPos < minX) {
				minX = xPos;
			}
			if (xPos > maxX) {
				maxX = xPos;
			}

			if (yPos < minY) {
				minY = yPos;
			}
			if (yPos > maxY) {
				maxY = yPos;
			}
		}
		populated = true;

		if (discardOutliers > 0 && !uniqueYs.isEmpty()) {
			// first and last are the y values of the first and last rows in table order, taken
			// before sorting; points with these values are kept even when trimmed.
			double first = uniqueYs.get(0);
			double last = uniqueYs.get(uniqueYs.size() - 1);
			Collections.sort(uniqueYs);

			float removePercent = discardOutliers;
			removePercent = removePercent / 100;
			// For example, with discardOutliers 5 and 200 unique values, 5% gives 10, so 10 are
			// trimmed; with 40 values, 5% gives 2, so max(5, 2) = 5 are trimmed.
			int removeCount = (int) (removePercent * uniqueYs.size());
			removeCount = Math.max(discardOutliers, removeCount); // at least the count
			
			// Each pass drops whichever end sits farther from its neighbour, and the top on a tie.
			// For example, sorted 1, 2, 3, 50 loses 50 because its gap of 47 beats 1. At least two
			// values always remain.
			for (int i = 0; i < removeCount && uniqueYs.size() > 2; i++) {
				double firstGap = uniqueYs.get(1) - uniqueYs.get(0);
				int size = uniqueYs.size();
				double lastGap = uniqueYs.get(size -1) - uniqueYs.get(size - 2);
				if (firstGap > lastGap) {
					uniqueYs.remove(0);
				}
				else {
					uniqueYs.remove(size-1);					
				}
			}
			// The second count is the number of unique values left after trimming.
			ServiceEnv.report("Removed " + removeCount + " of " + uniqueYs.size() + " unique values");
			double minExcluded = uniqueYs.get(0);
			double maxExcluded = uniqueYs.get(uniqueYs.size() -1);
			
			maxY = Double.MIN_VALUE;
			minY = Double.MAX_VALUE;

			// populated is already true, so getPoint here does not populate again. Points whose y
			// lies inside the kept span, or equals the first or last row's y, set the new bounds;
			// the rest leave the cache.
			for (int i = 0; i < pointCount; i++) {
				Chartable point = getPoint(i);
				double yPos = point.getY().position();
				if (yPos == first || yPos == last || !(yPos < minExcluded || yPos > maxExcluded)) {
					if (yPos < minY) {
						minY = yPos;
					}
					if (yPos > maxY) {
						maxY = yPos;
					}
				}
				else {
					cache.remove(i);
				}
			}
		}
		
		// Reached when there are no points or every y was excluded; NaN ys fail every comparison,
		// so all-NaN data lands here too and the y bounds fall back to 0..0.
		if (minY == Double.MAX_VALUE) {
			maxY = 0;
			minY = 0;
		}
	}

	private void ensureUpdate() {
		if (delegate == null) {
			throw new IllegalStateException("Why are we trying to ensure an update on a dead table?");
		}
		
		// populate runs at most once per update, on the first range or point read.
		if (!populated) {
			try {
				populate();
			}
			catch (Throwable t) {
				if (delegate != null) {
					throw ExceptionUtil.wrap(t);
				}
				else {
					ServiceEnv.adminReport(t);
				}
			}
		}
	}
}
