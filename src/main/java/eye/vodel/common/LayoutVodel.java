/*
 * Layout container that accepts any child and kills itself once it has no children, checked after
 * normalization and after each removal.
 */
package eye.vodel.common;

import eye.vodel.Vodel;

/**
 * Base class for layout elements. An empty layout removes itself.
 */
public abstract class LayoutVodel extends Vodel {

	@Override
	public void endNormalize() {
		removeIfEmpty();
	}

	@Override
	public boolean remove(final Vodel child) {
		// Returns true whatever the parent's remove reports, and may kill this layout as a side
		// effect.
		super.remove(child);
		removeIfEmpty();
		return true;
	}

	public void removeIfEmpty() {
		if (getChildCount() == 0) {
			kill(true);
		}
	} 

	@Override
	protected boolean beginNormalize() {
		return super.beginNormalize();
	}

	@Override
	protected boolean isAllowed(final Vodel child) {
		return true;
	}
}
