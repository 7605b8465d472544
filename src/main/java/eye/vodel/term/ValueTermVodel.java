/*
 * Holds one leaf value in a term tree (a number, boolean, date, string, Prop or another TermVodel)
 * together with the text used to display it. User text enters through callSetValue, which takes
 * one of three paths: it parses an expression and puts that in this node's place, it turns an
 * operator name into an expression through checkForOp and convertToExpr, or it parses a plain
 * value and stores it through populateUserValue and setValue. setValue sends the value to
 * codedFormatter when that formatter handles it, and otherwise to doSetValue. doSetValue checks
 * the type against the op, records the actual type in current and derives formattedValue. The op
 * field holds a ValueOp cousin for one OpType, and become switches between these cousins.
 */
package eye.vodel.term;

import eye.page.stock.EyeRef;
import eye.prop.OpType;
import eye.prop.Prop;
import eye.service.AuthService;
import eye.service.ServiceEnv;
import eye.service.stock.SpecialVarService;
import eye.util.DataEntryException;
import eye.util.DateUtil;
import eye.util.NumberUtil;
import eye.util.UserException;
import eye.util.charactoristic.HasValue;
import eye.vodel.Vodel;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.term.userparser.TermParserService;
import eye.vodel.term.userparser.ValueParserService;

import java.util.Date;
import java.util.Stack;

public class ValueTermVodel extends TermVodel implements HasValue<Object> {
	/**
	 * Null marks the term as empty; isEmpty reports it and validate refuses to save it.
	 */
	private Object value;

	/**
	 * Display text, derived by doSetValue or supplied by a formatter through setRawValue; setValue
	 * asserts it is non-null whenever value is set.
	 */
	private String formattedValue;

	/**
	 * Cleared by every setValue call; convertToExpr reads it after replaceWith and, if the
	 * clipboard still holds it, re-adds it as a child of the new expression.
	 */
	public TermVodel replaced; 

	/**
	 * Actual type of the last value accepted by typeCheck; getCurrentType prefers it over the
	 * declared op type.
	 */
	public OpType current; 
	/**
	 * When set and it handles a value, setValue, callSetValue and getValueToEdit defer to it
	 * instead of the default parsing and formatting.
	 */
	public ValueFormatter codedFormatter; 

	public ValueTermVodel() {
		// Starts on the wildcard cousin of the value op, so the type is not narrowed until a value
		// arrives.
		super(Ops.VALUE.wildcardCousin);
	}

	public ValueTermVodel(Object value) {
		this();
		// Stored as non-user input, so the change event fires but the term is not marked dirty.
		setValue(value, false);
	}

	public ValueTermVodel(OpType opType) {
		super(Ops.VALUE.getCousin(opType));
	}

	public ValueTermVodel(OpType opType, Object value) {
		super(Ops.VALUE.getCousin(opType));
		setValue(value, false);
	}

	public ValueTermVodel(OpType opType, String text) {
		super(Ops.VALUE.getCousin(opType));
		// Parses the text as user input; any replacement term that populateUserValue returns is
		// not kept by the constructor.
		populateUserValue(text);
	}

	public ValueTermVodel(String text) {
		this(OpType.wildcardOp, text);
	}

	@Override
	public TermVodel become(OpType opType) {
		// Numeric-to-boolean is the one change handed to the superclass. Every other change either
		// keeps this node or swaps op for an accepting cousin, and a type that is not accepted
		// throws.
		if (getCurrentType() == OpType.numOp && opType == OpType.boolOp) {
			return super.become(opType);
		}
		ValueOp op = (ValueOp) this.op;
		if (op.opType == opType) {
			return this;
		}
		if (op.accepts(opType)) {
			this.op = op.getCousin(opType);
			return this;
		}
		throw new UserException(getHandle() + " has gotten confused, please reload", false);
	}

