/*
 * Turns a TimeTableModel into one score per date window and builds report rows from those scores.
 * init picks the variable columns and the date range, then calcTimeRows moves a window backward
 * through the table via the subclass hooks timeFrameInit and timeFrameUpdate. For each window it
 * records the main column's last value, the benchmark's last value, and one value per variable
 * column. The arrays are then trimmed to the number of windows filled and gathered into allScores.
 * The summary methods run Commons Math statistics over these arrays and format them through
 * percent, which applies the subclass's adjustToAnnual when annualizing.
 */
package eye.service.stock.report;

import eye.client.yaml.TimeTableModel;
import eye.swing.ColorService;
import eye.swing.Styles;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.DateUtil;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.charactoristic.PercentRange;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.stat.descriptive.AbstractUnivariateStatistic;
import org.apache.commons.math3.stat.descriptive.moment.GeometricMean;
import org.apache.commons.math3.stat.descriptive.moment.Mean;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;
import org.apache.commons.math3.stat.descriptive.rank.Median;

public abstract class TimeTableStory extends TableStory {

   /**
    * One value per window, parallel to scores; allocated only when benchmarkCol > -1.
    */
   protected double[] benchmarkScores;
   /**
    * -1 means no benchmark; calcBenchmark fills it from the table's "benchmarkColumnNames" entry.
    */
   public int benchmarkCol = -1;
   /**
    * Table column indices, not positions; isVarScaled maps a position in this list to its table
    * index.
    */
   public List<Integer> varCols = new ArrayList<>();

   /**
    * One array per varCols entry, in the same order; null when hasVars was false at init.
    */
   public List<double[]> varScores;
   /**
    * Order is main scores, then benchmark scores if present, then each variable array, and
    * emitStdDevs keeps that order.
    */
   public List<double[]> allScores;
   public Date startRange, endRange;

   /**
    * One entry per window in the order calcTimeRows fills them, so index i matches scores[i].
    */
   protected ArrayList<Date> startDates = new ArrayList();
   protected ArrayList<Date> endDates = new ArrayList();
   protected TimeTableModel curSlaveModel;
   protected Date curStart, curEnd;
   /**
    * Latest date seen in any window, kept as a maximum across windows; emitUpTo prints it.
    */
   public long lastDate;

   /**
    * Assigns references, so both stories share the same arrays and lists; since scores becomes
    * non-null, a later init skips recomputation.
    */
   public TimeTableStory copy(TimeTableStory that) {
      startDates = that.startDates;
      endDates = that.endDates;
      startRange = that.startRange;
      endRange = that.endRange;
      scores = that.scores;
      benchmarkScores = that.benchmarkScores;
      benchmarkCol = that.benchmarkCol;
      varCols = that.varCols;
      varScores = that.varScores;
      allScores = that.allScores;
      assert benchmarkCol == -1 || benchmarkScores != null;
      return this;
   }

   public String emitAnnualized(String target) {
      return ColorService.wrap(target, Color.decode("#663300"));
   }

   public String emitMods(boolean annual, Object... optional) {
      String base = getTimeSeries() + " Time Series";
      if (annual) {
         base += ", Annualized";
      }
      if (optional != null && optional.length > 0) {
         base += "," + ObjectUtil.format(optional);
      }
      return "<br>" + Styles.Fonts.emitHtml(8, base,
            "#333333");
   }

   /**
    * Shifts each percent return by 100 so the geometric mean works on growth factors, then shifts
    * back; for example, 10 and -10 become 110 and 90, whose geometric mean is about 99.50, giving
    * about -0.50.
    */
   public double getAverage() {
      double adjs[] = adjustBy100(scores);
      return new GeometricMean().evaluate(adjs) - 100;
   }

   public double getStd() {
      return new StandardDeviation().evaluate(scores);
   }

   /**
    * Returns the first row equal to d and overwrites it with NaN, so repeated values map to
    * successive rows; this mutates the caller's array and returns -1 when nothing matches.
    */
   public int getTimedIndex(double d, double[] scoreCopy) {
      for (int row = 0; row < scoreCopy.length; row++) {
         if (NumberUtil.equal(d, scoreCopy[row])) {
            scoreCopy[row] = Double.NaN;
            return row;
         }
      }
      return -1;
   }

   public boolean hasVars() {
      return checkForVars() && ListUtil.hasContent(varCols);
   }

