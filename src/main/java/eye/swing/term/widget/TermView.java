package eye.swing.term.widget;

import eye.page.stock.NavService;
import eye.prop.Prop;
import eye.swing.ColorGen;
import eye.swing.ColorService;
import eye.swing.EyeDock;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.ViewAction;
import eye.swing.stock.EditorView;
import eye.swing.term.OpRenderer;
import eye.swing.term.StrategyView;
import eye.swing.term.VarRootOpJ;
import eye.swing.widget.DecorativeLabel;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.vodel.Vodel;
import eye.vodel.common.screen.controltree.ControlTreeVodel;
import eye.vodel.term.ImportOp;
import eye.vodel.term.ImportProp;
import eye.vodel.term.Operator;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.StrategyVodel;
import eye.vodel.term.TermInfo;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;

import javax.swing.JComponent;

/**
 * The editor's view of one term of a formula. It is not a component itself: its
 * buttons and labels go into a TermContainer, either the container of the
 * parent (terms drawn on the parent's line) or a container of its own (vars and
 * vertical terms). The call* commands change the term and rerender it.
 */
public class TermView {

	public final TermVodel vodel;
	public TermContainer container;
	public OpButton op;
	public VarButton var;
	public ValueTermButton value;
	/** background of the term's items; null for terms drawn without one */
	public Color topColor;
	/** range of the container's focusable wrappers that belong to this term */
	public int startIndex, endIndex;
	/** depth of the parentheses opened by the children on our line */
	public int childParens;

	private final ColorGen colors;
	private boolean dark;

	public TermView(TermVodel vodel) {
		this.vodel = vodel;
		vodel.setWidget(this);
		colors = getColors(vodel);
		topColor = colors.genEvenOdd(vodel.depth);
	}

	/**
	 * rerenders the closest rendered term that holds the vodel (the vodel itself
	 * for a root); with focus, the vodel gets the focus afterwards
	 */
	public static void render(final TermVodel vodel, boolean focus) {
		Vodel target = vodel.isRootTerm() ? vodel : vodel.getParent();
		while (target instanceof TermVodel && !(target.getWidget() instanceof TermView)) {
			target = target.getParent();
		}
		if (target instanceof TermVodel) {
			((TermView) target.getWidget()).rerender();
		}
		if (focus) {
			new LazyAction() {
				@Override
				public void run() {
					if (vodel.isLive() && vodel.getWidget() instanceof TermView) {
						((TermView) vodel.getWidget()).requestFocus();
					}
				}
			};
		}
	}

	/** disabled terms (or terms inside one) are gray, read only ones pale */
	private static ColorGen getColors(TermVodel vodel) {
		for (Vodel v = vodel; v instanceof TermVodel; v = v.getParent()) {
			if (!v.isEnabled()) {
				return ColorService.disabledTerms;
			}
		}
		return vodel.isReadOnly() ? ColorService.readOnlyTerms : ColorService.editableTerms;
	}

	// ****************************** layout

	/** adds the component on the current line of the container, in a wrapper owned by this term */
	public ItemWrapper add(JComponent component) {
		return container.addTop(component, this);
	}

	/** the last item of a term's line takes the spare room and closes the term's background */
	public ItemWrapper add(JComponent component, boolean last) {
		if (last) {
			getStyle().weightx = TermContainer.MAY_EXPAND_WEIGHT;
		}
		ItemWrapper wrapper = add(component);
		if (last) {
			wrapper.setPos(TermContainer.Pos.last);
		}
		return wrapper;
	}

	public ItemWrapper add(String text, boolean last) {
		return add(new DecorativeLabel(text), last);
	}

	/** asserts that this view still is the one its term is drawn by */
	public void checkStructure() {
		assert vodel.getWidget() == this : vodel + " is drawn by " + vodel.getWidget() + ", not by " + this;
		assert container != null : this + " has no container";
		assert !vodel.killed : vodel + " is dead, yet still drawn";
	}

	public TermContainer getContainer() {
		return container;
	}

	/** the view of the parent term, if the parent is a rendered term */
	public TermView getParent() {
		Vodel parent = vodel.getParent();
		if (parent instanceof TermVodel && parent.getWidget() instanceof TermView) {
			return (TermView) parent.getWidget();
		}
		return null;
	}

