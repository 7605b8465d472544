package eye.service.integration;

import eye.client.service.stock.ClientPositionService;
import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.service.stock.EyePosition;
import eye.service.stock.TickerService;
import eye.swing.EyeWorker;
import eye.transfer.DiskCacheService;
import eye.transfer.EyeTable;
import eye.transfer.FetchService;
import eye.transfer.TsvLoader;
import eye.util.DateUtil;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.vodel.service.RenderingService;

import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;

/**
 * Fetches the Interactive Brokers Flex report via the two-step IB Flex Web Service API:
 *
 * <ol>
 *   <li><b>Send request</b> – GET the SendRequest URL with a stored token + query id.
 *       IB returns a {@code ReferenceCode} immediately.</li>
 *   <li><b>Get statement</b> – Poll the GetStatement URL with the reference code until
 *       the report is ready (IB returns error code 1019 while it's still generating).</li>
 * </ol>
 *
 * Both the flex token and the query id are stored in DiskCacheService on first use and
 * reused until the entry is cleared.  The user is only prompted when
 * a value is missing from the cache.
 *
 * Cache keys: {@value #CACHE_PATH} / {@value #TOKEN_KEY} and {@value #QUERY_ID_KEY}
 */
public class IBFlexService extends EyeService {

   static final String CACHE_PATH = "ib-flex";
   static final String TOKEN_KEY  = "flex-token";
   static final String QUERY_ID_KEY = "flex-query-id";

   // IB Flex Web Service endpoints
   private static final String SEND_REQUEST_URL =
         "https://ndcdyn.interactivebrokers.com/AccountManagement/FlexWebService"
         + "/SendRequest?t=%s&q=%s&v=3";
   private static final String GET_STATEMENT_URL =
         "https://ndcdyn.interactivebrokers.com/AccountManagement/FlexWebService"
         + "/GetStatement?q=%s&t=%s&v=3";

   /**
    * A not-ready statement is tried 20 times with 2000 ms sleeps after each one, about 40 seconds
    * of waiting in all.
    */
   private static final int  MAX_POLL_ATTEMPTS   = 20;
   private static final long POLL_INTERVAL_MS    = 2000;

   public IBFlexService() {
      setGlobalService(true);
      useLazyInit = false;
   }

   public static IBFlexService get() {
      return ServiceEnv.get().requireService(IBFlexService.class);
   }

   // -------------------------------------------------------------------------
   // Public API
   // -------------------------------------------------------------------------

   public void addPositionDates() {
      // The report is fetched, with any prompts, before the port name is checked, so a null port
      // name still costs a full fetch.
      String tsv = fetch();
      String portName = IBService.get().getPortName();
      if (portName == null) {
         RenderingService.get().report("Couldn't determine IB portfolio name. Please ensure IB was connected.");
         return;
      }
      assert portName != null;
      // Parse flex-query table
      EyeTable table = TsvLoader.load(tsv, false);

      HashMap<TickerService.Ticker, Date> startTimes = new HashMap<>();
      for (int i = 0; i < table.getRowCount(); i++) {
         String symbol = (String) table.getValueAt(i, 0);
         TickerService.Ticker ticker = TickerService.get().guessTicker(symbol);
         if (ticker==null) {
            Log.warning("IBFlexService: could not find ticker for symbol '" + symbol + "'. Skipping.");
            continue;
         }

         String date = StringUtil.getPrefix((String) table.getValueAt(i, 1));
         Date start = DateUtil.getPure(DateUtil.parseServer(date));
         // Rows whose date does not parse are skipped. Each ticker keeps its earliest pure start
         // date, so several lots resolve to the oldest open.
         if (start != null ) {
            Date existing = startTimes.get(ticker);
            if ((existing == null) || start.before(existing)) {
               startTimes.put(ticker, start);
            }
         }
      }

      ClientPositionService positions = ClientPositionService.get();
      // ready() is called before iterating all positions.
      positions.ready();
      StringBuilder sb = new StringBuilder();
      sb.append("<HTML><h3> Updates to position starts </h3>");
      boolean updatedOne = false;
      for (EyePosition position : positions.all.values()) {
         // Only positions whose brokerage contains the port name, ignoring case, are touched.
         if (!StringUtils.containsIgnoreCase(position.getBrokerage(), portName)) {
            continue;
         }
         TickerService.Ticker ticker = position.getTicker();
         Date start = startTimes.get(ticker);
         if (start != null) {
            // update start date.
            if (start.before(position.start)) {
               start = DateUtil.getPure(start);   // just in case.
               assert DateUtil.isPure(start);
               updatedOne = true;
               sb.append("<br>" + ObjectUtil.format(ticker.toHandle(), position.start, "to", start));
               position.start = start;
            }
         } else {
            Log.warning("IBFlexService: no start time found for ticker '" + ticker.getSymbol() + "'. position is " + position.getBrokerage());
         }
      }
      // Positions are saved only when at least one start changed.
      if (updatedOne) {
         ServiceEnv.report(sb.toString());
         ClientPositionService.get().savePositions(true);
      } else {
         ServiceEnv.report("No position start times needed to be updated.");
      }
   }

