/*
 * Shows the user's saved items as a tree of LoadNode leaves under group nodes, lets the user open
 * one, and offers right-click menus that edit items through NavService. Picking a node clears the
 * selection and navigates there once the current page agrees to leave. popupMenu chooses a menu by
 * node kind and ownership, setting the shared contextMenu's current node first so its items know
 * their target. The search box combines text search with a type filter driven by NavButtonToggle,
 * and a Create New panel of type buttons starts a new item.
 */
package eye.swing.stock;

import com.jidesoft.filter.AbstractFilter;

import eye.client.yaml.HasAccountDataService;
import eye.page.stock.EyeRef;
import eye.page.stock.LoadTreeVodel.LoadNode;
import eye.page.stock.NavService;
import eye.page.stock.NavTreeVodel;
import eye.service.AuthService;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.S;
import eye.swing.Styles;
import eye.swing.common.screen.controltree.ControlTreeView;
import eye.swing.common.screen.controltree.LoadTreeView;
import eye.swing.menu.EyeMenu;
import eye.swing.menu.EyeMenuItem;
import eye.swing.menu.EyePopupMenu;
import eye.swing.widget.EyePanel;
import eye.transfer.EyeType;
import eye.util.JSoupUtil;
import eye.util.StringUtil;
import eye.util.collection.ListUtil;
import eye.util.swing.EyeTitledBorder;
import eye.util.swing.ImageUtil;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.page.Env;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import net.miginfocom.layout.CC;

public class NavTreeView extends LoadTreeView<NavTreeVodel> {

	/**
	 * Toggle chosen in the filter bar, set by NavButtonToggle; null means no type filter.
	 */
	NavButtonToggle selected;
	private AbstractFilter typeFilter;
	private EyePanel createPanel;

	public void addLoadTreeEvents() {
		vodel.addValueChangeHandler((event) -> {
				// nav away. This is an event from selecting a node in the tree.
				// Ignore programmatic changes
				if (event.userInput) {
					// The node is read before the selection is cleared, so the navigation callback
					// still has its target.
					LoadNode n = vodel.getValue();
					vodel.setValue(null, false); // clear selection
					Env.getPage().canLeavePage(() -> NavService.get().teleportTo(n));
						
				}
			});
	}

