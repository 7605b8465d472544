/*
 * Defines the menu and keyboard actions that operate on terms in the formula tree. It has a base
 * class that works out which term view to act on, and a set of nested concrete actions such as
 * copy, cut, paste, add argument, plot and inline. getView uses an explicitly bound view first.
 * Otherwise it falls back to the global UI state held in S and T, and as a last resort to the
 * strategy's most recently added term. The static helpers build submenus, and the "Add Reference"
 * submenu rebuilds its entries from the strategy's variable terms each time it opens. Several
 * actions close the current editor through S.setEditor and then defer the real work with a
 * LazyAction.
 */
package eye.swing.term.widget;

import eye.NameInfo;
import eye.client.service.stock.EqClientAuthService;
import eye.client.yaml.StrategyDatum;
import eye.page.stock.DataEditorPage;
import eye.page.stock.LoadTreeVodel;
import eye.service.ServiceEnv;
import eye.swing.ColorService;
import eye.swing.EyeAction;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.ViewAction;
import eye.swing.menu.EyeMenu;
import eye.swing.pick.HoldingView;
import eye.swing.pick.WatchlistView;
import eye.swing.stock.EditorView;
import eye.swing.stock.PageLoadDialog;
import eye.swing.term.AbstractRootOpJ;
import eye.transfer.EyeType;
import eye.transfer.EyeYaml;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.util.swing.ClipboardUtil;
import eye.util.swing.ImageUtil;
import eye.vodel.Vodel;
import eye.vodel.page.Env;
import eye.vodel.term.ImportOp;
import eye.vodel.term.ImportProp;
import eye.vodel.term.Operator;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.StrategyVodel;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Actions that work on term views (see EyeAction for more on what an EyeAction is).
 * The target view is resolved lazily, since a vodel's widget can change when it
 * is rerendered.
 */
public abstract class TermAction extends ViewAction {
	/**
	 * Explicit target view, set by addToMenu(TermView, EyeMenu) or setView; while it is null,
	 * getView resolves the target from the current UI state instead.
	 */
	public TermView view;
	/**
	 * Created lazily by getYaml and reused for every later call on the same action.
	 */
	private EyeYaml yaml;

	/**
	 * this does not add the action to a menu. it is used by actions which aren't
	 * added to the menu.
	 */
	protected TermAction(String name) {
		super(name);
	}

	/**
	 * this adds the action to the given menu.
	 */
	protected TermAction(String name, EyeMenu parent) {
		super(name);
		addToMenu(parent);
	}

	protected TermAction(String name, String action) {
		super(name, action);
	}

	/**
	 * Adds the clone screener and clone formula entries; both resolve their target only when
	 * triggered.
	 */
	public static void addCloneObjects(EyeMenu menu, final TermView view) {
		new InsertScreenerAction().addToMenu(menu);
		new CloneFormulaAction().addToMenu(menu);
	}

	/**
	 * With a non-null view, the submenu is added only if that view holds a ValueTermVodel and the
	 * strategy has at least one variable term; with a null view it is always added and the check
	 * happens when the menu opens.
	 */
	public static void addVarShortcuts(EyeMenu menu, final TermView view) {
		final StrategyVodel strat = (StrategyVodel) Env.require("strategy");
		if (view != null) {
			if (!(view.vodel instanceof ValueTermVodel))
				return;
			if (strat.getVarTerms().size() == 0) {
				return;
			}
		}
		final EyeMenu insertVar = new EyeMenu("Add Reference");
		insertVar.addMenuListener(new MenuListener() {

			@Override
			public void menuCanceled(MenuEvent e) {
			}

			@Override
			public void menuDeselected(MenuEvent e) {
			}

			@Override
			public void menuSelected(MenuEvent e) {
				// Entries are rebuilt on every opening so they match the current variables;
				// clearing first keeps entries from accumulating across openings.
				insertVar.removeAll();
				TermView current = view;
				if (view == null) {
					// With no fixed view, the target is taken from T at the moment the menu opens.
					current = T.getView();
				}
				// Captured in a final local so the anonymous actions below can use it after the
				// loop.
				final TermView saved = current;
				if (current != null && current.vodel instanceof ValueTermVodel) {
					TermVodel vodel = current.vodel;
					List<TermVodel> terms = strat.getVarTerms();
					for (final TermVodel child : terms) {
						// if it is a legit descendant, we have a recursion error 
						boolean inName = vodel.isDescendantOf(child);
						// same if it is the same object.
						boolean sameTerm = child.equals(vodel);
						if (!inName && !sameTerm) {
							assert child.getName() != null : "How did "
									+ child + "become null?";
							// Each eligible variable becomes a TermAction that adds itself to
							// insertVar through the (name, menu) constructor; choosing it makes
							// the saved view's value a reference to that variable.
							TermAction varRef = new TermAction(child.toHandle(),
									insertVar) {
								@Override
								public void doAction() {
									saved.setValueToVar(child);
								}
							};
							// The visible text is the variable's label, replacing the handle
							// passed to the constructor.
							varRef.setText(TermVodel.getLabel(child.getName()));
							varRef.setForeground(ColorService.varHighlight);
						}
					}
				}
			}
		});
		insertVar.setMnemonic('v');
		insertVar.setForeground(ColorService.varHighlight);
		menu.add(insertVar);
	}

