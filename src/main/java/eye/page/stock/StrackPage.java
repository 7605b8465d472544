/*
 * Builds the page model for editing a trading model: a strategy node that holds a buy tree and a
 * sell tree, and a results chart whose date range and enabled state follow the page.
 * createStrategy builds the strategy and both roots, and createScaffold then adds the chart; the
 * assert in createScaffold requires this order. onNewRecord seeds the buy tree with a named
 * "buy_criteria" cell and the sell tree with not(buy_criteria). onLoadRecord gives a loaded record
 * the same naming. The ticker, "GE" by default, sets the chart's end date when that ticker is
 * delisted.
 */
package eye.page.stock;

import eye.prop.OpType;
import eye.service.stock.TickerService;
import eye.util.DateUtil;
import eye.vodel.FieldVodel;
import eye.vodel.common.graph.TimeChartVodel;
import eye.vodel.event.DirtyVodelEvent;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.term.Ops;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.StrategyVodel;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.util.Calendar;
import java.util.Date;

/**
 * The vodel for a trading model page ( aka Strack model page)
 */

public abstract class StrackPage extends DataEditorPage<StrackSummaryVodel> {

    /**
     * Wraps x in a new value term and appends it to parent; the false passed to setValue marks the
     * value as not user input.
     */
    public static void addInt(TermVodel parent, int x) {
        ValueTermVodel m = new ValueTermVodel();
        m.setValue(x, false);
        parent.add(m);
    }
    /**
     * Symbol that setDefaultDates looks up to decide whether the chart should end at a delisting
     * date.
     */
    private String ticker;
    /**
     * Filter page told about this page in setRecordId; it may be null, in which case nothing is
     * sent.
     */
    public FilterPage owner;
    public boolean hasChoice;
    // The root of the buy tree. It may be empty but is not deleteable.
    public RootTermVodel buyInto;

    // The root of the sell tree. It may be empty but is not deleteable.
    public RootTermVodel sellOut;
    /**
     * Created in createGraphs; setDefaultDates and setGraphsEnabled dereference it, so they must
     * not run before createGraphs.
     */
    public TimeChartVodel viewGraph;
    /**
     * initStartDate and initEndDate are either both null, and then setDefaultDates fills them with
     * a three-year window, or both set.
     */
    public Date initStartDate;
    public Date initEndDate;

    public StrackPage(String name, String label) {
        setName(name);
        // A null label falls back to getBlankLabel.
        if (label == null) {
            label = getBlankLabel();
        }
        setLabel(label);
        setInitialDocks("Overview Tools");
        ticker = "GE";     // The default ticker

    }

    public String getTicker() {
        return ticker;
    }

    /**
     * Get a user readable label for the trading model, like
     * "apple trading model"
     */
    public abstract String getTradingModelLabel();

    @Override
    public boolean isHomeFor(PageVodel vodel) {
        return vodel instanceof FormulaPage;
    }

    @Override
    public void onLoadRecord() {
        super.onLoadRecord();
        // Runs after the base load: if the dates are still null a fresh window is built, otherwise
        // the existing dates are truncated in place.
        setDefaultDates();

        // A loaded buy tree must hold exactly one child. If that child is local, it is renamed
        // "buy_criteria" and made non-local. Any sell leaf whose value is the buy root itself is
        // then pointed at this child, so the sell tree references the named cell, as a new
        // record's does.
        assert buyInto.getChildCount() == 1;
        TermVodel child = buyInto.getChild(0);
        if (child.isLocal()) {
            child.setName("buy_criteria");
            child.setLocal(false);
            for (ValueTermVodel v : sellOut.getLeaves()) {
                if (v.getValue().equals(buyInto)) {
                    v.setValue(child, false);
                }
            }
        }
    }

    /**
     * Enable/disable graphs based on the page's contents
     */
    public void setGraphsEnabled(final boolean enabled) {
        // Called with false when the page turns dirty and with true when it turns clean, by the
        // handler registered in createGraphs.
        viewGraph.setEnabled(enabled);
    }

    /**
     * For a strack page, this is communications between an underlying page and its filter
     */
    @Override
    public void setRecordId(Long recordId) {
        super.setRecordId(recordId);
        // Once a record id exists, the owning filter page's trading-model field is set to a
        // reference to this page, not as user input.
        if (recordId != null && owner != null) {
            owner.getTradingModel().setValue(new EyeRef(this), false);
        }
    }

    public void setTicker(String ticker) {
        this.ticker = ticker;
    }

