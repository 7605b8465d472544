/*
 * Summary panel of a stock pick page, tied to that page's trading model reference. applyChoices
 * rewrites the model's label and description to show a table of the chosen values. update keeps
 * the label box and the page tab in step with the ticker symbol.
 */
package eye.page.stock;

import eye.transfer.EyeData;
import eye.util.StringUtil;
import eye.vodel.FieldVodel;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.page.Env;

import java.util.Map;

public class StockPickSummaryVodel extends StrackSummaryVodel {
	private static final String CHOICE_SEP = "<hr class='choiceInfo'>";

	public RefVodel tradingRef;

	public StockPickSummaryVodel(String newDefaultDescription) {
		super(newDefaultDescription);

		alternative.setInstructions("<HTML>Use <b>$</b> to invest in cash.</HTML>");
		alternative.setValue("SPY", false);
		alternative.labelPos = FieldVodel.LabelPos.West;

		// Requires Env's current page to be a StockPickPage whose tradingModel is already set.
		StockPickPage page = (StockPickPage)Env.getPage();
		this.tradingRef = page.tradingModel;
		// Because of the leading space, "Buy and Hold" displays as "Buy and Hold  Trading Model".
		this.tradingRef.suffix = " Trading Model";

		// we have one ticker display, but allow contents of sec to change with
		// history for updating page after clone
		ValueChangeEvent.ValueChangeHandler updater = e -> {
			// Only user changes resync the summary and push a non-empty ticker id to the page.
			if (e.userInput) {
				update();
				StockPickPage page1 = (StockPickPage)Env.getPage();
				// update page
				String newVal = sec.tickerId.getValue();
				if (StringUtil.hasContent(newVal)) {
					page1.setTicker(newVal);
				}
			}
		};
		sec.addValueChangeHandler(updater);
		sec.setType("StockPickSec");

		labelBox.setReadOnly(true);
		labelBox.saved = true;

		sec.setReadOnly(true);
		sec.tickerName.setReadOnly(true);
		sec.tickerName.labelPos = FieldVodel.LabelPos.None;
		description.setReadOnly(true);
		description.setName(null);
		description.saved = true;
	}

	public void applyChoices(EyeData data) {
		EyeRef tradingValue = tradingRef.getValue();
		// The prefix is added once: "Buy and Hold" becomes "Applied Buy and Hold" and stays that
		// way.
		if (!tradingValue.recordLabel.startsWith("Applied")) {
			tradingValue.recordLabel = "Applied " + tradingValue.recordLabel;
		}

		String desc = tradingValue.recordDescription;
		// On the first call "X" becomes the separator followed by "X". Later calls keep the text
		// from the separator on, so the old table is replaced rather than stacked.
		int indexOfBreak = desc.indexOf(CHOICE_SEP); // choices already applied
		if (indexOfBreak > -1) {
			desc = desc.substring(indexOfBreak);
		} else {
			desc = CHOICE_SEP + desc;
		}

		tradingValue.recordDescription =  "<HTML>" + emitHtmlTableForChoices(data) + desc;
		tradingRef.refresh("label");
	}

	public String emitHtmlTableForChoices(EyeData data) {
		String s = "<table border=1  align=center>";
		// one row per chosen entry

		for (Map.Entry<String, Object> entry : data.getEntries()) {
			s += "<tr><td>" + entry.getKey() + "</td><td>" + entry.getValue()
			        + "</td></tr>";
		}
		s += "</table>";
		return s;
	}

	@Override
	public void update() {
		super.update();
		String ticker = sec.tickerName.getValue();
		assert ticker != null;

		labelBox.setValue(ticker, false);
		Env.getPage().setLabel(ticker); // label for tab
	}

	/** push to summary from page */
	public void updateFromPage() {
		StockPickPage page = (StockPickPage)Env.getPage();
		String ticker = page.getTicker();
		// Looks up the page's ticker by symbol; an unknown one throws DataEntryException.
		sec.setValue(ticker, false);
		update();
	}
}
