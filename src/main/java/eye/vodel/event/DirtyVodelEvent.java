/*
 * Dirty-state event whose one handler has two callbacks. dispatch casts the vodel stored by fireOn
 * to HasDirtyVodelHandlers and calls onDirty or onClean by its current isDirty. The event carries
 * no state of its own, so fireOn must set the vodel before dispatch runs.
 */
package eye.vodel.event;

import eye.util.event.HandlerRegistration;
import eye.util.event.HasHandlers;

import java.util.EventListener;

public class DirtyVodelEvent extends AbstractVodelEvent<DirtyVodelEvent.DirtyVodelHandler> {


	public interface HasDirtyVodelHandlers extends HasHandlers {

		HandlerRegistration addDirtyVodelHandler(DirtyVodelHandler handler);		

		public boolean isDirty();

		void setDirty(boolean dirty);

	}

	public interface DirtyVodelHandler extends EventListener {
		public void onClean(DirtyVodelEvent event);
		public void onDirty(DirtyVodelEvent event);
	}	


	@Override
	public void dispatch(DirtyVodelHandler handler) {
		HasDirtyVodelHandlers obj = ((HasDirtyVodelHandlers) vodel);
		if (obj.isDirty())
			handler.onDirty(this);
		else
			handler.onClean(this);
	}


	@Override
	public Class<DirtyVodelHandler> getAssociatedType() {
		return DirtyVodelHandler.class;
	}

}
