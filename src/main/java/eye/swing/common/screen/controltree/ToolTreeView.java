/*
 * Shows the tool tree of properties, operators and formulas beside a tabbed description panel. A
 * search box and three toggle buttons feed filters to the tree's display model in AND mode, so a
 * node stays visible only if it matches the search text, the selected toggle's node kind and, when
 * a ConciergeView is set as current, that view's own test. The selected field is the shared state:
 * null means no kind filter, and refreshToggles redraws all toggles from it. Hovering a leaf fills
 * the description and may add a button that navigates to an example or formula. Nodes fired from
 * the tree are passed to the current ConciergeView.
 */
package eye.swing.common.screen.controltree;

import com.jidesoft.filter.AbstractFilter;
import com.jidesoft.swing.JideTabbedPane;

import eye.page.stock.EyeRef;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.page.stock.ToolTreeVodel;
import eye.prop.Prop;
import eye.swing.EyeButton;
import eye.swing.RaisedButton;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.util.swing.ImageUtil;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.common.screen.controltree.ControlTreeVodel;
import eye.vodel.term.Operator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.border.EmptyBorder;

import net.miginfocom.layout.CC;

@SuppressWarnings("unchecked")
public class ToolTreeView<T extends ToolTreeVodel> extends ControlTreeView<T> {

	List<ButtonToggle> toggles;

	/**
	 * Null when no kind filter is active; otherwise one of showProps, showOps or showFormulas.
	 */
	ButtonToggle selected;

	ButtonToggle showProps;

	ButtonToggle showOps;

	ButtonToggle showFormulas;

	RaisedButton showExample;

	private MigPanel details;

	private JideTabbedPane detailWrapper;

	/**
	 * Where the example button navigates; set by checkForExample on each leaf hover.
	 */
	private EyeRef exampleTarget;

	private ConciergeView current;

	public void clearFilters() {
		selected = null;
		searchBox.setText("");
	}

	public void display() {
		showExample = new RaisedButton("Show Example") {
			public void actionPerformed(ActionEvent e) {
				if (exampleTarget == null) {
					Log.warning("Example Target should not be null, what happened?");
				} else {
					NavService.get().goForward(exampleTarget);
				}
			}
		};
		showExample.setFont(Styles.Fonts.large);
		super.display();
		// Installed after the parent display has built the tree.
		tree.setTransferHandler(new ToolTreeTransferHandler(this));
		tree.setFocusable(true);
		// A new list replaces any listeners added earlier, so the current ConciergeView is the
		// only receiver of fired nodes.
		actionListeners = new ArrayList<ControlTreeView.ActionNodeListener>();
		actionListeners.add(new ControlTreeView.ActionNodeListener() {
			@Override
			public void onAction(ControlNode node) {
				assert current != null;
				if (current != null) {
					current.onFire(node);
				}
			}
		});
	}

	@Override
	public void expandForDefault() {
		int count = vodel.root.getChildCount();
		for (int i = 0; i < count; i++) {
			ControlNode node = vodel.root.getChildAt(i);
			// A category with a single child is opened at once.
			if (node.getChildCount() == 1) {
				// create formulas and vars and other hidden categories, fast.
				expand(node);
			}
			if (StringUtil.isBlank(node.getName())) {
				Log.warning("How did we get a null node");
			} else if (node.getName().contains("Formulas")) {
				expand(node);
			}
		}
		expand(vodel.root);
	}

	/**
	 * Walks the subtree depth first and selects every property node whose prop is the same
	 * instance as the argument. The search does not stop at the first match, and all other node
	 * kinds are searched recursively.
	 */
	public void findProp(Prop prop, ControlNode start) {
		for (ControlNode n : start) {
			if (n instanceof ToolTreeVodel.PropNode) {
				ToolTreeVodel.PropNode maybe = (ToolTreeVodel.PropNode) n;
				if (maybe.prop == prop) {
					selectNode(n);
				}
			} else {
				findProp(prop, n);
			}
		}
	}

	public void insertProp(final eye.vodel.common.screen.controltree.ControlTreeVodel.Style style) {
		searchBox.setText("");
		// just expand the top nodes
		if (style != null) {
			expandForDefault();
			if (style == ControlTreeVodel.Style.op) {
				showOps.toggleOn();
			} else if (style == ControlTreeVodel.Style.property) {
				showProps.toggleOn();
			} else {
				throw new IllegalStateException(style + " is not supported");
			}
		}
	}