	/**
	 * Expects the value to be a TermVodel and puts that term in this node's place. If the target
	 * already sits under a non-root parent, swapRemote exchanges the two nodes; otherwise
	 * replaceWith moves the target here.
	 */
	public void callInline() {
		takeSnapshot();
		TermVodel target = (TermVodel) getValue();
		TermVodel targetParent = (TermVodel) target.getParent();
		boolean swap = targetParent != null && !targetParent.isRootTerm();
		if (swap) {
			getParent().getChildren().swapRemote(this, target);
		} else {
			replaceWith(target, false);
		}
	}

	@Override
	public TermVodel callSetValue(Object x) {
		// Strings take the String overload, which takes its own snapshot.
		if (x instanceof String) {
			return callSetValue((String) x);
		}
		takeSnapshot();
		TermVodel v = populateUserValue(x);
		return v;
	}

	/**
	 * Sets the value of this ValueTermVodel from user text, which may be an expression, an operator or a plain value.
	 * 
	 * @param text the text entered for this ValueTermVodel
	 */
	public TermVodel callSetValue(String text) {
		// A coded formatter that accepts the text bypasses all parsing.
		if (codedFormatter != null && codedFormatter.handles(text)) {
			return callSetCodedValue(text);
		}
		if (codedFormatter != null) {
			config(() -> codedFormatter.getLabel() + " cannot handle " + text);
		}
		takeSnapshot();
		// Callers must pass trimmed text.
		assert text == null || text.equals(text.trim());
		TermVodel result;
		// Date nodes never take the expression path, so date text that looks like an expression is
		// still parsed as a value.
		if (getOpType() != OpType.dateOp && TermParserService.isExpr(text)) {
			result = TermParserService.parse(text);
			// A null parse leaves this node as it is.
			if (result == null) {
				return this;
			}
			TermVodel parent = getParent();
			if (parent != null) {
				// If maybeRewriteInfix handles the result, the parent is returned and replaceWith
				// is skipped.
				if (maybeRewriteInfix(result)) {
					return parent;
				}
				replaceWith(result, true);
			}
			assert result.op != null;
		} else {
			// Operator names turn this node into an expression; null means the text is not an
			// operator.
			result = checkForOp(text);
			if (result == null) {
				Object x = ValueParserService.get().parseValue(this, text);
				// A parsed Operator is resent by its name so that it reaches checkForOp.
				if (x instanceof Operator) {
					return callSetValue( ((Operator) x).getName());
				}
				result = populateUserValue(x);
			}
		}
		becomeDirty();
		return result;
	}
	
	@Override
	public void checkForSpecial(String name) {
		ValueOp op = (ValueOp) this.op;
		// A node flagged special is first reset to its wildcard cousin, so the special-variable
		// check starts from an unnarrowed type.
		if (special) {
			special = false;
			if (op.getCousin(OpType.wildcardOp) != null) {
				this.op = op.wildcardCousin;
				op = (ValueOp) this.op;
			}
		}
		SpecialVarService.get().checkForSpecial(this, name);
	}

	/**
	 * typeCheck runs first, so a rejected value throws before any field changes; the display text
	 * is then chosen by type and the value is stored last. For example, the Integer 3 has type
	 * numOp, is displayed through formatWithUnits(3.0), and current becomes numOp.
	 */
	public void doSetValue(Object value) {
		typeCheck(getValueType(value), value);
		if (value == null) {
			setFormattedValue(null);
		} else if (value instanceof Number) {
			Double val = ((Number) value).doubleValue();
			String formattedValue = NumberUtil.formatWithUnits(val);
			setFormattedValue(formattedValue);
		} else if (value instanceof Prop) {
			Prop prop = (Prop) value;
			setFormattedValue(prop.getFormattedValue());
		} else if (value instanceof TermVodel) {
			TermVodel term = (TermVodel) value;
			// Refusing a term that this node is nested in stops a variable from referring to
			// itself.
			if (isDescendantOf(term)) {
				throw new UserException("Sorry, you cannot use a variable while defining it. \n That creates a paradox in time and space, so the world ends.", true);
			}
			setFormattedValue(term.getSimpleName());
		} else if (value instanceof Boolean) {
			setFormattedValue(value.toString());
		} else if (value instanceof Date) {
			setFormattedValue(DateUtil.displayFormat.format(value));
		} else if (value instanceof String) {
			setFormattedValue((String) value);
		} else {
			throw new IllegalStateException("We do not currently support " + value + " of type " + value.getClass().getSimpleName()); 
		}
		
		this.value = value;
	}
	
