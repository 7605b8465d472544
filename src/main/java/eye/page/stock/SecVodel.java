/*
 * Holds the selected security as a Ticker and mirrors it into child fields: a hidden id, the
 * symbol, company, description and a note. Any change to the Ticker runs onValueChange, which
 * pushes each part to its child without user input. Changes in the children lead back here: a
 * typed symbol is looked up and set as the whole Ticker, and an id change re-resolves the Ticker
 * by id.
 */
package eye.page.stock;

import eye.service.stock.TickerService;
import eye.util.DataEntryException;
import eye.util.StringUtil;
import eye.vodel.FieldVodel;
import eye.vodel.HasValueVodel;
import eye.vodel.common.StringVodel;
import eye.vodel.common.TextAreaVodel;
import eye.vodel.common.TextBoxVodel;

public class SecVodel extends HasValueVodel<TickerService.Ticker> {

	public final StringVodel tickerName;
	public final StringVodel tickerId;
	public final FieldVodel<String> company;
	/** description of ticker, e.g. "IBM corp" */
	public final TextAreaVodel description;
	public final SecNoteVodel note;

	public SecVodel(boolean local) {
		setLocal(local);
		setName("sec");
		tickerId = add(new TextBoxVodel());
		tickerId.setLocal(local);
		tickerId.setNeverRendered(true);
		tickerId.setName("security"); // provides enough context
		note = add(new SecNoteVodel());
		note.sec = this;
		// Each id change re-reads the Ticker from TickerService; a blank id gives null, which
		// clears every child.
		tickerId.addValueChangeHandler(e -> {
			TickerService.Ticker ticker = null;
			String curTickerId = tickerId.getValue();
			if (StringUtil.hasContent(curTickerId)) {
				ticker = TickerService.get().getTickerById(curTickerId);
			}

			// simply ignore user input
			setValue(ticker, false);
		});

		tickerName = add(new TextBoxVodel() {
			@Override
			public void setValue(String newValue, boolean userInput) {
				// An unchanged symbol returns at once, so the write-back from onValueChange stops
				// here.
				if (StringUtil.equals(newValue, getValue())) {
					return;
				}
				// A typed symbol must be known, or DataEntryException is thrown. The whole
				// security is then set as user input, and its symbol comes back through the else
				// branch.
				if (userInput && newValue != null) {
					TickerService.Ticker row = TickerService.get().getTickerBySymbol(newValue);
					if (row == null) {
						throw new DataEntryException(newValue + " is not a known ticker");
					}
					SecVodel.this.setValue(row, true);
				} else {
					super.setValue(newValue, userInput); // called internally
				}
			}

		});

		tickerName.setLocal(local);
		tickerName.labelPos = FieldVodel.LabelPos.Section;
		tickerName.setLabel("Security");
		// This runs after setLocal(local), so the symbol field ends up local whatever the
		// argument.
		tickerName.setLocal(true);
		tickerName.setRequired(true);
		tickerName.setName("securityLabel"); // provides enough context
		tickerName.setDefaultContent("click to add ticker");

		company = (FieldVodel) createPart("company", new TextBoxVodel());
		description = (TextAreaVodel) createPart("description", new TextAreaVodel());
	}

	public SecVodel(String name, boolean local) {
		this(local);
		saved = false;
		setName(name);
	}

	public String getFullDescription() {
		if (getValue() != null) {
			return getValue().getDescription();
		}
		// not yet selected
		return null;
	}

	public String getNote() {
		return note.noteBox.getValue();
	}

	/**
	 * Restores the service's description for the current id, which must be known to TickerService.
	 */
	public void hideFullDescription() {
		TickerService.Ticker tickerSum = TickerService.get().getTickerById(tickerId.getValue());
		description.setValue(tickerSum.getDescription(), false);
	}

	@Override
	public void populate(String toParse) {
	}

	/** looks the ticker up by symbol */
	public void setValue(String tickerId, boolean user) {
		// Despite the parameter name, the lookup is by symbol; an unknown symbol throws
		// DataEntryException.
		TickerService.Ticker tickerSum = TickerService.get().getTickerBySymbol(tickerId);
		if (tickerSum == null) {
			throw new DataEntryException(tickerId + " is not a known ticker");
		}
		setValue(tickerSum, user);
	}

	@Override
	protected void onValueChange() {
		TickerService.Ticker tickerSum = getValue();
		if (tickerSum == null) {
			note.noteBox.setValue(null, false);
			tickerId.setValue(null, false);
			tickerName.setValue(null, false);
			company.setValue(null, false);
			description.setValue(null, false);
			return;
		}
		// Passing userInput false keeps the note box from saving and the symbol field from doing a
		// second lookup.
		note.noteBox.setValue(tickerSum.getNote(), false);
		tickerId.setValue(tickerSum.getId(), false);
		tickerName.setValue(tickerSum.getSymbol(), false);
		company.setValue(tickerSum.getCompany(), false);
		description.setValue(tickerSum.getDescription(), false);
	}
}
