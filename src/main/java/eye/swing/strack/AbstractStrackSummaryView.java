/*
 * Builds a titled Benchmarks panel for stock-track summary views, with the rendered benchmarks
 * vodel above the rendered plot panel in one MigLayout.
 */
package eye.swing.strack;

import eye.page.stock.StrackSummaryVodel;
import eye.swing.widget.EyePanel;
import eye.util.swing.EyeTitledBorder;

import javax.swing.JComponent;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

public class AbstractStrackSummaryView<T extends StrackSummaryVodel> extends PageSummaryView<T> {

	protected EyePanel createBenchmarks() {
		EyePanel allBenchmarks = new EyePanel(new MigLayout());
		allBenchmarks.setBorder(new EyeTitledBorder("Benchmarks"));
		JComponent benchmarks = render(vodel.benchmarks);
		// wrap() ends the row, so the plot is placed on the next line and is capped at 90% of the
		// width.
		allBenchmarks.add(benchmarks, new CC().wrap());
		allBenchmarks.add(render(vodel.plotPanel), new CC().maxWidth("90%"));
		return allBenchmarks;
	}

}
