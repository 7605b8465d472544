/*
 * Swing view for an editor page whose strategy is split into root terms, each shown as a dock tab.
 * New tabs come from a name dialog, from a term dropped on the "New tab" button, or from a formula
 * record loaded from the server and merged into the strategy. Every change to the strategy first
 * calls setupUndo to snapshot it, so undo can restore and re-render it. Saving goes through a
 * ServerWorker that disables the save button until the save ends. The fields saveButton, overview,
 * defaultName and blockUpdate are shared by the render, save and update paths.
 */
package eye.swing.stock;

import eye.client.yaml.HasAccountDataService;
import eye.client.yaml.StrategyDatum;
import eye.page.stock.EditorDataService;
import eye.page.stock.EditorPage;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.prop.OpType;
import eye.service.ServiceEnv;
import eye.service.stock.SpecialVarService;
import eye.service.stock.TickerService;
import eye.service.stock.report.FinanceUtil;
import eye.swing.EyeButton;
import eye.swing.EyeDock;
import eye.swing.EyeWorker;
import eye.swing.FieldView;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.ServerWorker;
import eye.swing.Sizes;
import eye.swing.SwingRenderingService;
import eye.swing.common.AbstractNameDialog;
import eye.swing.common.NameDialog;
import eye.swing.common.screen.BreadCrumbsView;
import eye.swing.common.screen.controltree.ConciergeView;
import eye.swing.menu.EyeMenuItem;
import eye.swing.menu.EyePopupMenu;
import eye.swing.pick.WatchlistView;
import eye.swing.strack.EyeToolBar;
import eye.swing.term.AbstractRootOpJ;
import eye.swing.term.StrategyView;
import eye.swing.term.widget.AbstractTermTransferHandler;
import eye.swing.term.widget.TermButton;
import eye.swing.term.widget.TermView;
import eye.swing.term.widget.ValueTermEditor;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.transfer.EyeType;
import eye.util.DataEntryException;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.util.swing.ImageUtil;
import eye.vodel.common.screen.controltree.ControlTreeVodel;
import eye.vodel.page.Env;
import eye.vodel.service.naming.TermNamer;
import eye.vodel.term.Ops;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.StrategyVodel;
import eye.vodel.term.TermInfo;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.awt.Color;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.util.concurrent.Callable;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import net.miginfocom.layout.LC;

/**
 * Manage the different tabs that represent variables.
 */
public abstract class EditorView<GPage extends EditorPage> extends HasAccountView<GPage> {
	/**
	 * Kept so a save can disable it and updateSaveButton can change its tooltip and pulldown;
	 * doNullifyFields clears it, so every use checks for null.
	 */
	protected EyeButton saveButton;
	/**
	 * Created in doRenderBeforeData and filled by renderSummary.
	 */
	protected EyeDock overview; // top left area
	/**
	 * Label offered by the name dialog; set from the page's blank label the first time it is
	 * needed while null, then reused.
	 */
	public String defaultName;
	/**
	 * While true, maybeUpdate skips the server update and only logs.
	 */
	public boolean blockUpdate;

	/** user has requested */
	public void createVarTab() {
		// If S.setEditor(null) returns false, no dialog opens.
		if (!S.setEditor(null))
			return;

		new AbstractNameDialog("New Tab Name", "") {
			@Override
			protected boolean run() {
				// An empty entry gets a generated name with a "plot_" prefix.
				String name = this.name.getText().trim();
				if (StringUtil.isEmpty(name))
					name = "plot_" + TermNamer.get().createName();
				name = TermVodel.formatName(name);
				try {
					// A rejected name shows the message and returns false, which keeps the dialog
					// open for another try.
					TermInfo.checkUserName(name, null);
				} catch (DataEntryException e) {
					report("<HTML>" + e.getMessage());
					return false;
				}
				TermVodel var = new ValueTermVodel();
				var.setLocal(false);

				// A name starting with "assert-" makes the term a boolean op and keeps its
				// characters. Any other non-empty name has every character outside letters,
				// digits, '%' and '-' replaced by '_', and its first letter lowercased. For
				// example, "My Var" becomes "my_Var". A new name is generated only if the
				// formatted name is empty.
				if (name.startsWith("assert-"))
					var.becomeOp(Ops.getValueFor(OpType.boolOp));
				else if (StringUtil.hasContent(name)) {
					name = name.replaceAll("[^a-zA-Z0-9%-]", "_");
					name = StringUtil.lowerCaseFirstLetter(name);
				} else
					name = TermNamer.get().createName();
				// The special-variable check is skipped for plotted names and may change the name.
				if (!TermVodel.isPlotted(name))
					// might correct the name
					SpecialVarService.get().checkForSpecial(var, name);

				// The name is set only after the special check, which may have corrected it.
				var.setName(name);
				createVarTab(var);
				return true;
			}
		}.display();
	}

