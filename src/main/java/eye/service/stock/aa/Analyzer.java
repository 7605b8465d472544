package eye.service.stock.aa;

import eye.transfer.EyeTable;
import eye.util.DateUtil;
import eye.util.ObjectUtil;
import eye.util.UserException;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

/**
 * Compares a set of positions with backtest scores and factor data over shared time slices. The
 * constructor finds the position columns and collects the distinct start dates in ascending order.
 * createTimeSlicesFromScores then cuts the score rows into TimeSlices at those dates.
 * processPositions must run after it, adding each position's weighted price change and factor
 * score to its slice before averaging.
 */
public class Analyzer {

	private EyeTable positions;
	private EyeTable scores;
	private int posDateCol;
	private int posWeightCol;
	private int posStartPriceCol;
	private int posEndPriceCol;
	public ArrayList<Date> dates;
	public LinkedHashMap<Date, TimeSlice> slices;

	public Analyzer(EyeTable positions, EyeTable scores) {
		this.positions = positions;
		this.scores = scores;
		posDateCol = positions.findColumn("Start_Date");
		posWeightCol = positions.findColumn("Weight");
		posStartPriceCol = positions.findColumn("Start_Price");
		posEndPriceCol = positions.findColumn("End_Price");
		calcSlices();
	}

	public void calcSlices() {
		dates = new ArrayList();
		for(int i = 0; i < positions.size(); i++) {
			Date date = getPosDate(i);
			assert DateUtil.isPure(date);
			// Dates compare by value, so positions opened on the same day yield one entry.
			if(!dates.contains(date)) dates.add(date);
		}
		dates.sort(null);

	}

	public ArrayList<TimeSlice> createTimeSlicesFromScores() {
		assert dates.size() > 0;
		TimeSlicer slicer = new TimeSlicer(dates);
		slicer.scores = scores;
		// The slicer removes dates from its list as it runs, so it gets a copy and this.dates
		// stays intact.
		slicer.dates = new ArrayList(dates);
		slicer.process();


		// Keyed by first date, which is always a position start date, so processPositions can look
		// up each position's slice directly.
		this.slices = new LinkedHashMap();
		for(TimeSlice slice : slicer.slices)
			this.slices.put(slice.firstDate, slice);

		return slicer.slices;
	}

	public double getChange(int row) {
		double start = positions.getDouble(row, posStartPriceCol);
		double end = positions.getDouble(row, posEndPriceCol);
		// Ratio of end to start price, e.g. 50 to 55 gives 1.1.
		double change = end / start;
		return change;
	}

	public void processPositions() {
		AAService aaSrv = AAService.get();
		for(int row = 0; row < positions.size(); row++) {
			Date date = getPosDate(row);
			TimeSlice slice = slices.get(date);
			assert slice != null : ObjectUtil.format(date) + " should have a time slice!";
			double change = getChange(row);
			double weight = positions.getDouble(row, posWeightCol);
			double weightedChange = weight * change;
			slice.posScore += weightedChange;

			// The ticker id is in the first column of the positions table
			String tickerId = (String) positions.get(row, 0);
			double factorScore = aaSrv.getFactorScore(tickerId, slice);
			slice.factorScore += weight * factorScore;
			slice.posCount++;
		}
		// Normalize scores
		for(TimeSlice slice : slices.values()) {
			// A NaN factor score from any position makes the slice sum NaN and fails this test, as
			// does a sum of zero or less; either aborts the whole analysis.
			if(!(slice.factorScore > 0)) throw new UserException("Sorry, we don't have any data for " + DateUtil.format(slice.firstDate, slice.lastDate)
					+ " so cannot factor analyze your trades for that period. Range was recorded as " + DateUtil.format(aaSrv.startRange, aaSrv.endRange),
					true);
			// Both sums are divided by the position count, not by the total weight.
			slice.posScore /= slice.posCount;
			slice.factorScore /= slice.posCount;
		}
	}

	private Date getPosDate(int i) {
		return positions.getDate(i, posDateCol);
	}

}
