/*
 * Open-state event whose one handler has two callbacks. dispatch reads the vodel through getVodel,
 * casts it to HasOpenVodelHandlers, and calls onVodelOpen when isOpen is true, else onVodelClose.
 * The vodel must implement that interface and be set by fireOn before dispatch.
 */
package eye.vodel.event;

import eye.util.event.HandlerRegistration;
import eye.util.event.HasHandlers;

import java.util.EventListener;

public class OpenVodelEvent extends AbstractVodelEvent<OpenVodelEvent.OpenVodelHandler> {


	public interface HasOpenVodelHandlers extends HasHandlers {

		HandlerRegistration addOpenVodelHandler(OpenVodelHandler handler);		

		public boolean isOpen();

	}

	public interface OpenVodelHandler extends EventListener {
		public void onVodelOpen(OpenVodelEvent event);
		public void onVodelClose(OpenVodelEvent event);
	}	

	public static final Class<OpenVodelHandler> TYPE = OpenVodelHandler.class;

	@Override
	public void dispatch(OpenVodelHandler handler) {
		HasOpenVodelHandlers obj = ((HasOpenVodelHandlers) getVodel());
		if (obj.isOpen())
			handler.onVodelOpen(this);
		else
			handler.onVodelClose(this);
	}


	@Override
	public Class<OpenVodelHandler> getAssociatedType() {
		return TYPE;
	}

}
