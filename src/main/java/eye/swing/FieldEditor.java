package eye.swing;

import eye.swing.term.widget.T;
import eye.util.swing.KeyStrokeUtil;
import eye.vodel.Vodel;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/** Used for in place editing of a view */
public abstract class FieldEditor<GField extends Vodel, GInput extends JComponent>
		extends ViewEditor<GField, GInput, JLabelDisplay> {

	protected FieldView view;

	protected FieldEditor() {
		super(new GridLayout());
	}

	protected FieldEditor(GInput input) {
		this();
		setInput(input);
	}

	@Override
	final public String toString() {
		return getClass().getSimpleName();
	}

	protected abstract void configureInput();

	@Override
	protected void doBegin() {
		// Resolved from the vodel at begin and set to null in doCleanup, so the view field is only
		// valid while editing.
		view = (FieldView) vodel.getWidget();
		configureInput();
		input.setFont(view.getFont());
		view.setEditor(this);
		input.requestFocus();
		S.setAllowFocus(true);
		// sometimes components do not seem to draw correctly till they change
		Component frame = SwingUtilities.getRoot(view);
		if (frame != null) {
			frame.repaint();
		}
	}

	@Override
	protected void doCleanup() {
		view.setEditor(null);
		view.setVisible(true);

		if (vodel.isLive()) {
			// before refresh as refresh may refocus
			T.setHighlight(null);
			S.resetContextMenu();
			// refresh may add new content - need to remove old focus -using last in as somenewcontent may already be on focus list
			S.clearFocus();
		}

		// trying to force repaint
		view.fullRefresh();
		view = null;
	}

	@Override
	protected void doKeyPressed(final KeyEvent e) {
		// Held locally so gotoNext still has the view if finishing clears the field.
		final FieldView view = this.view;
		if (!KeyStrokeUtil.hasModifier(e)) {
			switch (e.getKeyCode()) {
			case KeyEvent.VK_TAB:
			case KeyEvent.VK_ENTER:
				// Focus changes stay blocked unless finish succeeds; only then is focus allowed
				// again and moved to the next field.
				S.setAllowFocus(false);
				e.consume();
				if (finish()) {
					S.setAllowFocus(true);
					view.gotoNext();
				}
				e.consume();
				break;

			case KeyEvent.VK_ESCAPE:
				cancel();
				break;
			}
		}
		super.doKeyPressed(e);
	}
}
