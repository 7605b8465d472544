/*
 * Scores each pie segment as a dollar-weighted average of its rows' "score" column. The weight
 * comes from "start-value" when weighting by investment and from "end-value" otherwise. In the
 * end-value mode, rows that are not still held are skipped. addScores first computes and caches
 * every segment's total weight and the grand total, then uses those cached weights to scale each
 * row's score. formatSize reports the cached weights in dollars.
 */
package eye.swing.treemap;

import eye.service.stock.SimPosUtil;
import eye.util.NumberUtil;
import eye.vodel.common.DoubleListVodel;

import java.util.ArrayList;

/**
 * scores are determined by a weighted average of the row scores based on the volume-dollars per row. 
 */
class WeightedPie extends Pie {

	private double totalValue;
	/**
	 * Holds the table column used for row weights, or -1 before it is first looked up.
	 */
	private int weightedColumn=-1;

	public WeightedPie(PieChartSlave pieChartSlave, String vectorLabel) {
		super(pieChartSlave, vectorLabel);
	}

	public WeightedPie(PieChartSlave pieChartSlave, String vectorLabel,
			ArrayList<DoubleListVodel.LabeledDouble> plus) {
		super(pieChartSlave, vectorLabel, plus);
	}

	@Override
	protected void addScores() {
		// Must run before the scoring loop, because calculateScore divides by segment.weight,
		// which calculateWeight fills in.
		calculateSize();
		for (PieSegment segment : segments) {
			calculateScore(segment);
		}
	}

	/**
	 * Builds the weighted sum score × (rowWeight / segmentWeight) over the segment's rows. For
	 * example, rows weighted 30 and 70 in a segment of weight 100, scoring 2 and 4, give 0.3×2 +
	 * 0.7×4 = 3.4.
	 */
	protected void calculateScore(PieSegment segment) {
		double segmentValue = 0;
		int scoreCol = table.findColumn("score");
		double segmentWeight = segment.weight;

		// A NaN weight means no weight was computed for this segment, so the segment is left
		// unscored.
		if (Double.isNaN(segmentWeight)) {
			return;
		}
		for (int rowX: segment.rows) {

			double score = ((Number)table.getValueAt(rowX, scoreCol)).doubleValue();
			double value = getRowWeight(rowX);
			// Rows with no usable weight are skipped, and so are rows with a NaN score, including
			// rows that are not held in end-value mode.
			if (Double.isNaN(value) || Double.isNaN(score)) {
				continue;
			}
			double adjustedValue = value / segmentWeight;
			score = score * adjustedValue;
			segmentValue += score;
		}
		// A zero segment weight makes the division infinite or NaN, and then the previous score is
		// kept.
		if (Double.isFinite(segmentValue)) {
			segment.setScore(segmentValue);
		}

	}

	/** 
	 * caches to avoid redundant calcs.
	 */
	protected double calculateWeight(PieSegment segment) {
		// NaN marks "not yet computed"; once set, the sum is reused on later calls.
		if (Double.isNaN(segment.weight)) {
			double accum = 0;
			for (int rowX: segment.rows) {
				double value = getRowWeight(rowX);
				// Only positive row weights count, so NaN rows (not held) and zero or negative
				// values add nothing.
				if (value > 0) {
					accum += value;
				}
			}
			segment.weight = accum;
			
			config(() -> "calculate weight of "+segment.getName()+"->"+NumberUtil.formatWithUnits(segment.weight));
		}
		return segment.weight;
	}

	@Override
	protected String formatSize(PieSegment segment, boolean header) {
		String end;
		if (pieChartSlave.weightBy.isWeightByInvestment()) {
			end = " ever purchased";
		} else {
			end = " currently held";
		}
		if (header) {
			// Header text also states the grand total that calculateSize cached.
			end = " of $" + NumberUtil.formatWithUnits(totalValue) + end;
		} 
		return "$"+NumberUtil.formatWithUnits(segment.weight)+ end;
	}

	private void calculateSize() {
		double total = 0;

		// Sums only positive segment weights into totalValue, which formatSize uses for the
		// header.
		for (PieSegment segment : segments) {
			double segSize = calculateWeight(segment);
			if (segSize > 0) {
				total += segSize;
			}
		}
		totalValue = total;
	}


	private double getRowWeight(int rowX) {
		if (pieChartSlave.weightBy.isWeightByInvestment()) {
			if (weightedColumn <= 0) {
				// The lookup happens only while the cached index is still unset or zero.
				weightedColumn = table.findColumn("start-value"); // NB: only do once
			}
		} else {
			if (weightedColumn <= 0) {
				weightedColumn = table.findColumn("end-value"); // NB: only do once
			}
			String endType = (String) table.getValueAt(rowX, "End_Type");
			// In end-value mode a position that is not still held has no current value, and NaN
			// tells callers to leave it out.
			if (!SimPosUtil.isHolding(endType)) {
				return Double.NaN;
			}
		}
		double weight = table.getDoubleAt(rowX, weightedColumn);
		return weight;
	}

}
