/*
 * A ref list of stock-screener records named fake-tickers, with an import prompt when empty and an
 * HTML tooltip at scaled width.
 */
package eye.page.stock;

import eye.swing.Sizes;
import eye.transfer.EyeType;

public class FakeTickersVodel
	extends RefListVodel	{

	public FakeTickersVodel() {
		super("fake-tickers", EyeType.pickFilter);
		emptyText = "Import Stock Screeners";
		setToolTip(Sizes.getHTMLHeader(Sizes.scale(400))
				+ "Import backtests of other Stock Screeners here, so you can compare their performance against your current Stock Screener.");
		
	}

}