	@Override
	public OpType getCurrentType() {
		if (current != null) {
			return current;
		}
		return getOpType();
	}

	public String getFormattedValue() {
		return formattedValue; 
	}

	@Override
	public String getHandle() {
		try {
			if (isLocal() || getName() == null) {
				if (getValue() != null) {
					if (formattedValue != null && !formattedValue.startsWith("<HTML>")) {
						return formattedValue;
					}
					return value.toString();
				} else if (isNormalized()) {
					if (getParent() == null) {
						return "orphaned value term";
					}
					return "argument " + (getIndex() + 1) + " of " + getParent().getHandle();
				} else {
					return "?";
				}
			} else {
				return getName();
			}
		} catch (Exception e) {
			ServiceEnv.report(e);
			return "ERROR";
		}
	}


	@Override
	public TermVodel getParent() {
		return (TermVodel) super.getParent();
	}

	@Override
	public String getToolTip() {
		String tooltip = super.getToolTip();
		if (tooltip == null) {
			if (value instanceof Prop) {
				return ((Prop) value).getToolTip();
			}
			if (value instanceof ValueTermVodel) {
				ValueTermVodel val = (ValueTermVodel) value;
				return val.getFormattedValue();
			}
			if (value instanceof TermVodel) {
				return ((TermVodel) value).toPrettyString();
			}
			if (value instanceof CodedValueFormatter.CodedValue) {
				return ((CodedValueFormatter.CodedValue) value).getDescription();
			}
		}
		return tooltip;
	}

	/**
	 * Gets the value of this ValueTermVodel
	 */
	@Override
	public Object getValue() {
		return value;
	}

	/**
	 * Returns text for the editor, which can differ from the display: dates use the edit format,
	 * doubles go through formatWithUnits with false as its second argument, imported props get an
	 * "import" prefix, and Operators fall through to the formatted value.
	 */
	public String getValueToEdit() {
		Object value = getValue();
		if (value instanceof Date) {
			return DateUtil.editFormat.format(value);
		} else if (value instanceof String) {
			if (codedFormatter != null && codedFormatter.handles(value)) {
				return codedFormatter.getFormattedValue(value);
			}
			return (String) value;
		} else if (value instanceof Prop && !(value instanceof Operator)) {
			Prop prop = (Prop) value;
			if (prop.isImport()) {
				return "import " + prop.getLabel();
			}
			return prop.getName();
		} else if (value instanceof Double) {
			double val = (Double) value;
			return NumberUtil.formatWithUnits(val, false);
		} else {
			return getFormattedValue();
		}
	}

	@Override
	public boolean isEmpty() {
		return value == null;
	}

	@Override
	public boolean isEmptyValue() {
		return isEmpty();
	}

	/**
	 * Unlike populateUserValue, the parsed result is stored directly and never becomes an
	 * expression or a replacement term.
	 */
	public void populate(String toParse) {
		Object x = ValueParserService.get().parseValue(this, toParse);
		setValue(x, true);
	}
	