	/**
	 * False for a null view, a null vodel or a nailed-down vodel.
	 */
	private static boolean isNormalTerm(TermView view) {
		return view != null && view.vodel != null
				&& !view.vodel.isNailedDown();
	}

	/**
	 * Binding the view here means getView returns it directly instead of searching the UI state.
	 */
	public void addToMenu(TermView view, EyeMenu menu) {
		this.view = view;
		addToMenu(menu);
	}

	/**
	 * Wraps the action as a submenu; pressing the submenu header itself closes the menu and runs
	 * the action.
	 */
	public EyeMenu asMenu() {
		final EyeMenu menu = new EyeMenu(getText());
		menu.addMouseListener(new EyeAction() {
			public void act() {
				TermAction.this.closeMenu();
				TermAction.this.actionPerformed();
			}
		});
		addToMenu(menu);
		return menu;
	}

	public EditorView getPageView() {
		return (EditorView) S.root;
	}

	/**
	 * Fallback order when no view is bound: last display button, then highlight, then hovered
	 * button. If the last display is a TermButton whose vodel is no longer live, cur stays null
	 * and the other two sources are not consulted.
	 */
	public final TermView getView() {
		TermView cur = view;
		if (cur == null) {
			if (S.getLastDisplay() instanceof TermButton) {
				// the last vodel may no longer be live
				if (S.getLastVodel().isLive()) {
					cur = (TermView) S.getLastVodel().getWidget();
				}
			} else if (T.getHighlight() != null) {
				cur = T.getHighlight();
			}
			else if (S.hovered instanceof TermButton) {
				cur = ((TermButton)S.hovered).owner;
			}
		}
		// A candidate whose vodel has no parent is swapped for the strategy's last added term,
		// provided that term is live, has a root term and has a widget; otherwise nothing is
		// targeted.
		if (cur != null && cur.vodel.getParent() == null) {
			final StrategyVodel strat = StrategyVodel.get();
			if (strat.lastAdded != null
					&& strat.lastAdded.isLive()						
					&& strat.lastAdded.getRootTerm() != null
					&& strat.lastAdded.getWidget() != null)
			{
				cur = (TermView) strat.lastAdded.getWidget();
			} else
				cur = null;
		}
		Log.config("Current term " + cur,"cut-copy");
		return cur;
	}

	public EyeYaml getYaml() {
		if (yaml == null) {
			yaml = new EyeYaml();
		}
		return yaml;
	}

	/**
	 * Base default; subclasses narrow this to decide when the action is enabled.
	 */
	public boolean isActive() {
		return true;
	}

	public void setView(TermView termView) {
		this.view = termView;
	}

	/**
	 * start up a Page Load Dialog, and then insert the selected formula at the
	 * given view via EditorView.insertFormula
	 */
	protected void callInsertTerms(final EyeType type, final TermView view) {
		// Any open editor is cleaned up before the dialog is shown.
		if (S.getLastEditor() != null)
			S.cleanupEditor();
		new PageLoadDialog(type) {
			@Override
			protected boolean onLoad(LoadTreeVodel.LoadNode selected) {
				// The page is read from S.root when the formula is loaded, not when the dialog
				// opens; the last argument is true only for watchlist and holding pages.
				EditorView pageView = (EditorView) S.root;
				// watchlist and holding pages need special handling.
				pageView.insertFormula(selected, view,
						pageView instanceof WatchlistView
						|| pageView instanceof HoldingView);

				return true;
			}
		}.display();
	}

	/**
	 * Needs a resolvable view; getVodel returns null when there is none.
	 */
	protected Object getValue() {
		TermVodel vodel = getVodel();
		return vodel.getValue();
	}

