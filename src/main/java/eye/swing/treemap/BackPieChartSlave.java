/*
 * Pie chart for positions that adds nothing to segment popups, takes no tear sheet and always
 * reports tear-sheet setup as successful.
 */
package eye.swing.treemap;

import eye.page.stock.FilterPage;
import eye.swing.widget.MigPanel;

public  class BackPieChartSlave extends PieChartSlave {
	public BackPieChartSlave(TickerMapView view, String label) {
		super(view, label);
	}
	
	@Override
	protected void configurePopup(MigPanel panel, PieSegment pie) {}
	
	@Override
	protected boolean configureTearSheet(FilterPage page) {
		return true;
	}
	
	@Override
	protected void stealTearSheet() {}
	

}