   /**
    * range is a position in varCols and is translated to the table column index before the scaled
    * check.
    */
   public boolean isVarScaled(int range) {
      int realIndex = varCols.get(range);
      return ((TimeTableModel) table).isScaled(realIndex);
   }

   /** Only needs to support stories that are not already annual ... */
   @PercentRange
   protected abstract double adjustToAnnual(double un);

   /** Change from primary model to column */
   @Override
   protected void calcDataColumn(Object column) {
      // Runs after super so the benchmark column is resolved against the table the parent just set
      // up.
      super.calcDataColumn(column);
      calcBenchmark();
   }

   /**
    * Returns the number of windows filled; scores, benchmarkScores and varScores must already be
    * allocated at the table's row count.
    */
   protected int calcTimeRows(TimeTableModel table) {
      timeFrameInit();
      // If the first window already starts before the range, no window is recorded.
      if (curStart.before(startRange)) {
         return 0;
      }
      assert !curEnd.after(endRange) : "Cur End should be before end range: "
            + DateUtil.format(curEnd, endRange);
      // A separate model over the same table is narrowed to each window, so the passed table's own
      // range is left untouched.
      curSlaveModel = new TimeTableModel(table.getTable());
      assert table.getFirstDate() <= startRange.getTime() : DateUtil
            .format(table.getFirstDate())
            + " must be before "
            + DateUtil.format(startRange);
      int i = 0;
      if (hasVars()) {
         for (int varCol = 0; varCol < varCols.size(); varCol++) {
            // Each variable array is sized like scores, the upper bound on windows, and is trimmed
            // later in init.
            varScores.add(new double[scores.length]);
         }
      }

      // Stops as soon as timeFrameUpdate moves the window outside startRange or endRange.
      while (curEnd.after(endRange) == false
            && curStart.before(startRange) == false) {
         assert table.getFirstDate() <= curStart.getTime();
         curSlaveModel.setRange(curStart, curEnd, true);
         lastDate = Math.max(lastDate, curSlaveModel.getLastDate());
         assert curSlaveModel.getRowCount() > 0 : curStart + " to " + curEnd
               + " not including any values. table "
               + new Date(table.getFirstDate()) + " to "
               + new Date(table.getLastDate());
         scores[i] = curSlaveModel.getLastValue(columnIndex);
         if (benchmarkCol > -1) {
            double value = curSlaveModel.getLastValue(benchmarkCol);
            benchmarkScores[i] = value;
         }
         if (hasVars()) {
            int index = 0;
            for (int varCol : varCols) {
               double[] varScore = varScores.get(index++);
               // Scaled variables take the window's last value like the returns do; unscaled ones
               // take the mean over every row in the window.
               if (table.isScaled(varCol)) {
                  varScore[i] = curSlaveModel.getLastValue(varCol);
               } else {
                  double[] allValues = curSlaveModel.createDoubleColumn(varCol);
                  varScore[i] = new Mean().evaluate(allValues);
               }
            }
         }
         i++;
         startDates.add(curStart);
         endDates.add(curEnd);
         // The dates are stored before the subclass moves curStart and curEnd to the next window.
         timeFrameUpdate();
      }
      return i;
   }

   protected boolean checkForVars() {
      return false;
   }

   protected void emitBenchmarkColumn() {
      if (benchmarkCol > -1) {
         if (useTypedVars()) {
            result.addColumn(table.getColumnLabel(benchmarkCol), EyeType.Percent);
         } else {
            result.addColumn(table.getColumnLabel(benchmarkCol), EyeType.String);
         }
      }
      if (hasVars()) {
         emitVarHeaders();
      }
   }

   /**
    * Same shift-by-100 scheme as getAverage, applied to the main, benchmark and variable arrays in
    * that order; the returned list holds the unformatted values in that order, and emitRow false
    * computes them without adding a row.
    */
   protected ArrayList<Double> emitGeoSummaryRow(String label,
         AbstractUnivariateStatistic function, boolean annualized, boolean emitRow) {
      double[] adjs = adjustBy100(scores);
      double value = function.evaluate(adjs) - 100;
      String valueText = percent(value, annualized);
      // A NaN result where some shifted value is at most zero, that is, a return of -100% or
      // worse, is shown as "bankrupt" instead of a number.
      if (Double.isNaN(value)) {
         for (double val : adjs) {
            if (val <= 0) {
               valueText = "bankrupt";
            }
         }
      }
      ArrayList row = new ArrayList();
      ArrayList<Double> avg = new ArrayList();

      row.add(label);
      row.add(valueText);
      avg.add(value);
      if (benchmarkCol > -1) {
         adjs = adjustBy100(benchmarkScores);
         double benchValue = function.evaluate(adjs) - 100;
         String benchText = percent(benchValue, annualized);
         row.add(benchText);
         avg.add(benchValue);
      }
      if (hasVars()) {
         for (int i = 0; i < varScores.size(); i++) {
            double[] varScore = varScores.get(i);
            adjs = adjustBy100(varScore);
            double varAvg = function.evaluate(adjs) - 100;
            row.add(percent(varAvg, annualized));
            avg.add(varAvg);
         }
      }
      if (emitRow)
         result.addRowWithNulls(row);
      return avg;
   }

