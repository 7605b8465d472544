/*
 * Lays out a horizontal breadcrumb trail, with no padding or gaps, from labels, link buttons and
 * separators. Every append and setTitle first calls emitFiller, which inserts a ">" label before
 * each crumb except the first; the `first` flag records whether a crumb has been added. reset
 * clears the panel and the flag, so the next crumb again gets no leading ">".
 */
package eye.swing.widget;

import eye.swing.ColorService;
import eye.swing.Styles;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JSeparator;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

public class BreadCrumbTrail extends EyePanel {
	/**
	 * True until the first crumb is emitted; it decides whether emitFiller adds a separator.
	 */
	boolean first = true;
	
	public BreadCrumbTrail() {
		setLayout(new MigLayout(new LC().noVisualPadding().gridGap("0", "0")));
	}
	
	public void addIcon(String iconPath) {
	}
	
	public void append(ImageIcon icon, String title) {
		emitFiller();
		
		JLabel label = appendLabel(title);
		label.setIcon(icon);
	}

	public JLabel append(String labelText) {
		emitFiller();
		
		JLabel label = appendLabel(labelText);
		return label;
	}
	
	/**
	 * Adds a clickable crumb; the link button runs the action and reports any failure itself.
	 */
	public void append(String label, String tooltip, Runnable action) {
		emitFiller();

		LinkButton b = new LinkButton(label, action);
		b.setToolTipText(tooltip);
		b.setFont(Styles.Fonts.BreadCrumb.rest);
		add(b);
	}
	
	public void emitBar() {
		// The vertical line grows to the row height, with a flexible gap of at least 1px,
		// preferably 10px, after it.
		add(new JSeparator(JSeparator.VERTICAL), new CC().growY().gapAfter("1px:10px:"));
	}


	/**
	 * Swaps the last component for a plain label without adding a ">" filler. This assumes the
	 * trail is not empty, since removing index -1 on an empty panel throws.
	 */
	public void replaceLast(String labelText) {
		remove(getComponentCount()-1);
		appendLabel(labelText);
		refresh();
	}
	
	public void reset() {
		removeAll();
		first = true;
	}

	public void setTitle(ImageIcon icon, String title, 
			final Runnable runnable) {
		emitFiller();

		JLabel label = appendLabel(title);
		label.setIcon(icon);
		// The title label acts on mouse press rather than on a full click.
		label.addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e) {
				runnable.run();
			}
			
		});
	}

	private JLabel appendLabel( String labelText) {
		JLabel label = new JLabel(labelText);
		label.setFont(Styles.Fonts.BreadCrumb.current);
		add(label, new CC());
		return label;
	}
	
	/* ========== private =============*/

	private void emitFiller() {
		if (first) {
			first = false;
		} else {
			JLabel filler = new JLabel(">");
			filler.setFont(Styles.Fonts.BreadCrumb.filler);
			filler.setForeground(ColorService.hyperlink);
			add(filler);
		}
	}


}
