/*
 * Cuts a time-ordered score table into TimeSlices bounded by sorted start dates, multiplying each
 * row's column-1 value into the current slice's backtest score.
 */
package eye.service.stock.aa;

import eye.transfer.EyeTable;
import eye.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;

public class TimeSlicer {
	public ArrayList<Date> dates;
	public EyeTable scores;
	public ArrayList<TimeSlice> slices = new ArrayList();

	private Date startSlice;
	private Date endSlice;
	private long lastDate;
	private double gainLoss;

	public TimeSlicer(ArrayList<Date> dates) {
		this.dates = dates;
	}

	public void finishSlice() {
		TimeSlice slice = new TimeSlice();
		slice.firstDate = startSlice;
		slice.lastDate = new Date(lastDate);
		slice.backtestScore = gainLoss;
		assert startSlice.getTime() <= lastDate : DateUtil.format(startSlice, slice.lastDate);
		slices.add(slice);
	}

	public void process() {
		setupNewSlice();

		for(int i = 0; i < scores.getRowCount(); i++) {
			long date = (Long) scores.get(i, 0);

			if(lastDate == 0) lastDate = date;

			// A row on or after the end date closes the slice at the previous row's date and seeds
			// the next one with its own value; each row closes at most one slice.
			if(endSlice != null && endSlice.getTime() <= date) {
				finishSlice();
				setupNewSlice();
				gainLoss *= scores.getDouble(i, 1);
			} else {
				gainLoss *= scores.getDouble(i, 1);
				lastDate = date;
			}
		}
		// Starts Jan 1 and Feb 1 with rows Jan 1, Jan 15, Feb 1 and Feb 15 give slices Jan 1 to
		// Jan 15 and Feb 1 to Feb 15.
		Date lastData = scores.getDate(-1, 0);
		if(startSlice.getTime() <= lastData.getTime()) {
			lastDate = lastData.getTime();
			finishSlice();
		}
	}

	public void setupNewSlice() {
		// Pops the next start and peeks the following one as the end; a null end lets the last
		// slice run to the end of the scores, and an empty list makes remove throw.
		startSlice = dates.remove(0);
		endSlice = null;
		if(dates.size() > 0) endSlice = dates.get(0);
		lastDate = startSlice.getTime();
		gainLoss = 1F;
	}

}
