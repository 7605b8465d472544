/*
 * Cached broker position of a ticker, with the share count signed (negative meaning short), an
 * average cost, start and optional end dates, and a brokerage label. The current price is
 * transient and starts at -1 until setCurPrice supplies one. Value and percentage gain are derived
 * from it. Equality and hashing use ticker, shares and dates, and validate requires a start date
 * and a type before the position is accepted.
 */
package eye.service.stock;

import eye.util.DateUtil;
import eye.util.Namable;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.PrettyPrintable;
import eye.util.ValidationException;

import java.util.Date;

import javax.persistence.Entity;

@Entity
/**
 * Position information (cached from remote broker)
 */
public class EyePosition implements Namable, PrettyPrintable
{
   private String           tickerId;
   private double           shares;
   public double            avgCost;
   public Date              start;
   // for historical positions
   public Date              end;
   public double            endPrice;
   private String           brokerage;
   /**
    * -1 means no price has been set yet; it is not saved with the position.
    */
   private transient double curPrice       = -1;
   public transient boolean removed;
   private PosType          type;

   /**
    * Sets the stored type from the sign of shares, as getPositionType does without storing it.
    */
   public void becomeEnterType()
   {
      if (isShort())
         type = PosType.SHORTING;
      else
         type = PosType.BOUGHT;
   }

   /** by ticker, shares, start and end dates and brokerage */
   @Override
   public final boolean equals(Object otherObj)
   {
      if (otherObj == null)
         return false;
      EyePosition other = (EyePosition) otherObj;
      // Average cost and current price are left out, so a repriced position is still equal to
      // itself.
      return ObjectUtil.equals(tickerId, other.tickerId) && ObjectUtil.equals(shares, other.shares) && ObjectUtil.equals(start, other.start)
            && ObjectUtil.equals(end, other.end) && ObjectUtil.equals(brokerage, other.brokerage);
   }

   /** value ignoring sign, so short and long positions both count positively. */
   public double getAbsValue()
   {
      return Math.abs(getValue());
   }

   public String getBrokerage()
   {
      return brokerage;
   }

   public double getCurPrice()
   {
      return curPrice;
   }

   public String getHtmlLabel()
   {
      return getTicker().getHtmlLabel() + ":" + avgCost + " current:" + getCurPrice() + " shares:" + getShares();
   }

   @Override
   public String getLabel()
   {
      TickerService.Ticker ticker = getTicker();
      if (ticker == null)
         return "unknown(" + tickerId + ")";
      return ticker.getCompany() + "(" + ticker.getSymbol() + ")";
   }

   @Override
   public String getName()
   {
      return tickerId;
   }

   /**
    * Percentage gain, zero for positions opened today. Long: avgCost 50 and price 55 give 55 / 50
    * - 1 = 0.1, so 10. Short: avgCost 50 and price 45 give (50 - 45) / 50 = 0.1, so 10.
    */
   public double getNetGain()
   {
      if (isToday())
         return 0;
      double stockGain = getCurPrice() / avgCost;
      // correctly handle short gain.
      if (getShares() < 0)
         stockGain = (avgCost - getCurPrice()) / avgCost;
      else
         stockGain -= 1;
      stockGain *= 100;
      return stockGain;
   }

   public PosType getPositionType()
   {
      if (isLong())
         return PosType.BOUGHT;
      else
         return PosType.SHORTING;
   }

   public double getQuantity()
   {
      return Math.abs(getShares());
   }

   public double getShares()
   {
      return shares;
   }

   public TickerService.Ticker getTicker()
   {
      String id = getName();
      assert id != null;
      return TickerService.get().getTickerById(id);
   }

   public double getValue()
   {
      return getShares() * getCurPrice();
   }

   @Override
   public final int hashCode()
   {
      // Uses the share count cut to an int, e.g. 10.7 becomes 10, so positions that are equal
      // always hash alike.
      return tickerId.hashCode() + (int) shares;
   }

   public boolean isLong()
   {
      return shares > 0;
   }

   /** positions opened in the past month are "new" */
   public boolean isNew()
   {
      boolean isNew = !DateUtil.isDaysOlder(start, 30);
      return isNew;
   }

   public boolean isShort()
   {
      return shares < 0;
   }

   /** was this position opened today? */
   public boolean isToday()
   {
      return DateUtil.isToday(start);
   }

   public boolean isVirtual()
   {
      return PositionService.isVirtual(brokerage);
   }

   public void setBrokerage(String brokerage)
   {
      if (brokerage == null)
         throw new IllegalStateException("positions cannot have null brokerages!");
      // The label is interned, so positions share one string instance per brokerage.
      this.brokerage = brokerage.intern();
   }

   /**
    * @return whether the price was changed
    */
   public boolean setCurPrice(double curPrice)
   {
      // Reports whether the value differs by NumberUtil.equal, letting callers skip updates when
      // the price is unchanged.
      boolean changed = !NumberUtil.equal(curPrice, this.curPrice);
      this.curPrice = curPrice;
      return changed;
   }

   public void setShares(double shares)
   {
      assert shares != 0:"shares should not be 0";
      this.shares = shares;
   }

   public void setTicker(String tickerId)
   {
      this.tickerId = tickerId;
   }

   public void setType(PosType type)
   {
      this.type = type;
   }

   @Override
   public void toPrettyString(String prefix, StringBuilder buf)
   {
      buf.append(prefix);
      buf.append(getTicker().getSymbol() + ":" + avgCost + " current:" + getCurPrice() + " pos:" + getShares());
   }

   @Override
   public String toString()
   {
      return "Position " + getLabel() + ":" + getShares();
   }

   public double total()
   {
      return getShares() * curPrice;
   }

   /**
    * Type is set only through setType or becomeEnterType, so one of them must run before this
    * check passes.
    */
   public void validate()
   {
      if (start == null)
         throw new ValidationException("All positions must have a start date!");
      if (type == null)
         throw new ValidationException("All positions must have a type!:" + toPrettyString());
   }
}