	/**
	 * the button that stands for the term: its operator, or its value; terms
	 * drawn without one of their own use their first child's
	 */
	public TermButton getPrimaryButton() {
		if (op != null) {
			return op;
		}
		if (value != null) {
			return value;
		}
		if (vodel.getChildCount() > 0 && vodel.getChild(0).getWidget() instanceof TermView) {
			return ((TermView) vodel.getChild(0).getWidget()).getPrimaryButton();
		}
		return null;
	}

	/** constraints for the next item added to the container */
	public GridBagConstraints getStyle() {
		return container.style;
	}

	public void setContainer(TermContainer container) {
		this.container = container;
		startIndex = container.focusableWrappers.size();
	}

	public void rerender() {
		// a view replaced by an earlier rerender hands the request to the current one
		if (vodel.getWidget() instanceof TermView && vodel.getWidget() != this) {
			((TermView) vodel.getWidget()).rerender();
			return;
		}
		OpRenderer.rerenderChild(this);
	}

	// ****************************** colors

	/** highlights the term and everything in it */
	public void darken() {
		setDark(true);
	}

	public void lighten() {
		setDark(false);
	}

	public boolean isDark() {
		return dark;
	}

	/** color of the tab of the term's var and of the border of its box */
	public Color getTabColor() {
		return dark ? colors.genDarkTabEvenOdd(vodel.depth) : colors.genTabEvenOdd(vodel.depth);
	}

	private void setDark(boolean dark) {
		this.dark = dark;
		if (topColor != null) {
			topColor = dark ? colors.genDarkEvenOdd(vodel.depth) : colors.genEvenOdd(vodel.depth);
		}
		for (TermVodel child : vodel.iter()) {
			if (child.getWidget() instanceof TermView) {
				((TermView) child.getWidget()).setDark(dark);
			}
		}
		if (container != null) {
			container.repaint();
		}
		if (var != null && var.getParent() != null) {
			var.getParent().repaint();
		}
	}

	// ****************************** focus and menus

	public void requestFocus() {
		requestFocus(false);
	}

	/**
	 * focuses the first empty input of the term, or else its button; with
	 * showTab, the tab holding the term is brought to the front first
	 */
	public void requestFocus(boolean showTab) {
		if (vodel.getWidget() instanceof TermView && vodel.getWidget() != this) {
			((TermView) vodel.getWidget()).requestFocus(showTab);
			return;
		}
		RootTermVodel root = vodel.getRootTerm();
		if (showTab && root != null && root.getWidget() instanceof RootTermView) {
			EyeDock dock = ((RootTermView) root.getWidget()).getDockFrame();
			if (dock != null) {
				S.docker.showFrame(dock);
			}
		}
		TermView target = this;
		TermVodel empty = vodel.getFirstEmptyValueTerm();
		if (empty != null && empty.getWidget() instanceof TermView) {
			target = (TermView) empty.getWidget();
		}
		TermButton button = target.getPrimaryButton();
		if (button == null) {
			button = target.var;
		}
		if (button != null) {
			button.requestFocus();
		}
	}

	/** the context menu of the term's button, or of its var when the button is not shown */
	public void showContextMenu() {
		TermButton button = getPrimaryButton();
		if (button == null || !button.isShowing()) {
			button = var;
		}
		if (button != null && button.isShowing()) {
			button.showContextMenu();
		}
	}

	/** the actions for the context menu of one of the term's buttons */
	public void addWidgetActions(List<ViewAction> actions, TermButton button) {
		addAction(actions, new TermAction.CutAction());
		addAction(actions, new TermAction.CopyAction());
		addAction(actions, new TermAction.PasteAction());
		addAction(actions, new TermAction.DeleteAction()).withSep();
		addAction(actions, new TermAction.AddArgAction());
		addAction(actions, new TermAction.AddParentArgAction());
		addAction(actions, new TermAction.ReplaceOpAction());
		if (vodel.isLocal()) {
			// vars have their own entries for these on the var's menu
			addAction(actions, new TermAction.AddNameAction());
			addAction(actions, new TermAction.AddNamePlottedAction());
		}
		actions.get(actions.size() - 1).withSep();
		addAction(actions, new TermAction.DisableAction());
		addAction(actions, new TermAction.ExploreFormulaAction());
	}

