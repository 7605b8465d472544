/*
 * Holds a time chart's table model together with the columns to plot, the columns the user hid,
 * visible and underlying date ranges, benchmark and tilt text boxes, and the computed y range.
 * createGraph builds and wires the child vodels. updateRangeForPrimaryCols needs the source table,
 * since it reads benchmark names and cell values. It scans the visible primary columns and passes
 * their extremes through adjustYRange, whose result getMinY and getMaxY return.
 */
package eye.vodel.common.graph;

import com.jidesoft.chart.util.Pair;

import eye.EyeConstants;
import eye.client.yaml.TimeTableModel;
import eye.page.stock.StockPickPage;
import eye.transfer.EyeData;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.util.DateUtil;
import eye.util.IntUtil;
import eye.util.NumberUtil;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;
import eye.vodel.common.DateBoxVodel;
import eye.vodel.common.DateRangeVodel;
import eye.vodel.common.EyeTableVodel;
import eye.vodel.common.TextBoxVodel;
import eye.vodel.page.Env;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 
 * Wraps which columns to display, the choice to hide any, and the y range
 * <p>
 * Part of the fun is getting the y range to be appropriate. The basic issue is that a chart
 * auto ranging on its own will usually give an unreadable short y axis
 */
public class TimeChartVodel extends EyeTableVodel {
   public int skipFactor = 4;
   /** caption in graph (not the question) */
   public String xLabel;
   /** y title in graph (not the question) */
   public String yLabel = " ";
   public final List<TimeIndicator> indicators = new ArrayList<>();
   public DateRangeVodel range;
   public boolean allowDataFetch = true;
   /**
    * Graph column indexes into the source model; when null, updateRangeForPrimaryCols fills it
    * with every column from 1 up.
    */
   private int[] columns;
   private ArrayList<Integer> hiddenColumns = new ArrayList<>();

   private double maxY;
   private double minY;
   public TextBoxVodel benchmark;
   public TextBoxVodel tiltX;
   public TextBoxVodel tiltY;
   private boolean isLogScale;

   private TimeChartVodel() {
   }

   /**
    * The y range needs heavy logic to make sure you can actually see something and the axis
    * has round numbers 
    */
   public static Pair<Double, Double> adjustYRange(double min, double max,
         boolean isLogScale) {
      // Log axes keep the raw extremes; the rounding below only serves linear axes.
      if (isLogScale)
         return new Pair(min, max);

      double padding = (max-min)/20;

      // what's the effect width?
      double visualWidth = Math.abs(max-min);
      // Narrow spans snap to whole numbers or tenths. Min 2.3 and max 2.8 give 2 and 3.1, and the
      // final padding of 0.055 makes the top 3.155. Min 0.12 and max 0.47 scale to 1.2 and 4.7,
      // round to 1 and 5, and scale back to 0.1 and 0.5; padding of 0.02 then makes the top 0.52.
      if (visualWidth<1) {
         // fractions, move to whole numbers
         if (max>1) {
            max = Math.ceil(max) + 0.1; // prevent ceiling problem where top pole exactly the max and goes past graph edge
            min = Math.floor(min);
         }
         else {  // fractions below 1
            max*=10;
            min*=10;
            max = Math.ceil(max);
            min = Math.floor(min);  // round down here to be safe
            max/=10;
            min/=10;
         }
         // Only the tenths branch can reach this. For example, both ends at 0.3 become -0.7 and
         // 1.3, so the axis keeps a height of 2.
         if (min==max) {
            min--;
            max++;
         }
      }
      else {
         // whole number case
         if (min>0 && min<100 && max>1000)
            min = 0;
         else
            min -= padding;
      }
      // Padding is recomputed from the adjusted span and added only to the top.
      padding = Math.abs(max-min)/20;
      max+=padding;
      Pair<Double, Double> ret = new Pair(min, max);
      return ret;
   }

   /** quick way to make a graph vodel */
   public static TimeChartVodel createGraph(String name, String desc, Date qd, Date today) {

      TimeChartVodel graph = new TimeChartVodel();
      graph.setName(name + "Graph");
      graph.setLabel(desc);

      graph.xLabel = "Dollars";

      // The visual boxes are local and ignored by out-of-date checks, while the underlying boxes
      // take names built from the graph name.
      DateBoxVodel visualBegin = new DateBoxVodel(qd);
      visualBegin.setLocal(true);
      visualBegin.setName("visual-begin");
      DateBoxVodel visualEnd = new DateBoxVodel(today);
      visualEnd.setLocal(true);
      visualEnd.setName("visual-end");

      DateBoxVodel underlyingBegin = new DateBoxVodel(
            name + "Begin", qd);
      DateBoxVodel underlyingEnd = new DateBoxVodel(
            name + "End", today);

      visualBegin.setIgnoreForOutOfDate(true);
      visualEnd.setIgnoreForOutOfDate(true);
      graph.range = new DateRangeVodel(visualBegin, visualEnd, underlyingBegin, underlyingEnd);
      graph.range.supportsSingleDay = false;
      graph.range.setIgnoreForDirty(true);
      graph.range.allowSingleDay = false;
      // The visual end's max is today's date, and the range's earliest date is
      // EyeConstants.firstDate.
      visualEnd.max = DateUtil.getPureDate();
      graph.range.setReadOnly(false);

      graph.range.setIgnoreForOutOfDate(true);
      graph.range.setMinDate(EyeConstants.firstDate);
      graph.add(graph.range);

      graph.benchmark = graph.add(new TextBoxVodel());

      graph.tiltY = graph.add(new TextBoxVodel());
      graph.tiltY.setLabel("y-axis");
      graph.tiltX = graph.add(new TextBoxVodel());
      graph.tiltX.setLabel("x-axis");

      return graph;
   }

