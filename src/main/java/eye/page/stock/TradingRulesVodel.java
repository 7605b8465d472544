/*
 * Holds the fields of a backtest's trading rules: references for rebalance, trading model, stop
 * loss and stop gain, a trading-cost percentage, max holdings, fake tickers and benchmarks. The
 * constructor creates and configures each field, and toHtml renders a subset of them.
 */
package eye.page.stock;

import eye.transfer.EyeType;
import eye.vodel.FieldVodel;
import eye.vodel.Vodel;
import eye.vodel.common.DoubleVodel;
import eye.vodel.common.IntBoxVodel;
import eye.vodel.common.IntVodel;

public class TradingRulesVodel extends Vodel {

    public RefVodel rebalance;

    public RefVodel stopLoss;

    public RefVodel stopGain;

    public IntVodel maxHoldings;

    public DoubleVodel tradingCost;

    public RefVodel tradingModel;

    public TickerListVodel benchmarks;
    public FakeTickersVodel fakeTickers;

    public TradingRulesVodel() {

        rebalance = add(new RefVodel("ref-rebalance", "Rebalance"));
        rebalance.setInstructions("How often should you buy/sell stocks during backtesting");
        // Rebalance is marked supressClear, unlike the other references.
        rebalance.supressClear = true;

        // Starts at 0.0 and is shown as a percent.
        tradingCost = add(new DoubleVodel("trading-cost", "Trading Cost", 0.0));
        tradingCost.percent = true;
        tradingCost.setLabel("Trading Costs: ");
        tradingCost.setToolTip("<HTML><body width=300>Indicates the % spread between the bid and the ask. On average "
                + "trading costs are about .05% for high volume stocks and .15% for low volume stocks. ");
        tradingCost.setInstructions("% lost when you buy or sell");

        tradingCost.labelPos = FieldVodel.LabelPos.West;

        tradingModel = add(new RefVodel("tradingModel", EyeType.tradingModel));
        tradingModel.setInstructions("Apply a trading model that the stock must pass");

        stopLoss = add(new RefVodel("ref-stop_loss", "Stop Loss"));
        stopLoss.setInstructions("<HTML>Assumes the position was sold if it drops below its stop price. <br> "
                + "<font color=red> Note: For shorts, use a Stop Gain term to avoid "
                + "losses. ");

        stopGain = add(new RefVodel("ref-stop_gain", "Stop Gain"));
        stopGain.setInstructions("<HTML>Assumes the position was sold if it rises above its stop price. "
                + "Note: For shorts, use a Stop Loss term to lock in gains.");

        // Starts null with nullValue 0, which the instructions describe as no maximum.
        maxHoldings = add(new IntBoxVodel());
        maxHoldings.setName("max-holdings");
        maxHoldings.setLabel("Max Holdings");
        maxHoldings.labelPos = FieldVodel.LabelPos.Section;

        maxHoldings.setDefaultContent("Add max");

        maxHoldings.setValue(null, false);
        maxHoldings.setInstructions(
                "<HTML><body>The maximum number of stocks allowed at a given time. <br>Use 0 to indicate no maximum "
                + "<br>You must also create an <b> order_by </b> tab.");
        maxHoldings.nullValue = 0;
        // The loop runs before fake tickers and benchmarks are added, so only the four references
        // (rebalance, trading model, stop loss and stop gain) get type "TradingRef".
        for (Vodel child : this) {
            if (child instanceof RefVodel) {
                child.setType("TradingRef");
            }
        }

        fakeTickers = add(new FakeTickersVodel());

        benchmarks = add(new TickerListVodel("meta-benchmarks"));
        // Non-local. With no tickers chosen it shows "S&P 500", while StrackSummaryVodel's list
        // shows the alternative investment instead.
        benchmarks.setLocal(false);
        benchmarks.emptyText = "S&P 500";
        benchmarks.inputLabel = "<HTML>Will use S&P 500 as default. <br/>"
                + "Otherwise select tickers to compare against";
    }

    /**
     * Renders rebalance, then the trading model when not null, both stops, and max holdings only
     * when set. Trading cost, fake tickers and benchmarks are not rendered.
     */
    public void toHtml(StringBuilder accum) {
        rebalance.toHtml(accum);
        if (tradingModel != null) {
            tradingModel.toHtml(accum);
        }
        stopLoss.toHtml(accum);
        stopGain.toHtml(accum);
        accum.append("<br/>");
        if (maxHoldings.getValue() != null) {
            maxHoldings.toHtml(accum);
        }
        accum.append("<br/><br/>");
    }
}