   /** Remove the stored token and query id so the user is re-prompted on the next fetch. */
   public void clearCache() {
      // Both entries are cleared, so the next fetch prompts for both values again.
      DiskCacheService.get().clear(CACHE_PATH, QUERY_ID_KEY);
      DiskCacheService.get().clear(CACHE_PATH, TOKEN_KEY);
   }

   /**
    * Fetch the Flex report and return it as a TSV string.
    * The token is taken from the DiskCacheService; if absent the user is prompted.
    *
    * @return the raw TSV content of the Flex report
    * @throws eye.util.UserException if the user cancels or the fetch fails
    */
   public String fetch() {
      // Token and query id are resolved outside the try. Their UserExceptions propagate without
      // the report call below.
      String token   = resolveToken();
      String queryId = resolveQueryId();
      try {
         String referenceCode = sendRequest(token, queryId);
         return pollForStatement(referenceCode, token);
      } catch (Throwable e) {
         RenderingService.get().report(e);
         throw e;
      }

   }

   public void launchAddPositionDates() {
      new EyeWorker() {
         @Override
         protected void doInBackground() {
            IBFlexService.get().addPositionDates();
         }

         @Override
         protected void done() {
            // do nothing
         }
      }.execute();
   }

   @Override
   protected void init() {
      // nothing extra needed
   }

   // -------------------------------------------------------------------------
   // Internal helpers
   // -------------------------------------------------------------------------

   @SuppressWarnings("nls")
   private String askForToken(String prompt) {
      return RenderingService.get().ask(prompt, "");
   }


   /** Parse an IB error XML response and return a human-readable message. */
   private String parseErrorMessage(String xml) {
      Document doc = Jsoup.parse(xml, "", Parser.xmlParser());
      String code = doc.select("ErrorCode").text();
      String message = doc.select("ErrorMessage").text();
      // jsoup text() returns an empty string when nothing matches, so the raw XML becomes the
      // message.
      if (message == null || message.trim().isEmpty()) message = xml;
      return "code=" + code + " message=" + message;
   }

   /** Extract the ReferenceCode from a SendRequest success response. */
   private String parseReferenceCode(String xml) {
      Document doc = Jsoup.parse(xml, "", Parser.xmlParser());
      String status = doc.select("Status").text();
      // Any status other than Success fails, including a missing Status element.
      if (! "Success".equalsIgnoreCase(status)) {
         String errorMessage = doc.select("ErrorMessage").text();
         throw new UserException("IB Flex send-request failed, "
               + "you might need to clear your token and query:" + errorMessage, false);
      }
      String referenceCode = doc.select("ReferenceCode").text();
      if (referenceCode == null || referenceCode.trim().isEmpty()) {
         throw new UserException("IB Flex send-request did not return a "
               + "reference code. Response was:\n" + xml, false);
      }
      return referenceCode.trim();
   }

