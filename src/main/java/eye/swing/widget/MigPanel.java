/*
 * A MigLayout panel with no insets, gaps or visual padding, and by default filling its parent.
 * Helpers build forms one full-width row at a time: text fields with a titled separator above and
 * instructions below, line separators, spacer columns and docked north or south components. lc
 * holds the layout constraints the panel was built with.
 */
package eye.swing.widget;

import com.jidesoft.swing.TitledSeparator;

import eye.swing.Styles;
import eye.util.swing.EyeTitledBorder;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

public class MigPanel extends EyePanel {
	
	/**
	 * The layout constraints passed to MigLayout, kept so callers can read or change them later.
	 */
	public final LC lc;

	/**
	 * defaults to fill the parent
	 */
	public MigPanel() {
		this(layoutLC().fill());
	}
	
	public MigPanel(JComponent component, CC layout) {
		this();
		add(component, layout);
	}
	
	public MigPanel(LC lc) {
		super(new MigLayout(lc));
		this.lc = lc;
	}
	
	public MigPanel(String label) {
		this();
		setBorder(new EyeTitledBorder(label));
	}
	
/* ================ statics ========================*/
	public static MigLayout createLayout() {
		return new MigLayout(layoutLC().fill());
	}
	
	/**
	 * setup the layout for MigPanel
	 */
	public static LC layoutLC() {
		// Zero gaps and insets make nested MigPanels line up edge to edge; callers add fill or
		// other options.
		LC lc = new LC().noVisualPadding().gridGap("0", "0").insetsAll("0");
		return lc;
	}

/* ========================= methods ===============*/

	/**
	 * add a line of instruction text
	 */
	public void addInstructions(String text) {
		JLabel l = new JLabel(text);
		l.setHorizontalTextPosition(SwingConstants.CENTER);
		l.setFont(Styles.Fonts.instructions);
		add(l);
	}
	
	public void addLine(JComponent c) {
		// Starts a new row, spans all columns and grows horizontally, then wraps so the next
		// component also starts fresh.
		add(c, new CC().newline().wrap().alignX("center").spanX().growX());
	}
	
	
		public void addLine(JComponent a, JComponent b) {
		// The first component starts a new row; both then share it, aligned to the top and growing
		// in both directions.
		add(a,  new CC().newline().alignY("top").flowY().growY().growX());
		add(b,  new CC().alignY("top").flowY().growY().growX());
	}

	public void addSep() {
		// An empty label with very high grow weight and priority takes up any spare horizontal
		// space and pushes its neighbours apart.
		add(new JLabel(), new CC().pushX().growX(1000).growPrioX(1000));
	}

	@Override
	public void addSep(String text) {
		// Replaces the EyePanel caption with a JIDE titled separator on its own full-width line.
		JLabel l = new DecorativeLabel(text);
		TitledSeparator sep = new TitledSeparator(l, SwingConstants.CENTER);
		addLine(sep);
	}
	
	public JTextField addTextField() {
		JTextField textField = new JTextField();
		// Adds 15px of empty space left and right outside the field's own border.
		textField.setBorder(new CompoundBorder(new EmptyBorder(0,15,0,15), textField.getBorder()));
		JTextField field = textField;
		addLine(field);
		return field;
	}

	public JTextField addTextField(String text) {
		JTextField field = addTextField();
		return field;
	}

	public JTextField addTextField(String label, String defaultText) {
		// The label becomes a titled separator above the field, followed by the field with its
		// default text.
		addSep(label);

		JTextField field = addTextField(label);
		field.setText(defaultText);
		return field;
	}

	public JTextField addTextField(String label, String defaultText,
			String instructions) {
		JTextField field = addTextField(label, defaultText);
		addInstructions(instructions);
		return field;
	}
	
	public void addVerticalSep() {
		JLabel line = new JLabel("");
		// An empty label that grows and pushes vertically on its own row, taking up spare height.
		add(line, new CC().wrap().newline().growY().pushY());
	}

	public void north(JComponent c) {
		add(c, new CC().dockNorth());
	}
	
	public void south(JComponent c) {
		add(c, new CC().dockSouth());
	}

}
