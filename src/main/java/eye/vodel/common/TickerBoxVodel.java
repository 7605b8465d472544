/*
 * A text box that stores a ticker symbol. Any text set on it is resolved through TickerService,
 * first by guessing from the text and then by ticker id, and the symbol found is stored;
 * unrecognized text throws. For display the symbol is turned back into the ticker's HTML label,
 * while editing shows the bare symbol.
 */
package eye.vodel.common;

import eye.service.stock.TickerService;
import eye.util.StringUtil;
import eye.vodel.term.UserParseException;

public class TickerBoxVodel extends TextBoxVodel {

    @Override
    public String formatValue() {
        // With no value a fixed placeholder string is shown instead of a lookup.
        if (value == null) {
            return "GE";
        }
        final TickerService.Ticker ticker = TickerService.get().getTickerBySymbol(getValue());
        return "<HTML>" + ticker.getHtmlLabel();
    }

    @Override
    public String formatValueForEdit() {
        return this.getValue();
    }

    public TickerService.Ticker getTicker() {
        if (getValue() == null) {
            return null;
        }
        return TickerService.get().getTickerBySymbol(getValue());
    }

    @Override
    public void setValue(String txt, boolean userInput) {
        // Lookup happens before super.setValue, so a UserParseException leaves the current value
        // unchanged.
        if (StringUtil.hasContent(txt)) {
            // now convert to a ticker name
            TickerService.Ticker t = TickerService.get().guessTicker(txt);
            if (t == null) {
                t = TickerService.get().getTickerById(txt);
            }
            if (t == null) {
                throw new UserParseException("Did not recognize company/ticker '" + txt + "'");
            } else {
                txt = t.getSymbol();
            }
        } else {
            // Blank text clears the value to null instead of being looked up.
            txt = null;
        }
        super.setValue(txt, userInput);
    }

}
