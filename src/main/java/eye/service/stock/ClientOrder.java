/*
 * Stock order kept on the client, with persistence annotations on its id and notes. It can be
 * built empty, as a cash movement, from a LinkedEyeMap of stored order fields, or from a ticker,
 * share count and price. Price, shares and buying-power change start as NaN to mean not yet set,
 * and getPriceOrEstimate refuses to work with an unset price.
 */
package eye.service.stock;

import eye.util.LinkedEyeMap;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

public class ClientOrder extends StockOrder
{
   @Id
   @GeneratedValue( strategy = GenerationType.SEQUENCE, generator = "seq")
   public long       id;

   private String    tickerId;
   
   @Column(columnDefinition = "VARCHAR(2000)")
   public String     notes;

   /** A flag to show you have a cash account with this amount in it. */
   private double    buyingPowerChange      = Double.NaN;
   
   public String     orderType;
   private Date      date                   = new Date();
   private String    portfolio;
   /**
    * NaN marks an unset price; getPriceOrEstimate relies on this.
    */
   private double    price                  = Double.NaN;
   private double    shares                 = Double.NaN;
   private boolean   pending;               // pending orders are estimates of what you will get.

   public ClientOrder()
   {}

   public ClientOrder(Date date, String brokerage)
   {
      setDate(date);
      setPortfolio(brokerage);
   }

   /**
    * Cash entries carry only a buying-power amount and the "CASH" order type, with no ticker,
    * shares or price.
    */
   public ClientOrder(double cash, Date date, String brokerage)
   {
      this(date, brokerage);
      setBuyingPowerChange(cash);
      orderType = "CASH";
   }

   /**
    * Reads the stored keys, which must all be present. Pending stays false and buyingPowerChange
    * stays NaN.
    */
   public ClientOrder(LinkedEyeMap<Object> value)
   {
      id = (Long) value.require("order-id");
      orderType = (String) value.require("order-type");
      tickerId = (String) value.require("ticker-id");
      shares = value.requireDouble("shares");
      price = (Double) value.require("price");
      date = (Date) value.require("date");
      portfolio = (String) value.require("portfolio");
   }

   /**
    * Accepts either a ticker id or a symbol, and dates the order now under the "test" portfolio.
    */
   public ClientOrder(String tickerId, double shares, double avgCost)
   {
      this(getTickerId(tickerId), shares, avgCost, new Date(), "test");
   }

   /**
    * The id is looked up and then read back from the ticker, so an unknown id fails here.
    */
   public ClientOrder(String tickerId, double shares, double price, Date date, String brokerage)
   {
      this(date, brokerage);
      TickerService tickerSrv = TickerService.get();
      TickerService.Ticker ticker = tickerSrv.getTickerById(tickerId);
      setTickerId(ticker.getId());
      setShares(shares);
      setPrice(price);
   }

   /**
    * Strings without a "-" are treated as symbols and resolved to an id, e.g. a plain symbol;
    * strings that contain one are passed through unchanged.
    */
   private static String getTickerId(String tickerId)
   {
      if (!tickerId.contains("-"))
         tickerId = TickerService.get().getTickerBySymbol(tickerId).getId();
      return tickerId;
   }

   @Override
   public double getBuyingPowerChange()
   {
      return buyingPowerChange;
   }

   @Override
   public Date getDate()
   {
      return date;
   }

   @Override
   public long getId()
   {
      return id;
   }

   @Override
   public OrderType getOrderType()
   {
      // The stored text is converted with OrderType.valueOf, which throws if it names no constant.
      if (orderType == null)
         return null;
      return OrderType.valueOf(orderType);
   }

   @Override
   public String getPortfolio()
   {
      return portfolio;
   }

   @Override
   public double getPrice()
   {
      return price;
   }

   /** for client order types, just return the price. */
   @Override
   protected double getPriceOrEstimate()
   {
      double price = getPrice();
      if (Double.isNaN(price))
         throw new IllegalStateException("Client cannot estimate prices");
      return price;
   }

   @Override
   public double getShares()
   {
      return shares;
   }

   @Override
   public String getTickerId()
   {
      return tickerId;
   }

   @Override
   public boolean isPending()
   {
      return pending;
   }

   @Override
   public void setBuyingPowerChange(double buyingPowerChange)
   {
      this.buyingPowerChange = buyingPowerChange;
   }

   @Override
   public void setDate(Date date)
   {
      this.date = date;
   }

   @Override
   public void setId(long id)
   {
      this.id = id;
   }

   @Override
   public void setOrderType(String orderType)
   {
      this.orderType = orderType;
   }

   @Override
   public void setPending(boolean pending)
   {
      this.pending = pending;
   }

   @Override
   public void setPortfolio(String port)
   {
      portfolio = port;
   }

   @Override
   public void setPrice(double price)
   {
      // Only checked when assertions are enabled; otherwise any value, including zero, is stored.
      assert price > 0.0:"Why are we setting a negative price? " + price + " for " + this;
      this.price = price;
   }

   @Override
   public void setShares(double shares)
   {
      this.shares = shares;
   }

   @Override
   public void setTickerId(String tickerId)
   {
      this.tickerId = tickerId;
   }
}
