/*
 * Turns a walkthrough link into its source form, rejecting links not ending in "/edit", and opens
 * the walkthrough dialog. A repeated link reuses the loaded steps, while a new link resets the
 * shared state and loads data through a worker that opens the dialog and runs onLoad once.
 */
package eye.client.service.wizard;

import eye.service.IsLocalService;
import eye.service.ServiceUtil;
import eye.swing.PageWorker;
import eye.util.UserException;

/**
 * Contains the walkthrough functionality, which runs as a background service.
 * 
 */
public class WalkthroughService extends WizardBase implements IsLocalService {
	/**
	 * Set only when a load completes, so repeating the same link mid-load does nothing.
	 */
	private boolean isDataLoaded;
	public Runnable onLoad;
	
	public static WalkthroughService get() {
		return ServiceUtil.requireService(WalkthroughService.class);
	}
	
	public void handleWalkthroughUrl(String baseUrl) {
		// Every "walkthrough." occurrence is removed, e.g. "walkthrough.a/edit" becomes "a/edit".
		final String newUrl = baseUrl.replace("walkthrough.", "");
		if (! newUrl.endsWith("/edit")) {
			throw new UserException("Sorry, your walkthrough link " + newUrl + " is not correct", false);
		}
		final String realUrl = getHtmlUrlFromSource(newUrl);
		if (realUrl.equals(this.url)) {
			// dataLoaded == false means it was not ready so just exit
			if (isDataLoaded) {
				openDialog();
			}
		} else {
			isDataLoaded = false;
			// another walkthrough: its steps replace the ones shown
			url = realUrl;
			data.clear();
			index = 0;
			new PageWorker() {

				@Override
				protected void doInBackground() {
					setupData(realUrl);
					sourceUrl = newUrl;
				}
				
				@Override
				protected void done() {
					isDataLoaded = true;
					openDialog();
					if (onLoad != null) {
						try {
							onLoad.run();
						} finally {
							// Cleared even if the callback throws, so it runs at most once per
							// load.
							onLoad = null;
						}
					}
				}

				@Override
				protected void handleThrowable(Throwable e) {
					super.handleThrowable(e);
					// Clearing url lets the same link start a fresh load after a failure.
					url = null;
				}
			};
		}

	}

}
