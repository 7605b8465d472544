package eye.page.stock;

import eye.service.stock.TickerService;
import eye.vodel.FieldVodel;
import eye.vodel.HasListVodel;

public class TickerListVodel extends HasListVodel<TickerService.Ticker> {

    public SecVodel scratchSec;
    /**
     * Label used for the input/prompt view
     */
    public String inputLabel;
    /**
     * Text to use when there is no value
     */
    public String emptyText;
    public FieldVodel.LabelPos labelPos = FieldVodel.LabelPos.None;
    /**
     * If true, the list should be laid out vertically
     */
    public boolean isVertical;

    /**
     * scratchSec is a read-only child added with the list.
     */
    public TickerListVodel(String name) {
        setName(name);
        scratchSec = new SecVodel(true);
        scratchSec.setReadOnly(true);
        add(scratchSec);
    }

    @Override
    public boolean allowNulls() {
        // The list never holds null entries.
        return false;
    }

    @Override
    public TickerService.Ticker populateValue(Object toParse) {
        // Each entry is parsed from a String ticker id; input that is not a String fails the cast.
        return TickerService.get().getTickerById((String) toParse);
    }
}
