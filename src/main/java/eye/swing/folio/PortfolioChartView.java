/*
 * A portfolio chart that leaves the back chart view's lower panel empty.
 */
package eye.swing.folio;

import eye.page.stock.BackChartView;

public class PortfolioChartView extends BackChartView{
	

	@Override
	protected void createLowerPanel(){
		
	}
	
	
	

}
