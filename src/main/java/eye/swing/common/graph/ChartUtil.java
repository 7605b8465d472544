/*
 * Decides whether a new axis range is close enough to an old one to count as compatible: their
 * spans, and then their upper ends, must each be within a factor of two.
 */
package eye.swing.common.graph;

import com.jidesoft.chart.util.Pair;

public class ChartUtil {

    public static boolean compatableAxis(Pair<Double,Double> oldRange, Pair<Double,Double> newRange) {
        
        double size = oldRange.getSecond() - oldRange.getFirst();
        double newSize = newRange.getSecond() - newRange.getFirst();
        if (near(size, newSize)) {
            // sizes are close, now check whether the upper ends are close too
            boolean last = near(oldRange.getSecond(), newRange.getSecond());
            if (last) {
                return true;
            }            
        }
        return false;
    }

    static boolean near(double size, double newSize) {
        double big = Math.max(size, newSize);
        double little = Math.min(size, newSize);
        
        // The smaller value must be more than half the larger; for example, 40 and 100 give 0.4,
        // so they are not near.
        return little/big > .5;
    }
}
