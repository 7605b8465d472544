package eye.page.stock;

import eye.transfer.EyeType;
import eye.vodel.common.TableVodel;
import eye.vodel.term.PageSummaryVodel;

/** Has links to other pages and other stuff too*/
public class FilterSummaryVodel extends PageSummaryVodel {


	public TableVodel summary;
	/**
	 * the plot panel formula to show
	 */
	public RefVodel plotPanel;
	
	public FilterSummaryVodel(String newDefaultDescription) {
		super(newDefaultDescription);
		// Limited to macro records under the "Plot Panel" filter, the same prefix the instructions
		// tell users to name formulas with.
		plotPanel = add(new RefVodel("ref-plot-panel", "Plot Panel "));
		plotPanel.setInstructions("<HTML> Plot Panels display "
				+ "sets of plotted terms.<br/>" 
				+ " Add your own by creating a formula <b>'"
				+ "Plot Panel:random name' </b>");
		plotPanel.filter = "Plot Panel";
		
		plotPanel.recordType = EyeType.macro;
		
		summary = add(new TableVodel("summaryTable"));
	}
}
