package eye.vodel.term;

import eye.NameInfo;
import eye.prop.OpType;
import eye.service.stock.SpecialVarService;
import eye.util.DataEntryException;
import eye.vodel.HasValueVodel;
import eye.vodel.Vodel;
import eye.vodel.page.Env;
import eye.vodel.service.naming.TermNamer;
import eye.vodel.term.userparser.TermParserService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

/**
 * A node of a strategy formula: an operator applied to its child terms. Leaves
 * are ValueTermVodels, the tops of the trees RootTermVodels. A named, non-local
 * term is a variable that other terms may reference.
 */
public class TermVodel extends HasValueVodel<Object> {

	/** pretty print with html colors and fonts */
	public static boolean USE_HTML_PRETTY_PRINT;

	public Operator op;

	/** children are laid out (and printed) one per line */
	public boolean verticalLayout;

	/** set by SpecialVarService for vars with a special meaning */
	public boolean special;

	/** the variable name may not be edited */
	public boolean readOnlyVar;

	/** distance from the root term */
	public int depth;

	public StrategyVodel strategy;

	/** nailed down vars are part of the page and cannot be renamed or removed */
	private boolean nailedDown;

	public TermVodel() {
		setLocal(true);
	}

	public TermVodel(Operator op) {
		this();
		becomeOp(op);
	}

	// ****************************** names

	/** true for names of plotted variables (see NameInfo) */
	public static boolean isPlotted(String name) {
		return name != null && NameInfo.isPlotted(name);
	}

	/** the name without the plot prefix and percent or detail markers */
	public static String getBaseName(String name) {
		return name == null ? null : NameInfo.getBaseName(name);
	}

	/** user friendly label for a variable name */
	public static String getLabel(String name) {
		return name == null ? null : NameInfo.getLabel(name);
	}

	/** turns user text into a variable name */
	public static String formatName(String text) {
		String name = text.trim().replaceAll("[^a-zA-Z0-9_%!-]+", "_");
		if (name.length() > 0) {
			name = Character.toLowerCase(name.charAt(0)) + name.substring(1);
		}
		return name;
	}

	/** the name as shown in references, without the plot prefix */
	public String getSimpleName() {
		String name = getName();
		return name == null ? null : NameInfo.stripPlot(name);
	}

	public boolean isPlotted() {
		return isPlotted(getName());
	}

	public boolean isNailedDown() {
		return nailedDown;
	}

	public void setNailedDown(boolean nailedDown) {
		this.nailedDown = nailedDown;
	}

	public boolean isReadOnlyVar() {
		return readOnlyVar || isReadOnly();
	}

	/** vars made by the page rather than the user */
	public boolean isSystemVar() {
		String name = getName();
		return nailedDown || name != null
				&& (name.startsWith("meta-") || name.startsWith("plot-") || name.startsWith("p-"));
	}

	public boolean isVarRoot() {
		return op == Ops.VAR_ROOT;
	}

	public boolean isRootTerm() {
		return this instanceof RootTermVodel;
	}

	public void checkForSpecial(String name) {
		SpecialVarService.get().checkForSpecial(this, name);
	}

	/** a var shown with its name must have one */
	public void ensurePublicName() {
		if (getName() == null) {
			setLocal(false);
			TermNamer.get().createName(this);
		}
	}

	/** "Remove Variable": the term stays, but is no longer a named variable */
	public void callBecomeLocal() {
		List<ValueTermVodel> refs = getReferences();
		if (!refs.isEmpty()) {
			throw new DataEntryException(getName() + " is used by " + refs.get(0).getParent().getHandle()
					+ ", so it has to stay a variable");
		}
		takeSnapshot();
		setName(null);
		setLocal(true);
		becomeDirty();
	}

	/** renames the variable so that it is plotted in the results */
	public void callPlotVar() {
		if (isPlotted()) {
			return;
		}
		takeSnapshot();
		ensurePublicName();
		rename("plot_" + getName());
	}

	public boolean hasCustomTooltip() {
		String tip = super.getToolTip();
		return tip != null && tip.length() > 0;
	}

	private boolean isRegistered() {
		String name = rawName();
		return name != null && Env.get() != null && Env.get(name) == this;
	}

	private void rename(String newName) {
		setName(newName);
		for (ValueTermVodel ref : getReferences()) {
			ref.setRawValue(this, getSimpleName());
		}
		becomeDirty();
	}

