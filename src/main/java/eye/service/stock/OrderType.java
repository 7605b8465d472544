/*
 * Lists transaction kinds: four ticker trades and CASH for deposits and withdrawals. Static
 * helpers test an order's type, and instance methods classify a type or turn it into a verb or a
 * display label.
 */
package eye.service.stock;

/** aka transaction type.
 */
public enum OrderType {
    BOUGHT, SOLD, SHORTED, COVERED, CASH;

    public static boolean isCash(StockOrder order) {
        return CASH == order.getOrderType();
    }

    public static boolean isTicker(StockOrder order){
        // True for every type except CASH. Each is() asserts a non-null type; with assertions
        // disabled, a null type gives false.
        return BOUGHT.is(order) || SOLD.is(order) || SHORTED.is(order) || COVERED.is(order);
    }

    public boolean is(StockOrder stockOrder) {
        assert stockOrder.getOrderType() != null;
        return  this == stockOrder.getOrderType();
    }

    public boolean isBuy(){
        return this == BOUGHT;
    }

    public boolean isCash(){
        return this == CASH;
    }

    public boolean isEnter(){
        return this == BOUGHT || this == SHORTED;
    }

    public boolean isPositive(){
        return this == BOUGHT || this == COVERED;
    }

    public boolean isSell() {
        return this == SOLD;
    }

    /**
     * CASH has no verb, so it throws IllegalStateException.
     */
    public String toFutureTense() {
        switch (this) {
        case BOUGHT : return "buy";
        case SOLD : return "sell";
        case SHORTED : return "short";
        case COVERED : return "cover";
        default: throw new IllegalStateException("Should never get here with " + this);
        }
    }

    /**
     * Non-cash types give their lower-cased name, for example SOLD gives "sold".
     */
    public String toHandle() {
        switch (this) {
        case CASH: return "deposit/withdrawal";
        default: return this.toString().toLowerCase();
        }
    }

}
