/*
 * Dialog that starts browser-based brokerage authorization and waits for it to finish. Building
 * the content registers a callback on the brokerage service that copies the authorization URL to
 * the clipboard and opens it, then starts polling. The OK button stays hidden. On close, cleanup
 * either logs out the placeholder user or asks the server to clear the stored token.
 */
package eye.service.integration;

import com.jidesoft.dialog.ButtonPanel;

import eye.service.AuthService;
import eye.swing.ColorService;
import eye.swing.ScaledDim;
import eye.swing.stock.HasAccountView;
import eye.swing.widget.EyePanel;
import eye.transfer.HttpConnectionService;
import eye.util.swing.BrowserUtil;
import eye.util.swing.ClipboardUtil;
import eye.vodel.page.Env;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.jdesktop.swingx.VerticalLayout;

public class TradeKingConnect extends RestConnect<TradeKingService> {
	@Override
	protected void addMoreButtons(ButtonPanel buttonPanel) {
		okButton.setText("Now connect client");
	}
	@Override
	protected void cleanup() {
		super.cleanup();
		// The name prefix tested here is the one the login view's connect button assigns. Logout
		// happens only while that placeholder user is still in place and the service is not mid
		// sign-in.
		if (AuthService.get().getUserName().contains("TradeKing-") && !service.signingIn)
			HasAccountView.logout();
		else
			Env.submit(() -> HttpConnectionService.get().get("/TradeKingControl/clearToken")); // not on the event thread
	}
	@Override
	protected JComponent createContent() {
		// launch assigns service, which the callback's cast and cleanup both read later.
		launch();
		okButton.setVisible(false);
		setPreferredSize(new ScaledDim(500,400));
		setTitle("Connect to Ally");

		EyePanel content = new EyePanel(new VerticalLayout());

		cur = content;
		content.setUI(ColorService.editorUI.copy());

		JLabel l = new JLabel("<HTML>If Your browser does not launch automatically, the url has been pasted into your clipboard. Navigate to your browser to authorize");
		
		content.add(l);
		poll();
		return content;
	}
	@Override
	protected boolean run() {
		okButton.setVisible(false);
		return false;
	}
	private void launch() {
		this.service = TradeKingService.get();
		TradeKingService.get().addPending(()-> {
			String myUrl = ((TradeKingService) service).getAuthUrl();
			ClipboardUtil.copyToClipboard(myUrl);
			BrowserUtil.launch(myUrl);
		});
	}
}