	@Override
	public void display() {
		super.display();
		addLoadTreeEvents();
		
		// One menu is built for all leaves; popupMenu sets its current node before it is shown.
		contextMenu = new ControlTreeView.ContextMenu();
		contextMenu.setBackground(Color.white);
		new EyeMenuItem("rename", contextMenu) {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (contextMenu.current instanceof LoadNode) {
					LoadNode load = (LoadNode)contextMenu.current;
					String newName = JOptionPane.showInputDialog(NavTreeView.this, "What do you want to rename " + load.getName() + " to?",
							"Rename",
							JOptionPane.QUESTION_MESSAGE);
					// A cancelled dialog returns null, which, like empty input, leaves the name
					// unchanged.
					if (StringUtil.isEmpty(newName)) {
						return;
					}
					newName = newName.trim();
					NavService.get().rename(load.getName(), newName, load.createRef());
				}

			}
		
		};
		new EyeMenuItem("delete", contextMenu) {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (contextMenu.current instanceof LoadNode) {
					LoadNode load = (LoadNode)contextMenu.current;




					String msg = "<HTML>Are you sure you want to delete <b>" + load.getName() + "<b>?";
							int answer = JOptionPane.showConfirmDialog(NavTreeView.this, 
									msg,
									"Delete item",
									JOptionPane.YES_NO_OPTION);
					if (answer == JOptionPane.YES_OPTION) {
						// Deleting the page that is currently open goes through the root view's
						// deletePage; any other node is deleted directly.
						if (load.id.equals(Env.getPage().getRecordId())) {
							HasAccountView view = (HasAccountView) S.root;
							view.deletePage();
						} else {
							NavService.get().deleteNode(load);
						}
					} 

				}
			}

		};
		new EyeMenuItem("move to different account", contextMenu) {

			@Override
			public void actionPerformed(ActionEvent e) {
				LoadNode load = (LoadNode)contextMenu.current;

				if (load instanceof LoadNode) {
					String result = JOptionPane.showInputDialog(NavTreeView.this, "What account do you want to move  " + load.getName() + " too?",
							"Move",
							JOptionPane.QUESTION_MESSAGE);
					if (StringUtil.isEmpty(result)) {
						return;
					}
					result = result.trim();
					NavService.get().groupMove(result, ListUtil.create(load.createRef()));
				}

			}

		};




		// Each entry passes its fixed rank, from 5 for Top to -5 for Bottom, to updateRank along
		// with the node's type and id.
		EyeMenu menu = new EyeMenu("Grouping");
		addGroup("Top", 5, menu);
		addGroup("Bottom", -5, menu);
		addGroup("Middle", 0, menu);
		addGroup("Up One", 1, menu);
		addGroup("Down One", -1, menu);
		contextMenu.add(menu);

		


	}
	
	@Override
	public void expandForDefault() {
		// expand immediate children at root level and their immediate children also

		@SuppressWarnings("rawtypes")
		Enumeration topLevelNodes = ((TreeNode)tree.getModel().getRoot()).children();
		while (topLevelNodes.hasMoreElements()) {
			// Every child visited here must be a DefaultMutableTreeNode, or this cast fails.
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)topLevelNodes.nextElement();
			tree.expandPath(new TreePath(node.getPath()));
			@SuppressWarnings("rawtypes")
			Enumeration nextLevelNodes = node.children();
			while (nextLevelNodes.hasMoreElements()) {
				DefaultMutableTreeNode grandChild = (DefaultMutableTreeNode)nextLevelNodes.nextElement();
				tree.expandPath(new TreePath(grandChild.getPath()));

			}
		}

	}

	@Override
	protected void createToolTips() {
		super.createToolTips();
		
		// Built here but placed by fillTooltipPanel, which needs it to exist already; the 2 by 2
		// grid holds the four create buttons.
		createPanel = new EyePanel(new GridLayout(2,2));
		EyeTitledBorder border = new EyeTitledBorder("Create New");
		border.setTitleColor(Color.white);
		border.setTitleFont(Styles.Fonts.h3);
		createPanel.setBorder(border);
		createPanel.setBackground(ColorService.controlBody);

		
		createPanel.add(buttonBarItem(EyeType.watchlist));
		createPanel.add(buttonBarItem(EyeType.pickFilter));
		createPanel.add(buttonBarItem(EyeType.macro));
		createPanel.add(buttonBarItem(EyeType.tradingModel));
		
	}

	@Override
	protected void customizeColors() {
		setUI(ColorService.explorerUI.copy());
	}

	@Override
	protected void fillSearchPanel() {
		// Returns true to hide a node. When a toggle is chosen, a LoadNode of any other type is
		// hidden; group nodes are never hidden by this filter.
		typeFilter = new AbstractFilter() {

			@Override
			public boolean isValueFiltered(Object node) {
				if (node instanceof LoadNode && selected != null) {
					LoadNode load = (LoadNode)node;
					return load.getType() != selected.type;
				} else
					return false;
			}
			
		};
		searchBox.getDisplayTreeModel().addFilter(typeFilter);
		// AND mode makes a node pass both this filter and the search text filter, and the whole
		// tree is filtered at once on each change.
		searchBox.getDisplayTreeModel().setAndMode(true);
		searchBox.getDisplayTreeModel().setFilterEntireTreeImmediately(true);
		EyePanel filterPanel = NavButtonToggle.createNavButtonToggles(this);
		// Search box in column 0, type toggles to its right in column 1.
		searchPanel.add(filterPanel, new CC().cell(1,0));
		searchPanel.add(searchBox, new CC().cell(0,0));
	}

	@Override
	protected void fillTooltipPanel() {
		super.fillTooltipPanel();
		
		// The placeholder slot is replaced by the Create New panel, docked at the top without
		// growing.
		toolPanel.remove(toolPanelPlaceholder);
		toolPanel.add(createPanel, new CC().dockNorth().alignY("top").gap("10!").grow(0f));
		toolPanel.doLayout();
		add(toolPanel, new CC().grow().width("100:60%").cell(0,0));
	}
	
	@Override
	protected EyePopupMenu popupMenu(ControlNode target) {

		// Leaves are assumed to be LoadNodes. A course leaf whose text contains My Courses gets
		// the withdraw menu. Other leaves get the shared menu only when the user owns them or
		// super admin mode is on; otherwise there is no menu.
		if (target.isLeaf()) {
			LoadNode node = (LoadNode)target;

			if (node.getType() == EyeType.course && node.toString().contains("My Courses")) {
				contextMenu.current = target;
				return createMyCoursesMenu(target);
			}
			if (node.mine || AuthService.get().superAdminMode) {
				contextMenu.current = target;
				return contextMenu;
			} else
				return null;
		}
	

		else if (target.getParent() == null || target.getParent().getParent() == null)
			return null;

			// Only groups at least two levels below the root get a group menu; the root and its
			// direct children get none.
			return createGroupMenu(target);
	}
	
	private void addGroup(String label, final int rank, EyeMenu menu) {
		new EyeMenuItem(label, menu) {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The data service must be a HasAccountDataService, and contextMenu.current must
				// be a LoadNode.
				HasAccountDataService data = (HasAccountDataService)Env.getDataService();
				LoadNode load = (LoadNode)contextMenu.current;
				data.updateRank(load.getType(), load.id,  rank);	
			}

		};
	}
	private EyeButton buttonBarItem(final EyeType type) {
		EyeButton button = new EyeButton() {
			public void actionPerformed(ActionEvent e) {
				newItem(type);
			}
	 		
	 	};
	 	// The icon name comes from the type's enum name, scaled to 30 by 30.
	 	button.setIcon(ImageUtil.getScaledIcon(type.name(), 30, 30));
	 	button.setText(type.label());
	 	button.setToolTipText("Create new " + type.label());
	 	button.setForeground(Color.white);
	 	button.setHorizontalAlignment(SwingConstants.LEFT);
	 	button.setButtonStyle(3);
		button.setFont(Styles.Fonts.fieldLabel);
	 	
		return button;
	}
	private EyePopupMenu createGroupMenu(ControlNode target) {

		EyePopupMenu groupMenu = new EyePopupMenu();
		
		boolean mine = false;
	
		// Gathers a ref for every LoadNode leaf of the group; one owned leaf is enough to offer
		// the owner actions.
		ArrayList<EyeRef> ids = new ArrayList<EyeRef>();
		// collect refs of all LoadNode leaves and note whether any of them are mine
		for (ControlNode node : target.getLeaves()) {
			if (node instanceof LoadNode) {
				LoadNode load = (LoadNode)node;
				if (load.isMine())
					mine = true;
				ids.add(load.createRef());
			}
		}

		if (mine) {
			// Owner actions exist only for macro, pickFilter and tradingModel groups; an owned
			// group of any other type gets an empty menu.
			if (target.getType() == EyeType.macro || target.getType() == EyeType.pickFilter || target.getType() == EyeType.tradingModel) {
				new EyeMenuItem("set description of group", groupMenu) {
					@Override
					public void actionPerformed(ActionEvent e) {

						String result = JOptionPane.showInputDialog(NavTreeView.this, "Type in Description, uses HTML format",
								"Description",
								JOptionPane.QUESTION_MESSAGE);
						if (StringUtil.isEmpty(result)) {
							return;
						}
						result = result.trim();

						// clean and remove unsafe html elements
						result = JSoupUtil.cleanAndCompress(result);
						// Stored against the group's name, not the collected refs.
						NavService.get().groupAddDescription(target.getName(), result);
					}

				};
				new EyeMenuItem("delete group", groupMenu) {

					@Override
					public void actionPerformed(ActionEvent e) {
						String msg = "<HTML>Are you sure you want to delete all members of <b>" + target.getName() + "<b>?";
								int answer = JOptionPane.showConfirmDialog(NavTreeView.this, 
										msg,
										"Delete item",
										JOptionPane.YES_NO_OPTION);
						if (answer == JOptionPane.YES_OPTION) {
							// Deletes by the refs collected above.
							NavService.get().deleteGroup(ids);
						}

					}

				};
				new EyeMenuItem("rename group", groupMenu) {

					@Override
					public void actionPerformed(ActionEvent e) {


						String result = JOptionPane.showInputDialog(NavTreeView.this, "What do you want to rename " + target.getName() + " too?",
								"Rename",
								JOptionPane.QUESTION_MESSAGE);
						if (StringUtil.isEmpty(result)) {
							return;
						}
						result = result.trim();
						// Passes the old name, the trimmed new name and the refs of all members.
						NavService.get().groupRename(target.getName(), result, ids);


					}

				};

				new EyeMenuItem("move to different account", groupMenu) {

					@Override
					public void actionPerformed(ActionEvent e) {
						String result = JOptionPane.showInputDialog(NavTreeView.this, "What account do you want to move  " + target.getName() + " too?",
								"Move",
								JOptionPane.QUESTION_MESSAGE);
						if (StringUtil.isEmpty(result)) {
							return;
						}
						result = result.trim();
						// Moves every collected member to the named account.
						NavService.get().groupMove(result, ids);
					}

				};
			}

		} else {
			// not my group, so allow copy
			new EyeMenuItem("copy group", groupMenu) {

				@Override
				public void actionPerformed(ActionEvent e) {

					String msg = "<HTML>Are you sure you want to create a copy of all members of <b>" + target.getName() + "<b>?";
							int answer = JOptionPane.showConfirmDialog(NavTreeView.this, 
									msg,
									"Delete item",
									JOptionPane.YES_NO_OPTION);
					if (answer == JOptionPane.YES_OPTION) {
						// Copies all collected members; offered only when none of them belongs to
						// the user.
						NavService.get().groupCopy(ids);
					}

				}

			};
		}
		return groupMenu;
	}
	/**
	 * Used for the My Courses leaf; withdrawing follows the same path as delete, including the
	 * open-page case.
	 */
	private EyePopupMenu createMyCoursesMenu(ControlNode target) {
		EyePopupMenu myCourses = new EyePopupMenu();

		new EyeMenuItem("Withdraw", myCourses) {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (contextMenu.current instanceof LoadNode) {
					LoadNode load = (LoadNode)contextMenu.current;


					String msg = "<HTML>Are you sure you want to withdraw from <b>" + load.getName() + "<b>?";
							int answer = JOptionPane.showConfirmDialog(NavTreeView.this, 
									msg,
									"Withdraw",
									JOptionPane.YES_NO_OPTION);
					if (answer == JOptionPane.YES_OPTION) {
						if (load.id.equals(Env.getPage().getRecordId())) {
							HasAccountView view = (HasAccountView) S.root;
							view.deletePage();
						} else {
							NavService.get().deleteNode(load);
						}
					}

				}
			}

		};

		return myCourses;
	}

	/**
	 * Each Create New button calls this with its own type.
	 */
	private void newItem(EyeType type) {
		NavService.get().goForward(type);
	}

}
