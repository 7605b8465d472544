/*
 * Dimension whose width and height both pass through Sizes.scale.
 */
package eye.swing;

import java.awt.Dimension;

public class ScaledDim extends Dimension {
	public ScaledDim(int width, int height){
		super(Sizes.scale(width),Sizes.scale(height));
	}
}
