/*
 * Client data service for the portfolio page. It loads the portfolio from the server, deletes and
 * updates orders, and saves a professor's grade, all under the PortfolioWorld/ root. Loading uses
 * one of two server actions, depending on whether the page is in professor mode. Deleting an order
 * is followed by a brokerage reload check and a page reload.
 */
package eye.page.folio;

import eye.page.stock.EditorDataService;
import eye.service.ServiceEnv;
import eye.service.integration.SimBrokerageService;
import eye.service.stock.OrderService;
import eye.service.stock.StockOrder;
import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.transfer.HttpConnectionService;
import eye.util.NumberUtil;
import eye.vodel.page.Env;

import java.util.List;
import java.util.Map;

public class PortfolioDataService extends EditorDataService<PortfolioPage> {

	public static PortfolioDataService get() {
		// The cast throws ClassCastException if the environment's data service is of another type.
		return (PortfolioDataService) Env.getDataService();
	}

	@Override
	public void addLocks() {
		super.addLocks();
		// Adds saveGrade to the inherited locks, under the same name the saveGrade action submits.
		addLock("saveGrade");
	}

	public void checkForPortfolioReload() {
		SimBrokerageService.checkIfReloadIsNeeded(getPage().getRecordId());
		// The page is reloaded every time, whether or not the brokerage check found a reload was
		// needed.
		Env.getPage().reload();
	}

	public void deleteOrder(final long orderId) {
		doEagerAction("deleteOrder", "orderId", orderId);
		checkForPortfolioReload();
	}

	public void load() {
		ready();
		Runnable task = () -> {
			watch.report("start-load");
			PortfolioPage page = (PortfolioPage) getPage();
			// Professor mode browses the requested portfolio over the requested dates; otherwise
			// only the client task id is sent.
			if (page.professor) {
				Map<String, String> params = HttpConnectionService.createParams("id", page.requestedPort, "startDate",
						page.requestedStart, "endDate", page.requestedEnd, "client-task-id",
						"FOLIO-" + EyeData.getInstanceId());
				doLoad("browsePortfolio", params);

			} else {
				Map<String, String> params = HttpConnectionService.createParams("client-task-id",
						"FOLIO-" + EyeData.getInstanceId());
				doLoad("loadPortfolio", params);
			}
		};
		// ready() is called first, and the load is queued under the init key rather than run at
		// once.
		runLazy("init", task);
	}

	public void saveGrade(Double value) {
		submitAction("saveGrade", null,
				HttpConnectionService.createParams("portId", Env.getPage().getRecordId(), "grade", value),
				() -> ServiceEnv.report(
						"<HTML>Saved Grade for <b>" + Env.getPage().getLabel() + "</b>:" + NumberUtil.formatAsPercent(value))
				);
	}

	public void updateOrder(final List<StockOrder> orders) {
		EyeRecord record = OrderService.get().toRecord(orders);
		doEagerAction("updateOrders", record, null);
	}

	@Override
	protected void init() {
		super.init();
		// Set after super.init so this root is the one in effect.
		root = "PortfolioWorld/";
	}
}
