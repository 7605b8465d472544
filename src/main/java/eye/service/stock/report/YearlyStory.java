/*
 * Base for stories with one-year windows. Returns are already annual, so annualizing leaves values
 * unchanged. Windows are consecutive 12-month spans moving back a year at a time from the month
 * end of endRange. Rows hold the return, the benchmark and the variables, optionally followed by
 * the risk-free interest for the window.
 */
package eye.service.stock.report;

import eye.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class YearlyStory extends TimeTableStory {

   @Override
   protected double adjustToAnnual(double un) {
      // Yearly windows are already annual, so the value passes through unchanged.
      return un;
   }

   @Override
   protected void emitReport() {
   }

   protected void emitRow(String label, int i, boolean annualized) {
      double score = scores[i];
      List row = new ArrayList();
      row.add(label);
      row.add(percent(score, annualized));
      if (benchmarkCol > -1) {
         double benchmark = benchmarkScores[i];
         row.add(percent(benchmark, annualized));
      }
      if (hasVars()) {
         for (double[] var : varScores) {
            row.add(percent(var[i], annualized));
         }
      }
      result.addRow(row);
   }

   /**
    * Reads benchmarkScores unconditionally, so a benchmark column is expected; a null label falls
    * back to the window's year range.
    */
   protected void emitRowWithRiskFree(String overrideLabel, int rowIndex) {
      double score = scores[rowIndex];
      Date start = startDates.get(rowIndex);
      Date end = endDates.get(rowIndex);
      double benchmark = benchmarkScores[rowIndex];
      String label;
      if (overrideLabel != null) {
         label = overrideLabel;
      } else {
         label = DateUtil.formatYearRange(start, end);
      }
      double risk = TableReportService.calcRiskFreeInterest(start, end);

      ArrayList accum = new ArrayList();
      accum.add(label);
      accum.add(percent(score, true));
      accum.add(percent(benchmark, true));
      emitVarValuesFor(accum, rowIndex, true);
      // The risk-free rate is formatted without annualizing, unlike the other values in the row.
      accum.add(percent(risk, false));
      result.addRow(accum);
   }

   @Override
   protected String getTimeSeries() {
      return "Years";
   }

   @Override
   protected void timeFrameInit() {
      // The first window covers the 12 months ending at the month end on or before endRange.
      curEnd = DateUtil.roundDownToEndOfMonth(endRange);
      curStart = DateUtil.addMonths(curEnd, -12);
      assert DateUtil.assertIsAboutYear(curStart, curEnd);
   }

   @Override
   protected void timeFrameUpdate() {
      // Both ends move back one year, so successive windows are adjacent, non-overlapping years.
      curEnd = DateUtil.addYears(curEnd, -1);
      curStart = DateUtil.addYears(curStart, -1);
      assert DateUtil.assertIsAboutYear(curStart, curEnd);
   }
}
