/*
 * Moves trades between the simulated brokerage and tab-separated files. exportTrades turns the
 * orders on the current portfolio page into a table of company, symbol, date, quantity and
 * absolute value, and saves it to a file the user picks. The static importTrades checks the
 * brokerage connection and loads the chosen file. It then parses the file in a PageWorker through
 * the instance importTrades, which reads the columns and collects orders. Those orders update
 * client positions and are then imported into the simulated brokerage.
 */
package eye.simclient;

import eye.client.service.stock.ClientPositionService;
import eye.page.folio.PortfolioPage;
import eye.service.ServiceEnv;
import eye.service.integration.SimBrokerageService;
import eye.service.stock.ClientOrder;
import eye.service.stock.StockOrder;
import eye.service.stock.TickerService;
import eye.swing.PageWorker;
import eye.swing.S;
import eye.transfer.EyeTable;
import eye.transfer.TsvLoader;
import eye.util.FileUtil;
import eye.util.NumberUtil;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.vodel.page.Env;

import java.awt.Component;
import java.awt.HeadlessException;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

public class ImportOrdersForTsv {
   private EyeTable tsvImport;
   private int rowIndex;
   
   public static void exportTrades() {
      PortfolioPage page = (PortfolioPage) Env.getPage();
      EyeTable accum = new EyeTable();
      // These column names differ from the "Price" alternative that the import accepts; the export
      // always writes Value.
      accum.addColumns("Company:String,Symbol:String,Date:Date, Quantity:Float,Value:Float");
      EyeTable source = page.orders.getTable();
      for (int rowIdx = 0; rowIdx < source.getRowCount(); rowIdx++) {
         TickerService.Ticker ticker=TickerService.get().getTickerById((String)source.getValueAt(rowIdx, "ticker-id"));
         // Orders whose ticker id no longer resolves are left out of the export.
         if (ticker != null) {         
            Date date = (Date) source.getValueAt(rowIdx, "date");
            double quantity=(Double)source.getValueAt(rowIdx, "shares");
            double value=(Double)source.getValueAt(rowIdx, "price");
            // Value is the absolute trade amount, e.g. price 20 times -5 shares gives 100, so
            // sells are exported as positive values.
            value *= quantity;
            value = Math.abs(value);
            accum.addRow(ticker.getCompany(),ticker.getSymbol(),date,quantity,value);
         }
      }
      JFileChooser chooser = new JFileChooser() {
         protected JDialog createDialog(Component parent) throws HeadlessException {
            JDialog dialog = super.createDialog(parent);
            dialog.setTitle("Export to tsv file");
            return dialog;
         }
      };
      int result = chooser.showDialog(S.root, "Export");
      if (result == JFileChooser.APPROVE_OPTION) {
         File exportTo=chooser.getSelectedFile();
         FileUtil.save(exportTo, accum.ensureRawData());
      }
   }

   public static void importTrades() {
      // Importing needs a live brokerage connection, because the orders are handed to
      // SimBrokerageService and labelled with its position label.
      if (! SimBrokerageService.get().isConnected()) {
         ServiceEnv.report("Can only import trades when contected to brokerage");
         return;
      }
      JFileChooser chooser = new JFileChooser() {
         protected JDialog createDialog(Component parent) throws HeadlessException {
            JDialog dialog = super.createDialog(parent);
            dialog.setTitle("Export to Excel file");
            return dialog;
         }
      };
      int result = chooser.showDialog(S.root, "Import");
      if (result == JFileChooser.APPROVE_OPTION) {
         String path = chooser.getSelectedFile().getAbsolutePath();
         File file = new File(path);
         if (! file.exists()) {
            throw new UserException(path + " does not represent a real file", true);
         }
         // The file is read on the calling thread; only parsing and order import run in the
         // background worker.
         final String data=FileUtil.load(file);
         new PageWorker() {
            @Override
            protected void doInBackground() {
               new ImportOrdersForTsv().importTrades(data);
            }

            @Override
            protected void done() {
               // The page is reloaded only if a portfolio page is still showing when the import
               // ends.
               if (Env.getPage() instanceof PortfolioPage) {
                  Env.getPage().reload(false);
               }
            }
         };
      }
   }

   public double getAsDouble(String key) {
      Object value= get(key);
      return NumberUtil.toDouble(value);
   }

   public void importTrades(String data) {
      tsvImport = TsvLoader.load(data, false);
      List<StockOrder> orders = new ArrayList<StockOrder>();
      SimBrokerageService sim=SimBrokerageService.get();

      // When both Value and Price columns exist, Value is used.
      boolean useValue = tsvImport.containsColumn("Value");
      if (! useValue && ! tsvImport.containsColumn("Price")) {
         throw new UserException("Import must contain the columns Symbol, Date, Quantity, and either Value or Price",true);
      }
      for (rowIndex = 0; rowIndex < tsvImport.getRowCount(); rowIndex++) {
         try {
            // The order is added to the list only after every field is set, so a row that throws
            // is reported and left out while later rows still import.
            StockOrder order = new ClientOrder();
            order.setPortfolio(sim.getPosLabel());
            String symbol = (String) get("Symbol");
            if (StringUtil.isEmpty(symbol)) {
               throw new UserException("Cannot have an empty ticker", true);
            }
            Date date = tsvImport.getDate(rowIndex, "Date");
            double quantity = getAsDouble("Quantity");
            // The symbol is resolved as of the trade date, and a null result stops this row with a
            // user-facing message.
            TickerService.Ticker ticker = TickerService.get().requireTickerOnDate(symbol, date);
            if (ticker == null) {
               throw new UserException("Could not parse symbol " + symbol, true);
            }
            order.setTickerId(ticker.getId());
            order.setShares(quantity);
            order.setDate(date);
            if (useValue) {
               double buyingChange = getAsDouble("Value");
               // Price per share is derived from the total, e.g. Value 300 with Quantity -3 gives
               // 100, with the sign dropped.
               order.setPrice(Math.abs(buyingChange / quantity));
            }
            else {
               double price = getAsDouble("Price");
               order.setPrice(price);
            }
            orders.add(order);
         } catch (Throwable e) {
            ServiceEnv.report(e);
         }
      }
      // Positions are updated from the parsed orders before the same list is imported into the
      // simulated brokerage.
      ClientPositionService.get().updateFromOrders(orders);
      SimBrokerageService.get().importOrders(orders);
   }
   
   @SuppressWarnings("unchecked")
   protected <T> T get(String s) {
      // Reads the cell in column s of the row that rowIndex points at; the caller's expected type
      // decides the cast.
      return (T) tsvImport.getValueAt(rowIndex, s);
   }
   
}