   public void addHiddenColumn(int col) {
      // Duplicates are skipped, so a column index appears at most once.
      if (!hiddenColumns.contains(col)) {
         hiddenColumns.add(col);
      }
   }

   public final void addHiddenColumns(String colName) {
      addHiddenColumn(findColumn(colName));
   }

   public void applyChoices(final int n) {
      // The n-th column decision stored in the source table goes to the current page, which must
      // be a StockPickPage or the cast fails.
      List<EyeData> choices = (List<EyeData>) getSource().getTable().get("columnDecisions");
      EyeData choice = choices.get(n);
      StockPickPage page = (StockPickPage) Env.getPage();
      page.applyChoices(choice);
   }

   public void clearHiddenColumns() {
      hiddenColumns.clear();
   }

   public String getBenchmarkColumn() {
      return benchmark.getValue();
   }

   public int getBenchmarkIndex() {
      String col = benchmark.getValue();
      return source.findColumn(col);
   }

   public int[] getColumns() {
      return columns;
   }

   public double getMaxY() {
      return maxY;
   }

   public double getMinY() {
      return minY;
   }

   @Override
   public TimeTableModel getSource() {
      return (TimeTableModel) source;
   }

   public boolean isHiddenColumn(int col) {
      return hiddenColumns.contains(col);
   }

   public final void isHiddenColumn(String colName) {
      isHiddenColumn(findColumn(colName));
   }

   public boolean isLogScale() {
      return isLogScale;
   }

   public void removeHiddenColumn(String name) {
      // The Integer cast selects List.remove(Object), so the column index is removed by value
      // rather than by position.
      hiddenColumns.remove((Integer) findColumn(name));
   }

   public void setColumns(ArrayList<Integer> cols) {
      columns = ListUtil.toIntArray(cols);
   }

   public void setLogScale(boolean isLog) {
      this.isLogScale = isLog;
   }

   public void updateRangeForPrimaryCols() {
      List<String> defaultBenchmark = (List<String>) getSource().getTable().require(
            "benchmarkColumnNames");
      // Each recomputation resets the benchmark box to the first name in the table's required
      // benchmarkColumnNames entry.
      benchmark.setValue(defaultBenchmark.get(0), false);

      if (columns==null) {
         // Default columns skip column 0, so a model with 4 columns graphs 1, 2 and 3.
         columns = new int[getSource().getColumnCount()-1];
         for (int i = 0; i<columns.length; i++) {
            columns[i] = i+1;
         }
      }
      ArrayList<Integer> primary = new ArrayList<>();
      for (int col : columns) {
         if (getSource().isPrimary(col)) {
            if (!hiddenColumns.contains(col))
               primary.add(col);
         }
      }

      int[] visibleGraphedCols = IntUtil.asArray(primary);
      EyeTableModel model = getSource();
      int rows = getSource().getRowCount();
      // The sentinels start inverted so that the first finite value sets both; if no cell is
      // finite, they reach adjustYRange unchanged.
      double max = -Double.MAX_VALUE;
      double min = Double.MAX_VALUE;

      // over all points looking for y-mins / y-maxs
      for (int i = 0; i<rows; i++) {
         for (int col : visibleGraphedCols) {
            Number n = (Number) model.getValueAt(i, col);
            // Cells that NumberUtil.isFinite rejects do not affect the range.
            if (NumberUtil.isFinite(n)) {
               max = Math.max(max, n.doubleValue());
               min = Math.min(min, n.doubleValue());
            }
         }
      }

      Pair<Double, Double> r = adjustYRange(min, max, isLogScale);
      minY = r.getFirst();
      maxY = r.getSecond();

      Log.config(() -> "Y-Axis range updated to " + minY+" to "+maxY, "chart");
   }

   @Override
   protected EyeTableModel createModel(EyeTable data) {
      return new TimeTableModel(data);
   }

   public enum Scale {
      AUTO, ALWAYS_ON, ALWAYS_OFF;
   }
}
