/*
 * Builds a page's content on lazy initialization rather than at construction, placing the
 * component from create() in the center of a BorderLayout. The page hash is captured when the
 * panel is constructed. doAction builds nothing once the current page hash differs from it, and
 * the started flag makes building happen at most once. A failed build is shown inside the panel
 * and reported instead of propagating.
 */
package eye.swing;

import com.jidesoft.dialog.AbstractPage;

import eye.swing.widget.EyeBorderPanel;
import eye.util.ExceptionUtil;
import eye.util.Interupt;
import eye.util.UserException;
import eye.vodel.page.Env;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.Timer;

/**
 * A dockable component that is inited lazily so as to make sure it was
 * initialized with the most up to date context
 */
public abstract class LazyPanel extends AbstractPage {

	/**
	 * When set, lazyInitialize does nothing; execute still builds.
	 */
	public static boolean doNotInit = false;
	private boolean done;
	/**
	 * Captured at construction and compared with Env.getPageHash() in doAction.
	 */
	int current = Env.getPage().hashCode();
	JComponent north;
	protected JComponent center;

	private boolean started;

	public static EyeBorderPanel createErrorReport(Throwable cause) {
		EyeBorderPanel errorPanel = new EyeBorderPanel();
		errorPanel.north(new JLabel("******Sorry, something went wrong*********"));
		// Unwraps nested Interupt wrappers down to the first cause that is not one, or to an
		// Interupt with no cause.
		while (cause instanceof Interupt && cause.getCause() != null) {
			cause = cause.getCause();
		}
		if (cause instanceof UserException) {
			errorPanel.center(new JLabel(cause.getMessage()));
		} else {
			errorPanel.center(new JLabel(ExceptionUtil.toHTMLWithStackTrace(cause)));
		}
		return errorPanel;
	}

	public void center(JComponent component) {
		// Removes the previous component first, so the slot holds only one.
		if (center != null) {
			remove(center);
		}
		add(component, BorderLayout.CENTER);
		center = component;
	}

	/**
	 * must override to provide actual data model
	 */
	abstract public JComponent create();

	public void execute(int delay) {
		// A one-shot Swing timer runs doAction once, after delay milliseconds, on the event
		// thread.
		Timer t = new Timer(delay, e -> doAction());
		t.setRepeats(false);
		t.start();
	}

	public boolean isDone() {
		return done;
	}

	public boolean isStarted() {
		return started;
	}

	@Override
	public final void lazyInitialize() {
		if (doNotInit) {
			return;
		}
		doAction();
	}

	public void north(JComponent component) {
		if (north != null) {
			remove(north);
		}
		add(component, BorderLayout.NORTH);
		north = component;
	}

	private void doAction() {
		if (Env.getPageHash() != current) {
			return;
		}
		if (isStarted()) {
			return;
		}
		// Set before create(), so a failed build is never retried.
		started = true;
		try {
			setLayout(new BorderLayout());
			JComponent real = create();

			assert real != null : this + " should return a non null component";
			center(real);
			done = true;
		} catch (Throwable e) {
			north(new JLabel("******Error Loading*********"));
			if (e instanceof UserException) {
				center(new JLabel(e.getMessage()));
			} else {
				center(new JLabel(ExceptionUtil.toHTMLWithStackTrace(e)));
			}
			SwingRenderingService.get().report(e);
		}
	}
}
