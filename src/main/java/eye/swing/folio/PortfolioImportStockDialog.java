/*
 * Import dialog that adds the prepared orders to the simulated portfolio, optionally with a ticker
 * filled in, then reports the submission and reloads the page.
 */
package eye.swing.folio;

import eye.client.service.stock.ClientPositionService;
import eye.service.ServiceEnv;
import eye.service.integration.SimBrokerageService;
import eye.swing.stock.ImportStockDialog;
import eye.vodel.page.Env;

/**
 * Inserts imported orders into current portfolio. 
 */
public class PortfolioImportStockDialog extends ImportStockDialog {

	String defaultTicker;
	
	public PortfolioImportStockDialog(){
		super(true);
	}
	
	public PortfolioImportStockDialog(String ticker){
		super(true);
		defaultTicker = ticker;
	}
	
	
	@Override
	public void createOrderView(){
		 super.createOrderView();
		 // Applied after the base class builds the order view, so the ticker field exists when it
		 // is set.
		 if (defaultTicker != null) {
		 orderVodel.ticker.setValue(defaultTicker,false);
		 }
	}
	
	protected void doAddOrders() {
		// Positions are updated from the orders before the orders are added to the brokerage and
		// the portfolio is refreshed.
		ClientPositionService.get().updateFromOrders(orderVodel.orders);
		SimBrokerageService.get().addOrders(orderVodel.orders);
		SimBrokerageService.get().updatePortfolio();
	}
	
	protected void onOrdersAdded() {
		ServiceEnv.report("Orders for " + orderVodel.getPreparedOrderNames() + " have been submitted");
		Env.getPage().reload();
	}

}
