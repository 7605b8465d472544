package eye.vodel.common.screen;

import eye.util.event.HandlerRegistration;
import eye.vodel.Vodel;
import eye.vodel.event.ClickVodelEvent;
import eye.vodel.page.Env;

import java.util.List;

public class ButtonVodel extends Vodel implements ClickVodelEvent.HasClickVodelHandlers {

	/**
	 * True only when this button was enabled and was then disabled for firing. Cancelling
	 * re-enables only those buttons.
	 */
	private boolean disabledWhileFiring;

	public ButtonVodel() {

	}

	/**
	 * Prefer using this constuctor, it sets both label and name.
	 * @param label
	 */
	public ButtonVodel(String label) {
		this();
		setLabel(label);
		setName(label);
	}

	public ButtonVodel(String label, ClickVodelEvent.ClickVodelHandler onClick ) {
		this(label);
		addClickVodelHandler(onClick);
	}

	@Override
	public HandlerRegistration addClickVodelHandler(ClickVodelEvent.ClickVodelHandler handler) {
		return addHandler(handler, ClickVodelEvent.TYPE);
	}

	/**
	 * Re-enables only the buttons that setDisabledWhileFiring turned off.
	 */
	public void cancel() {
		setDisabledWhileFiring(false);
	}

	/**
	 * do not disable button on click, we rely on user program timing to hide / disable
	 * @see setDisabledWhileFiring
	 */
	public void click() {
		new ClickVodelEvent().fireOn(this);

	}


	/**
	 * attempts to disable this button while firing, then re-enable if possible. Does so for each
	 * button in the page if this is one of the page's buttons.
	 */
	public void setDisabledWhileFiring(boolean toggleOn) {
		List<ButtonVodel> serverButtons = Env.getPage().getPageButtons();
		// A page button disables or re-enables every page button together; any other button
		// affects only itself.
		if (serverButtons.contains(this)) {
			for (ButtonVodel vodel : serverButtons) {
				vodel.setDisableWhileFiringAux(toggleOn);
			}
		} else {
			setDisableWhileFiringAux(toggleOn);
		}
	}

	@Override
	public void setEnabled(boolean isEnabled) {
		// Any explicit enable or disable clears the firing flag.
		this.disabledWhileFiring = false;
		super.setEnabled(isEnabled);
	}

	@Override
	protected boolean isAllowed(Vodel child) {
		return false;
	}

	private void setDisableWhileFiringAux(boolean toggleOn) {
		if (toggleOn) {
			if (isEnabled()) {
				// Must run before the flag is set, because setEnabled clears the flag.
				setEnabled(false);
				disabledWhileFiring = true;
			} else {
				disabledWhileFiring = false;
			}
		} else if (disabledWhileFiring) {
			setEnabled(true);
		}
	}

}