	/**
	 * Returns the node that now stands for the value: this node, a replacement term or a new
	 * expression.
	 */
	public TermVodel populateUserValue(Object x) {
		if (x instanceof String) {
			x = ValueParserService.get().parseValue(this, (String) x);
			assert !(x instanceof CodedValueFormatter.CodedValue);
		}
		// References become import props and classify codes become their looked-up value before
		// the type is worked out.
		if (x instanceof EyeRef) {
			x = ImportProp.importRef((EyeRef) x);
		} else if (x instanceof ClassifyCode) {
			ValueParserService.get();
			x = ValueParserService.checkForClassify(((ClassifyCode) x).getName());
		}
		// A number entered where a boolean is wanted becomes a greater-than expression whose first
		// child is then populated with the number, so 5 in a boolean slot gives a comparison
		// holding 5.
		if (getValueType(x) == OpType.numOp && getOpType() == OpType.boolOp) {
			TermVodel child = convertToExpr(Ops.GREATER_THAN, false);
			ValueTermVodel grandchild = (ValueTermVodel) child.getChild(0);
			grandchild.populateUserValue(x);
			return child;
		}
		// A detached term takes this node's place when this node has a parent; a nailed-down name
		// is expected to carry over to the new term.
		if (x instanceof TermVodel && ((TermVodel) x).getParent() == null) {
			TermVodel term = (TermVodel) x;
			if (getParent() != null) {
				String keptName = null;
				if (isNailedDown()) {
					keptName = getName();
				}
				replaceWith(term, true);
				if (keptName != null) {
					assert keptName.equals(term.getName()) : term + " should have name " + keptName;
				}
			}
			return term;
		} else if (x instanceof Operator) {
			return convertToExpr((Operator) x, false);
		} else {
			setValue(x, true);
		}
		// After a number is stored under a wildcard parent whose requested type is boolean and
		// which has a TermVodel grandparent, the parent itself is wrapped in a greater-than
		// comparison.
		if (getParent() instanceof TermVodel && getParent().op.opType == OpType.wildcardOp && getValueType(x) == OpType.numOp){
			Vodel grand = getParent().getParent();
			if (grand instanceof TermVodel && getParent().getRequestedType() == OpType.boolOp) {
				return getParent().convertToExpr(Ops.GREATER_THAN, true);
			}
		}
		return this;
	}

	/**
	 * The flag is passed on as setValue's user-input flag.
	 */
	public void populateValue(String defaultValue, boolean b) {
		Object value = ValueParserService.get().parseValue(this, defaultValue);
		setValue(value, b);
	}

	/**
	 * An existing value that the new formatter handles is stored again through it, so its display
	 * text follows the formatter.
	 */
	public void setCodedFormatter(ValueFormatter formatter) {
		codedFormatter = formatter;
		if (formatter != null && getValue() != null && formatter.handles(getValue())) {
			formatter.setValue(this, getValue());
		}
	}
	
	/**
	 * Skips type checking, the change event and dirty marking; formatters use it to store a value
	 * with their own display text.
	 */
	public void setRawValue(Object value, String formattedValue) {
		this.value = value;
		this.formattedValue = formattedValue;
	}

	@Override
	public void setValue(Object value, boolean userInput) {
		// replaced is cleared even when the value is unchanged.
		replaced = null;
		if (value != this.value) {
			if (codedFormatter != null && value != null) {
				if (codedFormatter.handles(value)) {
					setCodedValue(value);
				} else {
					config(() -> codedFormatter + " does not handle " + value);
					assert !(value instanceof Operator);
					assert !(value instanceof EyeRef);
					doSetValue(value);
				}
			} else {
				assert !(value instanceof Operator);
				assert !(value instanceof EyeRef);
				doSetValue(value);
			}
			assert this.value == null || formattedValue != null : value + " of type " + value.getClass().getSimpleName() + 
						"  should not have a null formatted value";
			new ValueChangeEvent(userInput).fireOn(this);
			if (userInput) {
				becomeDirty();
			}
		}
	}

	/**
	 * Appends the name, if any, followed by the handle, or the type label when there is no value.
	 */
	@Override
	public void toPrettyString(String prefix, StringBuilder accum, Stack<TermVodel> vars) {
		if (getName() != null) {
			accum.append(getName() + ":");
		}
		if (getValue() != null) {
			accum.append(getHandle());
		} else if (getValue() == null) {
			accum.append(getOpType().getLabel());
		}
	}

	@Override
	public String toString() {
		return getHandle();
	}

	@Override
	public String validate() {
		// Returns an error message, or null when the term can be saved.
		if (getValue() == null) {
			// TODO  add ref to doc:
			return "<HTML> You cannot have <b color='red'>?</b>s when saving.   You need to specify the value of " + getHandle();
		}
		if (getValue() instanceof Prop) {
			Prop val = (Prop) getValue();
			if (val.isInstitutional && !AuthService.get().isInstitutional()) {
				// TODO  add ref to doc
				return "Cannot use " + val + " as you are not an institutional level member. Please upgrade your account to get access";
			}
		}
		return null;
	}

