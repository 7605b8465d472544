/*
 * Shows a dialog with two ways to find stocks: following a featured screener, or starting a
 * watchlist wizard at its segment step. Both buttons are styled as left-aligned hyperlinks in one
 * vertical panel. Each one cancels the dialog before navigating, and run does nothing but return
 * false.
 */
package eye.swing.stock;

import com.jidesoft.swing.PartialLineBorder;

import eye.page.stock.EqWizard;
import eye.page.stock.NavService;
import eye.page.stock.WatchlistPage;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.EyeDialog;
import eye.swing.Styles;
import eye.swing.pick.WatchlistWiz;
import eye.swing.widget.EyePanel;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import org.jdesktop.swingx.VerticalLayout;

public class FindStocksDialog extends EyeDialog {

	EyePanel featured;
	Border border;

	@Override
	protected JComponent createContent() {
		setTitle("Find Stocks to Buy");
		border = new PartialLineBorder(ColorService.decorative, 3, 2);

		featured = new EyePanel(new VerticalLayout());
		featured.setUI(ColorService.editorUI.copy());

		EyeButton follow = new EyeButton("1. Follow one of our market-beating screeners") {
			@Override
			public void actionPerformed(ActionEvent e) {
				callCancel();
				WatchlistWiz.follow();
			}
		};
		addButton(follow, false);

		EyeButton compose = new EyeButton("2. Select Segment, Market Indicators, etc.") {
			@Override
			public void actionPerformed(ActionEvent e) {
				callCancel();
				WatchlistPage page = new WatchlistPage();
				// A fresh watchlist page is pushed with its wizard preset to the Segment step.
				page.wizard = EqWizard.Segment;
				NavService.get().goForward(page);
			}
		};
		addButton(compose, false);
		return featured;
	}

	@Override
	protected JButton createOkButton() {
		// Returns null in place of an OK button, so choices are made through the link buttons.
		return null;
	}

	@Override
	protected boolean run() {
		return false;
	}


	private void addButton(EyeButton button, boolean last) {
		button.setHorizontalAlignment(SwingConstants.LEFT);
		button.setFont(Styles.Fonts.subSectionLabel);
		button.setForeground(ColorService.hyperlink);
		button.setButtonStyle(3);
		// A 30-pixel left inset indents the links inside the panel.
		button.setBorder(new EmptyBorder(10, 30, 10, 0));
		featured.add(button);
	}
}
