/*
 * Dialog for editing a `RefListVodel`'s list of references. It uses the load tree from
 * `PageLoadDialog` to pick items and a list panel above it to show and remove the current ones.
 * Each pick from the tree becomes a reference and is added to the vodel, and the list is rebuilt
 * from the vodel's values. OK fires a value change, while cancel reverts the values and keeps the
 * tree's search text. `singleton` hides the list and closes after one pick, and `inInit` drops the
 * create-new button, the go-to-definition items and the search saving. Both flags are read while
 * the buttons, content and tree are built, so they must be set before that.
 */
package eye.swing.common;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.list.StyledListCellRenderer;

import eye.page.stock.EditorPage;
import eye.page.stock.EyeRef;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.page.stock.RefListVodel;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.common.screen.controltree.ControlTreeView;
import eye.swing.common.screen.controltree.LoadTreeView;
import eye.swing.menu.EyeMenuItem;
import eye.swing.stock.PageLoadDialog;
import eye.swing.widget.EyeBorderPanel;
import eye.swing.widget.EyePanel;
import eye.util.logging.Log;
import eye.util.swing.EyeTitledBorder;
import eye.util.swing.ImageUtil;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;
import eye.vodel.service.RenderingService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import net.miginfocom.layout.CC;

public class RefListDialog extends PageLoadDialog {
	RefListVodel vodel;
	public EyeList<EyeRef> listWidget;
	public boolean inInit;
	public String okText;
	EyePanel listPanel;
	private String helpText;
	public boolean singleton;

	public RefListDialog(RefListVodel vodel, String okText) {
		// Starts from the vodel's saved search, with help text made of its tooltip followed by its
		// help text.
		this(vodel, okText, vodel.search, vodel.getToolTip() + vodel.helpText);
	}

	public RefListDialog(RefListVodel list, String okText, String filter,
			String helpText) {
		super(list.refType);

		setTitle(list.getLabel());
		vodel = list;
		this.okText = okText;
		this.helpText = helpText;
		if (helpText == null) {
			this.helpText = list.helpText;
		}

		// An explicit filter takes priority over the one stored on the list vodel.
		if (filter != null) {
			filter(filter);
		} else if (list.filter != null) {
			filter(list.filter);
		}
	}

	@Override
	public void callCancel() {
		try {
			// Undoes the edits made in this dialog and stores the tree's current search for next
			// time. Any error is logged, so `super.callCancel` still runs.
			vodel.revertValues();
			ControlTreeView tree = (ControlTreeView) loadTree
					.getWidget();
			String txt = tree.searchBox.getText();
			if (!inInit)
				vodel.search = txt;
		} catch (Throwable e) {
			Log.warning(e);
		}
		super.callCancel();
	}

	@Override
	public ButtonPanel createButtonPanel() {
		ButtonPanel buttonPanel = super.createButtonPanel();
		if (!inInit) {
			EyeButton createNew = new EyeButton("Create new "
					+ vodel.refType.shortLabel()) {
				public void actionPerformed(final ActionEvent e) {
					createNew();
				}

				public void createNew() {
					// Registered before navigating away, so it sees the refresh after the new
					// item's page returns. It removes itself on the first refresh. If `newRef` is
					// set, it adds that reference, fires a change and refreshes the page 500 ms
					// later.
					Env.getPage().addVodelRefreshHandler(
							new VodelRefreshEvent.VodelRefreshHandler() {

								@Override
								public void onRefresh(VodelRefreshEvent e) {
									Env.getPage().removeHandler(this,
											VodelRefreshEvent.VodelRefreshHandler.class);
									if (vodel.newRef != null) {
										EyeRef ref = vodel.newRef;
										assert ref.recordId != null;

										NavService.get().maybeUpdate();
										assert ref.recordId != null;
										vodel.addValue(ref);
										vodel.maybeFireValueChange(true);
										// Display any changes in tree and list suffixes.
										new LazyAction(500) {
											@Override
											public void run() {
												S.root.updatePage(true);
											}
										};
									}
								}
							});

					EditorPage newPage = (EditorPage) NavService.get()
							.createPage(vodel.refType);

					// The new editor page gets this list as its master, and the dialog is cleaned
					// up before going forward.
					newPage.setMasterList(vodel);
					RefListDialog.this.cleanup();
					NavService.get().goForward(newPage);
				}
			};
			createNew.asRaised();
			createNew.setIcon(ImageUtil.getScaledIcon(
					vodel.refType.name(), 20, 20));
			// Index 0 puts this button ahead of the standard buttons.
			buttonPanel.add(createNew, 0);
		}
		return buttonPanel;
	}

	/**
	 * Returns this so it can be chained after the constructor.
	 */
	public RefListDialog filter(String filter) {
		this.filter = filter;
		return this;
	}

