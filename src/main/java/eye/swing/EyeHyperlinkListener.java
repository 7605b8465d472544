package eye.swing;

import eye.util.swing.BrowserUtil;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Follows the links clicked in an html pane, whatever their kind (see
 * BrowserUtil.clickOnLink).
 */
public class EyeHyperlinkListener implements HyperlinkListener {

	@Override
	public void hyperlinkUpdate(HyperlinkEvent evt) {
		if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			BrowserUtil.clickOnLink(evt.getDescription());
		}
	}
}
