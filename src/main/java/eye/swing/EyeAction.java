package eye.swing;

import com.jidesoft.swing.DelegateAction;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A piece of work that can be handed to whatever asks for it: run as a
 * Runnable, fired by a mouse click, or bound to a key as a DelegateAction.
 * Subclasses implement act().
 */
public abstract class EyeAction extends MouseAdapter implements Runnable {

	/** set when the holder should drop this action once it has run */
	public boolean removeAfterUse;

	protected abstract void act();

	@Override
	public void run() {
		act();
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		act();
	}

	public DelegateAction asDelegate() {
		return new DelegateAction() {
			@Override
			public boolean delegateActionPerformed(ActionEvent e) {
				act();
				return true;
			}
		};
	}
}
