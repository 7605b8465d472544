/*
 * Loads one order row from an order table into the inherited price, date, ticker and shares
 * fields, then rebuilds a ClientOrder from those fields when the edit is submitted.
 * updateFromOrderTable must run first, because it stores the row map and sets the orderId and
 * orderType that addOrder copies onto the new order. addOrder checks the inputs for the order's
 * type and returns a message string on the first problem, or null after appending the order to the
 * inherited orders list.
 */
package eye.page.folio;

import eye.page.stock.OrderVodel;
import eye.service.stock.ClientOrder;
import eye.service.stock.OrderType;
import eye.service.stock.TickerService;
import eye.util.DateUtil;
import eye.util.LinkedEyeMap;
import eye.util.NumberUtil;
import eye.vodel.common.TableVodel;

import java.util.ArrayList;
import java.util.Date;

public class UpdateOrderVodel extends OrderVodel {

   /**
    * Set from the row's "order-type" text through OrderType.valueOf, so an unknown name throws
    * instead of leaving this null.
    */
   public OrderType orderType;
   public long orderId;
   private LinkedEyeMap<Object> value;

   @Override
   public String addOrder() {
      ClientOrder myOrder;
      Double price;
      Date date;
      price= this.price.getValue();
      if (price == null) {
         return "Must provide a positive price";
      }

      date= this.date.getValue();
      if (date == null) {
         return "Must provide a valid date";
      }
      // Cash entries carry only an amount and a date, so the ticker and shares checks are skipped.
      if (orderType == OrderType.CASH) {
         myOrder = new ClientOrder(price, date, "Simulator");
         assert myOrder.getDate() != null;
      } else {
         double shares = this.shares.getValue();
         TickerService.Ticker ticker = this.ticker.getTicker();

         // Buys and covers need shares above zero, and sells and shorts need shares below zero.
         // For example, -10 shares passes for SOLD but is rejected for BOUGHT.
         switch (orderType) {
            case BOUGHT:
            case COVERED:
               if (shares <= 0) {
                  return "When buying or covering, must have positive shares";
               }
               if( ticker == null) {
                  return "Requires Company when " +orderType;
               }

               break;
            case SOLD:
            case SHORTED:
               if (shares >= 0) {
                  return "When selling or shorting, must have negative shares";
               }
               if( ticker == null) {
                  return "Requires Company when " +orderType;
               }

               break;
         }

         assert isLive();
         // Types that the switch does not list also reach here, so a missing ticker is still
         // caught for them.
         if( ticker == null) {
            return "Requires Company";
         }

         myOrder = new ClientOrder(ticker.getId(), shares, price, date, "Simulator");

      }
      myOrder.setOrderType(orderType.name());
      // Reuses the id read from the table, so the rebuilt order keeps the identity of the row it
      // came from.
      myOrder.setId(orderId);

      if (orders == null) {
         orders = new ArrayList<>();
      }

      orders.add(myOrder);

      return null;
   }

   /**
    * For a cash row the price field takes the row's "available-change" amount. For other rows the
    * ticker, date, price and shares fields are filled, with shares set last and the only one
    * passed true.
    */
   public void updateFromOrderTable(TableVodel orders) {
      value = (LinkedEyeMap<Object>) orders.getValue();

      orderId = NumberUtil.toLong(getValue("order-id"));
      orderType = OrderType.valueOf((String) getValue("order-type"));

      Date curDate = DateUtil.toDate(getValue("date"));
      if (orderType == OrderType.CASH) {
         price.setValue(NumberUtil.toDouble(getValue("available-change")), false);
         date.setValue(curDate, false);
      } else {
         double curShares = getDouble("shares");
         double curPrice = getDouble("price");
         String tickerId = (String) getValue("ticker-id");

         ticker.setValue(tickerId, false);
         date.setValue(curDate, false);
         price.setValue(curPrice, false);
         shares.setValue(curShares, true);
      }
   }

   private Double getDouble(String key) {
      return NumberUtil.toDouble(getValue(key));
   }

   /**
    * Reads from the row map stored by updateFromOrderTable, so calling this before that method has
    * run fails on the null map.
    */
   private Object getValue(String key) {
      return value.require(key);
   }
}