	protected TermVodel getVodel() {
		TermView view = getView();
		if (view == null)
			return null;
		return view.vodel;
	}

	public static class AddArgAction extends SingleTermAction {
		public AddArgAction() {
			super("Add Argument", true, "COMMA");
		}

		@Override
		public void doAction(TermView view) {
			if (view != null) {
				view.callAddArg();
			}
		}

		@Override
		protected boolean isActive(TermView view) {
			if (view != null) {
				// A null operator means no operator can take an extra argument here, so the action
				// is inactive.
				Operator op = view.vodel.getOpForAddArg();
				if (op != null) {
					// the menu text tells the user which operator
					// will receive the argument.
					setText("<HTML>Add to <b>" + op.toHandle() + "</b>");
					// The menu text is rewritten as a side effect of the check, so it always names
					// the operator from the latest isActive call.
					return true;
				}
			}
			return false;
		}
	}

	public static class AddClauseAction extends TermAction {

		public AddClauseAction() {
			super("Add clause", "SEMICOLON");
			setIcon(ImageUtil.getIcon("plus210.png", 15));
		}

		@Override
		public void doAction() {
			// Closes any editor before locating the root the clause is added to.
			S.setEditor(null);
			RootTermVodel root = getRoot();
			if (root != null) {
				AbstractRootOpJ.addClause(root);
			}
		}

		@Override
		public boolean isActive() {
			return true;
		}

		/**
		 * Prefers the root term of T's current view, then the docker's vodel if that is a root
		 * term; null when neither applies.
		 */
		RootTermVodel getRoot() {
			TermView view = T.getView();
			if (view != null) {
				RootTermVodel vodel = view.vodel.getRootTerm();
				if (vodel != null) {
					return vodel;
				}
			}
			Vodel vodel = S.docker.getVodel();
			if (vodel instanceof RootTermVodel) {
				return (RootTermVodel) vodel;
			}
			return null;
		}
	}

	/**
	 * add a variable without a given name.
	 */
	public static class AddNameAction extends SingleTermAction {

		public AddNameAction() {
			super("New Variable", "QUOTE");
		}

		@Override
		public void doAction(TermView view) {
			if (view != null) {
				// A null name and false request an unnamed, unplotted variable;
				// AddNamePlottedAction passes true for the plotted variant.
				view.callAddVar(null, false);
			}
		}

		@Override
		protected boolean isActive(TermView view) {
			// Unlike doAction, this dereferences the view, so it must be called with a non-null
			// view.
			return !view.vodel.isPlotted() && !view.vodel.isNailedDown();
		}
	}

	public static class AddNamePlottedAction extends SingleTermAction {

		public AddNamePlottedAction() {
			super("Plot Variable", "control QUOTE");
		}

		@Override
		public void doAction(TermView view) {
			if (view != null) {
				view.callAddVar(null, true);
			}
		}

		@Override
		public boolean isActive(TermView view) {
			return view != null && view.vodel.canAddVar();
		}
	}

	public static class AddParentArgAction extends SingleTermAction {
		public AddParentArgAction() {
			this("Add Argument to Parent");
		}

		public AddParentArgAction(String text) {
			super(text, true, "ctrl COMMA");
		}

		// finds the term below the second var-arg ancestor
		private static TermVodel getTarget(TermView view) {
			if (view == null)
				return null;
			TermVodel target = view.vodel;
			boolean foundFirst = false;
			while (target instanceof TermVodel
					&& !(target instanceof RootTermVodel)) {
				TermVodel parent = (TermVodel) target.getParent();
				if (parent.op.isVarArg()) {
					if (foundFirst) {
						return target;
					}
					foundFirst = true;
				}
				target = (TermVodel) target.getParent();
			}
			return null;
		}

		@Override
		public void doAction(TermView view) {
			TermVodel target = getTarget(view);
			if (target != null) {
				// The sibling is added through the target's own widget; if the target has no
				// widget, nothing happens.
				TermView targetView = (TermView) target.getWidget();
				if (targetView != null) {
					targetView.callAddSibling();
				}
			}
		}

		@Override
		protected boolean isActive(TermView view) {
			TermVodel target = getTarget(view);
			if (target != null) {
				// The operator named is that of the second var-arg ancestor, which is the one that
				// receives the new sibling.
				Operator op = ((TermVodel) target.getParent()).op;
				// the menu text tells the user which operator
				// will receive the argument.
				setText("<HTML> Add to <b>" + op.toHandle() + "</b>");
				return true;
			}
			return false;
		}
	}

