/*
 * Reports trailing returns over windows that all end at the same month end, going back one, three
 * and five years. YearlyStory's timeFrameInit sets the first 12-month window. This class's
 * timeFrameUpdate then keeps curEnd and moves curStart back. Each row also carries the benchmark,
 * the variables and the risk-free rate for its window.
 */
package eye.service.stock.report;

import eye.client.yaml.TimeTableModel;
import eye.transfer.EyeTable;
import eye.util.DateUtil;

import java.util.Date;

public class TrailingYearlyStory extends YearlyStory {

   private int curIndex;

   /**
    * Adds rows to a table supplied by the caller without adding columns, so that table must
    * already have matching columns.
    */
   public void appendReport(TimeTableModel model, EyeTable result) {
      setData(model, null);
      this.result = result;
      generateRows();
   }

   public EyeTable createTable() {
      result.addColumnNames("", "Returns");
      emitBenchmarkColumn();
      return result;
   }

   public void generateRows() {
      if (startDates.size() > 0) {
         // All windows share the same end, so the first end date labels the whole block.
         result.setLabel(0, "Up to " + DateUtil.format(endDates.get(0)));

         for (int i = 0; i < startDates.size(); i++) {
            // Only the first three windows get a row; a window beyond those is computed but not
            // emitted.
            switch (i) {
            case 0:
               emitRowWithRiskFree("<b title='"
                     + DateUtil.format(startDates.get(0), endDates.get(0))
                     + "'>Trailing Year", i);
               break;

            case 1:
               emitRowWithRiskFree("<b title='"
                     + DateUtil.format(startDates.get(1), endDates.get(1))
                     + "'>Trailing 3 Years", i);
               break;

            case 2:
               emitRowWithRiskFree("<b title='"
                     + DateUtil.format(startDates.get(2), endDates.get(2))
                     + "'>Trailing 5 Years", i);
               break;
            }
         }
      }

   }

   @Override
   protected boolean checkForVars() {
      return true;
   }

   @Override
   protected void emitReport() {
      createTable();
      generateRows();
   }

   @Override
   protected String getTimeSeries() {
      return "Trailing 1,3,5 Years";
   }

   @Override
   protected void timeFrameUpdate() {
      // curIndex counts calls; the 3-, 5- and 10-year starts follow the initial 1-year window, and
      // the 1900 start then ends calcTimeRows as long as startRange is later than that.
      switch (curIndex) {
      case 0:
         curStart = DateUtil.addYears(curEnd, -3);
         break;

      case 1:
         curStart = DateUtil.addYears(curEnd, -5);
         break;

      case 2:
         curStart = DateUtil.addYears(curEnd, -10);
         break;

      default:
         curStart = new Date("1900/1/1");
         return;
      }
      curIndex++;
   }
}
