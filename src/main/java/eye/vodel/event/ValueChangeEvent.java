/*
 * Value-change event typed on plain EventListener, so dispatch and getAssociatedType cast to and
 * from ValueChangeHandler. userInput tells handlers whether the change came from the user, and
 * oldValue keeps the prior value; the one-argument constructor leaves oldValue null.
 */
package eye.vodel.event;

import eye.util.event.HandlerRegistration;
import eye.util.event.HasHandlers;

import java.util.EventListener;

public class ValueChangeEvent extends AbstractVodelEvent<EventListener> {


	public interface HasValueChangeHandlers extends HasHandlers {
		HandlerRegistration addValueChangeHandler(ValueChangeHandler handler);
	}

	public interface ValueChangeHandler extends EventListener {
		public void onVodelChange(ValueChangeEvent event);
	}
	
	public boolean userInput;
	public Object oldValue;

	
	public ValueChangeEvent(boolean userInput) {
		this(userInput, null);
	}


	public ValueChangeEvent(boolean userInput, Object oldValue) {
		this.userInput = userInput;
		this.oldValue = oldValue;
	}


	@Override
	public void dispatch(EventListener handler) {
		((ValueChangeHandler) handler).onVodelChange(this);
	}

	
	@Override
	@SuppressWarnings("unchecked")
	public Class<EventListener> getAssociatedType() {
		// The cast through Class<?> lets the ValueChangeHandler class be returned under the
		// EventListener type parameter.
		return (Class<EventListener>) (Class<?>) ValueChangeHandler.class;
	}


}
