/*
 * Concrete trading-model page with record type tradingModel and data path "TradingModel". Its
 * label comes from the summary's name box. A new record docks the buy tools and enters the page
 * ticker into the security field as user input. Validation fails when no security is chosen and
 * otherwise defers to the base checks.
 */
package eye.page.stock;

import eye.service.stock.TickerService;
import eye.transfer.EyeType;
import eye.util.DateUtil;
import eye.util.logging.Log;

/**
 * The trading model page.
 */
public class TradingModelPage extends StrackPage {

    public TradingModelPage() {
        super("Model", "New Trading Model");
        dataPath = "TradingModel";
        setTicker("GE");
    }

    /**
     * @return TradingModel
     */
    @Override
    public EyeType getRecordType() {
        return EyeType.tradingModel;
    }


    @Override
    public String getTradingModelLabel() {
        return getLabel();
    }

    @Override
    public void onLoadRecord() {
        // Copies the saved name into the page label before the base load runs.
        setLabel(summary.labelBox.getValue());

        Log.config("After load\n" + toPrettyString(), "vodel");
        super.onLoadRecord();
        // After the base load, the chart's upper bound is reset to DateUtil.getPureDate(),
        // replacing the end that setDefaultDates set.
        viewGraph.range.high.setValue(DateUtil.getPureDate(), false);
    }

    @Override
    public String validate() {
        TickerService.Ticker ticker = summary.sec.getValue();
        // A missing security fails first; only when one is set do the base checks run.
        if (ticker == null) {
            return "Must supply a stock to apply this model to";
        }
        return super.validate();
    }

    @Override
    protected void createStrategy() {
        super.createStrategy();
        buyInto.setLabel("Buy Model Editor");
        sellOut.setLabel("Sell Model Editor");
        // The name box starts with the blank label, not user input.
        summary.labelBox.setValue(getBlankLabel(), false);
    }

    @Override
    protected StrackSummaryVodel createSummary() {

        summary = new StrackSummaryVodel(
                "<HTML>Add a description of your trading model <b>here</b>. <br/>"
                + " Please read our <a href=TradingModelsQuickStartOverview> quick start guide "
                + "</a> to learn how to create trading models");
        return summary;
    }


    /**
     * Adds an empty cell into the formula, ready for editing.
     */
    @Override
    protected void onNewRecord() {
        super.onNewRecord();
        setInitialDocks("Buy Tools");
        // Passed with userInput true, so the value goes through the security field's user-input
        // handling.
        summary.sec.setValue(getTicker(), true);
    }

}
