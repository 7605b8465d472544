/*
 * Carries the item that was just selected to SelectionHandlers. fire builds the event and passes
 * it to the source's fireEvent, which reaches the handlers added with addSelectionHandler. Each of
 * those handlers gets onSelection with this event.
 */
package eye.util.event.handler;

import eye.util.event.AbstractEyeEvent;
import eye.util.event.HandlerRegistration;
import eye.util.event.HasHandlers;

import java.util.EventListener;

/** Fired after an item has been selected */
public class SelectionEvent<T> extends AbstractEyeEvent<SelectionEvent.SelectionHandler<T>> {

	public interface HasSelectionHandlers<T> extends HasHandlers {
		HandlerRegistration addSelectionHandler(SelectionHandler<T> handler);
	}

	public interface SelectionHandler<T> extends EventListener {
		void onSelection(SelectionEvent<T> event);
	}

	@SuppressWarnings("rawtypes")
	public static final Class<SelectionHandler> TYPE = SelectionHandler.class;

	/**
	 * A shortcut for sources: the item becomes the event's selectedItem, and a null item is kept
	 * as null.
	 */
	public static <T> void fire(HasSelectionHandlers<T> source, T selectedItem) {
		source.fireEvent(new SelectionEvent<T>(selectedItem));
	}

	private final T selectedItem;

	public SelectionEvent(T selectedItem) {
		this.selectedItem = selectedItem;
	}

	@Override
	public void dispatch(SelectionHandler<T> handler) {
		handler.onSelection(this);
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Class<SelectionHandler<T>> getAssociatedType() {
		// The raw class literal is cast unchecked, so every SelectionEvent, whatever its T, is
		// keyed by the one TYPE.
		return (Class) TYPE;
	}

	public T getSelectedItem() {
		return selectedItem;
	}
}
