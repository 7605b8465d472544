/*
 * Event telling listeners that something about a vodel's value list changed. It holds no data
 * beyond the vodel set by fireOn, so handlers read whatever they need from that vodel. dispatch
 * calls onValueListChanged, and getAssociatedType returns TYPE.
 */
package eye.vodel.event;

import eye.util.event.HandlerRegistration;
import eye.util.event.HasHandlers;

import java.util.EventListener;

/**
 * Something about the value list has changed;
 * listeners may do whatever they need to repaint this.
 */
public class ValueListChangedEvent extends AbstractVodelEvent<ValueListChangedEvent.ValueListChangedHandler> {


	public interface HasValueListChangeHandlers<X> extends HasHandlers {
		HandlerRegistration addValueListChangedHandler(ValueListChangedHandler handler);
	}

	public interface ValueListChangedHandler extends EventListener {
		public void onValueListChanged(ValueListChangedEvent event);
	}	

	public static final Class<ValueListChangedHandler> TYPE = ValueListChangedHandler.class;

	@Override
	public void dispatch(ValueListChangedHandler handler) {
		handler.onValueListChanged(this);
	}


	@Override
	public Class<ValueListChangedHandler> getAssociatedType() {
		return TYPE;
	}

}