	/**
	 * Takes the undo snapshot before the new root is added, so an undo removes the tab. It then
	 * wraps the term in a new root, adds the root to the strategy and renders it.
	 */
	public void createVarTab(final TermVodel var) {
		// let the exception escape if it occurs
		setupUndo();
		final RootTermVodel macro = new RootTermVodel();
		macro.add(var);

		((EditorPage) vodel).strategy.add(macro);
		AbstractRootOpJ.renderRoot(macro);
		// Showing the frame is deferred through LazyAction, so it runs after the root has been
		// rendered.
		new LazyAction() {
			@Override
			public void run() {
				S.docker.showFrame(macro.getTabLabel());
			}
		};
	}

	@Override
	public void customizePopupMenu(JPopupMenu popup, EyeDock dock) {
		super.customizePopupMenu(popup, dock);
		if (dock.vodel instanceof RootTermVodel) {
			final RootTermVodel root = (RootTermVodel) dock.vodel;
			// Only variable roots get "Delete Tab". If deleting through the term's widget throws,
			// the error is reported and the term is deleted directly, so the tab still goes.
			if (root.isVarRoot()) {
				popup.add(new EyeMenuItem("Delete Tab") {
					@Override
					public void actionPerformed(ActionEvent event) {
						TermView var = (TermView) root.getChild(0).getWidget();
						try {
							var.callDelete();
						} catch (Throwable e) {
							Env.adminReport("error while deleting tab ", e);
							root.getChild(0).deleteTerm();
						}
					}
				});
			}
		}
	}

	@Override
	public void customizeToolBar(EyeToolBar bookEnd) {
		bookEnd.split();
		bookEnd.add(createRefreshButton());
		bookEnd.add(createSaveButton());
	}

	public void insertFormula(final LoadTreeVodel.LoadNode selected) {
		// plot is true only for a WatchlistView, which gives the merged variable a "plot_" prefix.
		insertFormula(selected, null, this instanceof WatchlistView);
	}

	public final void insertFormula(final LoadTreeVodel.LoadNode selected, final TermView view, final boolean plot) {
		// When the target view holds a value term and a macro is selected, a reference is set
		// directly, with no server fetch and no undo snapshot.
		if (view != null && view.vodel instanceof ValueTermVodel && selected.getType() == EyeType.macro) {
			view.callSetValue(selected.createRef());
			return;
		}
		// doInBackground fetches the record and done merges it into the strategy.
		new EyeWorker() {
			EyeData stratData;

			@Override
			protected void doInBackground() {
				EditorDataService dataService = (EditorDataService) Env.getDataService();
				EyeRecord record = null;
				try {
					record = dataService.getRecord(selected.getType().name(), selected.id);
				} catch (Throwable e) {
					Log.warning(e);
					SwingRenderingService.get().report(
							"<HTML>Cannot import <b>" + selected.getName() + "</b>. <br> Perhaps it was deleted?");
					// After the failure report the worker is cancelled and stratData stays null.
					cancel();
					return;
				}
				stratData = (EyeData) record.get("strategy");
			}

			@Override
			protected void done() {
				EditorPage page = (EditorPage) Env.getPage();
				String varName = selected.toVarName();

				if (plot)
					varName = "plot_" + varName;
				// The snapshot is taken before the merge so that undo() in the catch block can
				// roll back a partial merge.
				setupUndo();
				try {
					StrategyDatum.mergeInRootTerm(page.strategy, stratData, varName);
					// The merge registers the root term under varName, and this lookup retrieves
					// it.
					TermVodel primary = (TermVodel) Env.require(varName);
					StrategyVodel strategy = (StrategyVodel) Env.require("strategy");
					// Only roots added by the merge have no widget yet, so only those are
					// rendered; roots marked never-rendered are skipped.
					for (RootTermVodel newMacro : strategy.getRootTerms()) {
						if (newMacro.getWidget() == null && !newMacro.isNeverRendered())
							AbstractRootOpJ.renderRoot(newMacro);
					}
					// If an inline value editor had focus last, that editor is cleaned up and its
					// term gets the value. This case takes priority over the view argument.
					if (S.getLastFocused() instanceof ValueTermEditor) {
						TermView lastView = (TermView) S.getLastVodel().getWidget();
						ValueTermEditor editor = (ValueTermEditor) S.getLastFocused();
						editor.doCleanup();
						lastView.setValueToVar(primary);
					} else if (view != null)
						view.setValueToVar(primary);

					((EditorPage) EditorView.this.vodel).setDirty(true);
					((EditorPage) EditorView.this.vodel).setOutOfDate(true);
				} catch (Throwable e) {
					ServiceEnv.report(e);
					undo();
				}
			}
		}.execute();
	}

