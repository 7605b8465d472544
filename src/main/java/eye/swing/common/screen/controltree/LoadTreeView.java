package eye.swing.common.screen.controltree;

import eye.page.stock.LoadTreeVodel;
import eye.swing.widget.MigPanel;
import eye.vodel.common.screen.controltree.ControlNode;

import javax.swing.JComponent;
import javax.swing.JLabel;

import net.miginfocom.layout.CC;

/**
 * Tree of saved items (screeners, models, formulas...). Clicking an item makes
 * it the value of the {@link LoadTreeVodel}; its description is shown in the
 * tool panel beside the tree.
 */
public class LoadTreeView<T extends LoadTreeVodel> extends ControlTreeView<T> {

	/** holds the description of the current item, under whatever subclasses put on top */
	public MigPanel toolPanel;

	/** keeps the top of the tool panel until a subclass or dialog replaces it */
	public JComponent toolPanelPlaceholder;

	@Override
	protected void fillTooltipPanel() {
		toolPanel = new MigPanel(MigPanel.layoutLC().fill());
		toolPanel.setOpaque(false);
		toolPanelPlaceholder = new JLabel();
		toolPanel.add(toolPanelPlaceholder, new CC().dockNorth());
		if (toolTipBox != null) {
			toolPanel.add(toolTipBox, new CC().grow().push());
		}
		add(toolPanel, new CC().cell(0, 0).grow().push());
	}

	@Override
	protected void fire(ControlNode node) {
		if (node instanceof LoadTreeVodel.LoadNode) {
			// sets the value of the tree
			((LoadTreeVodel.LoadNode) node).run();
		}
		super.fire(node);
	}
}
