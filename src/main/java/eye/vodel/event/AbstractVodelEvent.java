/*
 * Base for events raised on a Vodel: fireOn stores the target in vodel, then asks that vodel to
 * fire this event.
 */
package eye.vodel.event;

import eye.util.event.AbstractEyeEvent;
import eye.vodel.Vodel;

import java.util.EventListener;

public abstract class AbstractVodelEvent<H extends EventListener>  extends AbstractEyeEvent<H> {


	protected Vodel vodel;

	
	public AbstractVodelEvent() {
		super();
	}


	public void fireOn(Vodel c) {
		vodel = c;
		c.fireEvent(this);
	}


	public Vodel getVodel() {
		return vodel;
	}

}