	@Override
	public final void maybeUpdate() {
		// Updates are also held off while a render is in progress.
		if (!blockUpdate && !S.inRender())
			super.maybeUpdate();
		else
			Log.config("Block update is on", "server.update");
	}

	@Override
	public void savePage() {
		// save as
		if (((EditorPage) vodel).browsing) {
			// A page being browsed can only be saved as a new record.
			savePageAs();
			return;
		}
		// The name dialog may run first. The button stays disabled until the cleanup in doSavePage
		// enables it again.
		if (shouldStart(true))
			showNameDialog(() -> {
				if (saveButton != null)
					saveButton.setEnabled(false);
				doSavePage();
			});
	}

	public void savePageAs() {
		if (shouldStart(true)) {
			new SaveAsDialog(((EditorPage) vodel).getRecordType(), this).display();
		}
	}

	/** does not take a name */
	public void savePageAs(final String label) {
		((EditorPage) vodel).summary.labelBox.setValue(label, true);
		((EditorPage) vodel).clearRecord();
		// Called after the label is set and the record is cleared, so this save works on the
		// cleared record under the given label.
		doSavePage();
	}

	public void showNameDialog(final Runnable after) {
		// after runs once: either from the dialog's cleanup, or right away when no label is
		// needed.
		if (isLabelNeeded()) {
			if (defaultName == null)
				defaultName = ((EditorPage) vodel).getBlankLabel();
			new NameDialog(((EditorPage) vodel).getRecordType(), defaultName) {
				@Override
				protected void cleanup() {
					super.cleanup();
					if (after != null)
						after.run();
				}
			}.display();
		} else if (after != null) {
			after.run();
		}
	}

	public void undo() {
		// hard reset
		try {
			assert SwingUtilities.isEventDispatchThread();
			// The in-render flag is set first, which stops focus changes during the re-render.
			// Every exit path below clears it again.
			S.setInRender(true);
			StrategyVodel.UndoBuffer.UndoCell cell = StrategyVodel.get().undoBuffer.undo();
			// A null cell means there is nothing to undo.
			if (cell == null) {
				S.setInRender(false);
				return;
			}
			// disallow focus change AFTER setInRender(true)
			assert !S.isAllowFocus();
			Log.config("strategy has been replaced with previous", "undo");
			StrategyView strat = (StrategyView) ((EditorPage) vodel).strategy.getWidget();
			// Re-renders the whole strategy from the restored state.
			strat.render();

			S.setInRender(false);
			// Focus is restored only after the render flag is cleared, and only when the snapshot
			// recorded a term.
			if (cell.focus instanceof TermVodel)
				cell.focus.requestFocus();
		} catch (Throwable e) {
			S.setInRender(false);
			SwingRenderingService.get().report(e);
		}
	}

	/** reloads from server for ALL records */
	protected final EyeButton createLoadButton() {
		EyeButton refresh = new EyeButton() {
			@Override
			public void actionPerformed(ActionEvent e) {
				loadPage();
			}
		};
		ImageIcon refreshIcon = ImageUtil.getUnscaledIcon("Load-icon.png", Sizes.TOOL_BAR_ICON, Sizes.TOOL_BAR_ICON,
				true);
		refresh.setToolTipText("Load (F10)");
		refresh.setIcon(refreshIcon);
		return refresh;
	}

