package eye.client.connection;

import eye.service.ConnectionService;
import eye.service.EyeService;
import eye.service.ServiceUtil;
import eye.transfer.EyeRecord;
import eye.transfer.HttpConnectionService;
import eye.util.Interupt;
import eye.util.charactoristic.Callback;
import eye.util.swing.BrowserUtil;
import eye.vodel.page.Env;

import java.util.Map;

import org.apache.http.client.methods.HttpPut;

/**
 * The client's connection to the eye server at PLAY_URL.
 */
public class ClientConnectionService extends HttpConnectionService {

	/** the server; the first program argument replaces it */
	public static String PLAY_URL = "https://server.tradingdesk.example/tow/prod/";

	public static ClientConnectionService get() {
		return ServiceUtil.requireService(ClientConnectionService.class);
	}

	/** switch to another server, also for the running connection */
	public static void resetUrl(String url) {
		PLAY_URL = url;
		EyeService current = ServiceUtil.getService(ConnectionService.class);
		if (current instanceof ClientConnectionService) {
			((ClientConnectionService) current).resetAddress();
		}
	}

	@Override
	public String computeAddress() {
		return PLAY_URL;
	}

	/** opens an admin page of the server in the browser */
	public void newWindowAdmin(boolean usePort, String action, Object... args) {
		BrowserUtil.launch(computeAddress(getAdminPath(usePort) + action, createParams(args)));
	}

	public void submitAction(String path, EyeService service) {
		submitAction(path, service, null, null, null);
	}

	/**
	 * calls path lazily, as a task of service under the lock named path: a GET without a record, a PUT
	 * of the record otherwise. The answer goes to the callback.
	 */
	public void submitAction(final String path, EyeService service, final EyeRecord record,
			final Map<String, String> args, final Callback<EyeRecord> callback) {
		service.runLazy(path, () -> {
			EyeRecord result;
			try {
				result = record == null ? get(path, args) : put(path, record, args);
			} catch (RuntimeException e) {
				if (callback == null || e instanceof Interupt) {
					throw e;
				}
				callback.onError(e);
				return;
			}
			if (callback != null) {
				callback.call(result);
			}
		});
	}

	/** opens a page of the web site in the browser, signed in through the server */
	public void websiteLogin(String page) {
		BrowserUtil.launch(computeAddress("AccountControl/websiteLogin", createParams("page", page)));
	}

	/** requests belong to the page they were made for */
	@Override
	protected int getContextHash() {
		return Env.getPageHash();
	}

	/** a request of another page, or one aborted by the cancel of its task, is canceled, not a connection failure */
	@Override
	protected boolean isProbablyCanceled(int hash, HttpPut httpPut) {
		return hash != getContextHash() || httpPut.isAborted();
	}
}