	public void refreshToggles() {
		// With selected = showOps, the operator toggle shows as selected and the other two get
		// their disabled icon. With selected null, all three show the normal icon.
		for (ButtonToggle toggle : toggles) {
			if (toggle == selected) {
				toggle.becomeSelected();
			} else {
				if (selected == null) {
					toggle.becomeNormal();
				} else {
					toggle.becomeDisabled();
				}
			}
		}
		// Refreshing the model makes the tool filter run again against the new selection.
		searchBox.getDisplayTreeModel().refresh();//will become responsive to filters if was not before.
	}

	/** removes searches and focus */
	public void reset() {
		clearFilters();
		update();
	}

	@Override
	public void setCellRenderer() {
		tree.setCellRenderer(new ToolTreeCellRenderer());
	}

	public void setShowIn(CuzView showIn) {
		// Tab 0 is the description. Any earlier second tab is removed first, so at most one extra
		// tab exists. A null argument just leaves the description alone, and its tab strip is then
		// hidden.
		if (detailWrapper.getTabCount() > 1) {
			detailWrapper.remove(1);
		}
		if (showIn != null) {
			detailWrapper.add("Manage Shown Properties", showIn);
		}
	}

	public void showProp(Prop prop) {
		ControlNode start = vodel.root;
		findProp(prop, start);
	}

	public void update() {
		clearSelection();
		refreshToggles();
		expandForDefault();

	}

	@Override
	protected void displayToolTip(ControlNode n) {
		if (n.isRoot()) {
			super.displayToolTip(n);
		} else if (n.isLeaf()) {
			Color color = SwingRenderingService.get().cellRenderer.getColor(n);
			if (n instanceof ToolTreeVodel.PropNode) {
				ToolTreeVodel.PropNode node = (ToolTreeVodel.PropNode) n;
				Prop prop = node.prop;
				displayToolTip(color, prop.getName(), prop.getLabel(),
						node.getDescription());
			} else if (n instanceof LoadTreeVodel.LoadNode) {
				displayToolTip(color, n.getLabel(), n.getName(),
						n.getPrettyDescription());
			} else {
				ToolTreeVodel.ToolNode node = (ToolTreeVodel.ToolNode) n;
				displayToolTip(color, node.getLabel(), n.getName(),
						n.getDescription());
			}
			checkForExample(n);
		} else if (n.isFirstLevel()) {
			Color color = SwingRenderingService.get().cellRenderer.getColor(n);
			displayToolTip(color, n.getLabel(), n.getName(), n.getDescription());
		} else {
			super.displayToolTip(n);
		}
	}

	@Override
	protected void fill() {
		EyePanel treeBox = new EyePanel(new BorderLayout());
		treeBox.add(searchPanel, BorderLayout.NORTH);
		treeBox.add(treeScroller, BorderLayout.CENTER);
		// The tree column takes 33% of the width, kept between 350 and 800 pixels, and spans 20
		// rows so the details panel can sit beside it.
		CC c = new CC().newline().height("90%").width("350:33%:800").spanY(20)
				.dockWest().growX().gapLeft("5").alignX("right");
		add(treeBox, c);
		// The description tabs exist only when the parent created a toolTipBox.
		if (toolTipBox != null) {
			detailWrapper = new JideTabbedPane();
			detailWrapper.setHideOneTab(true);
			details = new MigPanel(MigPanel.layoutLC().fill());
			details.add(toolTipBox, new CC().grow());
			detailWrapper.add("Description", details);
			add(detailWrapper, new CC().flowY().grow().gap("5", "0", "5", "5")
					.spanY().width("500:50%:"));
		}
	}

	@Override
	protected void fillSearchPanel() {
		// AND mode requires a node to pass every filter, so the kind filter narrows the text
		// search instead of widening it.
		searchBox.getDisplayTreeModel().setAndMode(true);
		// The list must exist before the toggles are built, because each ButtonToggle adds itself
		// to it in its constructor.
		toggles = new ArrayList<ButtonToggle>();
		showProps = new ButtonToggle("properties", "prop.png");
		showOps = new ButtonToggle("operators", "op.png");
		showFormulas = new ButtonToggle("formulas", "macro");
		AbstractFilter toolFilter = new AbstractFilter() {
			@Override
			public boolean isValueFiltered(Object node) {
				ControlNode tool = (ControlNode) node;
				boolean shown = isNodeShown(tool);
				if (shown && current != null) {
					shown = current.isNodeShown(tool);
				}
				// The filter answers whether to hide a node, hence the negation.
				return !shown;
			}
		};
		searchBox.getDisplayTreeModel().addFilter(toolFilter);
		// All four widgets share cell (0,0), so they flow side by side in one row.
		searchPanel.add(searchBox, new CC().cell(0, 0));
		searchPanel.add(showProps, new CC().cell(0, 0));
		searchPanel.add(showOps, new CC().cell(0, 0));
		searchPanel.add(showFormulas, new CC().cell(0, 0));
		searchPanel.lc.noVisualPadding().insets("0");

	}