	@Override
	protected void checkCanReplace(Operator op) {
		// A boolean slot may be replaced by a numeric operator, which matches the
		// number-to-greater-than conversion.
		if (getOpType() == OpType.boolOp && op.opType == OpType.numOp) {
			return;
		}
		super.checkCanReplace(op);
	}
	
	@Override
	protected final TermVodel convertToExpr(Operator op, Boolean tryToWrap) {
		checkCanReplace(op);
		takeSnapshot();
		TermVodel replacement = new TermVodel();
		replacement.op = op;
		if (getValue() != null) {
			if (getValue() instanceof CodedValueFormatter.CodedValue) {
				replacement.add(new ValueTermVodel());
			} else {
				ValueTermVodel value = new ValueTermVodel(getValue());
				replacement.add(value);
			}
		}
		if (isNormalized()) { // could be an orphan that's being called, only replace if there is a parent
			replacement.becomeOp(op);
			replaceWith(replacement, true);
			if (replaced != null) {
				if (strategy.clipboard.removeClip(replaced)) {
					replacement.add(replaced);
					replaced = null;
				}
			}
		}
		return replacement;
	}
	
	protected void setCodedValue(Object userValue) {
		if (! codedFormatter.handles(userValue)) {
			doSetValue(userValue);
			return;
		}
		codedFormatter.setValue(this, userValue);
	}

	private TermVodel callSetCodedValue(String userValue) {
		takeSnapshot();
		return codedFormatter.setValue(this, userValue);
	}

	private TermVodel checkForOp(String text) {
		// wildcard can handle stuff like sqrt, add directly. 
		Operator maybeOp = (Operator) OpService.get().subroutines.getMap(OpType.wildcardOp).get(text);
		if (maybeOp != null) {
			TermVodel parent = getParent();
			// Typing the parent's own infix operator adds a new sibling after this node instead of
			// nesting, and returns the parent.
			if (parent != null && maybeOp == parent.op && maybeOp instanceof InfixOp) {
				TermVodel newChild = ((InfixOp) maybeOp).createChild(0);
				parent.addAfter(this, newChild);
				parent.normalize();
				return getParent();
			}
			// if subroutine, we convert
			TermVodel replacement = convertToExpr(maybeOp, false);
			return replacement;
		}
		return null;
	}

	/**
	 * Null maps to the wildcard type and AcrossCode counts as boolean; an unsupported class
	 * throws.
	 */
	private OpType getValueType(Object value) {
		if (value == null) {
			return OpType.wildcardOp;
		} else if (value instanceof Number) {
			return OpType.numOp;
		} else if (value instanceof Prop) {
			return ((Prop)value).opType;
		} else if (value instanceof TermVodel) {
			return ((TermVodel)value).getCurrentType();
		} else if (value instanceof Boolean) {
			return OpType.boolOp;
		} else if (value instanceof Date) {
			return OpType.dateOp;
		} else if (value instanceof String) {
			return OpType.stringOp; 
		} else if (value instanceof AcrossCode) {
			return OpType.boolOp;
		} else if (value instanceof EyeRef) {
			return ((EyeRef) value).inferOpType();
		} else {
			throw new IllegalStateException("We do not currently support type " + value + " of type " + value.getClass().getSimpleName()); 
		}
	}
	
	private void setFormattedValue(String formattedValue) {
		this.formattedValue = formattedValue;
	}

	private void typeCheck(OpType type, Object value) {
		// Checks against the declared op type, not current; for a TermVodel value the error
		// message shows its handle.
		if (!getOpType().accepts(type)) {
			if (value instanceof TermVodel) {
				value = ((TermVodel) value).getHandle();
			}
			throw new DataEntryException(value + " is supposed to be a " + getOpType().getLabel() + " not a " + type.getLabel());
		}
		current = type;
	}

	
	
}
