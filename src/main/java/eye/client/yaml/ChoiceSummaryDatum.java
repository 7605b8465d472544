/*
 * Binds a choice summary widget to a record with `load` and `save` both empty, so nothing is read
 * or written.
 */
package eye.client.yaml;

import eye.page.stock.ChoiceSummaryVodel;
import eye.transfer.EyeData;

public class ChoiceSummaryDatum extends WidgetDatum<ChoiceSummaryVodel, EyeData> {

	@Override
	protected void load(ChoiceSummaryVodel vodel, EyeData o) {
		
	}
	@Override
	protected void save(ChoiceSummaryVodel vodel, EyeData o) {
		
	}
}