	/** more of a payload panel at the bottom */
	@Override
	protected void fillTooltipPanel() {
		// the net result this does is remove the help panel at bottom.
	}

	@Override
	protected boolean isSortedBasedOnStartsWith() {
		return true;
	}

	void setCurrent(ConciergeView current) {
		this.current = current;
	}

	private void checkForExample(ControlNode n) {
		boolean hasExample = false;
		if (n instanceof ToolTreeVodel.OpNode) {
			// An operator without an example sets the target to null and hides the button, even
			// though the text is still updated.
			hasExample = ((ToolTreeVodel.OpNode) n).op.example != null;
			Operator op = ((ToolTreeVodel.OpNode) n).op;
			showExample.setText("Show Example of " + op.getName());
			exampleTarget = op.example;
		}
		if (n instanceof LoadTreeVodel.LoadNode) {
			hasExample = true;
			LoadTreeVodel.LoadNode load = (LoadTreeVodel.LoadNode) n;
			showExample.setText("Explore Formula");
			exampleTarget = load.createRef();
		}
		// The button is added or removed only when its presence must change. updateUI makes the
		// panel show the change.
		if (hasExample && showExample.getParent() == null) {
			details.add(showExample, new CC().dockSouth());
			details.updateUI();
		} else if (!hasExample && showExample.getParent() != null) {
			details.remove(showExample);
			assert showExample.getParent() == null;
			details.updateUI();
		}
	}

	/**
	 * Maps the selected toggle to the node class it lets through; with nothing selected every node
	 * passes.
	 */
	private boolean isNodeShown(ControlNode tool) {
		if (selected == showProps) {
			return tool instanceof ToolTreeVodel.PropNode;
		}
		if (selected == showOps) {
			return tool instanceof ToolTreeVodel.OpNode;
		}
		if (selected == showFormulas) {
			return tool instanceof LoadTreeVodel.LoadNode;
		}

		return true;
	}

	public abstract static class EyeButtonToggle extends EyeButton {

		protected String type;

		protected Icon normal;

		protected Icon disabled;

		public EyeButtonToggle(String type, String icon) {
			super(ImageUtil.getScaledIcon(icon, 20, 20), "Show only " + type);
			this.type = type;
			// Both icons are captured once here. The disabled look is only a swapped icon, so a
			// disabled toggle stays enabled and clicking it selects it.
			normal = getIcon();
			disabled = getDisabledIcon();
			setBorder(new EmptyBorder(5, 5, 5, 5));
			setForeground(Color.white);
		}

		public void becomeDisabled() {
			setIcon(disabled);
			setText("");
			setToolTipText("Show only " + type);
		}

		public void becomeNormal() {
			setIcon(normal);
			setText("");
			setToolTipText("Show only " + type);
		}

		public void becomeSelected() {
			becomeNormal();
			setToolTipText("<HTML>Showing only " + type
					+ "<br> Click again to see all");
		}
	}

	private class ButtonToggle extends EyeButtonToggle {

		public ButtonToggle(String type, String icon) {
			super(type, icon);
			toggles.add(this);
		}

		@Override
		public void actionPerformed(ActionEvent arg0) {
			// The ConciergeView's state is cleared before the kind filter changes.
			if (current != null) {
				current.clearState();
			}
			// Clicking the selected toggle again clears the filter; clicking any other toggle
			// makes it the selection.
			if (selected == this) {
				selected = null;
			} else {
				selected = this;
			}
			refreshToggles();
			ToolTreeView.this.expandForDefault();
		}

		/**
		 * Selects this toggle without clearing the ConciergeView state or re-expanding, unlike a
		 * click.
		 */
		public void toggleOn() {
			selected = this;
			refreshToggles();
		}

		public String toString() {
			return type;
		}
	}
}
