package eye.vodel.sim;

import eye.vodel.term.PageSummaryVodel;

/**
 * history of all orders placed by current user
 */
public class SimOrderSumaryVodel extends PageSummaryVodel {

    /**
     * The summary only supplies a fixed heading; it adds no fields of its own.
     */
    public SimOrderSumaryVodel() {
        super("Summary of all your trades");
    }
}
