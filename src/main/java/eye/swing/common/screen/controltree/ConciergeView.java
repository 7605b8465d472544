package eye.swing.common.screen.controltree;

import eye.page.stock.DataEditorPage;
import eye.page.stock.EditorPage;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.ToolTreeVodel;
import eye.prop.OpType;
import eye.prop.Prop;
import eye.swing.ColorService;
import eye.swing.EyeDock;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.Sizes;
import eye.swing.SwingRenderingService;
import eye.swing.stock.EditorView;
import eye.swing.term.widget.OpEditor;
import eye.swing.term.widget.TermView;
import eye.swing.term.widget.ValueTermEditor;
import eye.swing.widget.EyePanel;
import eye.util.Interupt;
import eye.util.logging.Log;
import eye.util.swing.EyeBalloonTip;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.common.screen.controltree.ControlTreeVodel;
import eye.vodel.page.Env;
import eye.vodel.term.Operator;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

/**
 * Docked tool picker used to wrap or replace operators of a term and to
 * insert properties, operators and formulas into the focused editor.
 */
public class ConciergeView {

	private static final String CONCIERGE_KEY = "Tools";

	public ToolTreeView controlTree;

	public EyeDock dock;

	public EyePanel content;

	/**
	 * The cuz view of a DataEditorPage, or null on other pages.
	 */
	private CuzView showIn;

	private boolean dead;



	/**
	 * Term waiting to be wrapped by the operator picked next.
	 */
	private TermView wrap;

	// target to fill
	private TermView replace;

	/**
	 * Type the picked operator must return; null when no wrap or replace is pending.
	 */
	private OpType requestedType;

	/**
	 * Registers the dock under "Tools", with restore() building its content, keeps it out of
	 * exports, and makes this the root's concierge.
	 */
	public ConciergeView() {
		final String iconUrl = "wrench-icon";
		dock = S.docker.south(CONCIERGE_KEY, iconUrl,
				() -> ConciergeView.this.restore());

		dock.removeScroller();
		dock.includedInExport = false;
		S.root.concierge = this;
	}
	
	/**
	 * Clean up after user is done with wrap()/insert() so we do not still
	 * suggest wrap for secondary focus changes
	 * 
	 */
	public static void clearWrapOrReplace() {
		// Does nothing while the root or the application is being killed.
		if (S.root != null && !S.root.killing && !S.killing &&
				S.root.concierge != null){
			ConciergeView current = S.root.concierge;
			if (current != null && 
				(current.isActive() && current.wrap != null) || current.replace != null){
				current.clearState();
				current.controlTree.update();
			}
		}
	}
	public void doRenderChildren() {

	}

	/**
	 * Shows the tool tree for the given style and prompts the user to pick
	 * from it once the dock is ready.
	 */
	public void insertProp(final ControlTreeVodel.Style style) {

		// The balloon is posted as a LazyAction so it appears after the tabbed pane renders; the
		// selection is cleared first.
		runOnLoad(() -> {
			controlTree.insertProp(style);
			// Show balloon after tabbed pane is rendered
			new LazyAction() {

				@Override
				public void run() {
					controlTree.clearSelection();

					EyeBalloonTip tip = new EyeBalloonTip();
					tip.setFocusable(false);
					if (style == ControlTreeVodel.Style.op) {
						tip.show(
								"Select a operator",
								controlTree.searchBox.getTextField(),
								ColorService.op);
					} else {
						tip.show(
								"Select a property",
								controlTree.searchBox.getTextField(),
								ColorService.editorPropRef);
					}

				}

			};
		});

	}

	/**
	 * Whether this concierge is alive and has its tool tree rendered.
	 */
	public boolean isActive() {
		return !dead && controlTree != null;
	}

	public boolean isDead() {
		return dead;
	}

	/**
	 * Whether the node should be listed. While wrapping or replacing, only
	 * operators whose return type fits the requested type are shown.
	 * @param node
	 * @return
	 */
	public boolean isNodeShown(ControlNode node) {
		// Throwing Interupt aborts a refresh that is still running after kill().
		if (dead) {
			throw new Interupt(
					"Concierge was  killed in the middle of refreshing, so aborting");
		}
		if (wrap == null && replace == null) {
			return true;
		} else if (node instanceof ToolTreeVodel.OpNode) {
			Operator op = ((ToolTreeVodel.OpNode) node).op;
			// The operator must return something the requested type accepts or converts. When
			// wrapping, it must also accept the wrapped term, unless that term is empty.
			if (requestedType.canAcceptOrConvert(op.getReturnType())) {
				if (wrap != null) {
					return wrap.vodel.isEmpty() || op.acceptsChild(wrap.vodel);
				} else if (replace != null) {
					return true; // type fits
				} else if (dead) {
					throw new Interupt("Concierge was  killed in the middle of refreshing, so aborting");
				}
				// Reaching this point means wrap and replace were cleared during a refresh, which
				// is treated like a kill.
				Log.warning(
						"Somehow, both wrap and replace became null while refreshing",
						"control.flow");
				throw new Interupt("Assuming that concierge got killed in the middle of refreshing, so aborting");
				
			}
		}
		// While a wrap or replace is pending, only operator nodes can be shown.
		return false;
	}

