/*
 * Fetches HTTP resources through one lazily built, pooled Apache HttpClient and layers a
 * DiskCacheService cache, namespaced by cacheKey, on top. The get, post and delete methods build
 * requests and pass them through doConnect into executeRequest. executeRequest rewrites the URI,
 * registers the call, reads the body as text or bytes, and turns any non-200 status into an
 * exception; after some transport failures it rebuilds the client and retries once. The cached
 * getters check the disk cache first, fetch on a miss, and store the result, and some of them fall
 * back to an older cached entry when fetching fails. A cached entry that starts with a marker
 * prefix is thrown as a UserException instead of being returned as content.
 */
package eye.transfer;

import eye.EyeConstants;
import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.InputStreamUtil;
import eye.util.Interupt;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.logging.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.execchain.RequestAbortedException;
import org.apache.http.message.BasicNameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.yaml.snakeyaml.util.UriEncoder;

public class FetchService extends EyeService {
	/**
	 * Marks a cached entry as a stored error message; checkForSavedException throws any value
	 * starting with it as a UserException that carries the rest of the string.
	 */
	private static String EXPECTED_USER_EXCEPTION_ON_GET_KEY = "USER_EXCEPTION_ON_GET:";
	/**
	 * Namespace passed to every DiskCacheService get, put and getFile call, so instances with
	 * different keys keep separate entries.
	 */
	private String cacheKey = "fetch";
	private String userAgent = "Mozilla/5.0 (Android 4.4; Mobile; rv:41.0) Gecko/41.0 Firefox/41.0";
	/**
	 * Built by ensureClient and shared by all requests of this instance; releaseClient and doClose
	 * set it back to null so the next prepareClient builds a new one.
	 */
	private CloseableHttpClient client = null;

	public FetchService() {
		super();
		this.setGlobalService(true);
	}

	public FetchService(String cacheKey) {
		// Runs the no-arg constructor first so the global-service flag is set before the cache key
		// is replaced.
		this();
		this.cacheKey = cacheKey;
	}

	public FetchService(String cacheKey, String userAgent) {
		this(cacheKey);
		this.userAgent = userAgent;
	}

	public static FetchService get() {
		return (FetchService) ServiceUtil.reqService(FetchService.class);
	}

	/**
	 * Did not find valid cached file. -- return null
	 * 
	 * Found valid file. Value = cached content.
	 */
	public String checkCache(String fetch, Date lastValid, int minLength) {
		ServiceUtil.checkWait();
		String value;
		try {
			DiskCacheService cache = DiskCacheService.get();
			value = cache.get(this.cacheKey, fetch, lastValid, minLength);
		} catch (Throwable e) {
			if (ExceptionUtil.isInterupt(e))
				throw ExceptionUtil.wrap(e);

			Log.severe(e);
			return null;
		}

		// A stored error marker is thrown here, so every caller of checkCache sees the saved
		// failure instead of the marker text.
		checkForSavedException(value);

		return value;
	}

	public String delete(String path) {
		HttpDelete request = new HttpDelete(path);
		return doConnect(request);
	}

	public String get(String path) {
		HttpGet request = new HttpGet(path);

		return doConnect(request);
	}

	public String get(String path, Object... args) {
		for (int i = 0; i < args.length; i += 2) {
			if (i == 0)
				path += "?";
			else
				path += "&";

			try {
				path += args[i] + "=" + URLEncoder.encode(ObjectUtil.format(args[i + 1]), "utf-8");
			} catch (UnsupportedEncodingException e) {
				throw ExceptionUtil.wrap(e);
			}
		}

		return get(path);
	}

	public byte[] getBytes(String url) {
		HttpGet request = new HttpGet(url);
		// false selects the byte branch of executeRequest, so the body is neither decoded nor
		// trimmed.
		return (byte[]) executeRequest(request, false);
	}

	public String getCached(String fetch) {
		return getCached(fetch, null);
	}

	public String getCached(String fetch, Date lastValid) {
		// A minimum length of 0 lets any cached value count as a hit.
		String value = checkCache(fetch, lastValid, 0);

		if (value == null) {
			// going out to retrieve stuff
			value = get(fetch);
			// Runs only after a successful fetch; if get throws, nothing is cached.
			putCache(fetch, value);
		} else {
			checkForSavedException(value);
		}

		return value;
	}

	public File getCachedFile(String url) {
		DiskCacheService cache = DiskCacheService.get();
		// Only asks DiskCacheService for the file under this cache key and url; no request is made
		// here.
		File file = cache.getFile(this.cacheKey, url);
		return file;
	}

