package eye.util.swing;

import eye.util.ClassUtil;
import eye.util.FileUtil;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class SwingUtil {

	/**
	 * Tells the user about a problem that comes before (or without) the normal
	 * error reporting, e.g. when the logs cannot be written.
	 */
	public static void emergencyStartupReport(String message) {
		System.err.println(message);
		if (!GraphicsEnvironment.isHeadless())
			JOptionPane.showMessageDialog(null, message, "Equities Lab", JOptionPane.WARNING_MESSAGE);
	}

	/** Describes a component for the logs: its class, name and text */
	public static String format(Component c) {
		StringBuilder b = new StringBuilder(ClassUtil.getSimpleName(c));
		if (c.getName() != null)
			b.append(" '").append(c.getName()).append("'");
		String text = null;
		if (c instanceof AbstractButton)
			text = ((AbstractButton) c).getText();
		else if (c instanceof JLabel)
			text = ((JLabel) c).getText();
		if (text != null)
			b.append(" \"").append(text).append("\"");
		return b.toString();
	}

	/** A control-click counts as a right click on a Mac, not a left one */
	public static boolean isLeftMouseButton(MouseEvent e) {
		return SwingUtilities.isLeftMouseButton(e) && !isMacContextClick(e);
	}

	public static boolean isRightMouseButton(MouseEvent e) {
		return SwingUtilities.isRightMouseButton(e) || isMacContextClick(e);
	}

	/** A scroll pane that scrolls its content vertically only */
	public static JScrollPane wrapWithScrollPane(JComponent content) {
		JScrollPane pane = new JScrollPane(content);
		pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		pane.getVerticalScrollBar().setUnitIncrement(14);
		pane.setBorder(null);
		return pane;
	}

	private static boolean isMacContextClick(MouseEvent e) {
		return FileUtil.isMac() && e.isControlDown() && SwingUtilities.isLeftMouseButton(e);
	}
}
