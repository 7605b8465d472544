/*
 * Holds a date range as two child date boxes, low and high, for display. It can also hold a
 * second, hidden pair of boxes that marks the span of available data. A user edit on either
 * display box is undone on that box and then reapplied through setValue(Date, Date, boolean). That
 * method keeps low from landing after high, marks the range dirty and fires a value change
 * carrying a Pair of both dates. Navigation methods shift both ends by an interval, by
 * milliseconds or by months. A non-user change to a data box pulls the display range back inside
 * the data range.
 */
package eye.vodel.common;

import com.jidesoft.chart.util.Pair;

import eye.util.DateUtil;
import eye.util.ObjectUtil;
import eye.vodel.HasValueVodel;
import eye.vodel.event.ValueChangeEvent;

import java.util.Date;

/**
 * The basic DateRange component
 */
public class DateRangeVodel extends HasValueVodel<Pair<Date, Date>> {

	/**
	 * Hidden upper end of the data range, assigned only by the four-box constructor and null
	 * otherwise.
	 */
	public DateBoxVodel dataHigh;

	public DateBoxVodel dataLow;
	public boolean      allowSingleDay  = true;
	/**
	 * The displayed range, both added as children; every navigation and formatting method reads
	 * these two boxes.
	 */
	public final DateBoxVodel low, high;

	public String          updateArgs;

	private String backLabel;

	private String forwardLabel;
	public boolean supportsSingleDay = true;

	public DateRangeVodel() {
		this(new DateBoxVodel("begin-date", DateUtil.getPureDate()), new DateBoxVodel("end-date",
			DateUtil.getPureDate()));
	}

	/**
	 * @param begin
	 * @param end
	 */
	public DateRangeVodel(final DateBoxVodel begin, final DateBoxVodel end) {
		setLocal(true);
		low = add(begin);
		high = add(end);
		// The handler acts only on user edits; setValue below writes the boxes with the user flag
		// off, so it does not fire this handler again.
		low.addValueChangeHandler(e -> {
			if (e.userInput) {
				final Date newValue = low.getValue();
				// The revert must come first, because setValue compares against low.getValue() and
				// derives the kept span from the current ends. Without it, an edit that leaves
				// high unchanged would look like no change and be dropped.
				low.setRawValue((Date) e.oldValue);
				setValue(newValue, high.getValue(), true);
			}
		});
		high.addValueChangeHandler(e -> {
			if (e.userInput) {
				final Date newValue = high.getValue();
				high.setRawValue((Date) e.oldValue);
				setValue(low.getValue(), newValue, true);
			}
		});
	}

	/**
	 * The data boxes are children but are never rendered. Their non-user changes run
	 * updateDisplayRange through DataUpdator.
	 */
	public DateRangeVodel(final DateBoxVodel begin, final DateBoxVodel end, final DateBoxVodel dataLow, final DateBoxVodel dataHigh) {
		this(begin, end);
		assert dataLow != null;
		this.dataLow = add(dataLow);
		dataLow.setNeverRendered(true);
		this.dataHigh = add(dataHigh);
		assert dataHigh != null;
		dataHigh.setNeverRendered(true);
		dataLow.addValueChangeHandler(new DataUpdator());
		dataHigh.addValueChangeHandler(new DataUpdator());
	}

	public DateRangeVodel(final String name) {
		this(new DateBoxVodel(name + "-begin-date", DateUtil.getPureDate()), new DateBoxVodel(name + "-end-date",
			DateUtil.getPureDate()));
		setName(name);
	}

	public DateRangeVodel(final String name, final Date start, final Date end) {
		this(new DateBoxVodel(name + "-begin", start), new DateBoxVodel(name + "-end", end));
	}

	public void fireValueChange() {
		final Pair p = new Pair(low.getValue(), high.getValue());
		setValue(p, true);
	}

	public String getBackLabel() {
		return backLabel;
	}

	/**
	 * @return the beginDate
	 */
	public Date getBeginDate() {
		return low.getValue();
	}
	
	/**
	 * @return the endDate
	 */
	public Date getEndDate() {
		return high.getValue();
	}

	public String getForwardLabel() {
		return forwardLabel;
	}

	/**
	 * The current span is multiplied by i, with a floor of one day. For example, with low equal to
	 * high the span is 0 ms, which is raised to 86,400,000; with i = -2 the result is -172,800,000
	 * ms, two days back.
	 */
	public long getInterval(final int i) {
		final Date lowDate = low.getValue();
		final Date highDate = high.getValue();
		long mils = highDate.getTime() - lowDate.getTime();
		// at least one day
		mils = Math.max(mils, 86400000L);
		mils *= i;
		return mils;
	}

