/*
 * Keeps one position per ticker id in the map all, loads positions from an eight-column table and
 * saves them back, and applies stock orders to them. Orders flow from updateFromOrders to
 * updateFromStockOrder to updatePositionFromOrder. That method either creates a position or merges
 * the order into the existing one through assignPositionFromEvent. An order whose portfolio
 * conflicts with the existing position's brokerage is reported and not applied. The map is created
 * lazily, and a null map is treated as empty.
 */
package eye.service.stock;

import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.NamedMap;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.PrettyPrintable;
import eye.util.StringUtil;
import eye.util.UserException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public abstract class PositionService extends EyeService implements PrettyPrintable {

    public static final String TYPE_COL = "position-type";
	public static final String WEIGHT_COL = "weight";
	public static final String VALUE_COL = "Estimated Value"; 
	/**
	 * Used as the brokerage of positions whose order had no portfolio; in the conflict check it
	 * matches any portfolio.
	 */
	public static final String UNKNOWN_BROKERAGE = "unknown";

    public static PositionService get(){
        return ServiceUtil.reqService(PositionService.class);
    }

    /**
     * endType must be a String. Any value other than "still holding" counts as closed, and null
     * throws NullPointerException.
     */
    public static boolean isClosed(Object endType) {
        return !((String) endType).equals("still holding");
    }

    public static boolean isPending(String startType) {
        return StringUtil.safeContains(startType, "pending");
    }

    public static boolean isPositionWatchlist(String label){
        return (label.endsWith(" positions") ||
                isSimulator(label));
    }

    public static boolean isSimulator(String label) {
        return label.equals("Simulator");
    }

    /**
     * Any label without a hyphen counts as virtual.
     */
    public static boolean isVirtual(String label) {
        return !label.contains("-");
    }

	/**
	 * Looked up by ticker id. It stays null until a position is loaded, added or reset.
	 */
	public NamedMap<EyePosition> all;
    protected  boolean hasPositions = false;

    /**
     * Returns null both when the map is unset and when the ticker has no entry.
     */
    public EyePosition getAnyPosition(final String tickerId) {
        if (all != null) {
            EyePosition pos = all.get(tickerId);
            if (pos != null) {
                return pos;
            }
        }
        return null;
	}

    public EyePosition getPosition(final String tickerId) {
        return getAnyPosition(tickerId);
    }

    public final EyePosition getPosition(TickerService.Ticker ticker) {
        return getPosition(ticker.getId());
    }

    /**
     * An unknown symbol throws IllegalStateException, while a known ticker without a position
     * gives null.
     */
    public EyePosition getPositionBySymbol(final String symbol) {
        TickerService.Ticker ticker = TickerService.get().guessTicker(symbol);
        if (ticker == null) throw new IllegalStateException(symbol + " does not exist");
        EyePosition p = getAnyPosition(ticker.getId());
        return p;
    }

    public boolean hasPositions(){
        // Runs the base class's ready() before the flag set by loadPositions is read.
        ready();
        return hasPositions;
    }

    @Override
    public boolean isCritical() {
        return true;
    }

    /** aka load matrix */
    public void loadPositions(final EyeTable positions) {
        // Rows are merged into the existing map, not replacing it. The ticker is read from column
        // 0 and every other field by column name. The first failing row is reported and stops the
        // load, leaving earlier rows added and hasPositions unchanged.
        if (all == null) all = new NamedMap<EyePosition>();
        try {
            for(int i = 0; i < positions.getRowCount(); i++){
                EyePosition pos = new EyePosition();
                pos.setTicker((String)positions.getValueAt(i, 0));
                pos.setShares(positions.getDouble(i, positions.findColumn("shares")));
                pos.avgCost = positions.getDouble(i, positions.findColumn("avgCost"));
                pos.start = (Date) positions.getValueAt(i, "start");
                pos.setBrokerage((String)positions.getValueAt(i, "brokerage"));
                PosType type = PosType.getValue((String) positions.getValueAt(i, "type"));
                pos.setType(type);
                if (positions.containsColumn("endPrice")) {
                    pos.endPrice = (Double) positions.getValueAt(i, "endPrice");
                }
                // A position with zero average cost is reported and not added, so it never reaches
                // the map.
                if(pos.avgCost == 0){ //Divide by 0
                    ServiceEnv.report(pos.getTicker().getLabel() +
                                      " is being ignored as we don't know how to handle a 0 average cost");
                } else {
                    addPosition(pos);
                }
            }
            // Reflects the table's row count, so it is true even when every row was skipped for
            // zero cost.
            hasPositions = positions.getRowCount() > 0;
        } catch (Throwable e) {
           ServiceEnv.adminReport (e);
        }
    }

    public void process(TickerTable table) {
    }

	public void removePosition(String tickerId) {
		all.remove(tickerId);
	}

    public EyePosition requirePositionBySymbol(String symbol) {
        EyePosition p = getPositionBySymbol(symbol);
        // The message ends with the table dump of all current positions.
        if (p == null) throw new UserException("Sorry, don't have " + symbol + toPrettyString(), false);
        return p;
    }

	public void resetPositions() {
		all = new NamedMap<EyePosition>();
    }

	public void setPositions(NamedMap<EyePosition> newPos) {
		all = newPos;
	}

	public int size() {
        if (all == null) return 0;
		return all.getSize();
	}

	public void toPrettyString(String indent, StringBuilder buf) {
		toTable().toPrettyString(indent, buf);
	}

	/** aka save matrix */
	public EyeTable toTable() {
		if (all == null) {
            return createPositionTable();
        }
		ArrayList<EyePosition> positions = new ArrayList<EyePosition>(all.values());
		EyeTable table = createPositionTable();
		Collections.sort(positions, (left, right) -> {
			assert left != null;
			assert right != null;
			assert left.getBrokerage() != null;
			assert right.getBrokerage() != null;
			if(left.getBrokerage().equals(right.getBrokerage())){
				return left.getName().compareTo(right.getName());
			} else {
				return left.getBrokerage().compareTo(right.getBrokerage());
			}
		});

		for(EyePosition pos : positions){
			assert(pos.start != null);
			assert(pos.getBrokerage() != null);
			if(pos.getShares() == 0 ) {
				ServiceEnv.adminReport("How did shares get to 0:" + pos);
				continue;
			}
			table.addRow(
                pos.getName(), pos.getShares(), pos.avgCost,
                pos.start, pos.getBrokerage(), pos.getPositionType().name(),
                pos.endPrice, pos.end);
		}
		return table;
    }

	/** aka loadOrders, attachOrders. */
    public <T> void updateFromOrders(List<? extends StockOrder> orders) {
        final StringBuilder results = new StringBuilder("<HTML>");
        OrderService.visitOrders(orders, new OrderService.OrderVisitor<StringBuilder>(results) {
            public void visit(){
                        results.append("<div>");
                        order.inferType();
                        order.ensureBuyingPower();
                        order.validate();
                        order.toPrettyString("", results);
                        if (order.isStock()) {
                            EyePosition pos = PositionService.this.updateFromStockOrder(order);
                            if (pos.end == null) {
                                results.append(", Holding " + ObjectUtil.format(pos.getShares())
                                        + " shares with an average cost per share of "
                                                + NumberUtil.formatCash(pos.avgCost));
                            }
                        } else {
                            order.toPrettyString("", results);
                        }
                        results.append("</div><br/>");
                        order.validate();
		    }});
    }

	/**
	 * The type is inferred only when missing. Non-stock orders give null and leave positions
	 * unchanged.
	 */
	public EyePosition updateFromStockOrder(StockOrder order) {
        if (order.getOrderType() == null) {
            order.inferType();
        }
        if (! order.isStock()) return null;
        order.ensureBuyingPower();
		return updatePositionFromOrder(order);
	}

    /**
     * The position is put in the map before validate runs, so a failed validation leaves it
     * stored.
     */
    protected void addPosition(final EyePosition pos) {
        if(all == null){
            all = new NamedMap<EyePosition>();
        }
        all.put(pos);
        pos.validate();
    }

    /**
     * Shares are cast to int, so 10.7 becomes 10. A missing portfolio falls back to the unknown
     * brokerage.
     */
    protected EyePosition createPosition(final AbstractOrder eyeOrder) {
        TickerService.Ticker ticker = eyeOrder.getTicker();
        assert eyeOrder.getShares() != 0;
        assert ticker != null : eyeOrder.getCompany() + " should be a known company...";
        EyePosition position = new EyePosition();
        position.setTicker(ticker.getId());
        position.avgCost = eyeOrder.getPrice();
        assert eyeOrder.getPrice() != -1 : eyeOrder + " should not have null price";

        position.setCurPrice(eyeOrder.getPrice());
        position.start = eyeOrder.getDate();
        position.setShares(((int)eyeOrder.getShares()));
		position.becomeEnterType(); // set buy or sell status automatically here...
		if(eyeOrder.getPortfolio() != null)
			position.setBrokerage(eyeOrder.getPortfolio());
		else position.setBrokerage(UNKNOWN_BROKERAGE);
		addPosition(position);
		return position;
	}

    protected EyeTable createPositionTable() {
        EyeTable t = new EyeTable();
        t.addColumn("TickerId", EyeType.String);
        t.addColumn("shares", EyeType.Float);
        t.addColumn("avgCost", EyeType.Float);
        t.addColumn("start", EyeType.DateOnly);
        t.addColumn("brokerage", EyeType.String);
        t.addColumn("type", EyeType.String);
        t.addColumn("endPrice", EyeType.Float);
        t.addColumn("end", EyeType.DateOnly);
        t.setName("positions");
        return t;
    }

    @Override
    protected void init() {};

    /** aka	attachEvent
     *
     * @param order event
     */
    protected EyePosition updatePositionFromOrder(AbstractOrder order) {

		/** check if there is already a position for this stock, if not, create it. */

        EyePosition pos = getAnyPosition(order.getTickerId());
        if (pos == null) {
            pos = createPosition(order);
        }  else {
            // A conflict needs both sides to have a known brokerage that differs. An unknown value
            // on either side lets the order merge into the position.
            if(order.getPortfolio() != null && !UNKNOWN_BROKERAGE.equals(order.getPortfolio()) && !UNKNOWN_BROKERAGE.equals(pos.getBrokerage()) && !pos.getBrokerage().equals(order.getPortfolio())){
                ServiceEnv.get().emergencyReport("A position for " + order.getCompany() + " already exists in " + pos.getBrokerage() + "  so cannot be added to " + order.getPortfolio() +
                        "  \n  as each stock can only be held in one brokerage\n ");
            } else {
                assignPositionFromEvent(pos, order);
            }
        }
        return pos;
	}

    /** aka		adjustPosition
     *
     * @param targetPos    the matrix row
     * @param order        the execution
     */
	private void assignPositionFromEvent(EyePosition targetPos, AbstractOrder order) {
        // With 100 long shares, selling 150 gives diff -50, which switches to a -50 short at the
        // order's price. Covering a -100 short with +100 gives 0: the position leaves the map but
        // still gets an end price and date, and the caller receives it.
        double diff = order.getShares() + targetPos.getShares();
        boolean switched = ((diff < 0) == targetPos.isLong());
        if (diff == 0) {
            removePosition(order.getTickerId());
            targetPos.endPrice = order.getPrice();
            targetPos.end = order.getDate();
        } else if (switched) { //switch long/short.
            targetPos.avgCost = order.getPrice();
            targetPos.start = order.getDate();
            targetPos.setShares(diff);
        } else {// Just simple average.
            double totalShares = order.getShares() + targetPos.getShares();
            // Adding to the same side updates the average. For example, 100 shares at 10 plus a
            // buy costing 600 for 50 shares gives (1000 + 600) / 150 ≈ 10.67. Reducing a position
            // keeps the old average.
            if (targetPos.isShort() == order.isSelling()) { // if add to position, update avgcost.
                double totalBasis = Math.abs(targetPos.avgCost * targetPos.getShares());
                totalBasis += Math.abs(order.getBuyingPowerChange());
                double avgCost = Math.abs(totalBasis / totalShares);
                targetPos.avgCost = avgCost;
            }
            targetPos.setShares(totalShares);
        }
	}

}
