package eye.swing;

import eye.vodel.page.Env;

import javax.swing.Timer;

/**
 * 
 * Handy for keystroke-initiated actions. {@link DelayedPageAction#trigger()} is called on keyReleased the first time and then
 * again on every keystroke after. The action runs once the delay has passed without another
 * {@link DelayedPageAction#trigger()}, provided the page has not changed.
 */
public class DelayedPageAction {

	final private Timer timer;
	final private Runnable action;
	/**
	 * Page identity captured at construction. Once the page changes, triggers and pending runs are
	 * ignored.
	 */
	final private int pageHash;

	public DelayedPageAction(int delay, Runnable action) {
		timer = new Timer(delay, a -> triggerAction());
		this.action = action;
		// Non-repeating, so each restart pushes the single run back by the full delay.
		timer.setRepeats(false);
		pageHash = Env.getPageHash();
	}

	/**
	 * call this to delay the triggered action. For example in key Released
	 */
	public void trigger() {
		if (pageIsCurrent()) {
			timer.restart();
		}

	}

	/**
	 * Runs on the Swing event thread when the timer fires.
	 */
	protected void triggerAction() {
		if (pageIsCurrent()) {
			action.run();
		}
	}

	private boolean pageIsCurrent() {
		return pageHash == Env.getPageHash();
	}

}