	public void kill() {
		// Must only be called once. The tree is detached before all references are dropped.
		assert !dead;
		dead = true;
		if (controlTree != null) {
			controlTree.setCurrent(null);
		}
		controlTree = null;
		dock = null;
		content = null;
		showIn = null;

		wrap = null;
		replace = null;
	}

	/**
	 * Prepares the tools to replace the operator of the given term.
	 * @param view
	 */
	public void replaceOp(final TermView view) {
		runOnLoad(() -> {
			// Clearing first drops any pending wrap. replace and requestedType are set before
			// update() so that the refresh lists only fitting operators.
			clearState();
			replace = view;
			controlTree.selected = controlTree.showOps;
			requestedType = view.vodel.getRequestedType();
			controlTree.update();

			// tool is now ready to show all
			S.docker.showFrame(CONCIERGE_KEY);
			String message = "<HTML> Replace <b>" + view.vodel.op.toHandle()
					+ "</b> <br> by clicking on an operator below";
			showToolsForWrapOrInsert(message);
		});
	}

	/**
	 * Renders the tool tree into the dock.
	 * 
	 */
	public void restore() {
		// The panel and showIn are built once. The tool tree is fetched again and added on every
		// restore.
		if (content == null) {
			content = new EyePanel(new MigLayout(new LC().fill()
					.noVisualPadding().insets("0")
					.width(Sizes.MESSAGE_WIDTH + "px::")));
			if (Env.getPage() instanceof DataEditorPage){
				DataEditorPage page = (DataEditorPage) Env.getPage();
				showIn = (CuzView) SwingRenderingService.get().ensureWidget(
						page.cuz);
			}
			else showIn = null;

			content.setUI(ColorService.propUI.copy());
		}
		controlTree = (ToolTreeView) createControlTreeContent();
		content.add(controlTree,
				new CC().cell(0, 0).width(Sizes.MESSAGE_WIDTH + "px:70%:")
						.grow());

		controlTree.setShowIn(showIn);
		controlTree.setCurrent(this);

		dock.setContentPane(content);

	}

	/**
	 * Shows the tools dock with the given property.
	 * @param node Prop
	 */
	public void showProp(Prop node) {
		S.docker.showFrame(CONCIERGE_KEY);
		controlTree.showProp(node);
	}

	/**
	 * Prepares the tools to wrap the given term in an operator.
	 * @param view
	 */
	public void wrap(final TermView view) {
		runOnLoad(() -> {
			clearState();
			wrap = view;
			requestedType = view.vodel.getRequestedType();
			controlTree.selected = controlTree.showOps;
			controlTree.update();
			// tool is now ready to show all
			S.docker.showFrame(CONCIERGE_KEY);
			String message;
			if (view.vodel.isEmptyValue()) {
				message = "<HTML>Add an operator by <br>clicking on one below";
			} else {
				message = "<HTML> Add an operator to wrap <B>"
						+ view.vodel.op.toHandle() + "</b>";
			}
			showToolsForWrapOrInsert(message);

		});
	}

	void clearState() {
		wrap = null;
		requestedType = null;
		replace = null;
	}

	/**
	 * Applies the chosen node to the pending wrap or replace, or to the last
	 * focused editor, then resets the tools.
	 * 
	 * @param node
	 */
	void onFire(ControlNode node) {

		// A pending wrap or replace takes only operator nodes. Other nodes are routed by the last
		// focused editor. The state is always cleared and the tree reset afterwards, even when no
		// branch matched.
		if (wrap != null && node instanceof ToolTreeVodel.OpNode) {
			S.cleanupEditor();
			fireWrap((ToolTreeVodel.OpNode) node);
		} else if (replace != null && node instanceof ToolTreeVodel.OpNode) {
			S.cleanupEditor();
			fireReplace((ToolTreeVodel.OpNode) node);
		}

		else if (node instanceof LoadTreeVodel.LoadNode) {
			fireInsertFormula(node);
		} else if (S.getLastFocused() instanceof ValueTermEditor) {
			fireAddToValueTerm(node);
		} else if (S.getLastFocused() instanceof OpEditor) {
			fireWrapOrInsertOp(node);
		}

		clearState();
		controlTree.reset();
	}

