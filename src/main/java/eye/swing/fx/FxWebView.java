/*
 * Shows HTML in a JavaFX WebView hosted by EyeFxPanel and sends link clicks back into the
 * application. setHtml passes the text through action, so doAction loads it on the FX thread, and
 * only while the calling page is still running. display creates the view and engine and hooks a
 * load listener. Each time a load succeeds, every anchor gets a click listener that cancels the
 * WebView's own navigation and finds the nearest href. On the event thread, it then opens an
 * internal navigation node, shows a backtest URL in the dock, or launches the system browser.
 */
package eye.swing.fx;

import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.PartialLineBorder;

import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.swing.ColorService;
import eye.swing.S;
import eye.swing.Sizes;
import eye.swing.widget.EyeBorderPanel;
import eye.transfer.EyeType;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.util.swing.BrowserUtil;
import eye.vodel.service.RenderingService;

import java.awt.Dimension;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.SwingConstants;
import javax.swing.border.Border;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/** 
 * Panel that presents an HTML document.
 */
public class FxWebView extends EyeFxPanel {
	
	private WebView webView;
	public WebEngine engine;
	private String userStyleSheet;

	/**
	 * Null becomes an empty document; any other text first passes through Sizes.addSizesToHtml
	 * before it is queued for loading.
	 */
	public void setHtml(String text) {
		if (text==null) {
			text = "<html><body/>";
		} else {
			text = Sizes.addSizesToHtml(text);
		}
		this.action(text);
	}
	
	public void setUserStyleSheet(String resourceUrl) {
		// The sheet is read only in display, so it has to be set before the FX thread creates the
		// view.
		assert webView == null : "Style sheet must be set before display";
		userStyleSheet = resourceUrl;			
	}
	
	/**
	 * Wraps this panel in a resizable, movable popup with a 2-pixel border a shade darker than the
	 * alert color, and centers it on the active window.
	 */
	public void showInBalloon(int width, int height) {
		JidePopup popup = new JidePopup();
		popup.setResizable(true);
		popup.setMovable(true);
		Border border = new PartialLineBorder(ColorService.alertBorder.darker(), 2, true);
		popup.setPopupBorder(border);
		popup.setBackground(ColorService.alertBorder);
		EyeBorderPanel content = new EyeBorderPanel();
		content.center(this);
		popup.setContentPane(content);

		popup.setPreferredSize(new Dimension(width, height));

		popup.showPopup(SwingConstants.CENTER, S.getActiveWindow());
	}

	/////////////////// Internals ////////////////////
	
	@Override
	protected void display() {
		assert Platform.isFxApplicationThread();
		
		Log.config("Display", "control.flow");
		
		webView = new WebView();
		
		Log.config("Created Web View", "control.flow");
		engine = webView.getEngine();		
		if (userStyleSheet!=null) {
			engine.setUserStyleSheetLocation(userStyleSheet);
		}
		
		assert engine != null;		
		add(webView);
		Log.config("Added Web View", "control.flow");

		Log.config("enabled javascript", "control.flow");

		// Wires link clicks anew on each finished load, since loadContent replaces the document
		// and all its anchors.
		engine.getLoadWorker().stateProperty().addListener(new FxLoadListener());

	}

	@Override
	protected void doAction(String report) {
		assert Platform.isFxApplicationThread();
		
		Log.fine("Do load", "control.flow");
		
		assert report!=null;
		assert engine != null;
		// Replaces the whole document with the given HTML string.
		engine.loadContent(report);
	}

	private static final class FxClickListener implements
			EventListener {
		@Override
		public void handleEvent(Event ev) {
			
			try {
			// Cancelling both keeps the WebView from following the link itself, so the application
			// decides where it goes.
			ev.stopPropagation();
			ev.preventDefault();
			Element target = (Element) ev.getTarget();
			// Walks up from the clicked node, for example from a span inside an anchor, to the
			// nearest element with an href; reaching a parent that is not an element, such as the
			// document, ends the handler.
			while (target != null
					&& target.getAttribute("href") == null) {
				if (target.getParentNode() instanceof Element) {
					target = (Element) target.getParentNode();
				} else {
					return;
				}
			}
			
			String href = target.getAttribute("href");
			// The handler runs on the FX thread, so navigation is handed to the Swing event
			// thread.
			RenderingService.runOnEventThread(() ->  clickOnLink(href), false);
			
		} catch (Throwable e) {
			Log.severe(e);
			}
		}
		
		private void clickOnLink(String href) {	
			// Such links have every "wizard." in them removed before handling.
			if (href.contains("wizard.docs.google.com")) {
				href = href.replace("wizard.", "");
			}
			
			EyeType isNav = EyeType.getInternalLinkType(href);
			if (isNav != null) {
				// For a link ending in label-42-link, the first cut gives label-42 and the second
				// gives 42, the id parsed next; a remainder that is not a number makes parseLong
				// throw.
				href = href.substring(href.indexOf(isNav.getUrlSafeLabel()),
						href.indexOf("-link"));
				href = href.substring(href.indexOf("-") + 1);
				Long id = Long.parseLong(href);
				LoadTreeVodel.LoadNode node = NavService.get().getLoadNode(id, isNav);

				if (node == null) {
					// A missing node becomes a user-facing error that names the id.
					throw new UserException("Whoops! The internal link to " + id + " is not there", false);
				} else {
					NavService.get().goForward(node);
				}

			} else {
				// Other links go to the dock if they contain backtest, and to the system browser
				// otherwise.
				if (href.contains("backtest")) {
					S.docker.showUrl(href);
				} else {
					BrowserUtil.launch(href);
				}
			}			
		}

		
	}

	private class FxLoadListener implements ChangeListener<Worker.State> {
		@Override
		public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
			try {
				// Only a fully loaded document is wired, and one listener instance serves all its
				// anchors.
				if (newValue == Worker.State.SUCCEEDED) {
					EventListener mouseClick = new FxClickListener();
					Document document = engine.getDocument();
					NodeList nodeList = document.getElementsByTagName("a");
					for (int i = 0; i < nodeList.getLength(); i++) {
						((EventTarget) nodeList.item(i))
								.addEventListener("click", mouseClick, false);
					}
				}
				} catch (Throwable e) {
					Log.severe(e);
				}
		}
	}


}
