package eye.client.connection;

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

	/** the server the calling thread talks to instead of PLAY_URL, see resetUrl */
	private static final ThreadLocal<String> OTHER_URL = new ThreadLocal<>();

	/**
	 * switch the calling thread to another server (DebugMenu copies a record to or from it) until it resets to
	 * PLAY_URL; the program's other requests (its tasks, the remote log) stay with PLAY_URL. The setting
	 * eye.server.&lt;flavor&gt; (prod, testing, localhost) points another server at this machine.
	 */
	public static void resetUrl(String url) {
		OTHER_URL.set(url.equals(PLAY_URL) ? null : System.getProperty("eye.server." + getFlavor(url), url));
	}

	/** true while the calling thread talks to another server than PLAY_URL */
	public static boolean isOtherServer() {
		return OTHER_URL.get() != null;
	}

	@Override
	public String getAddress() {
		String other = OTHER_URL.get();
		return other != null ? other : super.getAddress();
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
