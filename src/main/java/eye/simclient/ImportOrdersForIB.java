/*
 * Reads exported CSV text, builds a ClientOrder from each "Order" row of its "Trades" section, and
 * passes the list to the sim brokerage service. importTrades stores the text, cuts out that
 * section, then advances rowIndex so get and getAsDouble read the current row.
 */
package eye.simclient;

import eye.service.integration.SimBrokerageService;
import eye.service.stock.ClientOrder;
import eye.service.stock.StockOrder;
import eye.service.stock.TickerService;
import eye.transfer.EyeTable;
import eye.transfer.TsvLoader;
import eye.util.NumberUtil;
import eye.util.logging.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ImportOrdersForIB {
   private static final SimpleDateFormat DATE_TIME=
         new SimpleDateFormat("yyyy-MM-dd, HH:mm:ss");
   private EyeTable ibImport;
   private int rowIndex;
   private String data;
   
   public double getAsDouble(String key) {
      Object value = get(key);
      return NumberUtil.toDouble(value);
   }
   
   public void importTrades(String data) {
      this.data = data;
      List<StockOrder> orders = new ArrayList<StockOrder>();
      ibImport = getTable("Trades");
      for (rowIndex = 0; rowIndex < ibImport.getRowCount(); rowIndex++) {
         try {
            // Rows with any other discriminator are ignored.
            if ("Order".equals(get("DataDiscriminator"))) {
               StockOrder order = new ClientOrder();
               String tickerText = get("Symbol");
               String dateText = get("Date/Time");
               Date date=DATE_TIME.parse(dateText);
               double quantity = getAsDouble("Quantity");
               double buyingChange = getAsDouble("Basis");
               TickerService.Ticker ticker = TickerService.get().getTickerBySymbol(tickerText);
               order.setTickerId(ticker.getId());
               order.setBuyingPowerChange(buyingChange);
               // Price per share is the absolute basis over quantity, so a basis of -1500 for 10
               // shares gives 150.
               order.setPrice(Math.abs(buyingChange / quantity));
               order.setShares(quantity);
               order.setDate(date);
               computeType(order);
               orders.add(order);
            }
         } catch (Throwable e) {
            Log.severe("Could not parse "+ibImport.toPrettyStringRow(rowIndex, true),e);
         }
      }
      SimBrokerageService.get().importOrders(orders);
   }
   
   @SuppressWarnings("unchecked")
   protected <T> T get(String s) {
      return (T) ibImport.getValueAt(rowIndex, s);
   }
   
   /**
    * "O" is tested first, so a code containing both letters becomes ENTER.
    */
   private void computeType(StockOrder order) {
      String ibType = (String) get("Code");
      if (ibType.contains("O")) {
         order.setType("ENTER");
      } else if (ibType.contains("C")) {
         order.setType("EXIT");
      }
      else {
         throw new IllegalStateException("We do not know how to handle "+ibType);
      }
   }
   
   /**
    * Takes the text from the first line starting with the section name through the end of the last
    * such line, then parses it as CSV.
    */
   private EyeTable getTable(String tableType) {
      tableType = "\n"+tableType;
      int start = data.indexOf(tableType);
      int end = data.lastIndexOf(tableType);
      end = data.indexOf("\n", end+tableType.length());
      // Trim drops the leading newline kept by the search prefix.
      String tableText = data.substring(start,end+1).trim();
      return TsvLoader.loadCsv(tableText);
   }
   
   
}