	/**
	 * Refresh the list with the vodel's values.
	 */
	public void updateCurrent() {
		// The new model is filled first. The list stays hidden until the swap runs on the event
		// thread, then it scrolls to the last entry so the newest reference is in view.
		DefaultListModel model = new DefaultListModel<>();
		for (EyeRef ref : (ArrayList<EyeRef>) (ArrayList) vodel.getValue()) {
			model.addElement(ref);
		}
		listWidget.setVisible(false);
		RenderingService.runOnEventThread(() -> {
			listWidget.setModel(model);
			listWidget.setVisible(true);
			listWidget.ensureIndexIsVisible(model.getSize() - 1);
		}, false);
	}

	@Override
	protected EyeBorderPanel createContent() {
		try {
		listPanel = new EyePanel(new BorderLayout());
		listWidget = new EyeList<EyeRef>() {
			@Override
			protected void customize(StyledListCellRenderer renderer, EyeRef value,
					int index) {
				renderer.setText(value.recordLabel);
				if (loadTree.isLive()) {
					ControlTreeView view = (ControlTreeView) loadTree
							.getWidget();
					// The tree's tooltip shows only the reference under the mouse.
					if (index == listWidget.getNavigationRolloverRow()) {
						view.displayToolTip(Color.black, null,
								value.recordLabel, value.recordDescription);
					}
				}

			}

			@Override
			protected void remove(EyeRef item) {
				// Removing from the list edits the vodel, then rebuilds the list from it.
				vodel.removeValue(item);
				updateCurrent();

			}
		};
		if (!inInit) {
			new EyeMenuItem("Go to definition", listWidget.popup) {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					RefListDialog.this.callCancel();
					NavService.get().goForward(
							listWidget.target);
				}
			};
		}

		if (singleton) {
			listPanel.setVisible(false);
		} else {
			listPanel.add(listWidget);
			listWidget.setOpaque(true);
		}
		// The list is filled before the base content is built.
		updateCurrent();
		EyeBorderPanel panel = super.createContent();
		panel.setUI(ColorService.propUI.copy());
		if (singleton) {
			okButton.setVisible(false);
		} else {
			okButton.setText(okText);
			// The mnemonic is the first character of `okText`, so `okText` must be non-empty
			// outside singleton mode.
			okButton.setMnemonic(okText.charAt(0));
		}
		return panel;
		} catch (Throwable e) {
			// On any error, the dialog shows a panel with the message instead of failing to open.
			Log.warning(e);
			EyeBorderPanel panel = new EyeBorderPanel();
			panel.center(new JLabel("Ops, something went wrong..." + e.getMessage()));
			return panel;
		}
	}

	@Override
	protected JButton createOkButton() {
		JButton button = super.createOkButton();
		button.setVisible(true);
		return button;
	}

	@Override
	protected void customize(final ControlTreeView controlTree) {
		super.customize(controlTree);

		// Outside singleton mode, the scrollable list replaces the tool panel's placeholder at a
		// fixed height of 100px.
		if (!singleton) {
			JScrollPane scroller = new JScrollPane(listPanel);
			EyeTitledBorder border = new EyeTitledBorder(vodel.refLabel);
			border.setTitleColor(Color.white);
			scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			LoadTreeView view = (LoadTreeView) controlTree;
			view.toolPanel.remove(view.toolPanelPlaceholder);
			view.toolPanel.add(scroller, new CC().dockNorth().height("100px!").gapAfter("20px").gapBefore("20px").gapTop("20px").gapBottom("10px"));
		}
		controlTree.vodel.setToolTip(helpText);

		// A fresh context menu whose go-to-definition item acts only when the node under the menu
		// is a `LoadNode`.
		controlTree.contextMenu = new ControlTreeView.ContextMenu();
		if (!inInit) {
			new EyeMenuItem("Go to definition", controlTree.contextMenu) {

				@Override
				public void actionPerformed(ActionEvent e) {
					if (controlTree.contextMenu.current instanceof LoadTreeVodel.LoadNode) {
						RefListDialog.this.callCancel();
						LoadTreeVodel.LoadNode loadNode = (LoadTreeVodel.LoadNode) controlTree.contextMenu.current;
						NavService.get().goForward(loadNode);
					}
				}
			};
		}
		controlTree.expandAll();
	}

	@Override
	protected boolean onLoad(LoadTreeVodel.LoadNode selected) {
		// Returning true closes the dialog, so in singleton mode one pick finishes it. Otherwise
		// the user keeps adding.
		addRef(selected.createRef());
		return singleton; // singleton closes after a select.
	}

	@Override
	protected boolean run() {
		// OK publishes the edited list and always closes.
		vodel.maybeFireValueChange(true);
		return true;
	}

	private void addRef(EyeRef ref) {

		boolean change = vodel.addValue(ref);
		// The list is rebuilt only when `addValue` reports a change.
		if (change)
			updateCurrent();
	}
}
