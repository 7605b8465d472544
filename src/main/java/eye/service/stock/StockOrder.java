/*
 * Base class for an order against a portfolio: either a cash movement or a trade in a ticker, with
 * subclasses supplying storage for the id, type, pending flag and buying-power change. The type is
 * either stored directly or derived by setType and inferType from the sign of the shares and the
 * position currently held. setType runs ensureBuyingPower before storing the type, so a missing
 * buying-power change is filled in from quantity and price. validate checks the fields against
 * each other, and the pretty-printing methods render an order as text, with toHtml joining several
 * orders.
 */
package eye.service.stock;

import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.Validatable;
import eye.util.ValidationException;

import java.util.Date;
import java.util.List;
import java.util.Objects;

public abstract class StockOrder extends AbstractOrder implements Validatable 
	{

	public StockOrder() 
		{
		}

	/**
	 * Only sets date and portfolio; the other constructors chain here first.
	 */
	public StockOrder(Date date, String portfolioId) 
		{
		this.setDate(date);
		this.setPortfolio(portfolioId);
		}

	/** Constructor for a cash-only order */
	public StockOrder(double amount, Date date, String portfolio) 
		{
		this(date, portfolio);
		setBuyingPowerChange(amount);
		// The type is stored as the name "CASH", so ensureBuyingPower is not run and the given
		// amount stays as it is.
		setOrderType("CASH");
		}

	/**
	 * Test hook - the date is assumed to be today and the portfolio is "test".
	 */
	public StockOrder(String tickerId, double amount, double price) 
		{
		this(tickerId, amount, price, new Date(), "test");
		}

	public StockOrder(String tickerId, double shares, double price, Date date, String portfolio)
		{
		this(date, portfolio);
		// The stored ticker id comes from the ticker the service returns, not straight from the
		// argument.
		final TickerService tickerSrv = TickerService.get();
		TickerService.Ticker ticker = tickerSrv.getTickerById(tickerId);
	
		this.setTickerId(ticker.getId());
		setShares(shares);
		setPrice(price);
		}

	@Override
	public boolean equals(Object obj)
		{
		// A null argument fails this instanceof test, so equals(null) is false.
		if (!(obj instanceof StockOrder))
			return false;
		StockOrder other = (StockOrder) obj;
		if (other == this)
			return true;
		// Orders without a type never equal another order; only the identity check above can match
		// them.
		if (this.getOrderType() != other.getOrderType() || this.getOrderType() == null)
			return false;
		return Objects.equals(this.getTickerId(), other.getTickerId())
				&& this.getShares() == other.getShares() 
				&& this.getPrice() == other.getPrice()
				&& this.getId() == other.getId();
		}

	public abstract long getId();

	public abstract OrderType getOrderType();

	public boolean isStock() 
		{
		return getOrderType() != OrderType.CASH;
		}

	public boolean isTickerOrder() 
		{
		return OrderType.isTicker(this);
		}

	public abstract void setBuyingPowerChange(double amount);

	public abstract void setOrderType(String type);

	/**
	 * Maps ENTER and EXIT onto a concrete type by the sign of the shares, so shares must be set
	 * first. For example, EXIT with -5 shares gives SOLD and with 5 shares gives COVERED. Any
	 * other text must be an exact OrderType name, or valueOf throws IllegalArgumentException.
	 */
	public void setType(String type)
		{
		OrderType actual;
		if ("ENTER".equals(type))
			{
			if (getShares() > 0)
				actual = OrderType.BOUGHT;
			else
				actual = OrderType.SHORTED;
			}
		else if ("EXIT".equals(type))
			{
			if (getShares() > 0)
				actual = OrderType.COVERED;
			else
				actual = OrderType.SOLD;
			}
		else
			actual = OrderType.valueOf(type);

		// The buying-power change is filled in before the type name is stored.
		ensureBuyingPower(actual);
		setOrderType(actual.name());
		}

	/**
	 * Chooses a type from the current position for this ticker and the sign of the shares, then
	 * applies it through setType. For example, +100 shares against a short position gives COVERED,
	 * and -100 against no position gives SHORTED. Cash orders are left unchanged.
	 */
	public void inferType()
		{
		if (OrderType.isCash(this))
			return;

		EyePosition pos = PositionService.get().getPosition(this.getTickerId());
		boolean addShares = getShares() > 0;
		String type;
		if (pos == null)
			{
			if (addShares)
				type = "BOUGHT";
			else
				type = "SHORTED";
			}

		else if (pos.isLong())
			{
			if (addShares)
				type = "BOUGHT";
			else
				type = "SOLD";
			}
		else
			{
			if (addShares)
				type = "COVERED";
			else
				type = "SHORTED";
			}

		setType(type);
		}

	/** Makes sure buying power is set up */
	public final void ensureBuyingPower()
		{
		ensureBuyingPower(getOrderType());
		}

	public String toHandle()
		{
		return toPrettyString();
		}

	@Override
	public void toPrettyString(String opts, StringBuilder buf)
		{
		OrderType it = this.getOrderType();
		if (isPending())
			buf.append("(Pending) ");

		double avail = getBuyingPowerChange();
		buf.append(toPrettyType()).append(" ");

		// Without a type there is nothing to switch on, so the raw ticker id, shares and
		// buying-power change are printed instead.
		if (it == null)
			{
			buf.append("ticker-id:" + this.getTickerId() + " shares:" + this.getShares() + " available:" + avail);
			return;
			}

		switch (this.getOrderType())
			{
			case CASH:
			{
			String availDesc = NumberUtil.formatCash(avail);
			buf.append(availDesc);
			break;
			}

			case BOUGHT:
			case SOLD:
			case SHORTED:
				buf.append(" ").append(prettyHelper());
				break;

			case COVERED:
				buf.append(" ").append(prettyHelper());
				buf.append(".  Change of " + NumberUtil.formatCash(getBuyingPowerChange()));
				break;

			default:
				throw ExceptionUtil.throwUnsupported(it);
			}
		}

	/**
	 * Pending orders leave out the total and the date. Otherwise the total is price times
	 * quantity, e.g. 10 shares at 25.0 give 250.
	 */
	private String prettyHelper()
		{
		TickerService.Ticker ticker = this.getTicker();
		String label = ticker == null ? "unknown(" + this.getTickerId() + ")" : ticker.toHandle();

		if (isPending())
			return ObjectUtil.format(this.getQuantity()) + " shares of " + label;
		return ObjectUtil.format(this.getQuantity()) + " shares of " + label + " for "
				+ NumberUtil.formatCash(this.getPrice() * this.getQuantity()) + " on "
				+ DateUtil.format(this.getDate());
		}

	@Override
	public abstract boolean isPending();

	public abstract void setPending(boolean pending);

	public abstract void setId(long id);

	public String toPrettyType()
		{
		OrderType it = getOrderType();
		double avail = this.getBuyingPowerChange();

		if (it == null)
			return "Unknown";

		switch (it)
			{
			case CASH:
			{
			// A change of zero or below, NaN included, is shown as Withdraw.
			if (avail > 0)
				return "Deposit";
			else
				return "Withdraw";
			}

			case BOUGHT:
				return "Bought";
			case SOLD:
				return "Sold";
			case SHORTED:
				return "Shorted";

			case COVERED:
				return "Covered";

			default:
				throw ExceptionUtil.throwUnsupported(it);
			}
		}

	@Override
	public String toString()
		{
		return toPrettyString();
		}

	@Override
	public void validate()
		{
		OrderType type = getOrderType();

		if (type == null)
			throw new ValidationException("Order should have type for " + this);

		// Pending ticker orders skip this check. A NaN price fails the !(price > 0) test just as
		// zero does.
		if (OrderType.isTicker(this) && !isPending())
			{
			if (getShares() == 0
					|| getTickerId() == null
					|| !(getPrice() > 0))
				throw new ValidationException("Ticker-based orders must have shares, prices, and tickers:"
						+ this.toPrettyString());
			}

		// Only non-pending orders with no id yet (id of zero or below) must carry a buying-power
		// change; NaN counts as not set.
		if (!isPending() && getId() <= 0 && Double.isNaN(getBuyingPowerChange()))
			throw new ValidationException("You must have a valid change of buying power entry for "
					+ this.toPrettyString());

		if (getDate() == null)
			throw new ValidationException("You must have a date the transaction took place on");

		if (getPortfolio() == null)
			throw new ValidationException("You must have a valid portfolio specified");

		// Buys and covers need a positive share count, sells and shorts a negative one; CASH has
		// no sign rule.
		switch (type)
			{
			case BOUGHT:
			case COVERED:
				if (getShares() <= 0)
					throw new ValidationException("Should not have negative shares "
							+ "when buying and covering: " + this.toPrettyString());
				break;
			case SOLD:
			case SHORTED:
				if (getShares() >= 0)
					throw new ValidationException("Should not have positive shares "
							+ "when selling or shorting: " + this.toPrettyString());
				break;
			default:
				break;
			}
		}

	/**
	 * A positive change is kept as it is; a zero, negative or NaN change is computed again from
	 * the type. For example, BOUGHT with a quantity of 10 at 20 gives -200, and SOLD with the same
	 * numbers gives +200.
	 */
	protected void ensureBuyingPower(OrderType type)
		{
		double buyingPower = getBuyingPowerChange();
		if (buyingPower > 0)
			return;

		switch (type)
			{
			case CASH:
				break;

			case BOUGHT:
				setBuyingPowerChange(getQuantity() * getPriceOrEstimate() * -1);
				break;

			case SHORTED:
				setBuyingPowerChange(getQuantity() * getPriceOrEstimate() * -1);
				break;

			case SOLD:
				setBuyingPowerChange(getQuantity() * getPriceOrEstimate());
				break;

			case COVERED:
				// we sold at a higher price, so we potentially made money
				EyePosition pos = PositionService.get().getPosition(this.getTickerId());
				assert pos != null;
				assert pos.avgCost > 0;
				// The change is the quantity times the gap between average cost and price, e.g. 10
				// × (50 − 40) = 100.
				double gainloss = this.getQuantity() * (pos.avgCost - getPriceOrEstimate());
				setBuyingPowerChange(gainloss);
				break;

			default:
				throw ExceptionUtil.throwUnsupported(type);
			}
		}

	protected abstract double getPriceOrEstimate();

	/**
	 * The first order is prefixed with a line break and each later one with a horizontal rule; an
	 * empty list gives an empty string.
	 */
	public static String toHtml(List<StockOrder> orders)
		{
		StringBuilder accum = new StringBuilder("");
		boolean first = true;
		for (StockOrder order : orders)
			{
			StringBuilder single = new StringBuilder();
			if (first)
				{
				single.append("<br>");
				first = false;
				}
			else
				single.append("<hr>");
			single.append(order.toPrettyString());
			accum.append(single);
			}

		return accum.toString();
		}
	}
