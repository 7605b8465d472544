/*
 * Abstract Swing menu item that is its own action listener: subclasses implement actionPerformed,
 * and each listener registered through addActionListener is wrapped so anything it throws is
 * reported through ServiceEnv.adminReport instead of propagating. Constructors title-case the
 * label unless it starts with "<HTML", take the mnemonic from the first character of the name as
 * passed, optionally set an accelerator from a key-stroke string, and attach the item through
 * addToMenu.
 */
package eye.swing.menu;

import eye.service.ServiceEnv;
import eye.swing.Sizes;
import eye.swing.ViewAction;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.util.swing.KeyStrokeUtil;
import eye.vodel.page.Env;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;

/**
 * EyeChart specific menu item.
 */
public abstract class EyeMenuItem extends JMenuItem implements ActionListener {
    /**
     * Registers this item directly because no menu is given here; an empty name throws from
     * charAt(0).
     */
    public EyeMenuItem(String name) {
        super(formatName(name), name.charAt(0));
        addActionListener(this);
    }

    /**
     * Passes the already formatted name on, so the delegate formats it again and takes its
     * mnemonic from the formatted text.
     */
    public EyeMenuItem(String name, EyeMenu menu) {
        this(formatName(name), null, menu);
    }

    public EyeMenuItem(String name, EyePopupMenu menu) {
        super(formatName(name), name.charAt(0));
        addToMenu(menu);
    }
    public EyeMenuItem(String name, String keyStroke, EyeMenu menu) {
        super(formatName(name), name.charAt(0));
        if (keyStroke != null) {
            KeyStroke stroke = ViewAction.getKeyStroke(keyStroke);

            setAccelerator(stroke);
        }
        addToMenu(menu);
    }
     public EyeMenuItem(String name, String keyStroke, EyePopupMenu menu) {
        super(formatName(name), name.charAt(0));
        if (keyStroke != null) {
            KeyStroke stroke = ViewAction.getKeyStroke(keyStroke);

            setAccelerator(stroke);
        }
        addToMenu(menu);
    }

    protected static String formatName(String name) {
        if (name.startsWith("<HTML")) {
            return name;
        }
        return StringUtil.convertToTitleCase(name);
    }

    @Override public void addActionListener(final ActionListener l) {
        if (l == null) {
            // Null is rejected so no wrapper holds a null target: with assertions on this fails
            // fast, otherwise it logs a warning and registers nothing.
            assert false : "How did we get a null action listener?";
            Log.warning(new Exception("How did we get a null action listener?"));
            return;
        }
        ActionListener listen = new ActionListener() {
            public void actionPerformed(final ActionEvent action) {
                doAction(l, action);
            }
        };
        super.addActionListener(listen);
    }

    public EyeMenuItem addToMenu(EyeMenu menu) {
        addActionListener(this);
        menu.add(this);
        return this;
    }

    public void addToMenu(EyePopupMenu menu) {
        addActionListener(this);
        menu.add(this);
    }

    /**
     * Walks upward: each JPopupMenu is hidden and the walk jumps to its invoker, other menu
     * elements step to their parent, and it stops at the first ancestor that is null or not a
     * MenuElement. For an item in a submenu this hides the submenu popup, moves to the submenu's
     * JMenu, then hides the enclosing popup.
     */
    public void closeMenu() {
        JComponent target = (JComponent) super.getParent();
        while (target instanceof MenuElement) {
            if (target instanceof JPopupMenu) {
                JPopupMenu menu = (JPopupMenu) target;
                menu.setVisible(false);
                target = (JComponent) ((JPopupMenu) target).getInvoker();
            }
            else {
                target = (JComponent) target.getParent();
            }
        }
    }

    @Deprecated public EyeMenuItem configureForPopup() {
        KeyStroke acc = getAccelerator();
        String text = getText();

        assert text != null;
        // Only items with an accelerator change: the label becomes a two-column HTML table, text
        // in a Sizes.scale(100)-pixel cell and the key stroke in gray, and the accelerator is
        // cleared so the key shows only in the label.
        if (acc != null) {
            String keyStroke = KeyStrokeUtil.format(acc);
            String accum = "<HTML><table border=0 width=100% cellpadding=0 " +
                           "cellspacing=0><tbody><tr><td " + "width=" +
                           Sizes.scale(100);
            accum = accum + "px>" + text + "</td>";
            accum = accum + "<td><span color=gray>" + keyStroke + "</td>";
            accum = accum + "</tr>";
            accum = accum + "</tbody></table>";
            try {
                setText(accum);
            }
            catch (Throwable e) {
                Env.adminReport("While parsing " + accum, e);
                setText(text);
            }
            setAccelerator(null);
        }
        return this;
    }

    public final String toString() {
        return getText();
    }

    /**
     * Catching Throwable keeps one failing listener from stopping later ones or escaping
     * actionPerformed; subclasses may override this.
     */
    protected void doAction(final ActionListener l, ActionEvent action) {
        try {
            l.actionPerformed(action);
        }
        catch (Throwable e) {
            ServiceEnv.adminReport(e);
        }
    }
}
