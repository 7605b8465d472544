package eye.vodel.event;

/**
 * Marker interface for rendering handlers.
 */
public interface RenderingHandler {
	
}
