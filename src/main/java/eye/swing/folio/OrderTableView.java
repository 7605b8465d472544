package eye.swing.folio;

import eye.client.service.stock.EqClientAuthService;
import eye.page.folio.OrderTableVodel;
import eye.page.folio.PortfolioPage;
import eye.swing.EyeButton;
import eye.swing.common.table.TableView;
import eye.swing.stock.UpdateOrderView;
import eye.vodel.page.Env;

import java.awt.event.ActionEvent;

/**
 * Table of orders with an 'Import Trades' button and order editing.
 */
public class OrderTableView extends TableView<OrderTableVodel> {

	@Override
	public void display() {
		// super.display must run first, because it creates tableWidget.
		super.display();
		// This view assumes the current page is a PortfolioPage. The cast fails otherwise.
		PortfolioPage page = (PortfolioPage) Env.getPage();

		// The button appears only when the user is not a student and the page is not a professor
		// page.
		if (!EqClientAuthService.get().isStudent() && !page.professor){
			// button to add more trades to portfolio, not for students or professors
			tableWidget.addButton(new EyeButton("Import Trades") {
				@Override
				public void actionPerformed(ActionEvent e) {
					new PortfolioImportStockDialog().display();
				}}, null);
		}
	}


	public void editOrder() {
		// The assert is checked only when assertions are enabled.
		assert vodel.editOrder.orderId > 0; // must be selecting a row to get
											// here
		UpdateOrderView.showDialog(vodel.editOrder);
		}

	@Override
	protected String getDefaultHiddenColumns() {
		// Replaces the default list entirely, so the base names are repeated here.
		return "id owner type order-id  is-pending portfolio";
	}

}
