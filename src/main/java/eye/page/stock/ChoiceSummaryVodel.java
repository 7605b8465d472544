package eye.page.stock;

import eye.vodel.DataVodel;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.term.StrategyVodel;

/**
 * represents choices made, in editor, in a collapsible sort of way
 * 
 * 
 */
public class ChoiceSummaryVodel extends DataVodel {

	@Override
	public void populate(String toParse) {

	}

	public void updateChoices(StrategyVodel vodel) {
		// Existing children are dropped before rebuilding.
		getChildren().removeAll(false);
		vodel.getRootTerms();

	}

	/**
	 * check for updates on given source vodel
	 * 
	 * @param strategy
	 */
	public void watch(final StrategyVodel strategy) {
		// Both a choice change and a data refresh rebuild the summary.
		strategy.addVodelRefreshHandler((e) -> {
			if (e.propName == "choicesChanged")
				updateChoices(strategy);
			else if (e.propName == VodelRefreshEvent.DATA)
				updateChoices(strategy);
		});
	}
}