	protected EyeButton createNewTabButton() {
		// A click opens the name dialog. A dropped term is torn off into its own tab.
		EyeButton newVar = new EyeButton("New tab") {
			@Override
			public void actionPerformed(ActionEvent e) {
				EditorView.this.createVarTab();
			}
		};
		newVar.setForeground(Color.black);
		newVar.setButtonStyle(3);
		ImageIcon refreshIcon = ImageUtil.getIcon("Button-Add-icon", 20);
		newVar.setToolTipText("<HTML>New Tab (Ctrl+T) <br/>  <br/>"
				+ "<i> Click to create a new tab" + "<p><b>or</b></p> Drop an expression here to move it to a new tab");
		newVar.setIcon(refreshIcon);
		newVar.setTransferHandler(new AbstractTermTransferHandler(newVar, .4f) {

			@Override
			protected void doStartDrag() {
			}

			@Override
			public boolean canImport(TransferSupport support) {
				try {
					// Control-tree data is accepted here, but importData returns false for it.
					if (support.isDataFlavorSupported(ControlTreeVodel.flavor)) {
						return true;
					} else if (!support.isDataFlavorSupported(termFlavor))
						return false;
					TermVodel dragged = getTerm(support);

					// A term that is already the direct child of a root already has its own tab,
					// so the drop is refused.
					if (dragged.getParent() instanceof RootTermVodel)
						return false;
					return true;
				} catch (Throwable e) {
					Env.adminReport("While tranfering from " + support, e);
					return false;
				}
			}

			@Override
			public boolean importData(TransferSupport support) {
				try {
					if (support.isDataFlavorSupported(ControlTreeVodel.flavor)) {
						return false;
					}
					TermVodel dragged = getTerm(support);
					TermView view = (TermView) dragged.getWidget();
					view.callTearOff();// moves this term off of its rt and
										// creates a new RT
				} catch (Throwable e) {
					SwingRenderingService.get().report(e);
				}
				// Returns true even when the tear-off threw, after the error has been reported.
				return true;
			}

			@Override
			public boolean isDataFlavorSupported(DataFlavor df) {
				// With no flavors, a null transferable and an empty doStartDrag, this button never
				// acts as a drag source.
				return false;
			}

			@Override
			protected Transferable createTransferable(JComponent c) {
				return null;
			}
		});
		newVar.setBorder(null);

		return newVar;
	}

	@Override
	protected EyeButton createSaveButton() {
		saveButton = new EyeButton() {
			@Override
			public void actionPerformed(ActionEvent e) {
				savePage();
			}
		};
		ImageIcon refreshIcon = ImageUtil.getScaledIcon("Save-icon.png", 20, 20);
		saveButton.setIcon(refreshIcon);
		saveButton.setToolTipText("<HTML>Save current strategy. <br><i> Hold down for save as options");

		// Called only after the field is assigned, because updateSaveButton does nothing while
		// saveButton is null.
		updateSaveButton();
		return saveButton;
	}

	@Override
	protected void doNullifyFields() {
		super.doNullifyFields();
		saveButton = null;
		overview = null;
	}

	/**
	 * subclass needs to override and before and then call super, then render
	 * its own forms
	 */
	@Override
	protected void doRenderBeforeData() {
		// The overview dock and concierge are created before super renders.
		overview = S.docker.north("Overview", "lib/images/Overview.png");
		S.root.concierge = new ConciergeView();
		super.doRenderBeforeData();
	}

	@Override
	protected void doRenderWithData() {
		super.doRenderWithData();
		final EditorPage page = (EditorPage) vodel;
		// Without a strategy, the summary and the strategy are skipped, but the new-tab button is
		// still installed.
		if (page.strategy != null) {
			renderSummary();
			S.root.concierge.doRenderChildren();
			// render only the strategy and all those beneath
			renderChild(page.strategy);
		}

		Callable<JComponent> createNewTab = new Callable<JComponent>() {
			@Override
			public JComponent call() {
				// add the new tab pane
				EyePanel p = new MigPanel(new LC().fillX().noVisualPadding().height("20").noGrid().insets("0 0p 0 5"));
				p.add(createNewTabButton());
				return p;

			}
		};
		// The new-tab button panel is built through a Callable that the docker holds as its
		// trailing component.
		docker.setTrailing(createNewTab);

		if (S.docker.getActiveFrame() != null) {
			S.docker.getActiveFrame().init();
		}
	}

