/*
 * Dialog that waits for a brokerage auth token. poll starts a background worker that queries the
 * server once a second until a token comes back. The worker then passes the token to the service's
 * oAuth and cleans up the dialog. Cleanup cancels the worker, and cancelling also refreshes the
 * brokerage button on a HoldingView root.
 */
package eye.service.integration;

import eye.service.ServiceEnv;
import eye.swing.EyeDialog;
import eye.swing.EyeWorker;
import eye.swing.S;
import eye.swing.pick.HoldingView;
import eye.transfer.EyeRecord;
import eye.transfer.HttpConnectionService;
import eye.util.logging.Log;

public abstract class RestConnect<Service extends RestBrokerageService> extends EyeDialog {

	private EyeWorker poller;
	Service service;

	@Override
	public void callCancel() {
		super.callCancel();
		if (S.root instanceof HoldingView) {
			HoldingView view = (HoldingView) S.root;
			view.welcome.brokerageButton.configure();
		}
	}

	@Override
	protected void cleanup() {
		if (poller!=null)
			poller.cancel();
		super.cleanup();
	}

	protected void poll() {
		// Starts a worker only when none is running, so repeated calls never stack pollers.
		if (poller==null || poller.isCanceled()) {
			poller = new EyeWorker() {
				String token;

				@Override
				protected void doInBackground() {
					while (token==null) {
						try {Thread.sleep(1000);} catch (InterruptedException e) {/** ignore */ }
						if (isCanceled()) return;

						Log.config("Brokerage requesting auth token", "brokerage");
						EyeRecord rec = HttpConnectionService.get().get("/BrokerageControl/tokenPoll");
						token = (String) rec.get("token");
					}
				}

				@Override
				protected void done() {
					Log.config("Got auth token", "brokerage");
					assert token!=null;
					try{
						service.oAuth(token);
					}catch (Throwable t) {
						ServiceEnv.report(t);
					}
					RestConnect.this.cleanup();
				}
			};
			poller.execute();
		}

	}



}
