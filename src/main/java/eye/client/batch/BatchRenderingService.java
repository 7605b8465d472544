/*
 * Batch rendering service that logs reported errors instead of displaying them, and adds the batch
 * pick filter view to the standard views.
 */
package eye.client.batch;

import eye.swing.SwingRenderingService;
import eye.util.Interupt;
import eye.util.UserException;
import eye.util.logging.Log;

public class BatchRenderingService extends SwingRenderingService {

	@Override
	public Interupt report(final Throwable t) {

		if (t instanceof UserException) {
			UserException e = (UserException) t;
			if (!e.isExpected()) {
				Log.severe("report:" + t.getMessage());
			} else {
				Log.config("report:" + t.getMessage(), "job");
			}
		} else {
			Log.severe("report", t);
		}

		return new Interupt(t);
	}

	@Override
	protected void addViews() { 		
		super.addViews();
		views.put(BatchPickFilterView.class);
	}
}
