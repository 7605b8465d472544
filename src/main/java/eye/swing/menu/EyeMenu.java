/*
 * A JMenu whose popup uses a MigLayout flowing top to bottom, with a maximum width taken from
 * Sizes.getFrameWidth(.9). addMinorSeparator draws a line within the current column, while
 * addSeparator starts a new column. getItems walks the whole menu tree and collects every
 * EyeMenuItem.
 */
package eye.swing.menu;

import eye.swing.Sizes;
import eye.swing.widget.MigPanel;
import eye.util.StringUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.MenuElement;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

public class EyeMenu extends JMenu {
	private MigLayout layout;

	public EyeMenu(String name) {
		super(StringUtil.convertToTitleCase(name));
		// The mnemonic is the first character of the raw name, so an empty name throws
		// StringIndexOutOfBoundsException.
		setMnemonic(name.charAt(0));
		setOpaque(false);
		LC lc = MigPanel.layoutLC();
		lc.maxWidth(Sizes.getFrameWidth(.9) + "px");
		lc.insets("5px", "0", "0", "0");
		lc.flowY();
		layout = new MigLayout(lc);
		getPopupMenu().setLayout(layout);
	}
	
	@Override
	public JMenuItem add(JMenuItem menuItem) {
		JMenuItem item = super.add(menuItem);
		if (item.getText().contains("<br>")
				|| item.getText().contains("<BR>")) {
			// Adding an item that is already in the popup moves it to the end with a two-row span,
			// and it is highlighted blue.
			getPopupMenu().add(item, new CC().spanY(2));
			item.setBackground(Color.blue);
			item.setOpaque(true);
		}
		return item;
	}

	public void addMinorSeparator() {
		JSeparator sep = new JSeparator(JSeparator.HORIZONTAL);
		getPopupMenu().add(sep, new CC().growX().alignY("center"));
	}

	@Override
	public void addSeparator() {
		JSeparator sep = new JSeparator(JSeparator.VERTICAL);
		// An empty label fills the rest of the current column. The vertical separator then wraps,
		// so later items start the next column.
		getPopupMenu().add(new JLabel(), new CC().spanY());
		getPopupMenu().add(sep, new CC().newline().wrap().spanY().growY());
	}

	public void doRenderWithData() {

	}

	public List<EyeMenuItem> getItems() {
		List accum = new ArrayList();
		gather(accum, this);
		return accum;
	}

	private void gather(List accum, MenuElement elem) {
		if (elem instanceof EyeMenuItem) {
			accum.add(elem);
		}
		// A JMenu's sub-element is its popup, whose sub-elements are the items, so nested submenus
		// are searched as well.
		for (MenuElement e : elem.getSubElements()) {
			gather(accum, e);
		}

	}
}
