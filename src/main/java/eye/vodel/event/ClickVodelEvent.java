package eye.vodel.event;

import eye.util.event.HandlerRegistration;
import eye.util.event.HasHandlers;

import java.util.EventListener;

public class ClickVodelEvent extends AbstractVodelEvent<ClickVodelEvent.ClickVodelHandler> {


	public interface HasClickVodelHandlers extends HasHandlers {
		HandlerRegistration addClickVodelHandler(ClickVodelHandler handler);		
	}


	public interface ClickVodelHandler extends EventListener {
		void onVodelClick(ClickVodelEvent event);
	}


	/**
	 * Key under which click handlers are registered and looked up.
	 */
	public static final Class<ClickVodelHandler> TYPE = ClickVodelHandler.class;


	@Override
	public void dispatch(ClickVodelHandler handler) {
		handler.onVodelClick(this);
	}


	@Override
	public Class<ClickVodelHandler> getAssociatedType() {
		return TYPE;
	}

	/** optionally set whatever you clicked on */
	private Object clickedOn;


	/** optional object passed in with event
	 * @gwt meaning Click can optionally identify obj you clicked on
	 */
	public Object getClickedOn() {
		return clickedOn;
	}

	/** optional object passed in with event
	 * @gwt meaning Click can optionally identify obj you clicked on
	 */
	public void setClickedOn(Object clickedOn) {
		this.clickedOn = clickedOn;
	}

}
