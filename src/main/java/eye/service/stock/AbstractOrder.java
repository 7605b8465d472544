/*
 * Base class for stock orders and their trade labels. Subclasses supply storage for date,
 * portfolio, price, shares, ticker id and pending state. Everything else here is derived from the
 * sign of the share count: positive means a buy or long order, negative a sell or short one, and
 * zero a dividend.
 */
package eye.service.stock;

import eye.util.DateUtil;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.PrettyPrintable;

import java.util.Date;

public abstract class AbstractOrder implements PrettyPrintable
{
   public enum Type
   {
      BUY, SELL, DIVIDEND
   }

   /** label for the button that enters a trade */
   public String emitEnterButton()
   {
      if (isLong())
         return "Buy ";
      else
         return "Short ";
   }

   /** label for the button that exits a trade, either pending or exiting */
   public String emitExitButton()
   {
      if (isPending())
      {
         if (isLong())
            return "Estimated Sell for ";
         else
            return "Estimated Cover for ";
      }
      else if (isLong())
         return "Sell ";
      else
         return "Cover ";
   }

   /** label reporting that an exit actually happened. */
   public String emitExited()
   {
      if (isLong())
         return "Sold ";
      else
         return "Covered ";
   }

   /**
    * Signed cash effect: -10 shares at price 5 gives -50.
    */
   public double getBuyingPowerChange()
   {
      return getShares() * getPrice();
   }

   abstract public Date getDate();

   public String getCompany()
   {
      return getTicker().getCompany();
   }

   abstract public String getPortfolio();

   abstract public double getPrice();

   abstract public double getShares();

   /**
    * Returns null when no ticker id is set; otherwise the id is resolved through TickerService on
    * every call.
    */
   public TickerService.Ticker getTicker()
   {
      if (getTickerId() == null)
         return null;
      return TickerService.get().getTickerById(getTickerId());
   }

   abstract public String getTickerId();

   /**
    * Zero shares counts as DIVIDEND before the sign is tested, so a zero-share order is neither
    * BUY nor SELL.
    */
   public Type getType()
   {
      double shares = getShares();
      if (shares == 0.0)
         return Type.DIVIDEND;
      if (shares < 0.0)
         return Type.SELL;
      else
         return Type.BUY;
   }

   /**
    * Unsigned, unlike getBuyingPowerChange: -10 shares at price 5 gives 50.
    */
   public double getValue()
   {
      return getQuantity() * getPrice();
   }

   /** true when the share count is positive */
   public boolean isLong()
   {
      return getShares() > 0;
   }

   abstract public boolean isPending();

   /** true when the share count is negative */
   public boolean isSelling()
   {
      return getShares() < 0;
   }

   public double getQuantity()
   {
      return Math.abs(getShares());
   }

   abstract public void setDate(Date date);

   abstract public void setPortfolio(String brokerage);

   abstract public void setPrice(double value);

   abstract public void setShares(double shares);

   abstract public void setTickerId(String ticker);

   @Override
   public void toPrettyString(String prefix, StringBuilder buf)
   {
      // Prints "Sold" for negative share counts and "Bought" otherwise, with the share count as an
      // absolute value. It needs a ticker and a date to be set.
      if (getShares() < 0)
         buf.append("Sold ");
      else
         buf.append("Bought ");
      buf.append(ObjectUtil.format(Math.abs(getShares())) + " shares of " + getTicker().toHandle() + " for "
            + NumberUtil.formatCash(getPrice()) + " on " + DateUtil.format(getDate()));
   }
}
