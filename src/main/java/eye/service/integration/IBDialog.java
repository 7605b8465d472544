/*
 * Shows a dialog that guides the user through connecting to Interactive Brokers through either IB
 * Gateway or TWS. createContent lays out two titled panels of numbered steps, with buttons that
 * open the broker's pages in a browser. It hides the standard OK button and puts a "Connect to IB"
 * button at the bottom that calls callRun. run disables that button and hands IBService.connect to
 * a PageWorker. Cancelling while a holding page is shown reconfigures that page's welcome
 * brokerage button before the dialog closes.
 */
package eye.service.integration;

import com.jidesoft.dialog.ButtonPanel;

import eye.client.service.stock.HelpService;
import eye.page.stock.HoldingPage;
import eye.swing.EyeButton;
import eye.swing.EyeDialog;
import eye.swing.PageWorker;
import eye.swing.RaisedButton;
import eye.swing.ScaledDim;
import eye.swing.Styles;
import eye.swing.pick.HoldingView;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.util.swing.BrowserUtil;
import eye.util.swing.EyeTitledBorder;
import eye.util.swing.ImageUtil;
import eye.vodel.page.Env;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import net.miginfocom.layout.CC;

/**
 * dialog for connecting
 */
class IBDialog extends EyeDialog {
   @Override
	public void callCancel() {
		if (Env.getPage() instanceof HoldingPage) {
			// The cast assumes that the widget of a HoldingPage is always a HoldingView.
			HoldingView h = (HoldingView) Env.getPage().getWidget();
			h.welcome.brokerageButton.configure();
         }
         super.callCancel();
  	}

	RaisedButton connect;

	@Override
	protected void addMoreButtons(ButtonPanel buttonPanel) {
		EyeButton helpIcon = new EyeButton(ImageUtil.getScaledIcon("info", 20,
				20), "Help") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Opens the help page registered under the "IB" key in the system browser.
				BrowserUtil.launch(HelpService.get().getHelpUrl("IB"));
			}
		};
		helpIcon.setText("Help");
      // The button is registered under the "HELP" key of the button panel, next to the standard
      // buttons.
      buttonPanel.addButton(helpIcon, "HELP");
	}

	@Override
	protected JComponent createContent() {
		setPreferredSize(new ScaledDim(900, 400));
		// OK is hidden because the "3. Connect to IB" button drives run instead.
		okButton.setVisible(false);
		setTitle("Connect to IB");
		MigPanel content = new MigPanel();
      cur = content;

		MigPanel gateway = new MigPanel();
		gateway.setBorder(new EyeTitledBorder("Via IB Gateway"));
		MigPanel tws = new MigPanel();
		tws.setBorder(new EyeTitledBorder("Via TWS"));

      EyeButton twsAccess = new EyeButton("1. Configure TWS API access (if needed)") {
         @Override
         public void actionPerformed(ActionEvent e) {
            BrowserUtil.launch("https://www.interactivebrokers.com/en/trading/tws.php#tws-software");
         }
      };
		twsAccess.setFont(Styles.Fonts.input);
		// wrap ends the row, so each numbered step sits on its own line.
		tws.add(twsAccess, new CC().wrap());
		JLabel run = new JLabel(" 2. Login to TWS");
		run.setFont(Styles.Fonts.h3);
		tws.add(run, new CC().wrap());

		EyeButton ib = new EyeButton("1. Install IB Gateway (if needed)") {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				BrowserUtil.launch("https://www.interactivebrokers.com/en/index.php?f=16457");
			}
		};
		ib.setFont(Styles.Fonts.input);
		gateway.add(ib, new CC().wrap());
		// Both titled panels use grow so they share the dialog side by side.
		content.add(gateway, new CC().grow());
		content.add(tws, new CC().grow());

		JLabel logIB = new JLabel(
            "<HTML> <ul><li>Select IB API </li> <li>Specify Live/Paper Trading</li>"
					+ "<li>Login with your IB Credentials</li><ul></HTML>");
		// The empty border indents the step list by 8 pixels, and the lowered bevel frames it
		// under the step-2 title.
		logIB.setBorder(new CompoundBorder(new EmptyBorder(0, 8, 0, 0),
            new EyeTitledBorder(
                "2. Once IB Gateway is running",
                new BevelBorder(BevelBorder.LOWERED),
                Color.DARK_GRAY)));
		logIB.setFont(Styles.Fonts.input);
		gateway.add(logIB, new CC().wrap());
		// Kept as a field so run can disable it once a connection attempt starts.
		connect = new RaisedButton("3. Connect to IB") {
         @Override
         public void actionPerformed(ActionEvent arg0) {
            callRun();
         }
      };
		connect.setFont(Styles.Fonts.input);
		// Wrapping the button in a GridBagLayout panel centres it, and dockSouth pins it along the
		// bottom edge.
		content.add(new EyePanel(connect, new GridBagLayout()), new CC().dockSouth());
		setInitFocusedComponent(connect);
		return content;
	}


   @Override
	protected boolean run() {
		// Disabling the button stops a second connect from starting while the first is still in
		// progress.
		connect.setEnabled(false);

      new PageWorker() {
         @Override
         protected void doInBackground() {
            // The connect call is placed in the worker's doInBackground so it does not block the
            // dialog.
            IBService.get().connect();
         }
      };

		return true;
	}

}