	public static class ClearClipboardAction extends TermAction {

		public ClearClipboardAction() {
			super("Clear Clipboard", "control alt l");
		}

		@Override
		public void doAction() {
			// Clears the strategy's internal clipboard and the clipboard handled by ClipboardUtil.
			StrategyVodel.get().clipboard.clearAll();
			ClipboardUtil.clearAll();
			ServiceEnv.report(("Cleared Clipboard"));

		}

	}

	public static class CloneFormulaAction extends TermAction {
		public CloneFormulaAction() {
			super("Clone formula", "control alt f");
		}

		@Override
		public void doAction() {
			S.clearFocus();
			// A null view inserts the cloned formula without a target term, unlike
			// InsertFormulaAction.
			callInsertTerms(EyeType.macro, null);
		}
	}

	public static final class CopyAction extends SingleTermAction {
		public CopyAction() {
			super("copy", true, "control C");
		}

		@Override
		public void doAction(TermView view) {
			TermVodel vodel = view.vodel;
			// Copies into the model clipboard first, then also places a text form on the system
			// clipboard.
			vodel.callCopy();
			copyToText(view);
		}

		@Override
		protected boolean isActive(TermView view) {
			return !view.vodel.isEmptyValue();
		}

		private void copyToText(TermView view) {
			String rep;
			// The text is either the pretty string or the YAML of the term, depending on a global
			// flag.
			if (TermVodel.USE_HTML_PRETTY_PRINT) {
				rep = view.vodel.toPrettyString();
			} else {
				TermVodel vodel = view.vodel;
				// var roots hide the formula, expose it
				TermVodel parent = (TermVodel) view.vodel.getParent();
				if (parent != null && parent.isVarRoot()) {
					vodel = parent;
				}
				rep = StrategyDatum.toYaml(vodel);
			}
			StringSelection stringSelection = new StringSelection(rep);
			Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
			// this also copies the text to the system clipboard
			clpbrd.setContents(stringSelection, null);
		}
	}

	public static final class CutAction extends SingleTermAction {
		public CutAction() {
			super("cut", false, "control X");
		}

		@Override
		public void doAction(TermView view) {
			view.callCut(true);
		}

		@Override
		protected boolean isActive(TermView view) {
			// Cutting needs an editable term with a non-empty value; copying only needs the
			// non-empty value.
			return isEditable(view)
					&& !view.vodel.isEmptyValue();
		}
	}

	public static class DeleteAction extends SingleTermAction {

		public DeleteAction() {
			super("delete", "DELETE");
		}

		@Override
		public void doAction(TermView view) {
			view.callDelete();
		}

		@Override
		protected boolean isActive(TermView view) {
			// Same test as isNormalTerm.
			return view != null && view.vodel != null
					&& !view.vodel.isNailedDown();
		}
	}

	public static class DisableAction extends SingleTermAction {
		public DisableAction() {
			super("disable/enable", "control d");
		}

		@Override
		public void doAction(TermView view) {
			TermVodel vodel = view.vodel;
			// flip
			vodel.setEnabled(!vodel.isEnabled());
			// Re-rendered so the display reflects the new enabled state.
			view.rerender();
		}

		@Override
		public void setView(TermView termView) {
			super.setView(termView);
			// Menu text follows the current state, so termView and its vodel must be non-null.
			if (termView.vodel.isEnabled()) {
				setText("Disable Term");
			} else
				setText("Enable Term");
		}

		@Override
		protected boolean isActive(TermView view) {
			return isNormalTerm(view) && view.vodel.canBeDisabled();
		}
	}

	public static class ExploreFormulaAction extends SingleTermAction {

		public ExploreFormulaAction() {
			super("Explore Formula", false, "control shift E");
		}

		@Override
		public void doAction(TermView view) {
			view.callExplore();
		}

		@Override
		protected boolean isActive(TermView view) {
			// Active for imported properties, either as a term's value or as its operator.
			return view.vodel.getValue() instanceof ImportProp
					|| view.vodel.op instanceof ImportOp;
		}
	}

	/**
	 * when selected from the menu, this inlines a variable
	 */
	public static final class InlineVarAction extends SingleTermAction {
		public InlineVarAction() {
			super("Inline Variable", "control shift Q");
		}

		@Override
		public void doAction(TermView view) {
			view.callInline();
		}

