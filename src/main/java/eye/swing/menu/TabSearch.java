/*
 * Opens a JIDE popup with a text field that offers word-prefix hints over all dock frame names;
 * Enter or Tab without modifiers closes it and shows the chosen frame. The hint list is taken when
 * the popup opens, while showSelected reads the frame names again, so both match with
 * StringUtil.startsWords but may see different lists.
 */
package eye.swing.menu;

import com.jidesoft.hints.ListDataIntelliHints;
import com.jidesoft.popup.JidePopup;

import eye.service.ServiceEnv;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.widget.EyePanel;
import eye.util.StringUtil;
import eye.util.swing.KeyStrokeUtil;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

/**
 * Free-text search for a tab.
 */
final public class TabSearch extends LazyAction {
    @Override
    public void run() {
        final JTextField dockBox = new JTextField();
        dockBox.setColumns(20);
        final TabHints hints = new TabHints(dockBox, S.docker.mgr.getAllFrameNames());
        final JidePopup pop = new JidePopup();
        dockBox.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Keys pressed with any modifier fall through untouched.
                if (!KeyStrokeUtil.hasModifier(e)) {
                    switch (e.getKeyCode()) {
                        case KeyEvent.VK_ENTER:
                        case KeyEvent.VK_TAB:
                            showSelected(dockBox, pop);
                            return;
                    }
                }
            }
        });
        EyePanel p = new EyePanel(new EyePanel(dockBox, "choose tab"));
        p.setBorder(new EmptyBorder(10, 10, 10, 10));
        pop.getContentPane().add(p);
        pop.setDefaultFocusComponent(dockBox);
        // Hints are shown from a separate LazyAction, after the popup itself is shown.
        pop.showPopup(0, S.frame);
        new LazyAction() {
            @Override
            public void run() {
                hints.showHints(true);
            }

        };
    }

    protected void showSelected(JTextField dockBox, JidePopup pop) {
        String query = dockBox.getText();
        String result = null;
        final List<String> docks = S.docker.mgr.getAllFrameNames();
        // An exact name wins; otherwise the first name, in manager order, for which startsWords
        // accepts the query is used. The popup is hidden either way, and with no match a message
        // lists all current tabs.
        if (docks.indexOf(query) == -1) {
            String target;
            for (Iterator iterator = docks.iterator(); iterator.hasNext(); ) {
                target = (String) iterator.next();
                if (StringUtil.startsWords(target, query)) {
                    result = target;
                    break;
                }
            }
        } else {
            result = query;
        }
        pop.hidePopup();
        if (result == null) {
            ServiceEnv.report("<HTML>" + query + " is not a tab. <br>Current tabs are " + docks);
        } else {
            S.docker.showFrame(result);
        }
    }

    private class TabHints extends ListDataIntelliHints<String> {
        public TabHints(
                JTextComponent textComponent, List<String> tabNames) {
            super(textComponent, tabNames);
            setCaseSensitive(false);
            setAutoPopup(true);
            setHintsEnabled(true);
        }

        protected boolean compare(Object value, String tabName) {
            // A null value matches every tab; otherwise the same startsWords test as showSelected
            // decides.
            if (value == null) {
                return true;
            }
            String prefix = (String) value;
            return StringUtil.startsWords(tabName, prefix);
        }
    }
}
