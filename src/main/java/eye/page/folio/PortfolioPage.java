/*
 * Page for one portfolio, shown with a portfolio chart, a holdings map, an order table and a
 * summary. In professor mode it browses a chosen portfolio over requested start and end dates,
 * gets a summary with a grade field and prefixes its label with that range. Otherwise it loads
 * through the plain loadPortfolio action. conf installs PortfolioDataService, and loadData either
 * hands recordData to the data service or asks it to load from the server.
 */
package eye.page.folio;

import eye.client.service.stock.EqClientAuthService;
import eye.page.stock.FilterSummaryVodel;
import eye.page.stock.HasWatchMapPage;
import eye.service.ServiceUtil;
import eye.service.integration.BrokerageService;
import eye.service.integration.SimBrokerageService;
import eye.transfer.EyeType;
import eye.util.DateUtil;
import eye.vodel.common.TickerMapVodel;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;

public class PortfolioPage extends HasWatchMapPage<FilterSummaryVodel> {
	/**
	 * Selects the professor summary in createSummary and the browsePortfolio request in
	 * PortfolioDataService.load.
	 */
	public boolean professor;
	public long requestedPort;
	public Date requestedStart;
	public Date requestedEnd;
	public OrderTableVodel orders;

	public PortfolioPage() {
		dataPath = "Holding";
	}

	public PortfolioPage(String label) {
		setLabel(label);
		dataPath = "Holding";
	}

	@Override
	public void doFirstUpdate(Future realWorker) {
	}

	/**
	 * Returns the active brokerage only when it is a SimBrokerageService whose id equals this
	 * page's record id; otherwise returns null.
	 */
	public SimBrokerageService getBrokerageIfSame() {
		BrokerageService service = BrokerageService.get();
		if (service instanceof SimBrokerageService) {
			SimBrokerageService broker = (SimBrokerageService) service;
			if (broker.id == getRecordId()) {
				return broker;
			}
		}
		return null;
	}

	@Override
	public List<String> getHiddenColumns() {
		// Appends the portfolio's internal columns to the inherited hidden list.
		List<String> hidden = super.getHiddenColumns();
		hidden.add("RawWeight");
		hidden.add("Weight");
		hidden.add("Start Trade Type");
		hidden.add("Start_Type");
		hidden.add("Start_Price");
		hidden.add("End_Type");
		hidden.add("End_Price");
		hidden.add("Shares");
		hidden.add("PortfolioBuyingPower");
		hidden.add("PortfolioValueShort");
		hidden.add("PortfolioValueLong");
		hidden.add("PortfolioValueTotal");
		hidden.add("PortfolioSharePrice");
		return hidden;
	}

	@Override
	public TickerMapVodel getPrimaryTickers() {
		return backtest.map;
	}

	@Override
	public EyeType getRecordType() {
		return EyeType.portfolio;
	}

	@Override
	public boolean isInPast() {
		return false;
	}

	@Override
	public void neverBuy(String tickerId) {
	}

	@Override
	public PageVodel newInstance(boolean copyCrumbs) {
		// The four professor fields are copied so the new instance loads the same portfolio and
		// date range.
		PortfolioPage newInstance = (PortfolioPage) super.newInstance(copyCrumbs);
		newInstance.professor = professor;
		newInstance.requestedPort = requestedPort;
		newInstance.requestedEnd = requestedEnd;
		newInstance.requestedStart = requestedStart;
		return newInstance;
	}

	@Override
	public void onLoadRecord() {
		setDirty(false);
		setOutOfDate(false);
		assert getRecordId() > 0;
		pageWatch.report("Loading done", false);
		if (professor) {
			assert requestedStart != null;
			assert requestedEnd != null;
			setLabel(DateUtil.format(requestedStart, requestedEnd) + " " + getLabel());
		}
		assert EqClientAuthService.get().isReady();
		assert EqClientAuthService.get().myAccount != null : EqClientAuthService.get().hashCode()
				+ " Auth service instance to load";
	}

	@Override
	protected void conf(Env env, Mode mode) {
		super.conf(env, mode);
		// Replaces the data service with a fresh PortfolioDataService after the inherited setup.
		ServiceUtil.replaceService(new PortfolioDataService(), false);
	}

	@Override
	protected void createScaffold() {
		super.createScaffold();
		backtest.chart.setType("PortfolioChart");
		backtest.map.setType("PortfolioMap");
		// The chart does not fetch its own data.
		backtest.chart.allowDataFetch = false;
		backtest.chart.range.setValue(new Date("1/1/1990"), DateUtil.getPureDate());
		// Created after the inherited scaffold, so every portfolio page has an order table.
		orders = add(new OrderTableVodel());
	}

	@Override
	protected FilterSummaryVodel createSummary() {
		if (professor) {
			return new PortfolioSummaryForProfVodel();

		} else {
			return new PortfolioSummaryVodel();
		}
	}

	@Override
	protected void loadData() {
		wizard = null;
		// Data already attached to the page is loaded directly, skipping the server request.
		if (recordData != null) {
			Env.getDataService().doLoad(recordData);
			return;
		}
		PortfolioDataService.get().load();
	}

}