	/** value terms of the strategy that reference this var */
	private List<ValueTermVodel> getReferences() {
		List<ValueTermVodel> refs = new ArrayList<>();
		if (strategy != null && getName() != null) {
			for (RootTermVodel root : strategy.getRootTerms()) {
				for (ValueTermVodel leaf : root.getLeaves()) {
					if (leaf.getValue() == this) {
						refs.add(leaf);
					}
				}
			}
		}
		return refs;
	}

	private String rawName() {
		return super.getName();
	}

	// ****************************** type

	public OpType getOpType() {
		return op.opType;
	}

	public OpType getCurrentType() {
		return op.getCurrentType(this);
	}

	/** the type the parent expects at this position */
	public OpType getRequestedType() {
		TermVodel parent = getParentTerm();
		if (parent == null) {
			return getOpType();
		}
		return parent.op.getChildType(getIndex());
	}

	public boolean canBecome(OpType type) {
		return type.accepts(getCurrentType());
	}

	public boolean canBecome(Operator newOp) {
		return newOp.canBecome(this);
	}

	/**
	 * returns this term when it can be used where type is expected, or null
	 * when it cannot be converted
	 */
	public TermVodel become(OpType type) {
		if (type.canAcceptOrConvert(getCurrentType())) {
			return this;
		}
		return null;
	}

	/** takes on the given operator; returns the resulting term, which may replace this one */
	public TermVodel becomeOp(Operator newOp) {
		return newOp.become(this);
	}

	public void checkType(OpType type) {
		if (!type.accepts(this) && !type.canAcceptOrConvert(getCurrentType())) {
			throw new DataEntryException(getHandle() + " should be " + type.getLabel() + ", not "
					+ getCurrentType().getLabel());
		}
	}

	public void typeCheck() {
		op.typeCheck(this);
	}

	@Override
	public String validate() {
		if (!isEnabled()) {
			return null;
		}
		return op.validate(this);
	}

	// ****************************** tree

	@Override
	public Children<TermVodel> getChildren() {
		return super.getChildren();
	}

	@Override
	public TermVodel getChild(int index) {
		return (TermVodel) super.getChild(index);
	}

	/** the parent, if it is a term */
	private TermVodel getParentTerm() {
		Vodel parent = getParent();
		return parent instanceof TermVodel ? (TermVodel) parent : null;
	}

	public List<TermVodel> iter() {
		List<TermVodel> children = new ArrayList<>();
		for (int i = 0; i < getChildCount(); i++) {
			children.add(getChild(i));
		}
		return children;
	}

	public List<ValueTermVodel> getLeaves() {
		List<ValueTermVodel> leaves = new ArrayList<>();
		for (TermVodel term : getTerms()) {
			if (term instanceof ValueTermVodel) {
				leaves.add((ValueTermVodel) term);
			}
		}
		return leaves;
	}

	/** this term and all terms below it, depth first */
	private List<TermVodel> getTerms() {
		List<TermVodel> accum = new ArrayList<>();
		addTerms(accum);
		return accum;
	}

	private void addTerms(List<TermVodel> accum) {
		accum.add(this);
		for (int i = 0; i < getChildCount(); i++) {
			getChild(i).addTerms(accum);
		}
	}

	public TermVodel getFirstEmptyValueTerm() {
		for (ValueTermVodel leaf : getLeaves()) {
			if (leaf.isEmpty()) {
				return leaf;
			}
		}
		return null;
	}

	public RootTermVodel getRootTerm() {
		TermVodel term = this;
		while (term != null && !(term instanceof RootTermVodel)) {
			term = term.getParentTerm();
		}
		return (RootTermVodel) term;
	}

	public StrategyVodel getStrategy() {
		if (strategy == null) {
			Vodel v = getParent();
			while (v != null && !(v instanceof StrategyVodel)) {
				v = v.getParent();
			}
			strategy = (StrategyVodel) v;
		}
		return strategy;
	}

	/** true if this term hangs in a strategy */
	public boolean isAttached() {
		Vodel v = this;
		while (v != null) {
			if (v instanceof StrategyVodel) {
				return true;
			}
			v = v.getParent();
		}
		return false;
	}

	public int getIndex() {
		Vodel parent = getParent();
		return parent == null ? -1 : parent.getChildren().indexOf(this);
	}

	public boolean isOnlyChild() {
		TermVodel parent = getParentTerm();
		return parent != null && parent.getChildCount() == 1;
	}

