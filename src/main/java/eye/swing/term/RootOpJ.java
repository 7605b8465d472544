/*
 * Renders a buy or sell root as a row: the root field's label, the field itself, an "after" label,
 * then the first child as the condition, followed by the shared root rendering. createFrame puts
 * the pane into the buy or sell dock according to the root's name.
 */
package eye.swing.term;

import eye.swing.EyeDock;
import eye.swing.FieldView;
import eye.swing.S;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.swing.ViewEditor;
import eye.swing.strack.StrackView;
import eye.swing.term.widget.TermView;
import eye.swing.widget.DecorativeLabel;
import eye.vodel.service.RenderingService;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.TermVodel;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Remember, roots don't need an op button since the name works as one
 */
public class RootOpJ extends AbstractRootOpJ {

	@Override
	public void addChildren(TermView widget) {
		RootTermVodel root = (RootTermVodel) widget.vodel;
		SwingRenderingService renderingService = (SwingRenderingService) RenderingService.get();
		FieldView what = (FieldView) root.what.getWidget();
		// An existing field widget is reused. One is rendered only when none exists, and it is
		// then made transparent.
		if (what == null) {
			what = (FieldView) renderingService.renderVodel(root.what);
			what.setOpaque(false);
			what.setBackground(null);
		}
		// Assumes the field's display is a JLabel.
		JLabel component = (JLabel) what.getDisplay();
		component.setFont(Styles.Fonts.fieldLabel);
		what.setBorder(Styles.whatBorder);
		DecorativeLabel buy = new DecorativeLabel(root.what.getLabel());
		widget.add(buy);
		buy.setFont(Styles.Fonts.h3);
		widget.add(what);

               DecorativeLabel label = new DecorativeLabel("after");
               label.setFont(Styles.Fonts.h3);
               widget.add(label);

		TermVodel condition = root.getChild(0);
		renderChild(condition, widget);

		widget.checkStructure();
		// The shared root rendering runs only after the root's widget is confirmed to be this
		// widget.
		assert root.getWidget() == widget;
		super.addChildren(widget);
	}

	protected ViewEditor createEditor(RootTermVodel root) {
		return (S.getStringEditor());
	}

	@Override
	protected EyeDock createFrame(final RootTermVodel child, JComponent pane) {
		StrackView view = (StrackView) S.root;
		EyeDock current;
		// Only the names "buyAfter" and "sellAfter" map to a dock; any other root throws
		// IllegalStateException.
		if (child.getName().equals("buyAfter")) {
			current = view.buyDock;
		} else if (child.getName().equals("sellAfter")) {
			current = view.sellDock;
		} else {
			throw new IllegalStateException("What is " + child);
		}
		
		current.setContentPane(pane);
		return current;
	}

}
