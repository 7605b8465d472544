/*
 * Supplies editor data for stock pick pages. It builds the update record with trading-model
 * fields, plus the watchlist id on watchlist pages. It loads page data from the server for the
 * page's ticker and trading model. A deprecated path saves the current state as a new trading
 * model and moves to it. Each entry point reads the current page from `Env` and casts it to
 * `StockPickPage`, so it must only run while such a page is shown.
 */
package eye.client.yaml;

import eye.client.connection.ClientConnectionService;
import eye.page.stock.EditorDataService;
import eye.page.stock.NavService;
import eye.page.stock.StockPickPage;
import eye.page.stock.TradingModelPage;
import eye.page.stock.WatchPickPage;
import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.util.logging.Log;
import eye.vodel.page.Env;
import eye.vodel.service.RenderingService;

import java.util.Map;

public class StockPickDataService extends EditorDataService {

	/**
	 * Need to add in some watchlist data
	 */
	@Override
	public EyeRecord createUpdateRecord() {
		StockPickPage page = (StockPickPage) Env.getPage();
		ready();
		EyeRecord local = super.createUpdateRecord();
		if (page instanceof WatchPickPage) {
			WatchPickPage watch = (WatchPickPage) Env.getPage();
			local.set(EyeData.WATCHLIST_ID, watch.watchlist.getRecordId());
		}


		local.set(EyeData.TRADING_MODEL_NAME, page.tradingModel.getRecordName());
		local.set(EyeData.TRADING_MODEL_ID, page.tradingModel.getRecordId());
		// The label key carries the trading model's record id, the same value as
		// `TRADING_MODEL_ID`.
		local.set("tradingModel.label",
				page.tradingModel.getRecordId());
		local.set("tradingModel.description",
				page.tradingModel.getRecordDescription());

		return local;
	}

	@Override
	public boolean isUpdated() {
		// Any ready service counts as updated.
		return this.isReady();
	}

	public void loadFromTradingModel() {
		this.ready();

		try {
			watch.report("Start loading data");
			StockPickPage page = (StockPickPage) Env.getPage();
			// The request sends the page's record parameters plus the ticker and trading model id
			// to the root path followed by "loadFromTradingModel", and the reply fills the fields.
			Map<String, String> params = createParams(page.getRecordId());
			assert page.getTicker() != null;
			params.put("ticker", page.getTicker());
			params.put("tradingModelId", page.tradingModel.getRecordId()
					.toString());
			assert root != null;
			EyeRecord r = this.get(root + "loadFromTradingModel", params);
			watch.report("Finished loading data");
			populateFields(r);

			watch.report("Finished Populating fields");
		} catch (Throwable e) {
			Log.warning(e);
			RenderingService
					.get()
					.emergencyReport(
							"Sorry we ran into a fatal error. We added the error to your logs and are now trying to reset your client's state");
			Env.getPage().reload(true);
		}
	}

	/**
	 * Only create a valid record is ID is not null
	 */
	@Deprecated
	public void saveToTradingModel() {
		// Builds the update record, autosaves its YAML and puts it under the page's data path. A
		// returned id opens a new trading model page for that record; otherwise only a warning is
		// logged.
		EyeRecord local = createUpdateRecord();
		final StockPickPage page = (StockPickPage) Env.getPage();

		local.setDescription("A trading model designed for "
				+ page.getSimpleLabel());
		Map<String, String> args = createLocalArgs();
		String yaml = local.toYaml();
		autosave(yaml);
		String path = getPage().dataPath + "Control/saveToTradingModel";
		EyeRecord r = ClientConnectionService.get().put(path, yaml, args);
		if (r.getId() != null) {
			TradingModelPage newPage = new TradingModelPage();
			newPage.setRecord(r);
			NavService.get().teleportTo(newPage);
		} else {
			Log.warning("Missing id from:" + r.toYaml());
		}
	}

}
