/*
 * Shows a reference list in one column with no leading text. Each entry shows its record label
 * with its fake ticker in parentheses, and its tooltip names the ticker's BacktestReturn and
 * NumHeld fields.
 */
package eye.swing.strack;

import eye.page.stock.EyeRef;
import eye.page.stock.RefListVodel;
import eye.swing.common.RefListView;

public class FakeTickersView extends RefListView {

	@Override
	public void display() {
		((RefListVodel) vodel).numColumns = 1;
		super.display();
	}

	@Override
	protected String emitBeginText() {
		return "";
	}

	@Override
	protected String emitLabel(final EyeRef ref) {
		String fakeTicker = vodel.getFakeTickerFor(ref);
		return ref.recordLabel +"("+ fakeTicker + ")";
	}

	@Override
	protected String emitTooltip(final EyeRef ref) {
		String fakeTicker = vodel.getFakeTickerFor(ref);
		return "<HTML> <div width='300px'><h3>Use " + fakeTicker + ":BacktestReturn, " + fakeTicker
				+ ":NumHeld to refer to the results of backtesting " + ref.recordLabel;
	}
}