   /**
    * Returns raw standard deviations but displays them annualized; a monthly deviation of 2 shows
    * as 2 × √12 ≈ 6.93.
    */
   protected ArrayList<Double> emitStdDevs() {
      String ann = getTimeSeries();
      String label = "<b title='Standard Deviation'>Standard Deviation</b><br>"
            + Styles.Fonts.emitHtml(10,
                  ann + " Time Series, Annualized", "#333333");
      AbstractUnivariateStatistic function = new StandardDeviation();
      List<String> formattedValues = new ArrayList<>();
      ArrayList<Double> standardDevs = new ArrayList<>();
      formattedValues.add(label);
      List<double[]> allScores = getAllScores();
      for (double[] scores : allScores) {
         double score = function.evaluate(scores);
         standardDevs.add(score);
         // Any time series label other than "Monthly" or "Daily" throws, so subclasses with other
         // labels must not call this.
         switch (ann) {
         case "Monthly":
            score *= Math.sqrt(12);
            break;
         case "Daily":
            score *= Math.sqrt(250);
            break;
         default:
            throw new IllegalStateException("Don't support " + ann);
         }
         formattedValues.add(percent(score));
      }
      result.addRowWithNulls(formattedValues);
      return standardDevs;
   }

   @Override
   protected void emitSummary() {
      emitGeoSummaryRow("<span title='Geometic Average'><b>Average </b>"
            + emitMods(true, "Geometric"), new GeometricMean(), true, true);
      emitSummaryRowWithBench("<b>Median</b>" + emitMods(true), new Median(),
            true);
   }

   /**
    * Unlike emitGeoSummaryRow, the statistic runs on the raw percent values with no shift.
    */
   protected ArrayList<Double> emitSummaryRowWithBench(String label,
         AbstractUnivariateStatistic function, boolean annualized) {
      double value = function.evaluate(scores);
      List row = ListUtil.create(label, percent(value, annualized));
      ArrayList<Double> values = new ArrayList<>();
      values.add(value);
      if (benchmarkCol > -1) {
         double benchValue = function.evaluate(benchmarkScores);
         row.add(percent(benchValue, annualized));
         values.add(benchValue);
      }
      if (hasVars()) {
         for (double[] scores : varScores) {
            double varValue = function.evaluate(scores);
            values.add(varValue);
            row.add(percent(varValue, annualized));
         }
      }
      result.addRowWithNulls(row);
      return values;
   }

   /**
    * Empty when no window was recorded.
    */
   protected String emitUpTo() {
      if (endDates.size() == 0)
         return "";
      return "Up to " + DateUtil.monthAndDayFormat.format(lastDate);
   }

   protected void emitVarHeaders() {
      if (hasVars()) {
         if (useTypedVars()) {
            emitTypedVarHeaders();
            return;
         }
         for (int col : varCols) {
            String colLabel = table.getColumnLabel(col);
            result.addColumn(colLabel, EyeType.String);
            result.addColumnColor(colLabel, "gray");
            result.addColumnDescription(colLabel, table.getTable()
                  .getColumnDescription(col));
         }
      }
   }

   /**
    * Typed output adds raw doubles; otherwise scaled variables are formatted as percents and
    * unscaled ones as plain floats.
    */
   protected void emitVarValuesFor(ArrayList accum, int rowIndex, boolean annualed) {
      if (useTypedVars()) {
         emitTypedVarValuesFor(accum, rowIndex);
         return;
      }
      if (hasVars()) {
         for (int i = 0; i < varScores.size(); i++) {
            double varScore = varScores.get(i)[rowIndex];
            if (isVarScaled(i)) {
               accum.add(percent(varScore, annualed));
            } else {
               accum.add(EyeType.Float.format(varScore));
            }
         }
      }
   }

   protected List<double[]> getAllScores() {
      return allScores;
   }

