/*
 * Renders watch root terms in a north dock frame titled by the root's label with the watchlist
 * icon, editing values with the shared number editor.
 */
package eye.swing.term;

import eye.swing.EyeDock;
import eye.swing.S;
import eye.swing.ViewEditor;
import eye.vodel.term.RootTermVodel;

import javax.swing.JComponent;

public class WatchRootOpJ extends AbstractRootOpJ {

	protected ViewEditor createEditor(RootTermVodel root) {
		return S.getNumberEditor();
	}

	@Override
	protected EyeDock createFrame(final RootTermVodel child, JComponent pane) {
		EyeDock frame = S.docker.north(child.getLabel(),
				"lib/images/watchlist.png", pane);
		return frame;
	}

}
