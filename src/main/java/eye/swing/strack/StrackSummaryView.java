/*
 * Lays out the strack page summary in two docked columns. The left column holds the name field,
 * shown only if the label box has been rendered, and the description. The right column holds the
 * security panel, the alternative field and the benchmarks. A refresh handler keeps the
 * alternative's titled border in step with its label.
 */
package eye.swing.strack;

import eye.page.stock.StrackSummaryVodel;
import eye.swing.FieldView;
import eye.swing.widget.EyePanel;
import eye.util.swing.EyeTitledBorder;
import eye.vodel.FieldVodel;

import javax.swing.JComponent;

import net.miginfocom.layout.CC;

import org.jdesktop.swingx.VerticalLayout;

/**
 * view for summary in a strack page
 * @see eye.page.stock.StrackSummaryVodel
 */
public class StrackSummaryView extends AbstractStrackSummaryView<StrackSummaryVodel> {
	private FieldView alternative;

	protected void doLayoutSummary() {
		// The ticker label is hidden inside the field because it is shown as the security panel's
		// border title instead.
		vodel.sec.tickerName.labelPos = FieldVodel.LabelPos.None;
		EyePanel leftSide = new EyePanel(new VerticalLayout());
		alternative = (FieldView) render(vodel.alternative);
		if (!vodel.labelBox.isNeverRendered())
			leftSide.add(name);
		leftSide.add(description);
		JComponent sec = render(vodel.sec);
		EyeTitledBorder border = new EyeTitledBorder(vodel.sec.tickerName.getLabel());
    	sec.setBorder(border);
		EyePanel rightSide = new EyePanel(new VerticalLayout());
		rightSide.add(sec);
		rightSide.add(alternative);

		EyePanel allBenchmarks = createBenchmarks();
		rightSide.add(allBenchmarks);


		// Caps the layout width at the view's current preferred width in pixels.
		children.lc.maxWidth(getPreferredSize().width + "px");

		// Widths are min:preferred:max, so the left column takes 60% up to 900px and the right
		// column 40% within 500 to 800px.
		children.add(leftSide, new CC().dockWest().width("0:60%:900"));
		children.add(rightSide, new CC().dockEast().width("500:40%:800"));
		// A new border is built only when the refresh event is a label change; value refreshes
		// leave the border alone.
		vodel.alternative.addVodelRefreshHandler(e -> {
			if (e.isLabel()) {
	    		EyeTitledBorder alternativeBorder = new EyeTitledBorder(vodel.alternative.getLabel());
	    		alternative.setBorder(alternativeBorder);
			}
		});
	}


}
