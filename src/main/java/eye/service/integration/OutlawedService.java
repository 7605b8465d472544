/*
 * Keeps a portfolio's stock restrictions and answers whether a ticker may be bought or shorted on
 * a given day. A portfolio's "meta-outlawed" id turns the service on once its navigation node is
 * found. The restricted tickers for that id are then fetched from the server for one day and
 * cached until a different day is asked for. checkBuyOrShort returns null when the service is
 * inactive or the ticker is not listed; otherwise it returns a message naming each flagged
 * condition.
 */
package eye.service.integration;

import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.service.ConnectionService;
import eye.service.EyeService;
import eye.service.ServiceUtil;
import eye.service.stock.TickerService;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.HttpConnectionService;
import eye.util.BooleanUtil;
import eye.util.DateUtil;
import eye.util.EyeMap;
import eye.util.StringUtil;
import eye.util.swing.SwingUtil;
import eye.vodel.term.TermVodel;

import java.util.Date;

public class OutlawedService extends EyeService {

	/**
	 * Starts false and only setRestrictions sets it true; checkBuyOrShort treats false as no
	 * restrictions.
	 */
	private Boolean active;

	private Long outlawedId;

	private Date currentDate;

	/**
	 * Rows for currentDate; null forces a server fetch on the next ensureTickers call.
	 */
	private EyeTable tickers;

	public OutlawedService() {
		setGlobalService(true);
		active = false;
	}

	public static OutlawedService get() {
		return ServiceUtil.requireService(OutlawedService.class);
	}

	public String checkBuyOrShort(TickerService.Ticker ticker, Date date) {
		assert active != null;
		if (active == null || !active)
			return null;

		EyeMap<Object> row = ensureTickers(date).getRowAsMapById(ticker.getId());
		if (row == null)
			return null;

		String message = ticker.toHandle() + " is restricted. ";
		for (String key : row.keySet()) {
			// Only "plot_" columns holding true add a sentence, so two true columns give two
			// labels after "is restricted."
			if (key.startsWith("plot_")) {
				Object value = row.get(key);
				if (BooleanUtil.isTrue(value)) {
					String label = TermVodel.getLabel(key);
					label = StringUtil.upperCaseFirstLetter(label);
					message += label + ". ";
				}
			}
		}
		return message;
	}

	public void clearRestrictions() {
		active = false;
		tickers = null;
		outlawedId = null;
	}

	public int getOutlawedCount() {
		// Defaults to today when no day has been queried yet.
		if (currentDate == null)
			currentDate = new Date();
		return ensureTickers(currentDate).getRowCount();
	}

	public boolean isActive() {
		return active;
	}

	public final void setOutlawedFilter(EyeRecord portfolio) {
		Long restrictions = portfolio.getLong("meta-outlawed");
		if (restrictions == null) {
			clearRestrictions();
			return;
		}
		// The same id is already applied, so the cached tickers are kept.
		if (restrictions.equals(outlawedId))
			return;

		// The lookup is queued on NavService instead of running now; an unknown id disables
		// restrictions rather than enabling them.
		NavService.get().addPending(() -> {
			// NOTE: this call does check to see if loadNode is loaded, so this stops us from
			// finding bad ids
			// there is a small chance that the marker on the tree is stale, however that ill
			// result
			// in having to use the restriction repair tool
			LoadTreeVodel.LoadNode nav = NavService.get().getLoadNode(restrictions.longValue());
			if (nav == null) {
				SwingUtil.emergencyStartupReport(
						"So your stock restrictions refer to an unknown record, so they will be disabled until you update your restrictions.  If you are a student, please contact your professor or TA for help");
				clearRestrictions();
			} else
				setRestrictions(restrictions);
		});
	}

	public void setRestrictions(Long id) {
		// Clearing first drops any tickers cached for a previous id.
		clearRestrictions();
		// cached local results
		this.outlawedId = id;

		// we have enabled the restrictions, we just need to set the trigger point
		active = true;
	}

	@Override
	protected void init() {
	}

	private EyeTable ensureTickers(Date date) {
		// A change of day discards the cache, so the server is asked again with the new date and
		// the current id.
		if (!DateUtil.isSameDay(currentDate, date)) {
			currentDate = date;
			tickers = null;
		}
		if (tickers == null) {
			EyeRecord record = ConnectionService.get()
					.get("PickFilterControl/screenAsOf",
							HttpConnectionService.createParams("id", outlawedId, "date", date));
			tickers = (EyeTable) record.require("tickers");
		}
		return tickers;
	}

}
