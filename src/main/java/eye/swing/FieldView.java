/*
 * Renders one field vodel as a Swing panel with a BorderLayout. An EditableWrapper in the center
 * holds the value display and takes the FieldEditor while editing. There is an optional label
 * placed by labelPos and an optional instructions line in the south. display() must run first: it
 * creates the display, then the label and instructions that depend on it, then writes the
 * formatted value. Later value changes call onVodelChange to rewrite the display text. next()
 * links JLabelDisplays so that gotoNext can move focus along a chain of fields.
 */
package eye.swing;

import eye.swing.widget.DecorativeLabel;
import eye.util.StringUtil;
import eye.util.charactoristic.Focusable;
import eye.util.logging.Log;
import eye.util.swing.EyeTitledBorder;
import eye.vodel.FieldVodel;
import eye.vodel.common.TextAreaVodel;
import eye.vodel.event.ValueChangeEvent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;

public abstract class FieldView<GVodel extends FieldVodel> extends
		AbstractView<GVodel> implements Focusable, ValueChangeEvent.ValueChangeHandler {

	private JLabel label;
	/** the rendered editor of the value */
	private VodelDisplay display;
	/**
	 * Receives the display component through setDisplay, and the editor through setEditor when
	 * editing starts or stops.
	 */
	protected final EditableWrapper card;
	private JLabel instructions;

	public FieldView() {
		setLayout(new BorderLayout());
		ColorService.makeTransparent(this);
		card = new EditableWrapper();
		add(card, BorderLayout.CENTER);
		// Registering is needed because tooltip text comes from the overridden getToolTipText and
		// not from a stored value.
		ToolTipManager.sharedInstance().registerComponent(this);
	}

	public static JLabel createInstructions(String msg) {
		JLabel instructions = new JLabel(msg);
		instructions.setFont(Styles.Fonts.instructions);
		instructions.setForeground(ColorService.decorative);
		instructions.setHorizontalAlignment(JLabel.LEFT);
		return instructions;
	}

	/** delegate to the display */
	@Override
	public JToolTip createToolTip() {
		// This relies on display() having already set a display.
		return getJDisplay().createToolTip();

	}

	@SuppressWarnings("boxing")
	@Override
	public final void display() {
		// The display has to exist before createLabel, because the label is bound to it with
		// setLabelFor.
		setDisplay(createDisplay());
		if (vodel.labelPos != FieldVodel.LabelPos.None) {
			createLabel();
		} else if (StringUtil.notEmpty(vodel.getLabel())) {
			// With LabelPos.None, no label component is created, and a non-empty label is stored
			// through setToolTipText.
			setToolTipText(vodel.getLabel());
		}
		if (vodel.getInstructions() != null) {
			updateInstructions();
		}
		// Pushes the current value into the new display once, using the same path as a real
		// change.
		onVodelChange(new ValueChangeEvent(false));
	}

	public void fullRefresh() {
		refresh();
		Component frame = SwingUtilities.getRoot(this);
		if (frame != null) {
			frame.repaint();
		}
	}

	public VodelDisplay getDisplay() {
		return display;
	}

	public FieldVodel getField() {
		return vodel;
	}

	public JLabel getInstructions() {
		return instructions;
	}

	public JComponent getJDisplay() {
		return (JComponent) getDisplay();
	}

	public JLabel getLabel() {
		return label;
	}

	@Override
	public String getToolTipText() {
		return vodel.getToolTip();
	}

	public void gotoNext() {
		// Only JLabelDisplay carries a next link, so other display types, or a null next, leave
		// focus where it is.
		if (getDisplay() instanceof JLabelDisplay) {
			JLabelDisplay display = (JLabelDisplay) getDisplay();
			if (display.next != null) {
				display.next.requestFocus();
			}
		}
	}

	/**
	 * Returns the argument so links chain, as in a.next(b).next(c). Both casts assume a
	 * JLabelDisplay.
	 */
	public FieldView next(final FieldView next) {
		JLabelDisplay display = (JLabelDisplay) getDisplay();
		display.next = (JComponent) next.display;
		return next;
	}

	public void next(JComponent next) {
		JLabelDisplay display = (JLabelDisplay) getDisplay();
		display.next = next;
	};

	@SuppressWarnings("boxing")
	@Override
	public void onVodelChange(ValueChangeEvent event) {
		if (vodel == null) {
			Log.info("As we should not fire on change with a null vodel, leaving:"
					+ this);
			return;
		}

		String value = vodel.formatValue();

		// currently the only way to do this is to try and make more elegant
		// conversion from text in each class
		if (!(vodel instanceof TextAreaVodel) && value.contains(":")
				&& !value.startsWith("<HTML>")) {
			int splitPoint = value.indexOf(":");
			String cat = value.substring(0, splitPoint);
			String body = value.substring(splitPoint + 1);
			value = "<HTML>" + Styles.Fonts.s3("<p>" + cat + "</p>", "#5E0083") + body;
		}

		getDisplay().setText(value);
	}

	public void setDisplay(VodelDisplay display) {
		// The field and the card are updated together so that getDisplay and the shown component
		// match.
		this.display = display;
		// display holds the OG inner field
		card.setDisplay((JComponent) getJDisplay());
	}

	/** only called when editor starts or stops */
	public void setEditor(FieldEditor editor) {
		card.setEditor(editor);
	}

	@Override
	public void setFont(Font font) {
		// setFont can be called before display() has created a display, so forwarding is skipped
		// in that case.
		if (getDisplay() != null) {
			getJDisplay().setFont(font);
		}
		super.setFont(font);
	}

	public void showEditor() {
		getDisplay().showEditor();
	}

	public void updateInstructions() {
		// The instructions label is created and added to the south once; later calls only replace
		// its text.
		if (instructions == null) {
			instructions = FieldView
					.createInstructions(vodel.getInstructions());
			add(instructions, BorderLayout.SOUTH);
		}
		instructions.setText(vodel.getInstructions());
	}

	public final void useFirstLetterAsShortCut() {
		// Throws if the label is empty. The focus shortcut is registered even when no label
		// component exists.
		char x = vodel.getLabel().charAt(0);
		if (getLabel() != null) {
			getLabel().setDisplayedMnemonic(x);
		}
		S.addFocusShortcut(x, getJDisplay());
	}

	/** kept separate so all views can use these animations */
	protected VodelDisplay createDisplay() {
		// The anonymous display sets its font in an instance initializer. It defers editor lookup
		// to this view's subclass.
		return new JLabelDisplay<GVodel>(vodel) {
			{
				setFont(Styles.Fonts.fieldLabel);
			}

			/**
			 * resolve the current version of the vodel's view - may have
			 * changed If we use this directly we lose the virtues of
			 * resolvability - need to change to getter if we use othere than
			 * through keyListener
			 */
			@Override
			public VodelDisplay getCurrent() {
				// Goes through the vodel's current widget, so a listener left on a replaced
				// display still acts on the live one.
				FieldView view = (FieldView) vodel.getWidget();
				return view.getDisplay();
			};

			@Override
			public void keyReleased(KeyEvent e) {
			}

			@Override
			public void keyTyped(KeyEvent e) {
			}

			@Override
			public ViewEditor getEditor() {
				return FieldView.this.getEditor();
			}
		};
	}

	abstract protected ViewEditor getEditor();

	private void createLabel() {
		// The font set at creation is overridden just below with the input font, and North
		// overrides it again.
		label = new DecorativeLabel(Styles.Fonts.fieldLabel) {

			/** delegate to the display */
			@Override
			public JToolTip createToolTip() {
				return getJDisplay().createToolTip();

			}
		};
		// used for the text box itself
		getLabel().setFont(Styles.Fonts.input);
		getLabel().setLabelFor(getJDisplay());
		getLabel().setToolTipText(vodel.getToolTip());
		if (!vodel.isReadOnly()) {
			getLabel().addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// Only left-button clicks open the editor, and the listener is added only for
					// editable fields.
					if ((InputEvent.BUTTON1_MASK & e.getModifiers()) == InputEvent.BUTTON1_MASK) {
						S.setEditor(getDisplay());
					}
				};
			});
		}
		Border labelBorder = null;
		// None never reaches this switch because display() checks it first. Section draws a titled
		// border, and the label component is created but never added.
		switch (vodel.labelPos) {
		case North:
			getLabel().setText(vodel.getLabel());
			getLabel().setFont(Styles.Fonts.northLabel);
			getLabel().setForeground(Color.black);
			add(getLabel(), BorderLayout.NORTH);
			break;
		case West:
			getLabel().setText(vodel.getLabel());
			add(getLabel(), BorderLayout.WEST);
			break;
		case East:
			getLabel().setText(vodel.getLabel());
			add(getLabel(), BorderLayout.EAST);
			break;
		case Section: {
			labelBorder = new EyeTitledBorder(vodel.getLabel());
			setBorder(labelBorder);
			break;
		}
		default:
			throw new UnsupportedOperationException();
		}
	}
}
