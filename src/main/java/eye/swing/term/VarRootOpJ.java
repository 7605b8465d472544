/*
 * Renders variable root terms, each in a transient north dock frame. The root's first child is
 * drawn and checked before the base class adds its part. No frame is made for assert- roots unless
 * the user is an admin. The frame's key, tab title and icon come from the root's labels.
 */
package eye.swing.term;

import eye.service.AuthService;
import eye.swing.EyeDock;
import eye.swing.S;
import eye.swing.ViewEditor;
import eye.swing.term.widget.TermView;
import eye.util.swing.ImageUtil;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.TermVodel;

import javax.swing.JComponent;

public class VarRootOpJ extends AbstractRootOpJ {

	public static void updateTabLabel(RootTermVodel vodel,
			EyeDock frame) {
		String label = vodel.getTabLabel();
		frame.setKey(label);
		frame.setTabTitle(label);
		// Labels starting with plot_ or plot- get a 15 by 15 chart icon; any other label clears
		// the icon.
		if (vodel.getLabel().startsWith("plot_")
				|| vodel.getLabel().startsWith("plot-"))
			frame.setFrameIcon(ImageUtil.getCroppedIcon(
					"lib/images/chart210.png", 15, 15));
		else
			frame.setFrameIcon(null);
	}

	@Override
	public void addChildren(TermView widget) {
		RootTermVodel root = (RootTermVodel) widget.vodel;
		widget.topColor = null;
		TermVodel var = root.getChild(0);
		renderChild(var, widget);
		widget.checkStructure();
		super.addChildren(widget);
		assert root.getWidget() == widget;
	}

	protected ViewEditor createEditor(RootTermVodel root) {
		return null;
	}

	@Override
	protected EyeDock createFrame(final RootTermVodel child, JComponent pane) {
		if (child.getLabel().startsWith("assert-") && ! AuthService.isAdminUser())
			return null;
		EyeDock frame = S.docker.north(child.getTabLabel(), null, pane);
		frame.setTransient(true);
		updateTabLabel(child, frame);
		return frame;
	}

}
