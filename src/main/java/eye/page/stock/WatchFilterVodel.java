/*
 * Combo-box model for the watchlist row filter. The constructor offers every Filter except
 * POSITIONS, and POSITIONS is added once positions exist, either through addPositions or on the
 * next getSource call. Selecting a value also updates the instruction text shown with it.
 */
package eye.page.stock;

import eye.service.stock.PositionService;
import eye.vodel.common.ComboBoxVodel;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;

public class WatchFilterVodel extends ComboBoxVodel<WatchFilterVodel.Filter> {

	public WatchFilterVodel() {
		Filter[] filters = Filter.getDefaultValues();
		DefaultComboBoxModel model = new DefaultComboBoxModel<>(filters);
		// The filter choice is left out of dirty and out-of-date tracking, so changing it does not
		// mark the record as edited.
		setIgnoreForDirty(true);
		setIgnoreForOutOfDate(true);
		setSource(model);
		setValue(0);
	}

	/**
	 * Swaps in the full list, including POSITIONS, and fires a DATA refresh so the combo box
	 * redraws with the new entries.
	 */
	public void addPositions() {
		DefaultComboBoxModel model = new DefaultComboBoxModel<>(Filter
				.values());
		setSource(model);
		refresh(VodelRefreshEvent.DATA);
	}

	@Override
	public ComboBoxModel<Filter> getSource() {
		// Runs on every read: while positions exist, a new full-list model replaces the current
		// one. Otherwise the last source set is returned unchanged.
		if (PositionService.get().hasPositions()) {
			// offer every filter, including positions
			DefaultComboBoxModel model = new DefaultComboBoxModel<>(Filter
					.values());
			setSource(model);
		}
		return super.getSource();
	}

	@Override
	public void setValue(Filter newValue, boolean userInput) {
		// A "score" entry in Env takes priority over the filter. Without one, only SHOW_BUY gets
		// the month-only text.
		if (Env.get("score") != null) {
			setInstructions("custom return score");
		} else {
			switch (newValue) {
			case SHOW_BUY:
				setInstructions("change over month");
				break;
			default:
				setInstructions("change over month or since bought");
				break;
			}
		}
		super.setValue(newValue, userInput);
	}

	public enum Filter {
		SHOW_ALL("All"), POSITIONS("Brokerage Positions"), HOLDINGS(
				"Held Securities"), SHOW_BUY("Suggested Buys"), SHOW_SELL(
				"Suggested Sells");

		String label;

		private Filter(String name) {
			this.label = name;
		}

		/**
		 * Builds a new four-element array on each call, leaving out POSITIONS.
		 */
		public static Filter[] getDefaultValues() {
			Filter[] filters = { SHOW_ALL,  HOLDINGS, SHOW_BUY,
					SHOW_SELL };
			return filters;
		}

		@Override
		public String toString() {
			// The combo box shows the label, for example "Suggested Buys" for SHOW_BUY.
			return label;
		}

	}
}
