package eye.swing.strack;

import eye.swing.ColorService;
import eye.swing.widget.MigPanel;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLabel;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

/**
 * Breaks the toolbar into sections, and automatically issues CCs with the right gaps.
 */
public final class EyeToolBar extends MigPanel {
	/**
	 * Next grid column. Plain adds step it by 5 and group ends by 100, so each later group sits in
	 * higher columns than the one before.
	 */
	private int x = 100;

	public EyeToolBar(LC lc) {
		super(lc.height("43::"));
		setUI(ColorService.Page.toolbarUI);
	}

	/**
	 * Add and increment - for the ones at top not grouped
	 */
	@Override
	public Component add(Component comp) {
		if (comp != null) {
			super.add(comp, createCC());
			x = x + 5;
		}
		return comp;
	}

	/**
	 * Add and move to next group.
	 * 
	 * @param comp
	 */
	public void addGroupEnd(JComponent comp) {
		if (comp != null) {
			super.add(comp, createCC().gapAfter(":30:50"));
			x = x + 100;
		}
	}

	public CC createCC() {
		CC cc = new CC().cell(x, 0).gapBefore(":15:20");
		return cc;
	}

	/**
	 * next items will be fill (left-right)
	 */
	public void split() {
		// This uses the two-argument add, so x does not advance. The empty label takes the spare
		// width, which pushes later items right.
		add(new JLabel(), new CC().push());
	}
}