	private ViewAction addAction(List<ViewAction> actions, TermAction action) {
		action.setView(this);
		actions.add(action);
		return action;
	}

	// ****************************** commands

	/** adds an argument to the term, or after it when the term takes no more */
	public void callAddArg() {
		if (vodel.op.isVarArg() && !vodel.isRootTerm()) {
			addArg(vodel, (TermVodel) vodel.getLastChild());
		} else {
			callAddSibling();
		}
	}

	/** adds an argument to the parent, right after this term */
	public void callAddSibling() {
		addArg((TermVodel) vodel.getParent(), vodel);
	}

	private static void addArg(TermVodel parent, TermVodel after) {
		parent.takeSnapshot();
		TermVodel added = parent.op.addArg(parent, after);
		added.becomeDirty();
		render(added, true);
	}

	/** makes the term a variable, named as given or by the namer */
	public void callAddVar(String name, boolean plot) {
		vodel.takeSnapshot();
		if (name != null) {
			name = TermVodel.formatName(name);
			if (plot && !TermVodel.isPlotted(name)) {
				name = "plot_" + name;
			}
			TermInfo.checkUserName(name, vodel);
			if (!TermVodel.isPlotted(name)) {
				vodel.checkForSpecial(name);
			}
			vodel.setName(name);
			vodel.setLocal(false);
		} else {
			vodel.ensurePublicName();
			if (plot) {
				vodel.callPlotVar();
			}
		}
		// names like x_list ask for a vertical layout
		vodel.op.checkForVerticalLayout(vodel);
		vodel.becomeDirty();
		render(vodel, true);
	}

	/** moves the term to the clipboard, leaving a blank in its place */
	public void callCut(boolean focus) {
		TermVodel parent = (TermVodel) vodel.getParent();
		vodel.takeSnapshot();
		TermVodel result = parent.removeTerm(vodel);
		StrategyVodel.get().clipboard.addClip(vodel);
		if (result != null) {
			result.becomeDirty();
			render(result, focus);
		}
	}

	public void callDelete() {
		TermVodel result = vodel.deleteTerm();
		if (result != null && result.isLive()) {
			render(result, true);
		}
	}

	/** goes to the definition of the referenced var, or opens the imported formula */
	public void callExplore() {
		Object target = vodel.getValue();
		if (target instanceof TermVodel) {
			Object definition = ((TermVodel) target).getWidget();
			if (definition instanceof TermView) {
				((TermView) definition).requestFocus(true);
			}
		} else if (target instanceof ImportProp) {
			NavService.get().goForward(((ImportProp) target).ref);
		} else if (vodel.op instanceof ImportOp) {
			NavService.get().goForward(((ImportOp) vodel.op).source);
		}
	}

	/** puts the definition of the referenced var in place of the reference */
	public void callInline() {
		TermVodel target = (TermVodel) vodel.getValue();
		RootTermVodel oldRoot = target.getRootTerm();
		((ValueTermVodel) vodel).callInline();
		if (oldRoot != null && oldRoot.isLive() && oldRoot.getChildCount() == 0) {
			// the var had a tab of its own, which is now empty
			oldRoot.kill(true);
		}
		target.becomeDirty();
		refreshStrategy();
	}

	/** lets the user pick the operator to wrap the term with */
	public void callInsertOp() {
		if (S.setEditor(getPrimaryButton())) {
			new LazyAction() {
				@Override
				public void run() {
					S.root.concierge.wrap(TermView.this);
				}
			};
		}
	}

	/** switches the term to the operator, keeping its arguments where they fit */
	public void callInsertOp(Operator newOp) {
		callInsertOp(newOp, false);
	}

	/**
	 * puts the operator in place of the term: with tryToWrap the term becomes its
	 * argument, otherwise the term takes the operator (keeping its arguments when
	 * the signatures agree); null wraps when the operator takes the term
	 */
	public void callInsertOp(Operator newOp, Boolean tryToWrap) {
		if (tryToWrap == null) {
			tryToWrap = !vodel.isEmptyValue() && newOp.acceptsChild(vodel);
		}
		TermVodel result;
		if (!tryToWrap && !(vodel instanceof ValueTermVodel) && vodel.op.isCompatibleSignature(newOp, vodel)) {
			vodel.takeSnapshot();
			result = vodel.becomeOp(newOp);
			result.becomeDirty();
		} else {
			result = vodel.callToExpr(newOp, tryToWrap);
		}
		render(result, true);
	}