		/**
		 * no focus for inline variable
		 */
		@Override
		protected void doFocus(TermVodel vodel, boolean isVarFocused) {
		}

		@Override
		protected boolean isActive(TermView view) {
			// only terms whose value is a variable reference
			return view.vodel.getValue() instanceof TermVodel;
		}
	}

	public static class InsertFormulaAction extends TermAction {
		public InsertFormulaAction(String label) {
			super(label, "control shift F");
		}

		@Override
		public void doAction() {
			// Loads a macro and inserts it at the resolved view.
			callInsertTerms(EyeType.macro, getView());
		}

	}

	public static class InsertOpAction extends TermAction {

		public InsertOpAction(String label) {
			super(label, "control shift O");
		}

		@Override
		public void doAction() {
			final TermView view = getView();
			// Wrapping happens only if the primary button could become the editor, and it is
			// deferred through LazyAction.
			if (view != null && S.setEditor(view.getPrimaryButton())) {
				new LazyAction() {
					@Override
					public void run() {
						S.root.concierge.wrap(view);
					}
				};
			}
		}
	}

	public static class InsertPropAction extends TermAction {
		public InsertPropAction() {
			super("Add property", "control shift P");
		}

		public InsertPropAction(String label) {
			super(label, "control shift P");
		}

		@Override
		public void doAction() {
			TermView view = getView();
			if (view != null) {
				view.callInsertProp();
			}
		}

		@Override
		public boolean isActive() {
			// Reads the bound field rather than calling getView, so it is false unless a view was
			// bound explicitly.
			return view != null && view.vodel instanceof ValueTermVodel;
		}
	}

	public static class InsertScreenerAction extends TermAction {
		public InsertScreenerAction() {
			super("Clone screener", "control shift S");
		}

		@Override
		public void doAction() {
			// Same flow as formula insertion, but loads pickFilter documents.
			callInsertTerms(EyeType.pickFilter, getView());
		}
	}

	public static abstract class ParentAction extends TermAction {
		/**
		 * Shared action list supplied by the caller; it receives this action and every child
		 * added. add requires it to be non-null, although the constructor accepts null.
		 */
		private final List<ViewAction> actions;

		/**
		 * marks a menu item as having a sub-menu; child actions are added
		 * through add() and also registered in the given action list.
		 */
		public ParentAction(String label, String keyStroke,
				List<ViewAction> actions) {
			super(label, keyStroke);
			this.actions = actions;
			setChildActions(new ArrayList<ViewAction>());
			if (actions != null) {
				actions.add(this);
			}

		}

		public void add(TermAction action) {
			actions.add(action);
			// Links the child back to this action and records it among the submenu's children.
			action.parentAction = this;
			getChildActions().add(action);
		}

	}

	public static final class PasteAction extends SingleTermAction {

		public PasteAction() {
			super("paste", "control V");
		}

		/**
		 * while a variable name is being edited, the clipboard text is used to
		 * rename the variable; otherwise the regular paste is done.
		 */
		@Override
		public void doAction() {
			// When a variable button is being edited, the clipboard text renames the variable
			// instead of pasting.
			if (isEditingVar()) {
				try {
					String data = (String) Toolkit.getDefaultToolkit()
							.getSystemClipboard()
							.getData(DataFlavor.stringFlavor);
					if (data == null) return;
					// Example: " my var " becomes "my_var".
					data = data.trim().replace(" ", "_");
					final String varName = data;
					if (StringUtil.isBlank(varName))
						return;
					if (NameInfo.isVar(data.trim())) {
						// The cast holds because isEditingVar checked that the last display is a
						// VarButton.
						final VarButton button = (VarButton) S
								.getLastDisplay();
						final TermVodel term = button.getVodel();
						// The editor is closed first; the rename runs later and looks the widget
						// up from the term at that point rather than capturing it now.
						S.setEditor(null);
						new LazyAction() {
							public void run() {
								TermView view = (TermView) term.getWidget();
								view.callRename(varName);
							}
						};
					} else {
						ServiceEnv.report(data
								+ " cannot be used as a variable");
					}
					// Once a variable is being edited, the regular paste is skipped even when the
					// name is rejected.
					return;
				} catch (HeadlessException | UnsupportedFlavorException
						| IOException e) {
					// Clipboard read failures are only logged, and no paste happens.
					Log.warning(e);
					return;
				}
			}
			// Outside variable editing, the inherited paste path is used.
			super.doAction();
		}

		public void doAction(TermView view) {
			view.callPaste();
		}