	public boolean isLastChild() {
		Vodel parent = getParent();
		return parent != null && getIndex() == parent.getChildCount() - 1;
	}

	/** true if nothing follows this term on its line */
	public boolean isLastOnLine() {
		TermVodel parent = getParentTerm();
		if (parent == null || parent.verticalLayout || parent instanceof RootTermVodel) {
			return true;
		}
		return isLastChild() && parent.isLastOnLine();
	}

	/** true if the children of this term start on a line of their own */
	public boolean isBodyOnOwnLine() {
		return verticalLayout || this instanceof RootTermVodel;
	}

	public boolean isEmpty() {
		for (int i = 0; i < getChildCount(); i++) {
			if (!getChild(i).isEmpty()) {
				return false;
			}
		}
		return true;
	}

	public boolean isEmptyValue() {
		return false;
	}

	public void addAfter(TermVodel existing, TermVodel newChild) {
		int index = existing == null ? -1 : getChildren().indexOf(existing);
		if (index < 0) {
			add(newChild);
		} else {
			add(index + 1, newChild);
		}
		newChild.placeIn(this);
	}

	/** puts newChild where oldChild was */
	public void replace(TermVodel oldChild, TermVodel newChild) {
		int index = getChildren().indexOf(oldChild);
		oldChild.removeFromParent();
		newChild.removeFromParent();
		add(index < 0 ? getChildCount() : index, newChild);
		newChild.placeIn(this);
	}

	/**
	 * puts the replacement where this term is; with takeName the replacement
	 * also becomes the variable this term was
	 */
	public TermVodel replaceWith(TermVodel replacement, boolean takeName) {
		Vodel parent = getParent();
		String name = rawName();
		if (takeName && name != null) {
			// the terms that use this var (a trading model's sell rule, not(buy_criteria)) use the replacement
			for (ValueTermVodel ref : getReferences()) {
				ref.setRawValue(replacement, NameInfo.stripPlot(name));
			}
			if (isRegistered()) {
				Env.deregister(this);
			}
			setRawName(null);
			replacement.setName(name);
			replacement.setLocal(isLocal());
			replacement.nailedDown = nailedDown;
			replacement.readOnlyVar = readOnlyVar;
			replacement.special = special;
			if (hasCustomTooltip() && !replacement.hasCustomTooltip()) {
				replacement.setToolTip(super.getToolTip());
			}
		}
		replacement.removeFromParent();
		if (parent != null) {
			int index = parent.getChildren().indexOf(this);
			removeFromParent();
			parent.add(index, replacement);
		}
		replacement.strategy = strategy;
		replacement.placeIn(parent);
		return replacement;
	}

	/**
	 * the parent's hook for deleting a child; returns what now holds the
	 * child's place
	 */
	public TermVodel removeTerm(TermVodel child) {
		if (op instanceof IfElseOp) {
			return ((IfElseOp) op).removeChild(this, child);
		}
		if (op instanceof AbstractSeqOp && getChildCount() > ((AbstractSeqOp) op).minArgs) {
			child.removeFromParent();
			return this;
		}
		ValueTermVodel replacement = new ValueTermVodel(child.getRequestedType());
		child.replaceWith(replacement, true);
		return replacement;
	}

	/** removes this term from the formula and kills it */
	public TermVodel deleteTerm() {
		takeSnapshot();
		Vodel parent = getParent();
		TermVodel result = null;
		if (parent instanceof TermVodel) {
			result = ((TermVodel) parent).removeTerm(this);
		} else if (parent != null) {
			removeFromParent();
		}
		if (!isDead() && getParent() == null) {
			kill(true);
		}
		if (result != null) {
			result.becomeDirty();
		}
		return result;
	}

	/** the operator that would get a new argument from "Add Argument" */
	public Operator getOpForAddArg() {
		if (op != null && op.isVarArg() && !(this instanceof RootTermVodel)) {
			return op;
		}
		TermVodel parent = getParentTerm();
		if (parent != null && parent.op.isVarArg() && !(parent instanceof RootTermVodel)) {
			return parent.op;
		}
		return null;
	}

	/** true if a sibling argument may be added after this term */
	public boolean canAddArg() {
		TermVodel parent = getParentTerm();
		return parent != null && parent.op.isVarArg() && !(parent instanceof RootTermVodel)
				&& !parent.isReadOnly();
	}