	/**
	 * Returns a cached value for invalidateDate if it has at least minLength characters; otherwise
	 * it fetches, checks the length, caches and returns the result. With minLength 40, a fetched
	 * 25-character body raises a UserException, and if useAnyCachedOnFailure is set, a long enough
	 * cached entry is returned instead along with an admin warning.
	 */
	public String getCachedFrom(String url, int minLength, Date invalidateDate, boolean useAnyCachedOnFailure) {
		String value = checkCache(url, invalidateDate, minLength);
		if (value != null) {
			if (value.length() >= minLength) {
				return value;
			}
		}

		config("Could not find " + url + " in cache");

		// didn't find it
		try {
			value = get(url);

			if (value == null)
				throw new UserException("Fetched " + url + " was not found", false);

			if (value.length() < minLength)
				throw new UserException("Fetched " + url + " did not have length " + minLength
						+ ". Instead in started with:" + StringUtil.cutOff(value, 40), false);

			try {
				// A failed cache write is only logged, so a successful fetch is still returned.
				putCache(url, value);
			} catch (Throwable e2) {
				Log.severe(e2);
			}
			return value;
		} catch (Throwable e) {

			// Interruptions and Errors skip the cached fallback and propagate unchanged.
			if (ExceptionUtil.isInterupt(e) || e instanceof Error) {
				throw e;
			}

			if (useAnyCachedOnFailure) {
				// Repeats the lookup with no invalidation date, so an entry that the first lookup
				// rejected may still be used.
				String staleValue = checkCache(url, null, minLength);
				if (staleValue != null) {
					if (staleValue.length() >= minLength) {
						ServiceEnv.adminReport("WARNING: Using stale value for " + url + " because of error: "
								+ ExceptionUtil.getMessage(e));
						return staleValue;
					} else {
						Log.severe("How did we save " + url + " with  value with less then length:" + minLength);
					}
				}
			}

			// UserExceptions, and runtime exceptions whose message already names the url, are
			// rethrown as they are; anything else is wrapped with the url and the first 100
			// characters of value.
			if (e instanceof UserException) {
				throw (UserException) e;
			} else if (e instanceof RuntimeException && e.getMessage() != null && e.getMessage().contains(url)) {
				throw (RuntimeException) e;
			} else {
				throw new IllegalStateException("When asking for " + url + " got " + StringUtil.cutOff(value, 100), e);
			}
		}
	}

	public String getCachedToday(String fetch) {
		// Defaults: a value under 3 characters is invalid, and cached data is used if fetching
		// fails.
		return getCachedToday(fetch, 3, true);
	}

	public String getCachedToday(String url, int minLength, boolean useAnyCachedOnFailure) {
		// Uses DateUtil.getYesterday() as the invalidation date for the cache lookup.
		return getCachedFrom(url, minLength, DateUtil.getYesterday(), useAnyCachedOnFailure);
	}

	public String getCachedToday(String fetch, Thread.UncaughtExceptionHandler e) {
		try {
			return getCachedToday(fetch);
		} catch (RuntimeException ex) {
			// Reports the failure to the handler on the current thread and still rethrows it, so
			// the caller sees it too.
			e.uncaughtException(Thread.currentThread(), ex);
			throw ex;
		}
	}

	public Document getDoc(String path) {
		return Jsoup.parse(get(path));
	}

	/**
	 * Might return a cached value, also a stale one when fetching fails
	 */
	public Document getDocWithFallback(String url) {
		// Requires at least 40 characters and allows the cached fallback when fetching fails.
		String value = getCachedFrom(url, 40, new Date(), true);
		return Jsoup.parse(value);
	}

