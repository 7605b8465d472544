/*
 * Account page for the simOrder record type; whenever the base page asks for a summary, it builds
 * a new SimOrderSumaryVodel.
 */
package eye.vodel.sim;

import eye.page.stock.HasAccountPage;
import eye.transfer.EyeType;

/**
 * orders placed by the user
 */
public class SimOrderPage extends HasAccountPage<SimOrderSumaryVodel> {

    @Override
    public EyeType getRecordType() {
        return EyeType.simOrder;
    }

    @Override
    protected SimOrderSumaryVodel createSummary() {
        return new SimOrderSumaryVodel();
    }
}
