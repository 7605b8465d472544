/*
 * Summary panel for a portfolio: a read-only description, an overview table, an ignore-cash
 * option, an outlawed-stock screener reference and a block of individual report options. A user's
 * change to the outlawed screener updates the simulated brokerage's restrictions, but only when
 * that brokerage belongs to the page's portfolio. The ignore-cash box, the screener and the label
 * box are saved lazily.
 */
package eye.page.folio;

import eye.client.service.stock.EqClientAuthService;
import eye.page.stock.FilterSummaryVodel;
import eye.page.stock.RefVodel;
import eye.service.integration.OutlawedService;
import eye.service.integration.SimBrokerageService;
import eye.transfer.EyeType;
import eye.vodel.VodelUtil;
import eye.vodel.common.CheckBoxVodel;
import eye.vodel.common.TableVodel;
import eye.vodel.page.Env;

public class PortfolioSummaryVodel extends FilterSummaryVodel {
	public TableVodel overview;
	public CheckBoxVodel useCash;
	public RefVodel outlawedStocks;
	public FolioReportVodel report;

	public PortfolioSummaryVodel() {
		super("Analytics for your portfolio");
		description.setReadOnly(true);
		overview = add(new TableVodel("overview"));
		overview.usePopup = false;
		summary.usePopup = false;
		useCash = add(new CheckBoxVodel("meta-ignore-cash", "Ignore Cash during backtest?"));
		outlawedStocks = add(new RefVodel("meta-outlawed", EyeType.pickFilter));
		outlawedStocks.setInstructions(
				"Any stock in the outlawed screener cannot be bought. <br> <br> Note: You can use plotted variables to explain why a stock was outlawed.");
		outlawedStocks.setDefaultContent("None");
		// Students can see the outlawed screener but not change it.
		if (EqClientAuthService.get().isStudent()) {
			outlawedStocks.setReadOnly(true);
		}
		report = add(new FolioReportVodel());
		// Adds the 1W, 1M and YTD returns plus the standard report options.
		report.setupIndividual();
		outlawedStocks.addValueChangeHandler(e -> {
			if (e.userInput) {
				PortfolioPage page = (PortfolioPage) Env.getPage();
				SimBrokerageService brokerage = page.getBrokerageIfSame();
				// Null when the active brokerage is not the simulated one for this portfolio; in
				// that case the restrictions are left alone.
				if (brokerage != null) {
					OutlawedService service = OutlawedService.get();
					Long recordId = outlawedStocks.getRecordId();
					// Clearing the screener field removes all restrictions; choosing a screener
					// applies it by record id.
					if (recordId == null) {
						service.clearRestrictions();
					} else {
						service.setRestrictions(outlawedStocks.getRecordId());
					}
				}
			}
		});
		useCash.setToolTip(
				"<HTML>During Backtesting, should the cash in the portfolio be counted during performance analysis?");
		useCash.setLocal(false);
		VodelUtil.addLazySave(useCash, outlawedStocks, labelBox);
	}
}