	public File getFile(String url, String dest) {
		// Unlike executeRequest, this path does not rewrite the URI, register the call or retry
		// after a failure.
		prepareClient();
		try {
			File downloaded = client.execute(new HttpGet(url), new FileDownloadResponseHandler(new File(dest), url));

			return downloaded;
		} catch (IOException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	public Document getHtml(String url) {
		return Jsoup.parse(get(url));
	}

	public EyeRecord getRecordCachedToday(String url, int minLength) {
		String value = getCachedToday(url, minLength, true);
		EyeRecord parsed = EyeRecord.load(value);
		return parsed;
	}

	public boolean isUrlCached(String url, Date invalidFrom) {
		// Because this goes through checkCache, a url cached as an error marker throws a
		// UserException instead of returning true.
		String value = checkCache(url, invalidFrom, 0);

		return value != null;
	}

	public String post(String path) {
		HttpPost request = new HttpPost(path);

		return doConnect(request);
	}

	public String post(String path, Map<String, String> args) {
		String uri = computePath(path, args);

		HttpPost post = new HttpPost(uri);

		return doConnect(post);
	}

	public String post(String path, String... params) {
		HttpPost post = new HttpPost(path);

		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();

		for (int i = 0; i < params.length; i = i + 2) {
			postParameters.add(new BasicNameValuePair(params[i], params[i + 1]));
		}

		try {
			post.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw ExceptionUtil.wrap(e);
		}

		return doConnect(post);
	}

	/**
	 * When we close --- dont't recreate
	 */
	public boolean prepareClient() {
		ServiceUtil.checkWait();
		checkForClose();

		// The result is false when the client was just built; executeRequest uses that to avoid
		// retrying failures on a fresh client.
		boolean wasConnected = client != null;

		ensureClient();

		return wasConnected;
	}

	public void putCache(String url, String value) {
		DiskCacheService cache = DiskCacheService.get();
		cache.put(cacheKey, url, value);
	}

	public void putUserExceptionForUrl(String url, String message) {
		// Later cached reads of this url throw UserException(message) instead of fetching.
		putCache(url, EXPECTED_USER_EXCEPTION_ON_GET_KEY + message);
	}

	public void testCreatingClientError() {
		try {
			// Closes the client but leaves the field set, so the next request runs on a closed
			// client and goes through executeRequest's failure handling.
			client.close();
		} catch (IOException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	public void testHelperSaveUrlOn(String url, Date modifiedDate, String content) {
		File file = DiskCacheService.get().put(cacheKey, url, content);
		// Setting the modification time lets tests create cache entries of a chosen age.
		file.setLastModified(modifiedDate.getTime());
	}

	/**
	 * Unregisters the call, then closes the reader, the response and the connection in that order;
	 * close failures are only logged so they never replace the request's own result or exception.
	 */
	protected void closeRequest(HttpRequestBase request, BufferedReader responseBody, CloseableHttpResponse response) {
		HttpRequestRegistry.removeCall();

		try {
			if (responseBody != null)
				responseBody.close();

			if (response != null)
				response.close();

			request.releaseConnection();
		} catch (Throwable e) {
			Log.warning("While closing a call to " + request.getURI(), e);
		}
	}

	@Override
	protected void doClose() {
		super.doClose();
		if (client != null) {
			try {
				client.close();
			} catch (Throwable e) {
				Log.info(e, "control.flow");
			}
			// Cleared even if close threw.
			client = null;
		}
	}

	final protected Object executeRequest(HttpRequestBase request, boolean returnString) {
		return executeRequest(request, returnString, false);
	}

	/**
	 * If returnString is false, returns the bytes instead of a string
	 */
	protected Object executeRequest(HttpRequestBase request, boolean returnString, boolean alreadyTriedReset) {
		// Each attempt replaces the URI with the result of EyeConstants.outside, so a retry
		// applies it again to the already rewritten URI.
		request.setURI(URI.create(EyeConstants.outside(request.getURI().toString())));
		boolean wasConnected = prepareClient();
		// Compared in the failure path to detect that the client was replaced while this request
		// ran.
		int clientHash = client.hashCode();

		BufferedReader responseBody = null;
		CloseableHttpResponse response = null;
		try {
			HttpRequestRegistry.addCall(request);

			response = client.execute(request);

			// This reader exists only so closeRequest can close the stream; the content is read
			// from the entity directly below.
			responseBody = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

			Object content;

			// The body is read before the status check so that error messages can include it.
			if (returnString)
				content = InputStreamUtil.toString(response.getEntity().getContent(), true).trim();
			else
				content = InputStreamUtil.getBytesFromInputStream(response.getEntity().getContent());

			// Only 200 succeeds: 404 and 400 become FileUtil.NotFoundException, and other codes
			// become a RuntimeException that carries the body.
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
				if (statusCode == HttpStatus.SC_NOT_FOUND) {
					throw new FileUtil.NotFoundException(request.getURI() + " not found");
				} else if (statusCode == HttpStatus.SC_BAD_REQUEST) {
					throw new FileUtil.NotFoundException(request.getURI() + " was not accepted:" + content);
				} else {
					throw new RuntimeException("Failed with HTTP error code : " + statusCode + " using "
							+ request.getURI() + ":\n" + content);
				}
			}

			closeRequest(request, responseBody, response);

			return content;
		} catch (Throwable e) {
			closeRequest(request, responseBody, response);

			// Not-found errors, aborted requests and any failure after a non-200 response are
			// thrown without a retry.
			if (e instanceof FileUtil.NotFoundException || e instanceof RequestAbortedException
					|| response != null && response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw ExceptionUtil.wrap(e);
			}

			// Another reset has already replaced the client, so the request is repeated once with
			// the retry flag set.
			if (clientHash != client.hashCode()) {
				Log.info("Resubmitting request as client was already replaced");
				return executeRequest(request, returnString, true);
			}

			// Throws when a retry was already made, or when the client was just built and the
			// message lacks "Connection pool shut down"; otherwise it probes connectivity,
			// discards the client and retries once on a new one.
			if (!wasConnected && !StringUtil.safeContains(e.getMessage(), "Connection pool shut down")
					|| alreadyTriedReset) {
				throw ExceptionUtil.wrap(e);
			} else {
				checkInternetConnection(request, e);
				info("resetting client " + request.getURI() + " because of " + e.getClass().getSimpleName() + ":"
						+ e.getMessage());

				releaseClient();
				return executeRequest(request, returnString, true);
			}
		}
	}

	@Override
	protected void init() {

	}

	private void checkForSavedException(String value) {
		// A null value, meaning a cache miss, passes through.
		if (value != null && value.startsWith(EXPECTED_USER_EXCEPTION_ON_GET_KEY)) {
			throw new UserException(StringUtils.substringAfter(value, EXPECTED_USER_EXCEPTION_ON_GET_KEY), false);
		}
	}

	private void checkInternetConnection(HttpRequestBase request, Throwable e) {
		try {
			// The retry flag is passed as true so the probe itself never resets the client or
			// retries.
			String result = (String) executeRequest(new HttpGet("http://www.yahoo.com"), true, true);

			if (result.length() < 40)
				throw new UserException(
						"Sorry, something has gone wrong with your internet connection or our ability to access it.",
						false);
		} catch (Throwable t) {
			// Other probe failures are ignored, so the caller goes on to reset the client; if the
			// service is closed, an Interupt is thrown instead.
			if (isClosed())
				throw new Interupt(t);

			if (t instanceof UserException)
				throw (UserException) t;
		}
	}

	/**
	 * Appends the args to the path as a URL-encoded query string
	 */
	private String computePath(String path, Map<String, String> args) {
		// Puts "?" before the first pair and "&" before the rest, in map iteration order; a null
		// map returns the path unchanged.
		boolean first = true;

		StringBuilder accum = new StringBuilder();
		accum.append(path);
		if (args != null) {
			for (java.util.Map.Entry<String, String> arg : args.entrySet()) {
				if (first) {
					accum.append("?");
					first = false;
				} else {
					accum.append("&");
				}

				try {
					accum.append(arg.getKey() + "=" + URLEncoder.encode(arg.getValue(), "utf-8"));
				} catch (UnsupportedEncodingException e) {
					throw ExceptionUtil.wrap(e);
				}
			}
		}

		return accum.toString();
	}

	private String doConnect(HttpRequestBase request) {
		return (String) executeRequest(request, true);
	}

	private void ensureClient() {
		if (client == null) {
			// Each new client gets a pooled connection manager, the configured user agent, the
			// standard cookie spec and lax redirects, which also follow redirects of POST
			// requests.
			HttpClientBuilder builder = HttpClientBuilder.create();
			builder.setConnectionManager(new PoolingHttpClientConnectionManager());
			builder.setUserAgent(userAgent);
			builder.setDefaultRequestConfig(RequestConfig.custom()
					.setCookieSpec(CookieSpecs.STANDARD).build());

			builder.setRedirectStrategy(new LaxRedirectStrategy());

			client = builder.build();
		}
	}

	private void releaseClient() {
		if (client != null) {
			try {
				client.close();
			} catch (Throwable e) {
				// Close failures go to the admin report, and the field is still cleared so the
				// next prepareClient builds a new client.
				ServiceEnv.adminReport(e);
			}
			client = null;
		}
	}

	/**
	 * Used by getFile: it checks the status and then streams the body into the target file.
	 */
	static class FileDownloadResponseHandler implements ResponseHandler<File> {
		private final File target;
		private String requestUrl;

		public FileDownloadResponseHandler(File target, String requestUrl) {
			this.target = target;
			this.requestUrl = requestUrl;
		}

		@Override
		public File handleResponse(HttpResponse response) throws ClientProtocolException, IOException {

			int statusCode = response.getStatusLine().getStatusCode();
			// 404 becomes NotFoundException; other non-200 codes read the body into the exception
			// message.
			if (statusCode != HttpStatus.SC_OK) {
				if (statusCode == HttpStatus.SC_NOT_FOUND) {
					throw new FileUtil.NotFoundException(requestUrl + " not found");
				} else {
					String content = InputStreamUtil.toString(response.getEntity().getContent()).trim();
					throw new RuntimeException("Failed with HTTP error code : " + statusCode + " using " + requestUrl
							+ " content " + content);
				}
			}

			InputStream source = response.getEntity().getContent();
			// Commons IO creates missing parent directories and overwrites an existing target
			// file.
			FileUtils.copyInputStreamToFile(source, this.target);
			return this.target;
		}

	}

}
