/*
 * Builds the application menu bar. It adds a DebugMenu only for debugging accounts, or for a
 * logged-in user on a localhost connection, and tints the bar's gradient by connection flavor:
 * green for localhost, light blue for testing, unchanged for prod or null. doRenderWithData
 * forwards to every EyeMenu on the bar. paintComponent fills the whole bar with the gradient from
 * ColorService.Page.menuBarUI.
 */
package eye.swing.menu;

import eye.client.service.stock.EqClientAuthService;
import eye.service.ConnectionService;
import eye.service.ConnectionService.Flavor;
import eye.swing.ColorService;
import eye.swing.PageView;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JMenuBar;

public class EqMenuBar extends JMenuBar {

	public GradientPaint background;

	public EqMenuBar(final PageView pageView) {
		boolean showDebug = EqClientAuthService.get().isDebuggingAccount()
				|| (EqClientAuthService.get().getUserName() != null && ConnectionService
						.get().isLocalHost());
		if (showDebug) {
			EyeMenu debug = new DebugMenu(pageView);
			add(debug);
		}
		Flavor flavor = ConnectionService.get().getFlavor();
		if (flavor != null && 
				flavor != Flavor.prod) {
			switch (ConnectionService.get().getFlavor()) {
			case localhost:
				ColorService.Page.menuBarUI
						.setTopColor(ColorService.greenBackground);
				ColorService.Page.menuBarUI.setBottomColor(ColorService.greenBackground
						.brighter());
				break;

			case testing:
				Color color = Color.decode("#B3D2F7");
				ColorService.Page.menuBarUI.setTopColor(color);
				// The testing tint uses the decoded color on top and a darker shade of it at the
				// bottom.
				ColorService.Page.menuBarUI.setBottomColor(color.darker());
				break;

			default:
				break;

			}
		}
	}

	public void doRenderWithData() {
		for (int i = 0; i < getMenuCount(); i++) {
			// Menus that are not EyeMenu are skipped.
			if (getMenu(i) instanceof EyeMenu) {
				EyeMenu menu = (EyeMenu) getMenu(i);
				menu.doRenderWithData();
			}
		}

	}

	public void kill() {
		this.removeAll();
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// The height is updated before the gradient is read, so the fill matches the bar's current
		// size. Child menus are painted after paintComponent, so the fill does not hide them.
		ColorService.Page.menuBarUI.setHeight(this.getHeight());
		Graphics2D g2d = (Graphics2D) g;
		g2d.setPaint(ColorService.Page.menuBarUI.gradient);
		g2d.fillRect(0, 0, getWidth(), getHeight());
	}

}