   protected String getTimeSeries() {
      return "Daily";
   }

   /**
    * Consider all the variables, not just the scaled ones?
    */
   protected boolean includeAllVars() {
      return false;
   }

   @Override
   final protected void init() {
      TimeTableModel table = (TimeTableModel) this.table;
      if (includeAllVars()) {
         // The list comes straight from the model and is modified below when a benchmark is
         // present.
         varCols = table.getPlottedVars();

      } else {
         varCols = table.getScaledVars();
      }
      if (benchmarkCol > -1) {
         // Integer.valueOf selects remove(Object), so the benchmark column index is removed by
         // value, not by position.
         varCols.remove(Integer.valueOf(benchmarkCol));
      }
      // A missing range defaults to the table's full date span.
      if (startRange == null) {
         startRange = new Date(table.getFirstDate());
      } else {
         assert startRange.getTime() >= table.getFirstDate() : DateUtil
               .format(startRange) + " should be after "
               + DateUtil.format(table.getFirstDate());
      }
      if (endRange == null) {
         endRange = new Date(table.getLastDate());
      }
      // Scores already present, for example after copy, means the windows were computed; varCols
      // and the range above are still refreshed.
      if (scores != null) {
         return;
      }
      scores = new double[table.getRowCount()];
      if (benchmarkCol > -1) {
         benchmarkScores = new double[table.getRowCount()];
      }
      allScores = new ArrayList();
      if (hasVars()) {
         varScores = new ArrayList();
      } else {
         varScores = null;
      }
      // Arrays are cut to the filled window count so the statistics ignore the unused zero tail.
      int maxValue = calcTimeRows(table);
      scores = Arrays.copyOfRange(scores, 0, maxValue);
      allScores.add(scores);
      if (benchmarkCol > -1) {
         benchmarkScores = Arrays.copyOfRange(benchmarkScores, 0, maxValue);
         allScores.add(benchmarkScores);
      }
      if (hasVars()) {
         for (int i = 0; i < varScores.size(); i++) {
            double[] varScore = Arrays.copyOfRange(varScores.get(i), 0,
                  maxValue);
            varScores.set(i, varScore);
            allScores.add(varScore);
         }
      }
      Log.config(getClass().getSimpleName() + " "
            + DateUtil.format(table.getFirstDate().longValue(), table.getLastDate().longValue()) + " "
            + getTimeSeries() + " rows:" + scores.length, "data.analysis");
   }

   protected String percent(double score) {
      return EyeType.Percent.format(score);
   }

   /**
    * Annualizing converts the value through the subclass, then colors it to mark it as annualized.
    */
   final protected String percent(double value, boolean annualized) {
      if (annualized) {
         value = adjustToAnnual(value);
         return emitAnnualized(percent(value));
      }
      return percent(value);
   }

   protected abstract void timeFrameInit();

   protected abstract void timeFrameUpdate();

   protected boolean useTypedVars() {
      return false;
   }

   /**
    * ArrayRealVector copies the input, so the caller's array is left unchanged and the shifted
    * copy is returned.
    */
   private double[] adjustBy100(double[] adjusted) {
      ArrayRealVector v = new ArrayRealVector(adjusted);
      v.mapAddToSelf(100);
      return v.getDataRef();
   }

   private void calcBenchmark() {
      if (benchmarkCol == -1) {
         EyeTable source = table.getTable();
         List<String> benchMarks = (List) source
               .require("benchmarkColumnNames");
         // indexOf yields -1 when the first listed name is not a column, leaving the story without
         // a benchmark.
         benchmarkCol = source.getColumnNames().indexOf(benchMarks.get(0));
      }
   }

   private void emitTypedVarHeaders() {
      if (hasVars()) {
         for (int col : varCols) {
            String colLabel = table.getColumnLabel(col);
            boolean scaled = ((TimeTableModel) table).isScaled(col);
            if (scaled) {
               result.addColumn(colLabel, EyeType.Percent);
            } else {
               result.addColumn(colLabel, EyeType.Float);
            }
            result.addColumnColor(colLabel, "gray");
            result.addColumnDescription(colLabel, table.getTable()
                  .getColumnDescription(col));
         }
      }
   }

   private void emitTypedVarValuesFor(ArrayList accum, int rowIndex) {
      if (hasVars()) {
         for (int i = 0; i < varScores.size(); i++) {
            double varScore = varScores.get(i)[rowIndex];
            accum.add(varScore);
         }
      }
   }

}
