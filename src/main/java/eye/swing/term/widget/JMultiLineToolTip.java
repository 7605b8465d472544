package eye.swing.term.widget;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.JToolTip;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.plaf.basic.BasicToolTipUI;
import javax.swing.text.View;

/**
 * A tool tip that keeps the line breaks of plain text, and wraps plain or html
 * text at a fixed width when one is given.
 */
public class JMultiLineToolTip extends JToolTip {

	/** the width text wraps at, 0 to break only where the text does */
	private final int fixedWidth;

	public JMultiLineToolTip() {
		this(0);
	}

	public JMultiLineToolTip(int fixedWidth) {
		this.fixedWidth = fixedWidth;
	}

	@Override
	public void updateUI() {
		setUI(new MultiLineToolTipUI());
	}

	private static class MultiLineToolTipUI extends BasicToolTipUI {
		// BasicToolTipUI pads the text by 3 pixels on each side
		private static final int PAD = 3;

		private final CellRendererPane rendererPane = new CellRendererPane();
		private final JTextArea area = new JTextArea();

		@Override
		public void installUI(JComponent c) {
			super.installUI(c);
			c.add(rendererPane);
			area.setWrapStyleWord(true);
			area.setEditable(false);
			area.setOpaque(false);
			area.setBorder(BorderFactory.createEmptyBorder());
		}

		@Override
		public void uninstallUI(JComponent c) {
			c.remove(rendererPane);
			super.uninstallUI(c);
		}

		@Override
		public Dimension getPreferredSize(JComponent c) {
			JMultiLineToolTip tip = (JMultiLineToolTip) c;
			String text = tip.getTipText();
			if (text == null || text.isEmpty()) {
				return super.getPreferredSize(c);
			}
			Insets insets = c.getInsets();
			View html = (View) c.getClientProperty(BasicHTML.propertyKey);
			Dimension d;
			if (html != null) {
				if (tip.fixedWidth <= 0) {
					return super.getPreferredSize(c);
				}
				int width = Math.min(tip.fixedWidth, (int) html.getPreferredSpan(View.X_AXIS));
				html.setSize(width, 0);
				d = new Dimension(width, (int) html.getPreferredSpan(View.Y_AXIS));
			}
			else {
				d = layoutArea(tip);
			}
			d.width += insets.left + insets.right + 2 * PAD;
			d.height += insets.top + insets.bottom;
			return d;
		}

		@Override
		public void paint(Graphics g, JComponent c) {
			if (c.getClientProperty(BasicHTML.propertyKey) != null) {
				super.paint(g, c);
				return;
			}
			JMultiLineToolTip tip = (JMultiLineToolTip) c;
			layoutArea(tip);
			Insets insets = c.getInsets();
			rendererPane.paintComponent(g, area, c, insets.left + PAD, insets.top,
					c.getWidth() - insets.left - insets.right - 2 * PAD,
					c.getHeight() - insets.top - insets.bottom, true);
		}

		/** set up the text area for the tip, returning the size of its text */
		private Dimension layoutArea(JMultiLineToolTip tip) {
			area.setFont(tip.getFont());
			area.setForeground(tip.getForeground());
			area.setText(tip.getTipText());
			area.setLineWrap(false);
			Dimension d = area.getPreferredSize();
			if (tip.fixedWidth > 0 && d.width > tip.fixedWidth) {
				area.setLineWrap(true);
				area.setSize(tip.fixedWidth, Short.MAX_VALUE);
				d = area.getPreferredSize();
				d.width = tip.fixedWidth;
			}
			return d;
		}
	}
}
