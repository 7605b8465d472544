package eye.swing.common.screen.controltree;

import eye.page.stock.CuzTreeVodel;
import eye.swing.Styles;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.event.VodelRefreshEvent;

import javax.swing.JLabel;

import net.miginfocom.layout.CC;

/**
 * One of the two lists of a {@link CuzView}: the properties and variables shown
 * in (or hidden from) the results. While empty it shows how to fill it.
 */
public class CuzTreeView extends ControlTreeView<CuzTreeVodel> {

	public JLabel emptyLabel;

	@Override
	public void display() {
		super.display();
		update();
	}

	@Override
	public void onRefresh(VodelRefreshEvent event) {
		if (event.isData()) {
			update();
		}
	}

	@Override
	public void setCellRenderer() {
		tree.setCellRenderer(new ToolTreeCellRenderer());
	}

	/** reloads the tree; the hint replaces it while it is empty */
	public void update() {
		vodel.source.reload();
		expandForDefault();
		boolean empty = vodel.root.getChildCount() == 0;
		emptyLabel.setVisible(empty);
		treeScroller.setVisible(!empty);
		revalidate();
		repaint();
	}

	@Override
	protected void createToolTips() {
		// the descriptions show as tool tips of the rows
	}

	@Override
	protected void displayToolTip(ControlNode n) {
		String description = n.isRoot() ? null : n.getPrettyDescription();
		tree.setToolTipText(description == null ? null : "<HTML>" + description);
	}

	@Override
	protected void fill() {
		JLabel title = new JLabel(vodel.getLabel());
		title.setFont(Styles.Fonts.fieldLabel);
		add(title, new CC().dockNorth());
		emptyLabel = new JLabel("<HTML>" + vodel.root.getDescription());
		emptyLabel.setFont(Styles.Fonts.instructions);
		add(emptyLabel, new CC().dockNorth().gap("10", "10", "5", "5"));
		add(treeScroller, new CC().grow().push());
	}

	@Override
	protected void fillSearchPanel() {
		// short lists, no search
	}
}
