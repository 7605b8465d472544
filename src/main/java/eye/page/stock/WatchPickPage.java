package eye.page.stock;

import eye.transfer.EyeType;
import eye.vodel.page.PageVodel;

/**
 * A watchpick page allows a user to edit a filter - take a screener - with a
 * watchlist
 */
public class WatchPickPage extends StockPickPage {

	public final RefVodel watchlist;

	public WatchPickPage() {
		watchlist = add(new RefVodel("watchlist", EyeType.watchlist));
	}

	@Override
	public PageVodel newInstance(boolean copyCrumbs) {
		// The copy points at the same watchlist record as this page.
		WatchPickPage page = (WatchPickPage) super.newInstance(copyCrumbs);
		page.watchlist.copyFrom(watchlist);
		return page;
	}

	@Override
	public void update(String ticker) {
		// The casts throw unless summary is a StrackSummaryVodel. The description is replaced with
		// the security's full description without firing a change.
		super.update(ticker);
		((StrackSummaryVodel) summary).description.setValue(
				((StrackSummaryVodel) summary).sec.getFullDescription(), false);
	}
}
