/*
 * Turns XML replies from the Tradier brokerage into orders, account choices, balances, positions
 * and watchlist tickers, using the parse and require helpers inherited from RestXmlService. An
 * order flows through in steps: createBuyOrder or parseSellOrder reads a preview into per-share
 * estimates, parseTradeResult stores the order id returned by Tradier as the contract, and
 * parseBuy or parseSell later finds that id in an orders listing and records a fill through
 * ClientPositionService. Account, position and fill handling all go through getBroker, which
 * caches the current TradierService in the one mutable field.
 */
package eye.service.integration;

import eye.client.service.stock.ClientPositionService;
import eye.service.ServiceEnv;
import eye.service.stock.EyePosition;
import eye.service.stock.TickerService;
import eye.transfer.RestXmlService;
import eye.util.HtmlUtil;
import eye.util.UserException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/** Tradier broker-specific XML format helper methods. */
public class TradierXmlService extends RestXmlService
{
   /**
    * Cached broker, read only through getBroker so it can be refreshed when the brokerage is not
    * live.
    */
   private TradierService  service;
   public static TradierXmlService get()
   {
      return ServiceEnv.get().requireService(TradierXmlService.class);
   }

   /**
    * The preview cost includes commission, so commission is taken off before dividing by quantity:
    * cost 1005, commission 5 and quantity 10 give an estimate of 100 per share. Unknown symbols
    * and any status other than exactly "ok" end in a UserException.
    */
   public RequestOrder createBuyOrder(String pre)
   {
      Element elem = parse(pre, "order");
      String symbol = requireText(elem, "symbol");
      double cost = requireDouble(elem, "cost");
      double commition = requireDouble(elem, "commission");
      double quantity = requireDouble(elem, "quantity");
      cost -= commition;
      RequestOrder order = new RequestOrder();
      order.estimatePerShare = cost / quantity;
      order.ticker = symbol;
      TickerService.Ticker ticker = TickerService.get().getTickerBySymbol(order.ticker);
      if (ticker == null)
         throw new UserException("I'm sorry, Equities Lab does not recognize " + order.ticker, false);
      order.company = ticker.getCompany();
      String status = requireText(elem, "status");
      if (!status.equals("ok"))
         throw new UserException("Tradier had a problem placing this order, status is:" + status, true);
      return order;
   }

   /**
    * Every account number is collected first. The user is asked to pick one only when there are
    * several accounts and the broker has no port name; otherwise the first is used. With no
    * account elements, indexing the first entry throws. If the dialog is cancelled, JOptionPane
    * returns null and that null is passed to setAccount.
    */
   public void parseAccount(String content, TradierService service)
   {
      Elements accounts = parseList(content, "account");
      final String[] accountList = new String[accounts.size()];
      for (int i = 0; i < accounts.size(); i++)
      {
         Element account = accounts.get(i);
         accountList[i] = requireText(account, "account_number");
      }
      String result;
      if (accounts.size() > 1 && service.getPortName() == null)
      {
         result = (String) JOptionPane.showInputDialog(null,
               "Please choose an account", "Tradier Account", 
               JOptionPane.QUESTION_MESSAGE, null // icon
               , accountList, accountList[0]);
      }
      else
      {
         result = accountList[0];
      }
      service.setAccount(result);
   }

   /**
    * The balances element is rendered into HTML table rows by a fresh BalanceParser on each call.
    */
   public String parseBalance(String balanceText)
   {
      Element balances = parse(balanceText, "balances");
      return new BalanceParser().parse(balances);
   }

   /**
    * Requires the order's contract id to have been set by parseTradeResult, since getOrder matches
    * on it. Only "filled", or "pending" in sandbox mode, records a position and returns true.
    * Every other status returns false, so the caller can poll again.
    */
   public boolean parseBuy(RequestOrder order, String orders)
   {
      Element e = getOrder(order, orders);
      String status = requireText(e, "status");
      switch (status)
      {
         case "filled":
            order.setPrice(requireDouble(e, "avg_fill_price"));
            order.setSubmitMessage("Filled buy for " + order.company);
            ClientPositionService.get().buyPosition(order, getBroker().getPosLabel());
            return true;
         case "pending":
            if (getBroker().USE_SANDBOX)
            {
               // A sandbox order that is still pending gets a made-up fill at the estimate plus
               // 1.0, e.g. an estimate of 100 records a price of 101.
               order.setPrice(order.estimatePerShare + 1.0);
               order.setSubmitMessage("Filled (sandbox) buy for " + order.company);
               ClientPositionService.get().buyPosition(order, getBroker().getPosLabel());
               return true;
            }
            else
            {
               return false;
            }
      }
      return false;
   }

   /**
    * Returns the whole text of the error element as the message.
    */
   public String parseError(String content)
   {
      return parse(content, "error").text();
   }

   /**
    * Only accounts that the broker recognises through isAccount are imported; any others in the
    * reply are ignored.
    */
   public void parsePositions(String content)
   {
      Document root = Jsoup.parse(content);
      String accountNum;
      Elements elements = root.getElementsByTag("account");
      for (Element account : elements)
      {
         accountNum = requireText(account, "account_number");
         if (getBroker().isAccount(accountNum))
            parsePositions(account);
      }
   }

   /**
    * Mirrors parseBuy, but a fill closes the position through exitPosition instead of opening one.
    */
   public boolean parseSell(RequestOrder order, String orders)
   {
      Element e = getOrder(order, orders);
      String status = requireText(e, "status");
      switch (status)
      {
         case "filled":
            order.setPrice(requireDouble(e, "avg_fill_price"));
            order.setSubmitMessage("Filled sell for " + order.company);
            ClientPositionService.get().exitPosition(order, getBroker().getPosLabel());
            return true;
         case "pending":
            if (getBroker().USE_SANDBOX)
            {
               order.setPrice(order.estimatePerShare + 1.0);
               order.setSubmitMessage("Filled (sandbox) sell for " + order.company);
               ClientPositionService.get().exitPosition(order, getBroker().getPosLabel());
               return true;
            }
            else
            {
               return false;
            }
      }
      return false;
   }

