/*
 * Lists up to four months from MonthlyStory's sorted scores, each with its benchmark and typed
 * variable values. Each chosen score is matched back to the month it came from before that month's
 * row is emitted.
 */
package eye.service.stock.report;

import java.util.Arrays;

public class WorstMonthlyStory extends MonthlyStory {

   @Override
   protected boolean checkForVars() {
      return true;
   }

   @Override
   protected void emitReport() {
      result.addColumns("Worst Months:String, Returns(Monthly):Percent");
      emitBenchmarkColumn();
      double[] sorted = getSortedScores();
      // Fewer than four months means every month is listed.
      int max = Math.min(4, sorted.length);
      // A copy is used because getTimedIndex writes NaN into matched rows; this also lets equal
      // returns map to different months.
      double[] scored = Arrays.copyOf(scores, scores.length);
      for (int i = 0; i < max; i++) {
         double worst = sorted[i];
         int index = getTimedIndex(worst, scored);
         emitMonthRange(index);
      }
   }

   @Override
   protected boolean useTypedVars() {
      return true;
   }
}
