package eye.vodel.backtest;

import eye.page.stock.PickFilterPage;
import eye.service.AuthService;
import eye.service.ConnectionService;
import eye.transfer.HttpConnectionService;
import eye.util.collection.MapUtil;
import eye.vodel.page.PageVodel;
import eye.vodel.service.RenderingService;

import java.util.HashMap;

/**
 * A pick filter page whose data is the response of a backtest that was run in
 * the background on the server.
 */
public class BackFilterPage extends PickFilterPage {
	private boolean shouldSave;
	public boolean usingCachedValues = true;

	@Override
	public PageVodel newInstance(boolean copyCrumbs) {
		// When the user has agreed to save over an existing record, a plain PickFilterPage
		// carrying only the record id is returned, so the backtest response is not fetched again.
		if (shouldSave) {
			assert getRecordId() != null;

			if (getRecordId() != null) {
				// if we are saving then the user has told us he wants to over
				// write the existing record so no reason to load the backtest
				PickFilterPage page = new PickFilterPage();
				page.setRecordId(getRecordId());
				return page;
			}
		}

		PageVodel vodel = super.newInstance(copyCrumbs);

		// the load below may run on the event thread
		HttpConnectionService.SUPRESS_EVENT_THREAD_WARNING = true;

		HashMap<String, String> args = MapUtil.create("label", getLabel());
		vodel.recordData = ConnectionService.get().get("BackgroundControl/loadResponse", args);
		return vodel;
	}

	@Override
	public boolean shouldSave() {
		recordData = null; // the loaded backtest data is not saved with the filter

		if (shouldSave) {
			return true;
		} else if (getRecordId() != null) {
			// A yes is kept in shouldSave, so later calls return true without asking; after a no
			// the question is asked again next time.
			shouldSave = RenderingService.get().ask("Do you want to save this backtest over the original screener?");
			return shouldSave;
		} else {
			// new record, nothing to overwrite
			shouldSave = true;
			return true;
		}
	}

	@Override
	protected void loadData() {
		super.loadData();

		setOutOfDate(true);
		setDirty(false);
		// The record id is kept only when the backtest ran on a record of the current user;
		// otherwise the page becomes a new record owned by the current user, so saving creates a
		// new record.
		Long id = recordData.getId();
		String recordAccount = (String) recordData.require("recordAccount");
		if (id != null && recordAccount.equals(AuthService.get().getUserName())) {
			setRecordId(id);
		} else {
			setRecordId(null);
			setRecordAccount(AuthService.get().getUserName());
		}
	}
}
