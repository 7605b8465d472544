package eye.swing;

/**
 * An EyeButton that starts out raised, for the main action of a dialog or
 * panel.
 */
public abstract class RaisedButton extends EyeButton {

	public RaisedButton(String text) {
		super(text);
		asRaised();
	}
}
