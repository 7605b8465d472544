package eye.transfer;

import com.google.common.collect.MapMaker;

import eye.util.StringUtil;
import eye.util.logging.Log;

import java.util.Map;

import org.apache.http.client.methods.HttpRequestBase;

public class HttpRequestRegistry {
	/**
	 * weak keys and values, so that a thread or request that is gone is not
	 * held here
	 */
	private static Map<Thread, HttpRequestBase> calls = new MapMaker().weakValues().weakKeys().makeMap();

	public static void addCall(HttpRequestBase base) {
		calls.put(Thread.currentThread(), base);
	}

	public static void clear() {
		calls = new MapMaker().weakValues().weakKeys().makeMap();

	}

	public static void interupt(Thread thread) {
		HttpRequestBase call = calls.get(thread);
		if (call != null) {
			// without the query, which holds the user name and password
			Log.info("Canceling  Call " + call.getMethod() + " " + StringUtil.getPrefix(call.getURI().toString(), "?"));
			try {
				call.abort();
			} catch (Throwable t) {
				Log.severe(t);
			}
		}
	}

	public static void removeCall() {
		calls.remove(Thread.currentThread());
	}
}
