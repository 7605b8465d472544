package de.javasoft.swing;

import de.javasoft.swing.plaf.JYButtonUI;
import de.javasoft.swing.plaf.addons.JYButtonAddon;
import de.javasoft.synthetica.addons.SyntheticaAddons;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

import org.jdesktop.swingx.plaf.LookAndFeelAddons;

/**
 * A button that supports text and icon rotation
 */
public class JYButton extends JButton implements IRotatableComponent {
    /**
     * The UI identifier
     */
    public static final String uiClassID = "JYButtonUI";

    /**
     * Registered statically so the addon exists before the first instance's updateUI looks up
     * JYButtonUI.
     */
    private static final long serialVersionUID = 1419558130224239249L;

    static {
        SyntheticaAddons.contribute(new JYButtonAddon());
    }

    /**
     * JButton's constructor calls updateUI before this initializer runs, so rotation is still null
     * while the UI is first installed.
     */
    private IRotatableComponent.Rotation rotation = IRotatableComponent.Rotation.NONE;

    /**
     * Creates a new button without label or icon
     */
    public JYButton() {
        this(null, null);
    }

    /**
     * Creates a new button with the specified action
     *
     * @param action The action
     */
    public JYButton(Action action) {
        // Chains to the no-argument constructor first, so setAction then configures text and icon
        // from the action.
        this();
        setAction(action);
    }

    /**
     * Creates a new button with the specified icon
     *
     * @param icon The icon
     */
    public JYButton(Icon icon) {
        this(null, icon);
    }

    /**
     * Creates a new button with the specified label
     *
     * @param label The label
     */
    public JYButton(String label) {
        this(label, null);
    }

    /**
     * Creates a new button with the specified label and icon
     *
     * @param label The button label
     * @param icon The button icon
     */
    public JYButton(final String label, final Icon icon) {
        super( label, icon );
    }

    public String getUIClassID() {
        return uiClassID;
    }

    public void updateUI() {
        setUI( LookAndFeelAddons.getUI(this, JYButtonUI.class) );
    }

    public Rotation getRotation() {
        return rotation;
    }

    public void setRotation(Rotation rotation) {
        Rotation oldRotation = this.rotation;
        this.rotation = rotation;
        // Listeners are notified only when the old and new values differ.
        firePropertyChange("rotation", oldRotation, rotation);
    }
}