	/** lets the user pick a property for the term from the tools */
	public void callInsertProp() {
		if (S.setEditor(getPrimaryButton())) {
			S.root.concierge.insertProp(ControlTreeVodel.Style.property);
		}
	}

	public void callInsertProp(Prop prop) {
		callSetValue(prop);
	}

	/** puts the last cut or copied term in place of this one, or else the text of the system clipboard */
	public void callPaste() {
		StrategyVodel strat = StrategyVodel.get();
		if (strat.clipboard.peek() == null) {
			String text;
			try {
				text = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
			} catch (UnsupportedFlavorException | IOException e) {
				Log.warning(e);
				return;
			}
			if (StringUtil.hasContent(text)) {
				callSetValue(text.trim());
			}
			return;
		}
		TermVodel pasted = vodel.callReplace(strat.clipboard.popClip());
		render(pasted, true);
	}

	/** renames the var; its references show the new name */
	public void callRename(String name) {
		if (name.equals(vodel.getName())) {
			return;
		}
		TermInfo.checkUserName(name, vodel);
		vodel.takeSnapshot();
		if (!TermVodel.isPlotted(name)) {
			vodel.checkForSpecial(name);
		}
		vodel.setName(name);
		vodel.setLocal(false);
		vodel.op.checkForVerticalLayout(vodel);
		vodel.becomeDirty();
		showName();
		render(vodel, false);
	}

	/** sets the value from user text, a property or a reference to a formula */
	public void callSetValue(Object newValue) {
		TermVodel result = vodel.callSetValue(newValue);
		// a term that was replaced lost its buttons, so the focus goes to the new one
		render(result, result != vodel);
	}

	/** moves the term to a tab of its own, leaving a reference to it in its place */
	public void callTearOff() {
		TermVodel parent = (TermVodel) vodel.getParent();
		int index = vodel.getIndex();
		ValueTermVodel ref = new ValueTermVodel(vodel.getRequestedType());
		vodel.ensurePublicName();
		((EditorView) S.root).createVarTab(vodel);
		parent.add(index, ref);
		ref.setValue(vodel, true);
		render(ref, false);
	}

	/** plots or unplots the var, through the plot prefix of its name */
	public void setPlot(boolean plot) {
		if (vodel.isPlotted() == plot) {
			return;
		}
		if (plot) {
			vodel.callPlotVar();
		} else {
			String name = vodel.getSimpleName();
			TermInfo.checkUserName(name, vodel);
			vodel.takeSnapshot();
			vodel.setName(name);
			vodel.becomeDirty();
		}
		showName();
		if (var == null) {
			// the term just became a var, which is drawn with a var button of its own
			render(vodel, false);
		}
	}

	/** the term becomes a reference to the var */
	public void setValueToVar(TermVodel target) {
		callSetValue(target);
	}

	/** shows the var's name on its button, its references and, for the var of a tab, the tab */
	private void showName() {
		if (var != null) {
			var.setValue(vodel.getName());
		}
		for (ValueTermVodel ref : StrategyVodel.get().getAllValueTerms()) {
			if (ref.getValue() == vodel) {
				ref.setRawValue(vodel, vodel.getSimpleName());
				if (ref.getWidget() instanceof TermView && ((TermView) ref.getWidget()).value != null) {
					((TermView) ref.getWidget()).value.setValue(vodel);
				}
			}
		}
		Vodel parent = vodel.getParent();
		if (parent instanceof RootTermVodel && ((RootTermVodel) parent).isVarRoot()
				&& parent.getWidget() instanceof RootTermView) {
			EyeDock dock = ((RootTermView) parent.getWidget()).getDockFrame();
			if (dock != null) {
				VarRootOpJ.updateTabLabel((RootTermVodel) parent, dock);
			}
		}
	}

	/** rerenders all formulas, for changes that reach from one formula into another */
	private static void refreshStrategy() {
		Object strategy = StrategyVodel.get().getWidget();
		if (strategy instanceof StrategyView) {
			((StrategyView) strategy).refresh();
		}
	}

	@Override
	public String toString() {
		return vodel + " view";
	}
}
