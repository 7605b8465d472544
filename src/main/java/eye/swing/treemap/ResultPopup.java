/*
 * A balloon tip base whose subclasses supply run, returning a boolean.
 */
package eye.swing.treemap;

import eye.util.swing.EyeBalloonTip;

public abstract class ResultPopup extends EyeBalloonTip {
	public abstract boolean run();
}
