/*
 * Popup menu that sets itself as S.context when created, is non-opaque and non-focusable, and adds
 * a SingleTermAction only when its shouldShowInMenu is true.
 */
package eye.swing.menu;

import eye.swing.S;
import eye.swing.term.widget.SingleTermAction;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * A popup menu with Eye Chart specific additions
 */
public class EyePopupMenu extends JPopupMenu {

    public EyePopupMenu() {
        S.context = this;
        setOpaque(false);
        setFocusable(false);
    }

    public void add(SingleTermAction action) {
        action.setView(action.getView());
        if (action.shouldShowInMenu()) {
            super.add(action);
        }
    }

    /**
     * Moves only JMenuItem children, skipping separators, and appends one separator; since a Swing
     * component has a single parent, the items leave the source menu.
     */
    public void addItemsFrom(EyeMenu menu) {
        for (Component component : menu.getMenuComponents()) {
            if (component instanceof JMenuItem) {
                JMenuItem item = (JMenuItem) component;
                add(item);
            }
        }
        addSeparator();
    }

    public void show(MouseEvent e) {
        show(e.getComponent(), e.getX(), e.getY());
    }
}
