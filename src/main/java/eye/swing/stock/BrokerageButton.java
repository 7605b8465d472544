/*
 * Button that connects to or disconnects from the configured brokerage service, and is hidden when
 * BrokerageService.get() returns null. configure sets visibility, icon and the Connect/Disconnect
 * label from the service's live state. It also installs a connect-change callback that later
 * re-runs configure, only while the root view is a HoldingView and the button is showing.
 */
package eye.swing.stock;

import eye.service.integration.BrokerageService;
import eye.swing.EyeButton;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.pick.HoldingView;
import eye.util.swing.ImageUtil;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

public class BrokerageButton extends EyeButton {

	public BrokerageButton() {
		// configure runs first so its callback is in place before any auto-connect changes the
		// state.
		configure();
		BrokerageService service = BrokerageService.get();
		if (service != null) {
			service.checkForAutoConnect();
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		BrokerageService service = BrokerageService.get();
		if (BrokerageService.isLive()) {
			service.disconnect();
		} else {
			// "Connecting..." stays until the connect-change callback reconfigures the label.
			setText("Connecting...");
			service.connect();
		}
	}

	public void configure() {
		BrokerageService service = BrokerageService.get();
		if (service == null) {
			setVisible(false);
		} else {
			setVisible(true);
			// replace link in service to show status - generic to point to
			// config or interface
			service.onConnectChanged = () -> new LazyAction() {
				@Override
				public void run() {
					if (S.root instanceof HoldingView && isShowing()) {
						configure();
					}
				}
			};

			ImageIcon icon = ImageUtil.getScaledIcon(service.getIcon(), 40, 40);
			if (icon != null) {
				setIcon(icon);
			}
			if (BrokerageService.isLive()) {
				setText("Disconnect " + service.getShortName());
			} else {
				setText("Connect to " + service.getShortName());
			}
		}
	}
}
