/*
 * Carries a message text and an error flag to AlertHandlers. dispatch passes the event itself to
 * onAlert. getAssociatedType returns TYPE, the key that handlers are matched by.
 */
package eye.util.event.handler;

import eye.util.event.AbstractEyeEvent;

import java.util.EventListener;

/** Asks the user interface to show a message, e.g. a rejected input */
public class AlertEvent extends AbstractEyeEvent<AlertEvent.AlertHandler> {

	public interface AlertHandler extends EventListener {
		void onAlert(AlertEvent event);
	}

	/**
	 * Every instance returns this one class, so all alerts share a single handler type.
	 */
	public static final Class<AlertHandler> TYPE = AlertHandler.class;

	private final String message;
	private final boolean error;

	public AlertEvent(String message, boolean error) {
		this.message = message;
		this.error = error;
	}

	@Override
	public void dispatch(AlertHandler handler) {
		handler.onAlert(this);
	}

	@Override
	public Class<AlertHandler> getAssociatedType() {
		return TYPE;
	}

	public String getMessage() {
		return message;
	}

	public boolean isError() {
		return error;
	}
}
