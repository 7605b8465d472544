/*
 * Converts stock orders to and from rows of an order table and builds mock orders for tests.
 * Writing goes through addRow, which puts nine values in the column order fixed by
 * createOrderTable. Reading goes through visitRow, which takes the same nine values back by
 * position and hands them to an OrderVisitor. The visitor rebuilds a StockOrder and then calls its
 * own visit(), where each subclass collects its result, so createOrderTable, addRow and visitRow
 * must be changed together. Shared state is the per-instance fakeIdIndex and the static
 * upCountingDate.
 */
package eye.service.stock;

import eye.service.EyeService;
import eye.service.ServiceUtil;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.DateUtil;
import eye.util.UserException;
import eye.util.logging.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrderService extends EyeService {
    public static int INIT_CASH = 1000000;
    /**
     * Static, so it is shared by every instance; createMock moves it forward one day per call, so
     * each mock gets a later date than the one before.
     */
    private static Date upCountingDate = new Date("2/2/2000");

    public static EyeTable createCourseOverviewTable() {
        EyeTable t = new EyeTable("course-overview");
        t.addColumn("email", EyeType.String);
        t.addColumn("Student ID", EyeType.String);
        t.addColumn("portfolio", EyeType.String);
        t.addColumn("number of trades", EyeType.Integer);
        t.addColumn("grade", EyeType.Percent);
        t.addColumn("id", EyeType.Long);
        t.addColumn("outlawed stocks", EyeType.pickFilter);
        return t;
    }

    /**
     * Column positions matter: visitRow reads cells by index and addRow writes its array in this
     * exact order. The labels set below change only the displayed names, not the keys that
     * findColumn looks up.
     */
    public static EyeTable createOrderTable() {
        EyeTable t = new EyeTable();
        t.addColumn("order-id", EyeType.Long);
        t.addColumn("order-type", EyeType.String);
        t.addColumn("ticker-id", EyeType.String);
        t.addColumn("shares", EyeType.Float);
        t.addColumn("price", EyeType.Float);
        t.addColumn("date", EyeType.DateOnly);
        t.addColumn("portfolio", EyeType.String);
        t.addColumn("available-change", EyeType.Float);
        t.addColumn("is-pending", EyeType.Boolean);
        t.setLabel(t.findColumn("ticker-id"), "Company");
        t.setLabel(t.findColumn("order-type"), "Action");
        t.setName("orders");
        return t;
    }

    public static EyeTable createOverviewTable() {
        EyeTable t = new EyeTable("overview");
        t.addColumn("Name", EyeType.String);
        t.addColumn("Members", EyeType.StringList);
        t.addColumn("Buying Power", EyeType.Price);
        return t;
    }

    public static OrderService get() {
        return ServiceUtil.reqService(OrderService.class);
    }

    /**
     * A row that fails a cast, or whose visitor throws, is logged and skipped, so the result holds
     * only the rows that succeeded. An empty table returns the visitor's initial result unchanged.
     */
    public static <T> T visitOrders(EyeTable t, OrderVisitor<T> orderVisitor) {
        for (int rowIndex=0; rowIndex<t.getRowCount(); rowIndex++) {
            try {
                visitRow(t, orderVisitor, rowIndex);
            } catch (Throwable e) {
                Log.severe(e); // keep rolling on localized issues
            }
        }
        return orderVisitor.result;
    }

    /**
     * Unlike the table overload, nothing is caught here: the first failing visit stops the loop.
     * The visitor's row field is not updated.
     */
    public static <T> T visitOrders(List <? extends StockOrder> orders, OrderVisitor<T> orderVisitor) {
        for (StockOrder order : orders) {
            orderVisitor.order = order;
            orderVisitor.visit ();
        }
        return orderVisitor.result;
    }

    /**
     * Cells are read by position, and the casts assume Long, String, Double, Date, String, Double
     * and Boolean in that order. A null in a boxed numeric or Boolean cell throws on unboxing.
     */
    protected static <T> void visitRow(EyeTable t, OrderVisitor<T> orderVisitor, int row) {
        int col = 0;
        long id = (Long) t.get(row, col++);
        String eventType = (String) t.get(row, col++);
        String tickerId = (String) t.get(row, col++);
        double shares = (Double) t.get(row, col++);
        double price = t.getDouble(row, col++);
        Date date = t.getDate(row, col++);
        String portfolio = (String) t.getValueAt(row, col++);
        double paid = (Double) t.get(row, col++);
        boolean isEstimate = (Boolean) t.get(row, col++);
        // Set before visiting so that visit() can tell which table row the rebuilt order came
        // from.
        orderVisitor.row = row;
        orderVisitor.visit (id, eventType, tickerId, shares, price, date, portfolio, paid, isEstimate);
    }

    /**
     * Counts down from -1, so orders without an id get -1, -2 and so on. The visitor treats any id
     * <= 0 as meaning no real id.
     */
    private long fakeIdIndex = -1; // next negative id for orders without one

    public OrderService() {
        super.setGlobalService (true);
    }

    /**
     * The order is validated before its row is built, so an invalid order never reaches the table.
     * Every Throwable is logged and swallowed, so callers cannot tell that an order was skipped.
     * An id of 0 or below is replaced by the next fake id.
     */
    public void addRow(EyeTable t, StockOrder order) {
        try {
            order.validate();
            long id;
            if (order.getId() <= 0)
                id = fakeIdIndex--;
            else
                id = order.getId();
            // The element order must match the columns of createOrderTable.
            Object[] row  = new Object[] {
                    id,
                    order.getOrderType().name(),
                    order.getTickerId(), order.getShares(), order.getPrice(),
                    order.getDate(), order.getPortfolio(),
                    order.getBuyingPowerChange(),
                    order.isPending()
            };
            t.addRow(row);
        } catch (Throwable e) {
            // A UserException is logged with its message only; any other error is logged together
            // with the exception.
            if (e instanceof UserException) {
                Log.severe("Skipping order because " + e.getMessage() + " for " + order.toPrettyString());
            } else {
                Log.severe ("Skipping order, as it has an error  " + order.toPrettyString(), e);
            }
        }
    }

    /**
     * Price is the absolute value of twice the shares, so shares of -5 give a price of 10. The
     * ticker symbol is resolved to an id through TickerService.
     */
    public StockOrder createMock(String ticker, double shares) {
        String tickerId = TickerService.get().getTickerBySymbol(ticker).getId();
        double price = Math.abs(shares * 2);
        StockOrder result = new ClientOrder();
        result.setTickerId(tickerId);
        result.setPrice(price);
        result.setShares(shares);
        result.setDate (upCountingDate);
        result.setPortfolio ("test portfolio");
        // Called only after ticker, shares, price and date are in place.
        result.inferType();
        upCountingDate = DateUtil.addDays (upCountingDate, 1);
        return result;
    }

    /**
     * Arguments come in pairs of ticker and number, so ("X", 10, "X", -4) yields two mocks. An odd
     * count throws ArrayIndexOutOfBoundsException, and wrong argument types throw
     * ClassCastException.
     */
    public List<StockOrder> createMocks(Object... content) {
        List<StockOrder> accum = new ArrayList<StockOrder> ();
        for (int i=0; i<content.length; i+=2) {
            String ticker = (String) content[i];
            double shares = ((Number) content[i+1]).doubleValue();
            accum.add (createMock(ticker, shares));
        }
        return accum;
    }

    public StockOrder createOrder() {
        return new ClientOrder();
    }

    /**
     * No lookup happens here: this is a fresh order carrying only the given id.
     */
    public StockOrder ensureOrder(long orderId) {
        StockOrder result = createOrder();
        result.setId(orderId);
        return result;
    }

    public List<StockOrder> getOrders(EyeTable orderTable) {
        // visit(long, ...) builds a new order for each row, so every list entry is a separate
        // object.
        OrderVisitor<ArrayList> orderV = new OrderVisitor<ArrayList>() {
            {
                result = new ArrayList<>();
            }

            public void visit () { ((ArrayList) result).add(order); }
        };
        return visitOrders(orderTable, orderV);
    }

    /**
     * Rows are added through the service registered with ServiceUtil rather than this instance, so
     * fake ids come from that instance's counter.
     */
    public EyeTable getOrderTable(final List<? extends StockOrder> orderList) {
        final OrderService orderSrv = OrderService.get();
        EyeTable accum = createOrderTable();
        for (StockOrder order : orderList) {
             try {
                     orderSrv.addRow(accum, order);
             } catch (Throwable e) {
                 Log.warning(e);
             }
        }
        return accum;
    }

    /**
     * Resolves the id to a row, then to a row index, and rebuilds only that row. A missing id
     * throws UserException, and errors inside visitRow propagate instead of being logged.
     */
    public StockOrder getStockOrder (Object orderId, EyeTable orderTable) {
        Object[] row = orderTable.getRowById(orderId);
        if (row == null) throw new UserException("Missing Row with id " + orderId, false);
        int rowId = orderTable.getRowIndex(row);
        OrderVisitor<StockOrder> orderV = new OrderVisitor<StockOrder>() {
            public void visit () { result = order; }};
        visitRow(orderTable, orderV, rowId);
        return orderV.result;
    }

    public String toHandle(Object orderId, EyeTable t) {
        StockOrder order = getStockOrder(orderId, t);
        return order.toPrettyString();
    }

    /**
     * Gives the same list as getOrders: rows that fail are logged and left out.
     */
    public List<StockOrder> toList (EyeTable orders) {
        return visitOrders(orders, new OrderVisitor<ArrayList<StockOrder>> () {
            {
                result = new ArrayList<>();
            }

            public void visit () { ((ArrayList) result).add(order); order = OrderService.this.createOrder();}
        });
    }

    public EyeRecord toRecord(final List<? extends StockOrder> orderList) {
        EyeTable eventTable = getOrderTable(orderList);
        return new EyeRecord(eventTable);
    }

    /**
     * Uses this instance's addRow, so fake ids come from this instance's own counter.
     */
    public EyeTable toTable(List<? extends StockOrder> orders) {
        EyeTable result = createOrderTable();
        for (StockOrder ord : orders) {
            addRow(result, ord);
        }
        return result;
    }

    /**
     * Subclasses implement visit(), which reads order and row and writes result. The no-argument
     * constructor binds to the globally registered service, and the T constructor seeds result
     * with a starting value.
     */
    public static abstract class OrderVisitor<T> {
        protected int row;
        protected T result;
        protected StockOrder order;
        protected OrderService service;
        public OrderVisitor(){
            this(OrderService.get());
        }
        public OrderVisitor(OrderService os){
            service = os;
        }
        public OrderVisitor(T result){
            this();
            this.result = result;
        }

        public T getResult(){
            return result;
        }
        public abstract void visit();

        /**
         * A positive id goes through ensureOrder; a fake id of 0 or below gets a new order, so
         * fake ids are not carried back. Ticker, shares and price are applied only to ticker
         * orders, so a cash row keeps none of them. Price is skipped for pending rows, so an
         * estimated price is not stored as a real one.
         */
        public void visit(long id, String eventType, String tickerId, double shares, double price, Date date, String portfolio, double paid, boolean isEstimate) {
            if (id > 0) {
                order = service.ensureOrder(id);
            } else {
                order = service.createOrder();
            }
            // Set before the isTickerOrder check that follows.
            order.setOrderType(eventType);
            if (order.isTickerOrder()) {
                order.setTickerId(tickerId);
                order.setShares(shares);
                if (! isEstimate) order.setPrice(price);
            }
            order.setDate(date);
            order.setPortfolio(portfolio);
            order.setBuyingPowerChange(paid);
            order.setPending(isEstimate);
            visit();
        }
    }

    @Override
    protected void init() {};
}
