package eye.util.event;

import java.util.EventListener;

/**
 * Base of all eye events (GWT style): the event knows the handler type it is
 * delivered to and how to call it.
 */
public abstract class AbstractEyeEvent<H extends EventListener> {

	public AbstractEyeEvent() {
	}

	/** Calls the handler method for this event */
	public abstract void dispatch(H handler);

	/** The handler type this event is delivered to */
	public abstract Class<H> getAssociatedType();
}