	public int getRangeInDays() {
		// Integer division truncates, so a 36-hour span counts as 1 day.
		return (int) ((high.getValue().getTime() - low.getValue().getTime()) / 86400000L);
	}

	public boolean isAtDataEnd() {
		return dataHigh.getValue().equals(high.getValue());
	}

	public boolean isFullRange() {
		final boolean highMatches = ObjectUtil.equals(dataHigh.getValue(), high.getValue());
		final boolean lowMatches = ObjectUtil.equals(dataLow.getValue(), low.getValue());
		return highMatches && lowMatches;
	}

	public boolean isSameDay() {
		return DateUtil.isSameDay(low.getValue(), high.getValue());
	}

	public boolean moveInterval(final int i) {
		final long mils = getInterval(i);
		return moveMillis(mils);
	}

	public boolean moveMillis(final long millis) {
		return moveMillis(millis, true);
	}

	/**
	 * Only the new high end is checked, against high.max. When the new high would pass it, nothing
	 * moves and false is returned. For example, a Jan 1 to Jan 7 range with max Jan 10, moved by 7
	 * days, gives a high of Jan 14, so the move is refused. Otherwise both ends shift by the same
	 * amount, keeping the span.
	 */
	public boolean moveMillis(final long millis, final boolean fireEvents) {
		final Date lowDate = low.getValue();
		final Date highDate = high.getValue();
		final Date newLowDate = new Date(lowDate.getTime() + millis);
		final Date newHighDate = new Date(highDate.getTime() + millis);
		if ((high.max != null) && newHighDate.after(high.max)) {
			return false;
		}
		setValue(newLowDate, newHighDate, fireEvents);
		return true;
	}

	public boolean moveMonth(final int index) {
		// Forward moves are refused when the shifted high falls after today's date; backward moves
		// always proceed, and they fire events.
		if ((index > 0) && DateUtil.addMonths(high.getValue(), index).after(DateUtil.getPureDate())) {
			return false;
		}
		setValue(DateUtil.addMonths(low.getValue(), index), DateUtil.addMonths(high.getValue(), index));
		return true;
	}

	@Override
	public void populate(final String toParse) {
	}

	/**
	 * Copies the source's displayed range into this range's data boxes with the user flag off. Any
	 * change event from them therefore reaches DataUpdator as a non-user change.
	 */
	public void replaceDataRange(final DateRangeVodel source) {
		dataLow.setValue(source.low.getValue(), false);
		dataHigh.setValue(source.high.getValue(), false);
	}

	public void replaceRange(final Date startDate, final Date endDate) {
		// Sets the data and display boxes to the same dates; unlike setValue, it neither marks the
		// range dirty nor fires the combined value change.
		dataLow.setValue(startDate, false);
		low.setValue(startDate, false);
		dataHigh.setValue(endDate, false);
		high.setValue(endDate, false);
	}

	public void resetDisplayDates() {
		// Does nothing unless both data boxes exist and hold dates; no combined value change is
		// fired.
		if (hasDataRange()) {
			low.setValue(dataLow.getValue(), false);
			high.setValue(dataHigh.getValue(), false);
		}
	}

	/**
	 * @param backLabel
	 *            the backLabel to set
	 */
	public void setBackLabel(final String backLabel) {
		this.backLabel = backLabel;
	}

	/**
	 * @param forwardLabel
	 *            the forwardLabel to set
	 */
	public void setForwardLabel(final String forwardLabel) {
		this.forwardLabel = forwardLabel;
	}

	public void setMinDate(final Date date) {
		low.min = date;
		high.min = date;
	}

	@Override
	public void setReadOnly(final boolean value) {
		super.setReadOnly(value);
		low.setReadOnly(value);
		high.setReadOnly(value);
	}

	public void setValidRange(final Date min, final Date max) {
		setMinDate(min);
		low.max = max;
		high.max = max;
	}

	public void setValue(final Date newLow, final Date newHigh) {
		setValue(newLow, newHigh, true);
	}

