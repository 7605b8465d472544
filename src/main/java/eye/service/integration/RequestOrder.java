/*
 * Represents one brokerage order request. It is built from a symbol, a Ticker or a held position,
 * and it carries cost estimates, a share count and a lifecycle State. setError, setLimitMessage
 * and setSubmitMessage each set that State and store a message. The buy flag and the sign of the
 * share count together give the order Type. Price and shares stay NaN until they are set.
 */
package eye.service.integration;

import eye.service.stock.AbstractOrder;
import eye.service.stock.EyePosition;
import eye.service.stock.TickerService;
import eye.service.stock.TickerService.Ticker;
import eye.util.ExceptionUtil;
import eye.util.ObjectUtil;

import java.util.Date;

public class RequestOrder extends AbstractOrder {
	public enum State {
		start,
		error,
		submitted,
		done,
		limit
	}

	public enum Type {
		Buy,
		Sell,
		Cover,
		BuyShort
	}

	/**
	 * The field is public, so callers can set it directly; the three message setters move it to
	 * error, limit or submitted.
	 */
	public State state = State.start;
	public String company;
	private String message;
	public double limit;
	private Object contract;
	public boolean duplicate; // is this a dup
	public double estimatePerShare;
	public double estimateTotal;
	public String ticker;
	public Ticker eqTicker;
	public boolean supportLimit;
	public boolean buy = true;
	private Date date = new Date();
	private String portfolio;
	private double price = Double.NaN;
	private double shares = Double.NaN;
	private boolean pending;


	public RequestOrder() {
	}

	/**
	 * Closing an existing position copies its shares and clears buy, so a negative count becomes
	 * Cover and a positive one becomes Sell.
	 */
	public RequestOrder(EyePosition pos) {
		this(pos.getTicker());
		estimatePerShare = pos.getCurPrice();
		setShares(pos.getShares());
		buy = false;
	}
	public RequestOrder(String ticket) {
		this(TickerService.get().getTickerBySymbol(ticket));
	}

	public RequestOrder(Ticker ticker) {
		this.ticker = ticker.getSymbol();
		this.eqTicker = ticker;
		company = ticker.getCompany();
	}

	public static AbstractOrder createMock() {
		RequestOrder request = new RequestOrder();
		request.ticker = "GE";
		request.company = "MOCK GE";
		request.setShares(10);
		return request;
	}

	public void becomePending() {
		pending = true;
	}

	/**
	 * Finds the whole shares that ammount buys at estimatePerShare, truncated and never below 1.
	 * For example, 250 at 30 is 8.33, giving 8, and 20 at 30 is 0.67, raised to 1.
	 */
	public void calcShares(double ammount) {
		assert estimatePerShare!=0;
		double s = (ammount/estimatePerShare);
		setShares(Math.max(1, (int)s));
	}

	/**
	 * The cast is unchecked, so a wrong target type fails with ClassCastException where the caller
	 * assigns the result.
	 */
	public <T> T getContract() {
		return (T) contract;
	}

	@Override
	public Date getDate() {
		return date;
	}

	public String getHandle() {
		return company;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * With buy true and -10 shares this gives BuyShort; with buy false and -10 it gives Cover. NaN
	 * shares count as not short.
	 */
	public Type getOrderType() {
		if (buy) {
			return isShort() ? Type.BuyShort : Type.Buy;
		}
		return isShort() ? Type.Cover : Type.Sell;
	}

	@Override
	public String getPortfolio() {
		return portfolio;
	}

	@Override
	public double getPrice() {
		return price;
	}

	@Override
	public double getShares() {
		return shares;
	}

	/**
	 * Uses the cached Ticker when there is one. Orders from the no-arg constructor or createMock
	 * hold only the symbol, which is looked up on each call.
	 */
	@Override
	public String getTickerId() {
		if (eqTicker!=null)
			return eqTicker.getId();
		return TickerService.get().getTickerBySymbol(ticker).getId();
	}

	public boolean isDone() {
		return state==State.done;
	}

	public boolean isError() {
		return state==State.error;
	}

	public boolean isLimit() {
		return State.limit.equals(state);
	}

	@Override
	public boolean isPending() {
		return pending;
	}

	/**
	 * NaN compares false, so an order with no share count yet is treated as long.
	 */
	public boolean isShort() {
		return getShares()<0;
	}

	public boolean isSubmitted() {
		return state==State.submitted;
	}

	public void setContract(Object obj) {
		contract = obj;
	}

	@Override
	public void setDate(Date str) {
		date = str;
	}

	public void setError(String string) {
		message = string;
		state = State.error;
	}

	public void setLimitMessage(String msg) {
		message = msg;
		state = State.limit;
	}

	@Override
	public void setPortfolio(String port) {
		portfolio = port;
	}

	@Override
	public void setPrice(double price) {

		// The check runs only when assertions are enabled; otherwise any value is stored.
		assert price>0 : "Why are we setting a negative price? "+price+" for "+this;
		this.price = price;
	}
	@Override
	public void setShares(double shares) {
		this.shares = shares;
	}

	public void setSubmitMessage(String msg) {
		message = msg;
		state = State.submitted;
	}
	/**
	 * The id comes from the ticker, so it cannot be assigned.
	 */
	@Override
	public void setTickerId(String tickerId) {
		throw ExceptionUtil.throwUnsupported();
	}
	@Override
	public String toString() {
		StringBuilder sbuf = new StringBuilder();
		sbuf.append(getTicker()+"("+company+")["+getShares()+"] for "+ObjectUtil.format(estimatePerShare)+" price ");
		return sbuf.toString();
	}


}
