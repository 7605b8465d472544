/*
 * Base panel for the widgets here: transparent and not focusable, with a flush centred FlowLayout
 * unless a layout is given. Many constructors chain into the layout constructors, which call
 * configure, and then add content and an optional titled border. Overridden add methods assert
 * they run on the Swing event thread when assertions are enabled. Static helpers refresh any
 * component and add coloured debug borders.
 */
package eye.swing.widget;

import eye.swing.ColorService;
import eye.swing.Styles;
import eye.util.swing.EyeTitledBorder;
import eye.vodel.service.RenderingService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.PanelUI;

public class EyePanel extends JPanel {
	
	/**
	 * adds debug visuals to the children.
	 */
	public boolean CHILD_LAYOUT_DEBUG;
	
	public EyePanel() {
		// Zero horizontal and vertical gaps let children sit flush.
		super (new FlowLayout(FlowLayout.CENTER, 0, 0));
		
		configure();
	}

	public EyePanel(JComponent c) {
		// BorderLayout makes the single child fill the panel.
		this(new BorderLayout());
		add(c);
	}

	public EyePanel(JComponent c, Color color) {
		setBackground(color);
		add(c);
	}
	
	public EyePanel(JComponent content, LayoutManager mgr) {
		this(mgr);
		add(content);
	}

	public EyePanel(JComponent c, LayoutManager mgr, String borderText) {
		this(c, mgr);
		this.setBorder(new EyeTitledBorder(borderText));
	}
	
	public EyePanel(JComponent c, String borderText) {
		this(c);
		this.setBorder(new EyeTitledBorder(borderText));
	}
	
	public EyePanel(LayoutManager mgr) {
		super(mgr);
		configure();
	}
	
	public EyePanel(LayoutManager mgr, JComponent first, JComponent... rest) {
		this(mgr);
		add(first);
		for (JComponent child: rest) {
			add(child);
		}
	}
	
	public EyePanel(LayoutManager layout, JComponent child, String text) {
		this(layout, child);
		this.setBorder(new EyeTitledBorder(text));
	}
	public EyePanel(LayoutManager mgr, String borderText) {
		this(mgr);
		this.setBorder(new EyeTitledBorder(borderText));
	}

	public static void refresh(Component c) {
		// Works on any Component, not only EyePanel, unlike the instance refresh below.
		c.doLayout();
		c.invalidate();
		c.repaint();
	}

/* ========================= border mutators ===============*/

	public static void setDebugBorder(JComponent component) {
		setDebugBorder(component, Color.red);
	}

	public static void setDebugBorder(JComponent component, Color color) {
		setDebugBorder(component, color, 1);
	}

	public static void setDebugBorder(JComponent component, Color color, int thickness) {
		LineBorder warn = new LineBorder(color, thickness);
		Border border = component.getBorder();
		// A missing border or an existing line border, such as an earlier debug border, is
		// replaced, so repeated calls do not stack. Any other border is kept inside the new line.
		if (border == null || border instanceof LineBorder) {
			component.setBorder(warn);
		} else {
			CompoundBorder compound = new CompoundBorder(warn,  border);
			component.setBorder(compound);
		}
	}
/* ================ JComponent public methods =========*/
	
	
	/*
	 * we need to catch a missed SwingUtilties deployment
	 * 
	 * @see java.awt.Container#add(java.awt.Component)
	 */
	@Override
	public Component add(Component comp) {
		// Checked only when the JVM runs with assertions enabled.
		assert SwingUtilities.isEventDispatchThread();
		return super.add(comp);
	}
	
	@Override
	public void add(Component comp, Object x) {
		super.add(comp, x);
		if (CHILD_LAYOUT_DEBUG) {
			JComponent c = (JComponent)comp;
			setDebugBorder(c, Color.blue);
		}
		
		assert SwingUtilities.isEventDispatchThread();
	}
	
	public void addSep(String text) {
		JLabel l = new DecorativeLabel(text);
		// Extra top padding (10px against 4px elsewhere) spaces the caption from the content
		// above.
		l.setBorder(BorderFactory.createEmptyBorder(10, 4, 4, 4));
		l.setFont(Styles.Fonts.fieldLabel);
		l.setForeground(Color.decode("#555555"));
		add(l);
	}
	
/* ========================= methods ======*/
	
	public void refresh() {
		// Hidden panels are skipped; they get laid out when they are shown.
		if (isShowing()) {
			revalidate();
			doLayout();
			repaint();
		}
	}

	public void report(String msg) {
		RenderingService.get().report(msg);
	}

	public EyePanel setDebugBorder() {
		setDebugBorder(this);
		return this;
	}

	public void setDebugBorder(Color color) {
		setDebugBorder(this, color);
	}

	public void setDebugBorder(int thick) {
		setDebugBorder(this, Color.red, thick);
	}
	
	public EyePanel ui(PanelUI ui) {
		setUI(ui);
		return this;
	}
	
	private void configure() {
		ColorService.makeTransparent(this);
		setFocusable(false);
		setCursor(null);
	}
	
}
