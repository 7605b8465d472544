/*
 * Fetches a stock's latest price as JSON from the EODHD real-time endpoint and reads its "close"
 * field. Delisted and non-primary tickers are rejected before any request is made.
 */
package eye.service.stock;

import eye.service.ConnectionService;
import eye.service.EyeService;
import eye.service.ServiceUtil;
import eye.transfer.EyeData;
import eye.transfer.FetchService;
import eye.util.NumberUtil;
import eye.util.UserException;

/** interface to the EODHD real time price API. Transforms Json back into EyeData. */
public class EodRealTimePriceService extends EyeService
{
   /**
    * When true, getRealTimePrice fails through an assertion, which only happens when assertions
    * are enabled.
    */
   public static boolean THROW_EXCEPTION_ON_PRIMARY = false;

   public EodRealTimePriceService()
   {
      setGlobalService(true);
   }

   public static EodRealTimePriceService get()
   {
      return ServiceUtil.requireService(EodRealTimePriceService.class);
   }

   public double getRealTimePrice(TickerService.Ticker ticker)
   {
      if (ticker.isDelisted() || !ticker.isPrimary())
         throw new UserException("Sorry, we don't have real time price data for " + ticker.toHandle(), true);
      String symbol = ticker.getSymbol();
      if (THROW_EXCEPTION_ON_PRIMARY)
         assert false:" fake exception for " + symbol;
      return getRealtimePrice(symbol);
   }

   /** given a stock symbol,call the web service to get its real time price */
   public double getRealtimePrice(String symbol)
   {
      String results = FetchService.get().get(getPriceUrl(symbol));
      // The JSON reply is parsed with the YAML loader, since JSON is read as YAML here.
      EyeData data = ConnectionService.getYaml().loadData(results);
      Object value;
      assert symbol != null;
      value = data.require("close");
      // An "NA" close means no price is available and becomes a UserException; other values are
      // parsed as doubles.
      if (value.equals("NA"))
         throw new UserException("Cannot get realtime price for " + symbol, true);
      return NumberUtil.parseDouble(value);
   }

   private String getPriceUrl(String symbol)
   {
      return "https://eodhd.com/api/real-time/" + symbol + ".US?api_token=YOUR_API_TOKEN&fmt=json";
   }

   @Override
   protected void init()
   {}
}