   /**
    * Sell previews report a negative cost, so absolute values are used. For cost -1005, commission
    * 5 and quantity 10, estimateTotal is 1005 and estimatePerShare is (1005 - 5) / 10 = 100.
    * Unlike createBuyOrder, this fills in an existing order and does not look up the ticker.
    */
   public void parseSellOrder(RequestOrder order, String pre)
   {
      Element elem = parse(pre, "order");
      String symbol = requireText(elem, "symbol");
      double cost = requireDouble(elem, "cost");
      double commition = requireDouble(elem, "commission");
      double quantity = requireDouble(elem, "quantity");
      order.estimateTotal = Math.abs(cost);
      cost = Math.abs(cost) - commition;
      order.estimatePerShare = cost / quantity;
      order.ticker = symbol;
      String status = requireText(elem, "status");
      if (!status.equals("ok"))
         throw new UserException("Tradier had a problem placing this order, status is:" + status, true);
   }

   /**
    * The order id from the trade reply becomes the contract that parseBuy and parseSell later look
    * for.
    */
   public void parseTradeResult(RequestOrder myOrder, String result)
   {
      config("trade result:" + result);
      Element order = parse(result, "order");
      checkStatus(myOrder.company, order);
      int id = requireInt(order, "id");
      myOrder.setContract(id);
   }

   /**
    * Symbols that TickerService does not know are dropped silently, so the list can be shorter
    * than the watchlist.
    */
   public List<TickerService.Ticker> parseWatchlist(String watchlist)
   {
      List<TickerService.Ticker> tickers = new ArrayList();
      Elements symbols = parseList(watchlist, "item");
      for (int i = 0; i < symbols.size(); i++)
      {
         Element symbol = symbols.get(i);
         String value = requireText(symbol, "symbol");
         TickerService.Ticker ticker = TickerService.get().getTickerBySymbol(value);
         if (ticker != null)
            tickers.add(ticker);
      }
      return tickers;
   }

   /**
    * Refetches TradierService whenever nothing is cached or the brokerage is not live; only while
    * live is the cached instance reused.
    */
   TradierService getBroker()
   {
      if (service == null || !BrokerageService.isLive())
      {
         service = TradierService.get();
      }
      return service;
   }

   /**
    * Unlike the preview checks, this status check ignores case.
    */
   private void checkStatus(String company, Element order)
   {
      String status = requireText(order, "status");
      if (!status.equalsIgnoreCase("OK"))
         throw new UserException("Tradier couldn't fufill order for " + company +
               " Status is:" + status, true);
   }

   /**
    * Searches every order under the accounts element and compares its id with the stored contract.
    * If none matches, it throws a UserException instead of returning null.
    */
   private Element getOrder(RequestOrder myOrder, String orders)
   {
      Element ordersElem = parse(orders, "accounts");
      Integer id;
      Elements   elements = ordersElem.getElementsByTag("order");
      for (Element orderElem : elements)
      {
         id = requireInt(orderElem, "id");
         if (myOrder.getContract().equals(id))
            return orderElem;
      }
      throw new UserException("Could not find order " + myOrder + " with id " + myOrder.getContract(), false);
   }

   /**
    * Imports run between startImport and finishImportPositions for the broker's position label.
    * Each position's cost basis is turned into a per-share cost before importPosition is called.
    */
   private void parsePositions(Element account)
   {
      ClientPositionService posService = ClientPositionService.get();
      Elements elements = account.getElementsByTag("position");
      final String accountName = getBroker().getPosLabel();
      posService.startImport(getBroker().getPosLabel());
      posService.startImport(accountName);
      for (Element pos : elements)
      {
         // A cost basis of zero is replaced by 1.0.
         double cost = Math.abs(requireDouble(pos, "cost_basis"));
         if (cost == 0)
            cost = 1.0;
         Date position = requireDate(pos, "date_acquired");
         // Fractional quantities are cut to whole shares, e.g. 10.7 becomes 10.
         int shares = (int) (requireDouble(pos, "quantity"));
         // Per-share cost is the total basis over shares: a basis of 1500 on 10 shares gives 150.
         cost = Math.abs(cost / shares);
         String symbol = requireText(pos, "symbol");
         // Symbols that are not purely letters, such as "BRK.B" or ones containing digits, are
         // skipped.
         if (StringUtils.isAlpha(symbol))
         {
            EyePosition eyePos = posService.importPosition(symbol, shares, cost, accountName);
            if (eyePos != null)
               eyePos.start = position;
         }
      }
      ClientPositionService.get().finishImportPositions(getBroker().getPosLabel());
   }

   /**
    * Keeps the output buffer and the balances element in fields so that emit can append one row
    * per call. Each parse call resets both.
    */
   private class BalanceParser
   {
      StringBuilder     accum;
      Element           balance;

      public String parse(Element balance)
      {
         this.balance = balance;
         accum = new StringBuilder("<table>");
         emit("Total Equity", "total_equity");
         emit("Available Cash", "total_cash");
         // The buying-power row appears only when the reply has that field.
         if (contains(balance, "stock_buying_power"))
            emit("Buying Power", "stock_buying_power");
         return accum.toString();
      }

      private void emit(String title, String key)
      {
         String valueText = requireCash(balance, key);
         HtmlUtil.emitRow(title, accum, "<td align=right>" + valueText + "</td>");
      }
   }
}