   /** Return the status/error code string from any IB status XML (non-success). */
   private String parseStatusCode(String xml) {
      Document doc = Jsoup.parse(xml, "", Parser.xmlParser());
      return doc.select("ErrorCode").text();
   }

   /**
    * Poll GET_STATEMENT until the report is ready (no error code 1019) or we exhaust
    * MAX_POLL_ATTEMPTS.
    */
   private String pollForStatement(String referenceCode, String token) {
      // GetStatement takes the reference code as q and the token as t. This is the reverse
      // argument order from SendRequest.
      String url = String.format(GET_STATEMENT_URL, referenceCode, token);

      for (int attempt = 1; attempt <= MAX_POLL_ATTEMPTS; attempt++) {
         Log.info("IBFlexService: polling for statement (attempt " + attempt
               + "/" + MAX_POLL_ATTEMPTS + ")");

         String response = FetchService.get().get(url);
         // A body that does not start with "<" is taken as the TSV report. XML means a status
         // response.
         if (! response.trim().startsWith("<")) {
            return response;  // success
         }
         // still XML -> check error code (1019 means "not ready yet")
         String status = parseStatusCode(response);
         // Only code 1019 keeps polling. Any other code, including an empty one, aborts.
         if (! "1019".equals(status)) {
            // something else went wrong
            String message = parseErrorMessage(response);
            throw new UserException("IB Flex request failed: " + message, false);
         }
         // Also sleeps after the last attempt before giving up.
         sleep(POLL_INTERVAL_MS);
      }
      throw new UserException("IB Flex statement was not ready after "
            + MAX_POLL_ATTEMPTS + " attempts. Please try again later.", false);
   }

   private String resolveQueryId() {
      DiskCacheService cache = DiskCacheService.get();
      String queryId = cache.get(CACHE_PATH, QUERY_ID_KEY, null);
      if (queryId == null || queryId.trim().isEmpty()) {
         // The prompt is prefilled with the cached value, which here is null or blank.
         queryId = RenderingService.get().ask(
               "Please enter your Interactive Brokers Flex id.\n Query should be from Open Positions and have Symbol, Open Date Time", queryId);
         if (queryId == null || queryId.trim().isEmpty()) {
            throw new UserException("An IB Flex query id is required to fetch the report.", false);
         }
         // The query id is stored trimmed and in plain form. The token, by contrast, is stored
         // encrypted.
         cache.put(CACHE_PATH, QUERY_ID_KEY, queryId.trim());
      }
      return queryId.trim();
   }

   private String resolveToken() {
      return resolveToken("Please enter your Interactive Brokers Flex API token:");
   }

   @SuppressWarnings("nls")
   private String resolveToken(String prompt) {
      DiskCacheService cache = DiskCacheService.get();
      // The token is read and written only through the encrypted cache calls.
      String token = cache.getEncrypted(CACHE_PATH, TOKEN_KEY);
      if (token == null || token.trim().isEmpty()) {
         token = askForToken(prompt);
         if (token == null || token.trim().isEmpty()) {
            throw new UserException("An IB Flex API token is required to fetch the report.", false);
         }
         cache.putEncrypted(CACHE_PATH, TOKEN_KEY, token.trim());
      }
      return token.trim();
   }

   @SuppressWarnings("nls")
   private String sendRequest(String token, String queryId) {
      String url = String.format(SEND_REQUEST_URL, token, queryId);
      // Logs only the query id. The URL carries the token.
      Log.info("IBFlexService: sending flex request \u2013 query=" + queryId);

      String response = FetchService.get().get(url);
      return parseReferenceCode(response);
   }

   private void sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         // Restores the interrupt flag. The polling loop carries on regardless.
         Thread.currentThread().interrupt();
      }
   }
}
