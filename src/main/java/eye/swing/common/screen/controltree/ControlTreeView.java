/*
 * Builds a searchable tree from the vodel's tree model, with an HTML description box beside it.
 * Hovering or selecting a node shows its description, and a single left click or Enter on a leaf
 * notifies the action listeners. A search first asks the vodel to mark the matching nodes, then
 * the filter keeps only marked nodes, then the tree is expanded. display must run before the other
 * methods, since it creates the tree, search box and description box they use. Data refreshes
 * rebind the search box to a replaced tree model, reload it and reopen the first level.
 */
package eye.swing.common.screen.controltree;

import com.jidesoft.filter.Filter;
import com.jidesoft.tree.QuickTreeFilterField;

import eye.swing.AbstractView;
import eye.swing.ColorService;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.swing.menu.EyePopupMenu;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.util.StringUtil;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.common.screen.controltree.ControlTreeVodel;
import eye.vodel.event.VodelRefreshEvent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

/**
 * Shows a {@link ControlTreeVodel}: a searchable tree on the left and the
 * description of the node under the mouse (or selected) on the right. Clicking
 * a leaf fires the {@link #actionListeners}.
 */
public class ControlTreeView<T extends ControlTreeVodel> extends AbstractView<T>
		implements VodelRefreshEvent.VodelRefreshHandler {

	public JTree tree;

	public JScrollPane treeScroller;

	public QuickTreeFilterField searchBox;

	public MigPanel searchPanel;

	public TooltipBox toolTipBox;

	public ContextMenu contextMenu;

	public List<ActionNodeListener> actionListeners;

	/**
	 * The node whose description is shown, so hovering over the same node does not rebuild the
	 * HTML; the root is always redrawn.
	 */
	private ControlNode shownTip;

	public ControlTreeView() {
		setLayout(new MigLayout(MigPanel.layoutLC().fill()));
	}

	public void clearSelection() {
		tree.clearSelection();
		// With nothing selected the box goes back to the vodel's general tooltip, shown for the
		// root.
		displayToolTip(vodel.root);
	}

	@Override
	public void display() {
		searchBox = new QuickTreeFilterField(vodel.source) {
			@Override
			protected void applyFilter(String text) {
				// updateSearch must run before super.applyFilter, because the filter built in
				// createFilter reads the isIncluded flags this call sets.
				vodel.updateSearch(text, isSortedBasedOnStartsWith(), false);
				super.applyFilter(text);
				if (StringUtil.isBlank(text)) {
					expandForDefault();
				} else {
					expandAll();
				}
			}

			@Override
			protected Filter createFilter(String text) {
				// updateSearch has ranked the nodes, keep those it included
				return node -> !((ControlNode) node).isIncluded();
			}
		};
		searchBox.setHintText(vodel.searchHint);
		searchBox.getTextField().setFont(Styles.Fonts.input);

		tree = new JTree(searchBox.getDisplayTreeModel());
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		// A single click opens or closes a folder, matching the single click that fires leaves.
		tree.setToggleClickCount(1);
		tree.setOpaque(false);
		// With single selection the new lead path is the only selected node.
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.addTreeSelectionListener(e -> {
			ControlNode node = getNode(e.getNewLeadSelectionPath());
			// Deselecting gives a null path, which leaves the shown description unchanged.
			if (node != null) {
				displayToolTip(node);
			}
		});
		TreeMouse mouse = new TreeMouse();
		tree.addMouseListener(mouse);
		tree.addMouseMotionListener(mouse);
		tree.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				ControlNode node = getNode(tree.getSelectionPath());
				// Only a selected leaf fires; Enter on a folder or with no selection does nothing.
				if (e.getKeyCode() == KeyEvent.VK_ENTER && node != null && node.isLeaf()) {
					fire(node);
				}
			}
		});
		setCellRenderer();

		treeScroller = new JScrollPane(tree);
		treeScroller.setOpaque(false);
		treeScroller.getViewport().setOpaque(false);
		treeScroller.setBorder(null);

		searchPanel = new MigPanel(MigPanel.layoutLC().fill());
		searchPanel.setOpaque(false);
		fillSearchPanel();
		createToolTips();
		fill();
		fillTooltipPanel();
		customizeColors();
		// With a preset filter, expansion is left to the search; otherwise only the first level
		// opens.
		if (vodel.filter != null) {
			searchBox.setText(vodel.filter);
		} else {
			expandForDefault();
		}
		displayToolTip(vodel.root);
	}

	/** shows the node with the given colour as heading */
	public void displayToolTip(Color color, String title, String subTitle, String description) {
		// Subclasses may leave the box out by overriding createToolTips, so there is nothing to
		// update.
		if (toolTipBox == null) {
			return;
		}
		StringBuilder html = new StringBuilder("<html><head></head><body>");
		// Any part passed as null is left out of the HTML.
		if (title != null) {
			html.append("<h2 style='color:" + ColorService.getHTML(color) + "'>" + title + "</h2>");
		}
		if (subTitle != null) {
			html.append("<h3>" + subTitle + "</h3>");
		}
		if (description != null) {
			html.append(description);
		}
		toolTipBox.setText(html.append("</body></html>").toString());
	}

	public void expand(ControlNode node) {
		tree.expandPath(new TreePath(node.getPath()));
	}

	public void expandAll() {
		// getRowCount grows as rows open, so rows revealed during the loop are expanded too and
		// the whole tree ends up open.
		for (int row = 0; row < tree.getRowCount(); row++) {
			tree.expandRow(row);
		}
	}

	/** opens the first level of the tree */
	public void expandForDefault() {
		expand(vodel.root);
		// Opening each child of the root shows the grandchildren as well; for root, A and A1, both
		// A and A1 become visible, while A1's children stay closed.
		for (ControlNode node : vodel.root) {
			expand(node);
		}
	}

	@Override
	public void onRefresh(VodelRefreshEvent event) {
		if (event.isData()) {
			// An identity check: only a new tree model object is rebound.
			if (searchBox.getTreeModel() != vodel.source) {
				// the vodel made a new tree (reset): show and search that one
				searchBox.setTreeModel(vodel.source);
			}
			// Reloading rebuilds the shown structure, so the default expansion is applied again
			// after it.
			vodel.source.reload();
			expandForDefault();
		}
	}

	public void selectNode(ControlNode node) {
		TreePath path = new TreePath(node.getPath());
		tree.setSelectionPath(path);
		tree.scrollPathToVisible(path);
	}

	public void setCellRenderer() {
		tree.setCellRenderer(SwingRenderingService.get().cellRenderer);
	}

	/** creates the box that describes the current node */
	protected void createToolTips() {
		toolTipBox = new TooltipBox();
	}

	protected void customizeColors() {
		setBackground(ColorService.controlBody);
	}

	protected void displayToolTip(ControlNode n) {
		if (n == shownTip && !n.isRoot()) {
			return;
		}
		shownTip = n;
		if (n.isRoot()) {
			displayToolTip(Color.black, null, null, vodel.getToolTip());
		} else {
			// Uses the tree's own renderer colour, so the heading matches the node's colour in the
			// tree.
			Color color = SwingRenderingService.get().cellRenderer.getColor(n);
			displayToolTip(color, n.getName(), n.getLabel(), n.getPrettyDescription());
		}
	}

	/** the tree with its search box on top, docked to the left */
	protected void fill() {
		EyePanel treeBox = new EyePanel(new BorderLayout());
		treeBox.setOpaque(false);
		treeBox.add(searchPanel, BorderLayout.NORTH);
		treeBox.add(treeScroller, BorderLayout.CENTER);
		// Width is at least 250, preferably 40% and at most 600 pixels, with a 5 pixel gap before
		// the description.
		add(treeBox, new CC().dockWest().growY().width("250:40%:600").gapRight("5"));
	}

	protected void fillSearchPanel() {
		searchPanel.add(searchBox, new CC().cell(0, 0).growX());
	}

	/** more of a payload panel at the bottom */
	protected void fillTooltipPanel() {
		if (toolTipBox != null) {
			// Cell 0,0 with grow and push takes all the space beside the docked tree.
			add(toolTipBox, new CC().cell(0, 0).grow().push());
		}
	}

	/** a leaf was clicked */
	protected void fire(ControlNode node) {
		if (actionListeners != null) {
			for (ActionNodeListener listener : actionListeners) {
				listener.onAction(node);
			}
		}
	}

	/** whether search results are sorted, those starting with the text first */
	protected boolean isSortedBasedOnStartsWith() {
		return false;
	}

	/** the menu for a right click on the node, null for none */
	protected EyePopupMenu popupMenu(ControlNode target) {
		if (contextMenu != null) {
			// The shared menu is told its node before it is returned, so its actions act on the
			// clicked node.
			contextMenu.current = target;
		}
		return contextMenu;
	}

	private ControlNode getNode(TreePath path) {
		return path == null ? null : (ControlNode) path.getLastPathComponent();
	}

	/**
	 * Told when a leaf of the tree is clicked.
	 */
	public static interface ActionNodeListener {
		void onAction(ControlNode node);
	}

	/**
	 * Right click menu; knows the node it was opened on.
	 */
	public static class ContextMenu extends EyePopupMenu {
		public ControlNode current;
	}

	private class TreeMouse extends MouseAdapter {

		@Override
		public void mouseClicked(MouseEvent e) {
			ControlNode node = getNode(tree.getPathForLocation(e.getX(), e.getY()));
			if (node != null && node.isLeaf() && SwingUtilities.isLeftMouseButton(e)
					&& e.getClickCount() == 1) {
				fire(node);
			}
		}

		@Override
		public void mouseExited(MouseEvent e) {
			// back to the help of the tree unless a node is selected
			if (tree.isSelectionEmpty()) {
				displayToolTip(vodel.root);
			}
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			ControlNode node = getNode(tree.getPathForLocation(e.getX(), e.getY()));
			if (node != null) {
				displayToolTip(node);
			}
		}

		@Override
		public void mousePressed(MouseEvent e) {
			showPopup(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			showPopup(e);
		}

		private void showPopup(MouseEvent e) {
			// Checked on both press and release, since platforms differ in which event is the
			// popup trigger.
			if (!e.isPopupTrigger()) {
				return;
			}
			TreePath path = tree.getPathForLocation(e.getX(), e.getY());
			ControlNode node = getNode(path);
			if (node != null) {
				// Selecting the node first makes the selection and the description match the node
				// the menu acts on.
				tree.setSelectionPath(path);
				EyePopupMenu menu = popupMenu(node);
				if (menu != null) {
					menu.show(e);
				}
			}
		}
	}
}
