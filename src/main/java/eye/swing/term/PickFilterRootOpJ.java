/*
 * Renders the stock-screener filter root. It renders the root's first child and restyles that
 * child's variable button with a 20×20 filter icon and the text "Stock Screener". It then adds a
 * spacer label and hands off to the shared root rendering. Its frame reuses the filter view's
 * editor dock.
 */
package eye.swing.term;

import eye.service.ServiceEnv;
import eye.swing.EyeDock;
import eye.swing.S;
import eye.swing.pick.PickFilterView;
import eye.swing.term.widget.TermView;
import eye.transfer.EyeType;
import eye.util.logging.Log;
import eye.util.swing.ImageUtil;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.TermVodel;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class PickFilterRootOpJ extends AbstractRootOpJ {

	@Override
	public void addChildren(TermView view) {
		RootTermVodel root = (RootTermVodel) view.vodel;
		// A dead root, or one with no children, is reported and then skipped entirely, including
		// the superclass step.
		if (!root.isLive()) {
			Log.warning("How did we end up renderin a dead root: " + root.toPrettyString());
			return;
		}
		if (root.getChildCount() == 0) {
			ServiceEnv.adminReport("How did we get no children? for " + root);
			return;
		}
		TermVodel filterVodel = root.getChild(0);
		TermView filter = renderChild(filterVodel, view);

		// Assumes the rendered filter has a variable button.
		filter.var.setIcon(ImageUtil.getScaledIcon(EyeType.pickFilter.name(), 20, 20));
		filter.var.setHorizontalTextPosition(SwingConstants.RIGHT);
		filter.var.setText("Stock Screener");
		view.add(new JLabel("   "));

		super.addChildren(view);
	}

	@Override
	protected EyeDock createFrame(final RootTermVodel child, JComponent pane) {
		// Assumes the current root view is a PickFilterView and reuses its editor dock, replacing
		// that dock's content pane.
		EyeDock frame = ((PickFilterView) S.root).editorDock;
		frame.setContentPane(pane);
		return frame;
	}
}
