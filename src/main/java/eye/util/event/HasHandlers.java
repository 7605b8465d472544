package eye.util.event;

/** An event source: the events fired on it reach the handlers added to it */
public interface HasHandlers {
	void fireEvent(AbstractEyeEvent<?> event);
}