		@Override
		protected boolean isActive(TermView view) {
			// Active when the strategy clipboard holds an entry, or when the last vodel is a value
			// term and the user is not a student.
			return (StrategyVodel.get().clipboard.peek() != null)
					|| (S.getLastVodel() instanceof ValueTermVodel && !EqClientAuthService
							.get().isStudent());
		}

		private boolean isEditingVar() {
			return (S.getLastDisplay() instanceof VarButton);
		}
	}

	/**
	 * plots the variable of the view. It has an accelerator key so values can
	 * be plotted quickly while editing them.
	 */
	public static class PlotAction extends SingleTermAction {
		public PlotAction() {
			super("plot variable", false, "control shift l");
		}

		@Override
		public void doAction(TermView view) {
			view.setPlot(true);
		}

		@Override
		protected boolean isActive(TermView view) {
			return view != null && view.vodel.canAddVar();
		}
	}

	public static class PlotToggleAction extends TermAction {
		public PlotToggleAction() {
			super("Unplot all variables", "control shift u");
		}

		@Override
		public void doAction() {
			StrategyVodel strat = (StrategyVodel) Env.require("strategy");
			// Only rendered variables have a widget whose plot flag can be cleared.
			for (TermVodel v : strat.getVarTerms()) {
				if (v.isRendered()) {
					TermView view = (TermView) v.getWidget();
					view.setPlot(false);
				}
			}
			// On a data editor page, the page's cuz collection is cleared as well.
			if (Env.getPage() instanceof DataEditorPage) {
				DataEditorPage page = (DataEditorPage) Env.getPage();
				page.cuz.clear();
			}

		}
	}

	public static class ReplaceOpAction extends SingleTermAction {
		public ReplaceOpAction() {
			super("replace operator", "control shift R");
		}

		@Override
		public void doAction(final TermView view) {
			// Same pattern as InsertOpAction: take the editor first, then replace the operator in
			// a deferred step.
			if (view != null && S.setEditor(view.getPrimaryButton())) {
				new LazyAction() {
					@Override
					public void run() {
						S.root.concierge.replaceOp(view);
					}
				};
			}
		}

		@Override
		protected boolean isActive(TermView view) {
			// Operators can be replaced only on non-value terms.
			return !(view.vodel instanceof ValueTermVodel);
		}
	}

	public static final class SaveMacroAction extends SingleTermAction {
		public SaveMacroAction() {
			super("save variable as formula", "control shift m");
		}

		@Override
		public void doAction(final TermView view) {
			new CreateFormulaDialog(view.vodel.getRootTerm()).display();
		}

		@Override
		public boolean shouldShowInMenu() {
			// Reads the bound view field directly; the menu shows the action only when the term's
			// direct parent is a variable root, while isActive(view) accepts any term whose root
			// term is one.
			if (!isActive())
				return false;
			TermVodel parent = (TermVodel) view.vodel.getParent();
			// only target root... not arg roots.
			return parent.isVarRoot();
		}

		@Override
		protected boolean isActive(TermView view) {
			TermVodel parent = view.vodel.getRootTerm();
			return parent != null && parent.isVarRoot();
		}
	}

	public static class SetToolTipAction extends SingleTermAction {
		public SetToolTipAction() {
			super("Set ToolTip", "shift 3");
		}

		@Override
		public void doAction(TermView view) {
			// The dialog is displayed relative to the view's container.
			new ToolTipDialog(view).display(view.getContainer());
		}

		@Override
		public void setView(TermView termView) {
			super.setView(termView);
			// The text depends on whether a custom tooltip already exists, so termView must be
			// non-null.
			if (termView.vodel.hasCustomTooltip()) {
				setText("Update Tooltip");
			} else
				setText("Set Tooltip");
		}

		@Override
		protected boolean isActive(TermView view) {
			return isNormalTerm(view);
		}

	}

	/**
	 * Pulls a variable out of the var list. easy way to move it to another tab.
	 */
	public static final class TearOffVarAction extends SingleTermAction {
		public TearOffVarAction() {
			super("move variable to a new tab", "control shift T");
		}

		@Override
		public void doAction(TermView view) {
			view.callTearOff();
		}

		@Override
		protected boolean isActive(TermView view) {
			TermVodel parent = (TermVodel) view.vodel.getParent();
			// Active only for terms not directly under a variable root, with a parent and not
			// nailed down.
			return parent != null && !parent.isVarRoot()
					&& !view.vodel.isNailedDown();
		}
	}
}
