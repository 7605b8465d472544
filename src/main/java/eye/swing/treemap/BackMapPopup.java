/*
 * Builds the popup for a single backtest position. createContent first reads the selected row's
 * value map from the view's vodel. createOverview then puts a colored position-type label at the
 * top when the row has positive Shares. Finally the view's HTML info table is added below. No tabs
 * are created, and only the view-graph button is added.
 */
package eye.swing.treemap;

import eye.swing.Sizes;
import eye.swing.pick.TickerMapPopup;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;

import java.awt.GridBagLayout;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

import net.miginfocom.layout.CC;

import org.jdesktop.swingx.VerticalLayout;

public class BackMapPopup extends TickerMapPopup {

	protected HashMap<String, Object> value;
	
	public BackMapPopup(TickerMapView view) {
		super(view);
	}
	
	@Override
	public boolean run() {
		return false;
	}
	
	
	@Override
	protected void addButtons(MigPanel buttons) {
		createViewGraphButton(buttons);		
	}
	
	@Override
	protected void doCreateTabs(JTabbedPane pane) {}
	
	
	@Override
	protected JComponent createContent() {
		// This must be set before createOverview runs, because createOverview asserts it is
		// non-null and reads Shares, Start_Type and End_Type from it.
		value = view.getVodel().getValue();
		EyePanel overview = new EyePanel(new VerticalLayout());
		createOverview(overview);			
		StringBuilder build = new StringBuilder(Sizes.getScaledHTMLHeader());
		view.createInfoTable(value, build);
		JLabel accum = new JLabel(build.toString());
		EyePanel wrapper = new EyePanel(accum, new GridBagLayout());
		overview.add(wrapper);		
		return overview;
	}
	
	
	@Override
	protected void createOverview(EyePanel overview) {
		assert value != null;
		assert view != null;

		// The cast relies on the view being a BackMapView; BackMapView.createPopup is where this
		// popup is created.
		BackMapView view1 = (BackMapView) view;
		Double shares = (Double) value.get("Shares");
		// A missing Shares entry, or a zero or negative share count, produces no label.
		if (shares != null && shares > 0) {
			JLabel label = new JLabel("<HTML>" 
					+ view1.emitColoredModifier(shares, 
							(String) value.get("Start_Type"), 
							(String)value.get("End_Type"), 12));
			label.setAlignmentX(0.5f);
			label.setHorizontalAlignment(SwingConstants.CENTER);
			overview.add(label, new CC().dockNorth());
		}
		
		super.createOverview(overview);


	}
	
}
