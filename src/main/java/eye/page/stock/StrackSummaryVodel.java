/*
 * Summary panel model for a trading-model page. It holds a name box, a plot-panel reference
 * limited to macro records filtered by "Plot Panel", an alternative-investment text box, a
 * benchmark ticker list, the security field, and a read-only list of strategy choices. Changing
 * the security calls update, which relabels the alternative box with the new ticker. The
 * alternative box checks typed symbols against TickerService and defaults to "SPY".
 */
package eye.page.stock;

import eye.service.stock.TickerService;
import eye.transfer.EyeTableModel;
import eye.transfer.EyeType;
import eye.vodel.FieldVodel;
import eye.vodel.common.TextBoxVodel;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.term.PageSummaryVodel;
import eye.vodel.term.UserParseException;

public class StrackSummaryVodel extends PageSummaryVodel {

    /**
     * Text box named "benchmark"; it holds what to invest in once the security is sold.
     */
    public FieldVodel<String> alternative;
    public SecVodel sec;
    public ChoiceSummaryVodel choices;
    public TickerListVodel benchmarks;
    public RefVodel plotPanel;

    public StrackSummaryVodel(String newDefaultDescription) {
        super(newDefaultDescription);
        labelBox.setDefaultContent("Add Name");
        plotPanel = add(new RefVodel("ref-plot-panel", "Plot Panel "));
        plotPanel.setInstructions("<HTML> Plot Panels represent useful sets of plotted terms.<br/> "
                + "Create your own plot panels by adding a formula under the<br/> "
                + "<b>Plot Panel </b> category.");
        plotPanel.filter = "Plot Panel";
        plotPanel.recordType = EyeType.macro;

        //
        // Alternative investment box
        //
        alternative = add(new TextBoxVodel() {

            {
                setType("TextBox");
            }

            @Override
            public String formatValue() {
                // Displayed through formatColumnLabel, while editing shows the raw stored value.
                return EyeTableModel.formatColumnLabel(getValue());
            }

            @Override
            public String formatValueForEdit() {
                return super.getValue();
            }

            @Override
            public void setValue(String newValue, boolean userInput) {
                // Only user input is checked. "_cash" and "$" are stored as-is. Any other value is
                // uppercased and must resolve through getTickerBySymbol, or a UserParseException
                // is thrown; for example "spy" is stored as "SPY".
                if (userInput) {
                    if ("_cash".equals(newValue) || "$".equals(newValue)) {
                        super.setValue(newValue, userInput);
                        return;
                    }
                    if (newValue != null) {
                        newValue = newValue.toUpperCase();
                    }
                    if (TickerService.get().getTickerBySymbol(newValue) == null) {
                        throw new UserParseException(newValue + " must be a recognized security");
                    }
                }
                super.setValue(newValue, userInput);
            }

        });
        alternative.setName("benchmark");
        alternative.setInstructions("<HTML>Use <b>$</b> to model keeping your money completely out of the market.</HTML>");
        alternative.setInstructions("<HTML>Use <b>$</b> to invest in cash.</HTML>");
        // Set with userInput false, so the default skips the symbol check.
        alternative.setValue("SPY", false);
        alternative.labelPos = FieldVodel.LabelPos.Section;

        benchmarks = add(new TickerListVodel("meta-benchmarks"));

        ValueChangeEvent.ValueChangeHandler updater = e -> update();
        // Built from the alternative's value at construction, for example "Show " plus the
        // formatted "SPY".
        benchmarks.emptyText = "Show " + EyeTableModel.formatColumnLabel(alternative.getValue());
        benchmarks.inputLabel = "<HTML>Will use alternative investment by default. <br/>"
                + "Otherwise, select tickers to compare against";
        //
        // Security box. Used to base the strategy off of.
        //
        sec = new SecVodel("strack summary sec", false);
        // Every change to the security calls update.
        sec.addValueChangeHandler(updater);
        add(sec);

        //
        // Strategies chosen from
        //
        choices = add(new ChoiceSummaryVodel());
        // The choice list is read-only.
        choices.setReadOnly(true);

        choices.setName("strategyChoices");

    }

    protected void update() {
        // For example, with security GE the label reads "When GE is sold, invest in ".
        alternative.setLabel("When " + sec.tickerName.getValue() + " is sold, invest in ");
    }
}
