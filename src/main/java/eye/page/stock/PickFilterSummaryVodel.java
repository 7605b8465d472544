/*
 * Builds the screener's summary panel from its default description.
 */
package eye.page.stock;

public class PickFilterSummaryVodel extends FilterSummaryVodel {

	public PickFilterSummaryVodel(String newName, String newDefaultDescription) {
		super(newDefaultDescription);
	}

}