    protected void createBuy() {
        FieldVodel<String> what = createSecurityMirror();
        what.setLabel("Buy");
        // The root's header is a label-less mirror of the summary's ticker-name field, relabelled
        // "Buy".
        buyInto = new RootTermVodel("buyAfter", "Buy Model Editor", what, Ops.BUY_ROOT);
        buyInto.setToolTip("When to buy your security");
        strategy.add(buyInto);
    }

    protected void createGraphs() {
        viewGraph = TimeChartVodel.createGraph("view", "Results", new Date(), new Date());
        viewGraph.setType("StockChart");
        // Replaces the chart's initial range with the default or stored dates.
        setDefaultDates();

        // The chart is disabled while the page is dirty and enabled again when it is clean.
        addDirtyVodelHandler(new DirtyVodelEvent.DirtyVodelHandler() {
            @Override
            public void onClean(DirtyVodelEvent e) {
                setGraphsEnabled(true);
            }

            @Override
            public void onDirty(DirtyVodelEvent e) {
                setGraphsEnabled(false);
            }
        });
        add(viewGraph);

    }

    @Override
    protected void createScaffold() {
        assert getChildren().contains(strategy);
        createGraphs();
        setName("Model");
        // secNote and the summary share the same security object.
        secNote.sec = summary.sec;
    }

    protected void createSell() {
        FieldVodel<String> sell = createSecurityMirror();
        sell.setLabel("Sell");
        sellOut = new RootTermVodel("sellAfter", "Sell Model Editor", sell, Ops.SELL_ROOT);
        sellOut.setToolTip("When to sell your security");
        strategy.add(sellOut);
    }

    /**
     * Create the body of the page. This is usually terms, but could be anything.
     */
    @Override
    protected void createStrategy() {
        // Ops must be available before the roots are built with Ops.BUY_ROOT and Ops.SELL_ROOT.
        Env.get().requireService(Ops.class);
        assert strategy == null;
        strategy = new StrategyVodel();
        add(strategy);
        // The summary's choice list watches the strategy node.
        this.summary.choices.watch(strategy);

        // The buy root is added to strategy before the sell root.
        createBuy();

        createSell();

    }

    /**
     * Adds an empty cell into the formula, ready for editing.
     */
    @Override
    protected void onNewRecord() {
        // A new record must not already have "buy_criteria" defined in Env.
        assert Env.get("buy_criteria") == null;
        // Boolean cell named "buy_criteria", made non-local; it becomes child 0 of the buy root.
        TermVodel child = new ValueTermVodel(OpType.boolOp);
        child.setName("buy_criteria");
        child.setLocal(false);
        buyInto.add(child);

        // Use a helpful default of not(buy_formula)
        TermVodel defaultNot = new TermVodel();

        ValueTermVodel value = new ValueTermVodel();
        // The value term references the buy criteria cell. Wrapping it in NOT gives the sell
        // default not(buy_criteria): sell whenever the buy criteria is false.
        value.setValue(buyInto.getChild(0), false);
        defaultNot.add(value);
        defaultNot.becomeOp(Ops.NOT);
        sellOut.add(defaultNot);
        assert strategy.getChildren().contains(buyInto);
        assert strategy.getChildren().contains(sellOut);
    }

    protected void setDefaultDates() {
        // The calendar starts at DateUtil.getPureCal. It moves to the ticker's end date only if
        // the ticker is known, delisted and has an end date.
        Calendar d = DateUtil.getPureCal();
        if (ticker != null) {
            TickerService.Ticker myTicker = TickerService.get().getTickerBySymbol(ticker);
            if (myTicker != null && myTicker.isDelisted() && myTicker.getEnd() != null) {
                d.setTime(myTicker.getEnd());
            }
        }

        // Example: with d at some date D, the end becomes D and the start becomes D minus three
        // years.
        if (initEndDate == null) {
            assert initStartDate == null;
            initEndDate = d.getTime();
            d.add(Calendar.YEAR, -3);
            initStartDate = d.getTime();
        } else {
            assert initEndDate != null;
            assert initStartDate != null;
            // Stored dates are normalized in place by makePure and are not recomputed.
            DateUtil.makePure(initEndDate);
            DateUtil.makePure(initStartDate);
        }

        viewGraph.range.replaceRange(initStartDate, initEndDate);
    }

    private FieldVodel<String> createSecurityMirror() {
        // Mirrors the summary's ticker-name field as a String field and hides its label; used for
        // both the buy and sell root headers.
        FieldVodel<String> vodel = (FieldVodel<String>) summary.sec.tickerName.mirror();
        vodel.labelPos = FieldVodel.LabelPos.None;
        return vodel;
    }

}
