/*
 * Routes arrow keys on a component to next, previous, up and down hooks, which do nothing here;
 * anonymous subclasses such as the one in SearchWidget override them. The constructor also calls
 * disableTabs, so that when TermNavigator.DISABLE is set Tab is no longer taken for focus
 * traversal. Keys pressed with Shift or Alt are ignored.
 */
package eye.swing.widget;

import eye.swing.term.widget.TermNavigator;

import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Collections;

import javax.swing.JComponent;

public class NavigationHandler
{


	public NavigationHandler(JComponent c) {
		disableTabs(c);
		
		// Only key presses act; release and typed events are ignored.
		c.addKeyListener(new KeyListener() {

			@Override
			public void keyPressed(KeyEvent e) {
				if (e.isShiftDown() || e.isAltDown()) {
					return;
				}
				switch(e.getKeyCode()) {
				case KeyEvent.VK_TAB:
					if (e.isShiftDown()) {
						previous();
					} else {
						next();
					}
					break;
				case KeyEvent.VK_LEFT:
					previous();
					break;
				case KeyEvent.VK_UP:
					up();
					break;
				case KeyEvent.VK_RIGHT:
					next();
					break;
				case KeyEvent.VK_DOWN:
					down();
					break;
				default:
					break;
				}		
			}

			@Override
			public void keyReleased(KeyEvent e) {
			}

			@Override
			public void keyTyped(KeyEvent e) {
			}
		});
	}
	
	/**
	 * use this to disable normal keyboard TAB/Focus behavior.
	 */
	public static void disableTabs(JComponent target) {
	    // Empty traversal key sets stop Tab and Shift-Tab from moving focus, so those keys go to
	    // the component's key listeners instead.
	    if (TermNavigator.DISABLE) {
		target.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, 
				Collections.EMPTY_SET);
		target.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, 
				Collections.EMPTY_SET);
	    }
	}

	public void down() {
	}

	public void next() {
	}

	public void previous() {
	}

	public void up() {
	}

}
