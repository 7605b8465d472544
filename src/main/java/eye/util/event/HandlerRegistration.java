package eye.util.event;

/** Returned when a handler is added; removes that handler again */
public interface HandlerRegistration {
	void removeHandler();
}
