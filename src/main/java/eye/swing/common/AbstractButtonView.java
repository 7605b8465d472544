/*
 * Base view that shows a vodel as one button whose click opens a dialog. display builds the button
 * and calls updateButton, which each subclass supplies to set the button's text. emitAccum and
 * emit give subclasses a length-capped HTML label buffer for that text. showDialog builds an
 * EyeDialog whose content and completion are delegated to createDialogContent and completeDialog.
 */
package eye.swing.common;

import eye.swing.AbstractView;
import eye.swing.EyeButton;
import eye.swing.EyeDialog;
import eye.swing.ScaledDim;
import eye.swing.Styles;
import eye.vodel.Vodel;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

public abstract class AbstractButtonView<M extends Vodel> extends AbstractView<M> {
	protected int labelCutOff = 100;
	public EyeButton button;
	private StringBuilder accum;
	private boolean cutOff;
	public EyeDialog dialog;
	public boolean isVertical;

	@Override
	public void display() {
		button = new EyeButton() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showDialog();
			}
		};
		button.setFont(Styles.Fonts.sectionInput);
		button.setToolTipText(vodel.getToolTip());
		updateButton();
		add(button);
	}

	/**
	 * Must be called before emit, because emit appends to accum without checking for null; it
	 * starts a new buffer and clears the cut-off flag.
	 */
	public StringBuilder emitAccum() {
		accum = new StringBuilder();
		cutOff = false;
		return accum;
	}

	public void showDialog() {
		dialog = new EyeDialog() {
			@Override
			protected JComponent createContent() {
				setTitle(vodel.getLabel());
				okButton.setText("Done");
				cancelButton.setVisible(false);
				return createDialogContent();
			}

			@Override
			protected boolean run() {
				return completeDialog();
			}
		};
		dialog.setPreferredSize(new ScaledDim(600, 400));
		dialog.display();
	}

	protected abstract boolean completeDialog();

	protected abstract JComponent createDialogContent();

	protected void emit(String x) {
		if (cutOff) {
			return;
		}
		// The cap is checked before appending, so the label can pass labelCutOff by one entry: at
		// 95 chars a 30-char item still goes in after ", ", giving 127, and only the next call
		// sets cutOff.
		if (accum.length() > labelCutOff) {
			cutOff = true;
			return;
		}
		// The first entry opens the HTML, so the "<br>" separators of vertical labels render as
		// line breaks.
		if (accum.length() == 0) {
			accum.append("<HTML>");
		} else {
			if (isVertical) {
				accum.append("<br>");
			} else {
				accum.append(", ");
			}
		}
		accum.append(x);
	}

	protected abstract void updateButton();
}
