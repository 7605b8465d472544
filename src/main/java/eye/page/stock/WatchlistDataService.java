/*
 * Data service that WatchlistPage installs in place of the default. Browsing and past or backtest
 * requests run the normal update. Any other request clears the as-of date and saves lazily without
 * running the update.
 */
package eye.page.stock;

import eye.util.StringUtil;
import eye.vodel.common.DateVodel;
import eye.vodel.page.Env;

import java.util.concurrent.Future;

public class WatchlistDataService extends EditorDataService {

	@Override
	public void update(Future eagerFuture, final String updateArgs,
			String taskKey, final Runnable afterUpdate) {
		WatchlistPage page = (WatchlistPage) Env.getPage();
		// Any args that contain "backtest" or "past" take the normal path. For any other request,
		// afterUpdate is not run.
		if (page.browsing
				|| StringUtil.containsAny(updateArgs, new String[] { "backtest", "past" })) {
			super.update(eagerFuture, updateArgs, taskKey, afterUpdate);
		} else {
			DateVodel asOfDate = (DateVodel) Env.require("as-of-date");
			// A null date makes WatchlistPage.isInPast return false, which puts the page back on
			// current data.
			asOfDate.setValue(null, false);			
			lazySave();
		}

	}
}