	private ControlTreeView createControlTreeContent() {
		// Requires the current page to be an EditorPage with a global control tree. Its widget is
		// reused, or rendered the first time it is needed.
		EditorPage page = (EditorPage) eye.vodel.page.Env.getPage();
		ToolTreeView s = (ToolTreeView) page.ensureControlTree().getWidget();
		assert page.ensureControlTree().isGlobal();
		if (s == null) {
			s = (ToolTreeView) SwingRenderingService.get().renderVodel(
					page.ensureControlTree());
		}

		dock.setFocusable(true);

		// Looked up at focus time, so it follows whichever tree widget the page holds then.
		dock.defaultFocus = () -> {
			ControlTreeView controlTree = (ControlTreeView) ((EditorPage) page)
				.ensureControlTree().getWidget();
			assert controlTree != null;

			if (controlTree != null && controlTree.searchBox != null) {
				return controlTree.searchBox.getTextField();
			} else {
				return controlTree;
			}
		};

		// focus goes to the search box
		dock.setDefaultFocusComponent(s.searchBox
			.getTextField());
		return s;
	}

	/**
	 * Inserts the node into the focused value term: a property is typed in
	 * as its name, an operator turns the value into an expression.
	 * 
	 * @param node
	 */
	private void fireAddToValueTerm(ControlNode node) {
		ValueTermEditor editor = (ValueTermEditor) S.getLastFocused();
		ValueTermVodel vodel = editor.vodel;
		assert vodel.isDescendantOf(eye.vodel.page.Env.getPage()) : vodel
			+ "  should be connected to the current page";
		// A property is typed in as its name and the editor moves to the next field. An operator
		// turns the value into an expression, which is then rendered.
		if (node.style == ControlTreeVodel.Style.property) {
			editor.setText(((ToolTreeVodel.PropNode) node).prop.getName());
			editor.finishAndGoToNext();

		} else if (node instanceof ToolTreeVodel.OpNode) {
			// get Operator selected
			ToolTreeVodel.OpNode opNode = (ToolTreeVodel.OpNode) node;
			Operator op = opNode.op;

			TermVodel replacement = vodel.callToExpr(op, false);

			assert replacement.isDescendantOf(eye.vodel.page.Env.getPage()) : replacement
				+ " is not connected";
			TermView.render(replacement, true);
		}

	}

	private void fireInsertFormula(ControlNode node) {
		TermView view = null;

		// The formula goes into the focused value term's view if there is one, and otherwise into
		// no particular view.
		if (S.getLastFocused() instanceof ValueTermEditor) {
			view = (TermView) S.getLastVodel().getWidget();
		}
		EditorView page = (EditorView) S.root;
		page.insertFormula((LoadTreeVodel.LoadNode) node, view, false);
	}

	/**
	 * @param node
	 */
	private void fireReplace(ToolTreeVodel.OpNode node) {
		TermView target = replace;
		target.callInsertOp(node.op, false);
	}

	/**
	 * Wrap the pending term with the chosen operator.
	 * 
	 * @param node
	 */
	private void fireWrap(ToolTreeVodel.OpNode node) {
		TermView target = wrap;
		// Passes true here, where fireReplace passes false for the same call.
		target.callInsertOp(node.op, true);
	}

	private void fireWrapOrInsertOp(ControlNode node) {
		OpEditor editor = (OpEditor) S.getLastFocused();
		TermVodel vodel = editor.vodel;
		TermView view = (TermView) vodel.getWidget();
		if (node.style == ControlTreeVodel.Style.property) {
			Prop p = ((ToolTreeVodel.PropNode) node).prop;
			view.callInsertProp(p);

		}
		else if (node instanceof ToolTreeVodel.OpNode) {
			// get Operator selected
			ToolTreeVodel.OpNode opNode = (ToolTreeVodel.OpNode) node;
			Operator op = opNode.op;

			view.callInsertOp(op, null);

		}
	}

	private void runOnLoad(Runnable r) {
		// A dead concierge logs and drops the request.
		if (isDead()) {
			Log.severe("Why are we calling a dead concierge?");
			return;
		} else if (this.controlTree == null) {
			// tree not rendered yet, run once the dock has shown it
			S.docker.showFrame(CONCIERGE_KEY);
			new LazyAction() {

				@Override
				public void run() {
					r.run();
				}

			};
		} else {
			S.docker.showFrame(CONCIERGE_KEY);
			r.run();
		}

	}

	private void showToolsForWrapOrInsert(final String text) {
		new LazyAction() {
			@Override
			public void run() {
				// Skips the balloon while the application shuts down. The balloon is anchored to
				// the search box.
				if (S.killing) {
					return;
				}
				assert !dead : "Why are we asking a dead concierge to show tools?";
				assert controlTree != null;

				// Show balloon after tabbed pane is rendered
				EyeBalloonTip tip = new EyeBalloonTip();
				tip.setFocusable(false);
				tip.show(text, controlTree.searchBox.getTextField(),
						ColorService.alertBackground);
			}

		};
	}

}