	/**
	 * Returns false, changing nothing, when every non-null argument equals the current end;
	 * passing null leaves that end as it is. When low would land after high, the old span is kept.
	 * If high is unchanged, high moves to newLow plus the span; otherwise low moves to newHigh
	 * minus the span. For example, with a span of 4 days, a new low of Jan 10 and an unchanged
	 * high gives a high of Jan 14.
	 */
	public boolean setValue(Date newLow, Date newHigh, final boolean fireEvents) {
		if (((newLow == null) || newLow.equals(low.getValue())) && ((newHigh == null) || newHigh.equals(high.getValue()))) {
			return false;
		}
		if (newLow != null) {
			if (newHigh != null) {
				if (newLow.after(newHigh)) {
					final long elapsed = DateUtil.getRangeDiff(low.getValue(), high.getValue());
					if (newHigh.equals(high.getValue())) { // only low changed
						newHigh = new Date(newLow.getTime() + elapsed);
					} else {
						newLow = new Date(newHigh.getTime() - elapsed);
					}
				}
			}
			// Boxes are written with the user flag off, so their own handlers do not call back
			// into this method.
			low.setValue(newLow, false);
		}
		if (newHigh != null) {
			high.setValue(newHigh, false);
		}
		setDirty(true);
		if (fireEvents) {
			fireValueChange();
		}
		return true;
	}

	public String toFormattedDataRange() {
		if ((dataLow == null) || (dataHigh == null)) {
			// Without data boxes, the display range is formatted instead.
			return DateUtil.format(low.getValue(), high.getValue());
		}
		return DateUtil.format(dataLow.getValue(), dataHigh.getValue());
	}

	public String toHtml() {
		if (DateUtil.isSameDay(low.getValue(), high.getValue())) {
			return DateUtil.format(low.getValue());
		}
		return DateUtil.format(low.getValue(), high.getValue());
	}

	public String toRangeString() {
		if (DateUtil.isSameDay(low.getValue(), high.getValue())) {
			// A single-day range yields one server-format date rather than a pair.
			return DateUtil.serverFormat.format(low.getValue());
		}
		return DateUtil.formatServer(low.getValue(), high.getValue());
	}

	@Override
	public String toString() {
		return "Range " + low + " to " + high;
	}

	/**
	 * @param allowDataUpdate
	 *            if true, widen the data range to the display range; otherwise clamp the display range to the data range
	 * @return true if the data range was widened
	 */
	public boolean updateDataRange(final boolean allowDataUpdate) {
		boolean updated = false;
		if (allowDataUpdate) {
			if (low.getValue().before(dataLow.getValue())) {
				// The widening is written with the user flag on, so DataUpdator ignores it and the
				// display range is not re-trimmed.
				dataLow.setValue(low.getValue(), true);
				updated = true;
			}
			if (high.getValue().after(dataHigh.getValue())) {
				dataHigh.setValue(high.getValue(), true);
				updated = true;
			}
		} else {
			// Each end is clamped on its own, low first, then high.
			ensureInDataRange(low);
			ensureInDataRange(high);
		}
		return updated;
	}

	/**
	 * Shifts or trims the display range so that it lies within the data range.
	 */
	public void updateDisplayRange() {
		// First tries to shift the whole range forward so it starts at dataLow, keeping its span.
		// For example, with data Jan 5 to Jan 31 and display Jan 1 to Jan 3, the display becomes
		// Jan 5 to Jan 7. If high.max refuses the shift, only low is raised.
		if (dataLow.getValue().after(low.getValue())) {
			final long diff = dataLow.getValue().getTime() - low.getValue().getTime();
			if (!moveMillis(diff, false)) {
				low.setValue(dataLow.getValue(), false);
			}
		}
		// A high end past the data end is cut back to it. If that leaves low after high, low is
		// reset to the start of the data range.
		if (dataHigh.getValue().before(high.getValue())) {
			high.setValue(dataHigh.getValue(), false);
			if (low.after(high)) {
				low.setValue(dataLow.getValue(), false);
			}
		}
	}

	public void useDataRange() {
		// Goes through the two-argument setValue, so the combined value change fires.
		setValue(dataLow.getValue(), dataHigh.getValue());
	}

	protected boolean hasDataRange() {
		return (dataLow != null) && (dataLow.getValue() != null) && (dataHigh != null) && (dataHigh.getValue() != null);
	}

	private void ensureInDataRange(final DateBoxVodel box) {
		// Raises a date below dataLow first, then lowers a date above dataHigh.
		if (box.getValue().before(dataLow.getValue())) {
			box.setValue(dataLow.getValue(), false);
		}
		if (box.getValue().after(dataHigh.getValue())) {
			box.setValue(dataHigh.getValue(), false);
		}
	}

	/**
	 * Reacts only to non-user changes of the data boxes; user-flagged ones, such as those from
	 * updateDataRange, leave the display range alone.
	 */
	private class DataUpdator implements ValueChangeEvent.ValueChangeHandler {

		@Override
		public void onVodelChange(final ValueChangeEvent e) {
			if (!e.userInput) {
				updateDisplayRange();
			}
		}
	}
}