	/** background thread.. use ServerWorker */
	protected void doSavePage() {
		doWaitingForServer(new ServerWorker() {
			@Override
			public void doCleanup() {
				super.doCleanup();
				if (saveButton != null)
					saveButton.setEnabled(true);
			}

			@Override
			protected void doInBackground() {
				HasAccountDataService service = (HasAccountDataService) Env.getDataService();
				// The save call runs off the event thread, as the worker's background step.
				service.save();
			}

			@Override
			protected void done() {
				// After the first save of a browsed page, browsing is turned off and the
				// breadcrumbs title is refreshed. The save button then gains its "Save as..."
				// pulldown.
				if (((EditorPage) EditorView.this.vodel).browsing) {
					((EditorPage) EditorView.this.vodel).browsing = false;
					BreadCrumbsView view = (BreadCrumbsView) ((EditorPage) EditorView.this.vodel).crumbs.getWidget();
					view.updateTitle();
					updateSaveButton();// update popup for saveas
				}
				NavService.get().maybeUpdate();
			}
		});
	}

	@Override
	protected void doWizard() {
		// A new record asks for a name first and then runs afterWizard.
		if (((EditorPage) vodel).isNewRecord()) {
			showNameDialog(() -> afterWizard());
		} else {
			super.doWizard();
		}
	}

	protected boolean isLabelNeeded() {
		// A label is needed when the page label equals the blank label or the literal "New".
		return (((EditorPage) vodel).getLabel().equals(((EditorPage) vodel).getBlankLabel())
				|| ((EditorPage) vodel).getLabel().equals("New"));
	}

	protected void renderSummary() {
		JComponent child = renderChild(((EditorPage) vodel).summary);
		child.setBackground(Color.white);
		overview.setContentPane(child);

		FieldView view = (FieldView) ((EditorPage) vodel).summary.labelBox.getWidget();
		if (view != null) {
			// Focus in the overview goes to the label field's display, when that field has a
			// widget.
			overview.setDefaultFocusComponent((JComponent) view.getDisplay());
		}
	}

	/**
	 * takes an undo snapshot of the strategy, remembering the focused term
	 */
	protected void setupUndo() {
		// The focused term comes from the active frame's default focus, and only when that is a
		// TermButton. If the callable throws, the error is logged and the snapshot is taken with
		// no focus.
		TermVodel focusOn = null;
		EyeDock doc = S.docker.getActiveFrame();
		if (doc.defaultFocus != null) {
			try {
				JComponent c = doc.defaultFocus.call();
				if (c instanceof TermButton) {
					focusOn = ((TermButton) c).getVodel();
				}
			} catch (Exception e) {
				Log.severe(e);
			}
		}
		((EditorPage) vodel).strategy.undoBuffer.takeSnapshot(focusOn);
	}

	final protected void updateSaveButton() {
		if (saveButton != null) {
			// Browsing pages get only a "Save As" tooltip. Other pages get a pulldown whose item
			// runs savePageAs.
			if (((EditorPage) vodel).browsing) {
				saveButton.setToolTipText("<HTML>Save As (ctrl-S)");
			} else {
				saveButton.setToolTipText("<HTML>Save (Ctrl S) <br><i> Hold down for <b> Save As </b> option");
				EyePopupMenu save = new EyePopupMenu();
				new EyeMenuItem("Save as...", save) {
					@Override
					public void actionPerformed(ActionEvent e) {
						savePageAs();
					}
				};
				saveButton.setPulldown(save);
			}
		}
	}

	@Override
	protected void waitingFor() {
		// Treasury data is ensured before the base wait. Then the ticker, nav and editor data
		// services are readied, in that order.
		FinanceUtil.ensureTreasury();
		super.waitingFor();
		TickerService.get().ready();
		NavService.get().ready();
		EditorDataService.get().ready();// latest versions
	}
}
