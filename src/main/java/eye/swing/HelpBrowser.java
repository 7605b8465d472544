/*
 * Embeds a JavaFX WebView that shows a help URL with the HELP_CSS user stylesheet and JavaScript
 * enabled. The URL is checked with BrowserUtil.assertGoodUrl on construction and in setUrl.
 * showPopup installs an action that places this panel in a resizable, movable JidePopup. The popup
 * has a button that opens the URL in the external browser and hides the popup.
 */
package eye.swing;

import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.PartialLineBorder;

import eye.swing.fx.EyeFxPanel;
import eye.swing.widget.EyeBorderPanel;
import eye.util.swing.BrowserUtil;
import eye.util.swing.ImageUtil;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class HelpBrowser extends EyeFxPanel {
	/** must be a string for help strings */
	protected String url;

	private WebView view;
	private WebEngine engine;

	public HelpBrowser() {
		setPreferredSize(createPreferredSize());
	}

	public HelpBrowser(String string) {
		this();
		url = string;
		BrowserUtil.assertGoodUrl(url);

	}

	public void setUrl(String url) {
		BrowserUtil.assertGoodUrl(url);
		this.url = url;
		// The engine exists only after display(); before that the new url is just stored, and
		// display() loads it.
		if (engine != null) {
			run(() -> reload());
		}
	}

	public void showPopup() {
		EyeAction action = new EyeAction() {

			@Override
			public void act() {
				createBalloon();
			}
		};
		setAction(action);
	}

	/**
	 * for basic usage - rendering inside a common component like and alert or
	 * menu dialog
	 */
	protected void createBalloon() {
		JidePopup popup = new JidePopup();
		popup.setResizable(true);
		popup.setMovable(true);

		Border b = new PartialLineBorder(ColorService.alertBorder.darker(), 2,
				true);
		popup.setPopupBorder(b);

		popup.setBackground(ColorService.alertBorder);

		EyeBorderPanel content = new EyeBorderPanel();
		content.center(this);
		EyeButton button = new EyeButton(ImageUtil.getScaledIcon(
				"launch-browser", 20, 20), "open in new window") {

			@Override
			public void actionPerformed(ActionEvent e) {
				BrowserUtil.launch(url);
				// Hides the popup once the page is handed to the external browser.
				popup.setVisible(false);
			}
		};
		EyeBorderPanel wrapper = new EyeBorderPanel();
		wrapper.west(button);
		button.setBorder(new EmptyBorder(0, 5, 0, 5));
		content.north(wrapper);
		popup.setContentPane(content);
		popup.setPreferredSize(createPreferredSize());
		popup.showPopup(0, S.frame);
	}

	protected Dimension createPreferredSize() {
		// Fixed width, with the height set to 80% of the frame height.
		return new Dimension(Sizes.HELP_BROWSER_WIDTH, Sizes.getFrameHeight(.8));
	}

	@Override
	final protected void display() {
		view = new WebView();
		engine = view.getEngine();
		engine.load(url);
		add(view);
		// set user style
		view.getEngine().setUserStyleSheetLocation(Styles.HELP_CSS.toExternalForm());
		engine.setJavaScriptEnabled(true);
	}

	private synchronized void reload() {
		engine.load(url);
	}
}
