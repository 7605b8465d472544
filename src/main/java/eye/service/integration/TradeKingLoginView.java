/*
 * Login screen for users signing in through the brokerage. It shows a fixed-width white panel with
 * an explanation and a button that starts the brokerage connection.
 */
package eye.service.integration;

import eye.service.AuthService;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.LoginView;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

import net.miginfocom.layout.CC;

import org.jdesktop.swingx.VerticalLayout;

public class TradeKingLoginView extends LoginView {

	@Override
	protected void doAfterRender() {
	}
	@Override
	protected void doFillLogin(MigPanel wrapper) {
		
		MigPanel inner = new MigPanel();
		inner.setUI(ColorService.editorUI.copy());
		inner.setOpaque(true);
		wrapper.add(inner);
		JLabel label = new JLabel("<html><h1> Ally Login </h1> After you log into Ally for the first"
				+ " time, we will create a basic Tickerhouse account.<br/> <br/>"
				+ " Click the button below to login to Tickerhouse via Ally");
		
		EyePanel child = new EyePanel(new VerticalLayout());
		child.setBorder(new CompoundBorder(new BevelBorder(BevelBorder.RAISED, Color.white, Color.black), new LineBorder(Color.white,10)));
		child.setBackground(Color.white);
		child.setOpaque(true);

		// Min, preferred and max are all 500px, so the panel keeps that width however the wrapper
		// resizes.
		inner.add(child, new CC().width("500px:500px:500px"));
		child.add(label);
		EyeButton button = new EyeButton("Connect to Ally") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The placeholder user name is a fixed prefix plus a random int, which may be
				// negative. TradeKingConnect.cleanup tests this prefix to decide whether to log
				// out. The panel is hidden before connect is called.
				AuthService.get().setUserName("TradeKing-"+TradeKingService.random.nextInt());
				AuthService.get().setPassword("Trader");
				inner.setVisible(false);
				inner.refresh();
				TradeKingService.get().connect();
			}
		};
		button.asRaised();
		child.add(button);
	}

}
