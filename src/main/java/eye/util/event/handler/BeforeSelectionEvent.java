/*
 * Wraps the item that is about to be selected and delivers it to BeforeSelectionHandlers added on
 * a HasBeforeSelectionHandlers source. dispatch calls onBeforeSelection with the event itself.
 * getAssociatedType returns the shared TYPE, so handlers for every item type are found under one
 * key.
 */
package eye.util.event.handler;

import eye.util.event.AbstractEyeEvent;
import eye.util.event.HandlerRegistration;
import eye.util.event.HasHandlers;

import java.util.EventListener;

/** Fired before an item is selected */
public class BeforeSelectionEvent<T> extends AbstractEyeEvent<BeforeSelectionEvent.BeforeSelectionHandler<T>> {

	public interface HasBeforeSelectionHandlers<T> extends HasHandlers {
		HandlerRegistration addBeforeSelectionHandler(BeforeSelectionHandler<T> handler);
	}

	public interface BeforeSelectionHandler<T> extends EventListener {
		void onBeforeSelection(BeforeSelectionEvent<T> event);
	}

	@SuppressWarnings("rawtypes")
	public static final Class<BeforeSelectionHandler> TYPE = BeforeSelectionHandler.class;

	private final T item;

	public BeforeSelectionEvent(T item) {
		this.item = item;
	}

	@Override
	public void dispatch(BeforeSelectionHandler<T> handler) {
		handler.onBeforeSelection(this);
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Class<BeforeSelectionHandler<T>> getAssociatedType() {
		// A class literal cannot carry a type argument, so the raw TYPE is cast unchecked to the
		// generic handler class.
		return (Class) TYPE;
	}

	public T getItem() {
		return item;
	}
}