	/** true if the term may be made into a (plotted) variable */
	public boolean canAddVar() {
		return !isRootTerm() && !nailedDown && !isPlotted() && !isReadOnly();
	}

	/** only arguments of lists like and/or may be switched off */
	public boolean canBeDisabled() {
		TermVodel parent = getParentTerm();
		return parent != null && parent.op instanceof AbstractSeqOp && !nailedDown;
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (enabled != isEnabled()) {
			takeSnapshot();
			super.setEnabled(enabled);
			becomeDirty();
		}
	}

	@Override
	public boolean beginNormalize() {
		placeSelf();
		if (op != null) {
			op.checkForVerticalLayout(this);
		}
		return super.beginNormalize();
	}

	/** after a move into parent: normalizes the term if the parent is, and updates its placement */
	private void placeIn(Vodel parent) {
		if (parent != null && parent.isNormalized()) {
			normalize();
		} else {
			updatePlacement();
		}
	}

	/** sets depth and strategy from the parent, for this term and those below */
	private void updatePlacement() {
		placeSelf();
		for (int i = 0; i < getChildCount(); i++) {
			getChild(i).updatePlacement();
		}
	}

	private void placeSelf() {
		Vodel parent = getParent();
		if (parent instanceof TermVodel) {
			depth = ((TermVodel) parent).depth + 1;
			if (((TermVodel) parent).strategy != null) {
				strategy = ((TermVodel) parent).strategy;
			}
		} else {
			depth = 0;
			if (parent instanceof StrategyVodel) {
				strategy = (StrategyVodel) parent;
			}
		}
	}

	// ****************************** user commands

	public void takeSnapshot() {
		if (strategy != null && isNormalized()) {
			strategy.undoBuffer.takeSnapshot(this);
		}
	}

	/** replaces this term with a term the user typed */
	public TermVodel callReplace(TermVodel replacement) {
		takeSnapshot();
		replaceWith(replacement, true);
		replacement.becomeDirty();
		return replacement;
	}

	/** puts the operator in place of this term, with this term as its first argument if it fits */
	public TermVodel callToExpr(Operator newOp, boolean tryToWrap) {
		takeSnapshot();
		TermVodel result = convertToExpr(newOp, tryToWrap);
		result.becomeDirty();
		return result;
	}

	/** a compound term given a value becomes a value term */
	public TermVodel callSetValue(Object value) {
		takeSnapshot();
		ValueTermVodel replacement = new ValueTermVodel(getRequestedType());
		replaceWith(replacement, true);
		return replacement.callSetValue(value);
	}

	/** copies the term to the clipboard */
	public void callCopy() {
		HashMap<TermVodel, TermVodel> map = new HashMap<>();
		TermVodel copy = snapshot(map);
		// references to vars inside the copied term follow the copy
		for (TermVodel term : map.values()) {
			TermVodel target = term.getValue() instanceof TermVodel ? map.get(term.getValue()) : null;
			if (target != null) {
				((ValueTermVodel) term).setRawValue(target, target.getSimpleName());
			}
		}
		copy.strategy = getStrategy();
		(strategy != null ? strategy : StrategyVodel.get()).clipboard.addClip(copy);
	}

	protected void checkCanReplace(Operator newOp) {
		OpType slot = getRequestedType();
		if (!slot.accepts(newOp.getReturnType())) {
			throw new DataEntryException(newOp.getLabel() + " gives " + newOp.getReturnType().getLabel()
					+ ", but " + getHandle() + " needs " + slot.getLabel());
		}
	}

	/**
	 * replaces this term by a new term of the operator; the new term takes this
	 * one as its argument when asked to wrap or when the operator accepts it
	 */
	protected TermVodel convertToExpr(Operator newOp, Boolean tryToWrap) {
		checkCanReplace(newOp);
		TermVodel replacement = new TermVodel();
		replaceWith(replacement, true);
		if (tryToWrap || newOp.acceptsChild(this)) {
			replacement.add(this);
		} else {
			kill(true);
		}
		return replacement.becomeOp(newOp);
	}

	/**
	 * typing "b + c" into the value of "a + ?" gives "a + b + c" instead of
	 * nesting the sums
	 */
	protected boolean maybeRewriteInfix(TermVodel result) {
		TermVodel parent = getParentTerm();
		if (parent == null || !(parent.op instanceof InfixOp) || result.op != parent.op) {
			return false;
		}
		int index = getIndex();
		removeFromParent();
		for (TermVodel child : result.iter()) {
			child.removeFromParent();
			parent.add(index++, child);
		}
		kill(true);
		parent.placeIn(parent.getParent());
		parent.becomeDirty();
		return true;
	}

	/** fills the term from formula text */
	@Override
	public void populate(String text) {
		TermVodel parsed = TermParserService.parse(text);
		if (parsed instanceof ValueTermVodel) {
			replaceWith(parsed, true);
			return;
		}
		while (getChildCount() > 0) {
			TermVodel child = getChild(0);
			child.removeFromParent();
			child.kill(true);
		}
		for (TermVodel child : parsed.iter()) {
			child.removeFromParent();
			add(child);
		}
		becomeOp(parsed.op);
	}

	public List getSuggestions(String text) {
		return new TermSuggestor(text, this);
	}

	// ****************************** copies

	/** deep copy, recording each copied term in map */
	public TermVodel snapshot(HashMap<TermVodel, TermVodel> map) {
		TermVodel copy;
		try {
			copy = getClass().getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot copy " + getHandle(), e);
		}
		copy.op = op;
		copy.setRawName(rawName());
		copy.setLocal(isLocal());
		copy.setToolTip(super.getToolTip());
		if (!isEnabled()) {
			copy.setEnabled(false);
		}
		if (isReadOnly()) {
			copy.setReadOnly(true);
		}
		if (isNeverRendered()) {
			copy.setNeverRendered(true);
		}
		copy.nailedDown = nailedDown;
		copy.readOnlyVar = readOnlyVar;
		copy.special = special;
		copy.verticalLayout = verticalLayout;
		copy.depth = depth;
		copy.strategy = strategy;
		if (this instanceof ValueTermVodel) {
			ValueTermVodel from = (ValueTermVodel) this;
			ValueTermVodel to = (ValueTermVodel) copy;
			to.codedFormatter = from.codedFormatter;
			to.current = from.current;
			to.setRawValue(from.getValue(), from.getFormattedValue());
		}
		if (this instanceof RootTermVodel) {
			copy.setLabel(super.getLabel());
			((RootTermVodel) copy).what = ((RootTermVodel) this).what;
		}
		map.put(this, copy);
		for (int i = 0; i < getChildCount(); i++) {
			copy.add(getChild(i).snapshot(map));
		}
		return copy;
	}

	/**
	 * called on a term pasted into strat: vars whose names are taken get new
	 * names and are collected in vars
	 */
	public void repairAfterPaste(StrategyVodel strat, HashSet<TermVodel> vars) {
		for (TermVodel term : getTerms()) {
			term.strategy = strat;
			String name = term.rawName();
			if (name == null || term.isLocal()) {
				continue;
			}
			if (Env.get(name) != null && Env.get(name) != term) {
				int count = 2;
				while (Env.get(name + "_" + count) != null) {
					count++;
				}
				term.setName(name + "_" + count);
			}
			vars.add(term);
		}
	}

	// ****************************** printing

	public String getHandle() {
		if (!isLocal() && getName() != null) {
			return getName();
		}
		if (op == null) {
			return "?";
		}
		return op.getHandle(this);
	}

	@Override
	public void toPrettyString(String prefix, StringBuilder accum) {
		toPrettyString(prefix, accum, new Stack<TermVodel>());
	}

	/**
	 * prints the formula; vars holds the terms being printed. A compound
	 * argument is put in parentheses so that the text parses back into the
	 * same terms.
	 */
	public void toPrettyString(String prefix, StringBuilder accum, Stack<TermVodel> vars) {
		if (vars.contains(this) || op == null) {
			accum.append(getHandle());
			return;
		}
		boolean named = !isLocal() && getName() != null && !(this instanceof RootTermVodel);
		if (named) {
			accum.append(getName()).append(":");
		}
		TermVodel parent = getParentTerm();
		boolean parens = !named && getChildCount() > 0 && parent != null && !parent.verticalLayout
				&& !(parent.op instanceof RootOp) && !(parent.op instanceof AbstractBossOp)
				&& !(op instanceof TimeOp) && !(op instanceof IsMinion);
		if (parens) {
			accum.append("(");
		}
		vars.push(this);
		op.toPrettyString(this, prefix, accum, vars);
		vars.pop();
		if (parens) {
			accum.append(")");
		}
	}

	@Override
	public String toString() {
		return getHandle();
	}
}
