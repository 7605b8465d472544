package eye.vodel.term;

import eye.client.service.stock.EqClientAuthService;
import eye.page.stock.EyeRef;
import eye.prop.OpType;
import eye.prop.Prop;
import eye.prop.PropMap;
import eye.swing.ColorService;
import eye.swing.Sizes;
import eye.util.ExceptionUtil;
import eye.util.HasAliases;
import eye.util.HasType;
import eye.util.NamedMap;
import eye.util.StringUtil;
import eye.util.charactoristic.Transformable;

import java.util.Stack;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Parse tree operator. Abstract superclass for all operators.
 */
public abstract class Operator extends Prop implements HasType, HasAliases,
		Cloneable {
	private static final int PRETTY_STRING_PAD = 25;

	/**
	 * Escapes first so the color markup added below is not escaped itself; the padding spaces let
	 * " A " and " B " also match at the very start or end.
	 */
	public static String createOpSignature(Operator op) {
		String text = " " + op.getSignature() + " ";
		text = StringEscapeUtils.escapeHtml4(text);
		text = TermSuggestor.color(text, " A ", ColorService.editorPropRef);
		text = TermSuggestor.color(text, " B ", ColorService.editorPropRef);
		text = TermSuggestor.color(text, "within", ColorService.decorative);
		text = TermSuggestor.color(text, "since", ColorService.decorative);
		text = TermSuggestor.color(text, "days", ColorService.decorative);
		text = TermSuggestor.color(text, op.getLabel(), ColorService.op);
		return "<HTML><FONT>" + text + "</FONT></HTML>";
	}

	/**
	 * Each constructor takes the next value, so rank follows the order in which operators are
	 * constructed.
	 */
	private static int RANK_STAMP;

	public TemplateOp opWithin;

	public TemplateOp opSince;

	private String signature;

	protected String[] aliases;

	public String syn;

	/** some number used to remember order in which operators were defined */
	public int rank;

	public Transformable<String, TermVodel> toHandle; // describes

	// what to display
	// on labels(called
	// "handle")

	public Boolean mustBeLocal; // when non-null, forces the local flag of
								// vodels taking on this op

	public EyeRef example;

	public String defaultVarName;

	public String htmlLabel;

	public Operator() {
		frequency = Prop.Frequency.important;
		rank = RANK_STAMP++;
	}

	public Operator(String name, OpType returnType) {
		super(name, returnType);
		rank = RANK_STAMP++;
		setName(name);
		opType = returnType;
		String label = name;
		// Only the part after the last "-" is dropped, and only if that "-" is not the first
		// character. For example "cross_up-2" becomes "cross_up", then "cross up".
		int strip = name.lastIndexOf("-");
		if (strip > 0) {
			// strip varient modifiers
			label = name.substring(0, strip);
			label = label.replace("-", " ");
		}
		label = label.replace("_", " ");
		setLabel(label);

		frequency = Prop.Frequency.important;

	}

	public final boolean accepts(OpType returnType) {
		return getReturnType().accepts(returnType);
	}

	public abstract boolean acceptsChild(TermVodel child);

	/**
	 * what should happen when the operator takes on a new argument.<br>
	 * Returns the added vodel as insertion might cause existing object to live
	 * in a different spot
	 */
	public abstract TermVodel addArg(TermVodel parent, TermVodel addAfter);

	/**
	 * Builds a comma separated list; the first keyword is stored as is.
	 */
	public void addKeyword(final String string) {
		if (keywords == null) {
			keywords = string;
		} else {
			keywords += (", " + string);
		}
	}

	/** some ops like to be layed out vertically if they possible can */
	public void checkForVerticalLayout(TermVodel me) {
		me.verticalLayout = false;
	}

	public Operator copy() {
		try {
			return (Operator) clone();
		} catch (CloneNotSupportedException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	/**
	 * Operators are equal when their names match, whatever their other fields are; any other
	 * object falls back to Prop's equality.
	 */
	@Override
	public boolean equals(final Object other) {
		if (other instanceof Operator) {
			return ((Operator) other).getName().equals(getName());
		} else {
			return super.equals(other);
		}
	}

	@Override
	public String[] getAliases() {
		return aliases;
	}

	/**
	 * gets expected argument type out of given index. Will consider higher
	 * indexes for e.g. vararg
	 */
	public abstract OpType getChildType(int index);

	public OpType getCurrentType(TermVodel termVodel) {
		return opType;
	}

	/**
	 * Order of preference: the handle transformer (needs both a vodel and a transformer), then the
	 * label, then the name.
	 */
	public String getHandle(TermVodel vodel) {
		if (vodel != null && toHandle != null) {
			return toHandle.transform(vodel);
		}
		if (getLabel() != null) {
			return getLabel();
		}
		return getName();
	}

	public String getHtmlLabel() {
		if (htmlLabel != null)
			return htmlLabel;
		return getLabel();
	}

	@Override
	public String getLabel() {
		String label = super.getLabel();
		if (TermVodel.USE_HTML_PRETTY_PRINT) {
			return ColorService.wrap(label, ColorService.op);
		} else {
			return label;
		}
	}

	public NamedMap<Operator> getNamedMap() {
		if (owner == null) {
			throw new IllegalStateException("how did " + this
					+ " not get included in any named maps?");
		}
		return owner.getMap(opType);
	}

	public OpType getReturnType() {
		return opType;
	}

	public String getSignature() {
		if (signature != null) {
			return signature;
		} else {
			return getLabel();
		}
	}

	/**
	 * Only the description text before the first "<h" heading is kept. For institutional operators
	 * the appended heading depends on whether the current client is institutional.
	 */
	@Override
	public String getToolTip() {
		if (description != null) {
			String small = StringUtil.substring(description, null, "<h");
			String suffix = "";
			if (isInstitutional) {
				if (EqClientAuthService.get().isInstitutional()) {
					suffix = "<h2>Institutional Operator "
							+ "</h2>";
				} else {
					suffix = "<h3>Only available for Institutional clients."
							+ " Please upgrade your membership to gain access "
							+ "</h3>";
				}
			}
			return Sizes.wrapInHtml(400, small + suffix);
		} else {
			return createOpSignature(this)
					+ " <br>Left click to edit. <br> Right click for other options";
		}
	}

	/**
	 * checks to see if a potential operator would switch would be compatible
	 * with this operator at a location where representing this sig at the
	 * location: if we are to switch from us to new op and been be okay.<br>
	 * NOTE: This is VERY different from op.accepts, which is for just generic
	 * currentSig not whether we can transform into this in context located in.
	 */
	public boolean isCompatibleSignature(Operator newOp, TermVodel vodel) {
		// Both conditions are needed: the new return type must fit, and the vodel must have no
		// content that the new op might not take.
		return opType.accepts(newOp.opType) && vodel.isEmpty();
	}

	@Override
	public boolean isHidden() {
		return isRetired() || (this instanceof IsMinion);
	}

	/**
	 * A null mustBeLocal allows local, so only an explicit FALSE forbids it.
	 */
	public boolean isLocalAllowed() {
		return mustBeLocal != Boolean.FALSE;
	}

	public boolean isLocalForbidden() {
		return mustBeLocal == Boolean.FALSE;
	}

	/** filters out invisible vars and placeholders. */
	public boolean isUserOp() {
		return !(this instanceof ValueOp) && !(this instanceof RootOp)
				&& this != Ops.PLACEHOLDER && !isHidden();
	}

	public boolean isValueOp(Operator op) {
		return op instanceof ValueOp;
	}

	/** true if last param of op represents a potentially infinite list */
	public boolean isVarArg() {
		return false;
	}

	public boolean isWild() {
		return opType == OpType.wildcardOp;
	}

	/**
	 * Unchecked cast for fluent chaining. The caller's target type picks O, and a wrong type fails
	 * with a ClassCastException at the call site.
	 */
	public <O extends Operator> O label(final String label) {
		setLabel(label);
		return (O) this;
	}

	/**
	 * whether the parentVodel has linked to a child that could be delegated to
	 * handle this operation.<br>
	 * is of a type to let it happen.
	 */
	public abstract boolean matchesAnyAvailableChild(OpType aChild,
			TermVodel vodel, TermVodel parent);

	/** comma separated synonyms for this operator */
	public void setAlias(String synonym) {
		// Null leaves aliases unchanged. Spaces around the commas are dropped, e.g. "avg , mean,m"
		// gives ["avg", "mean", "m"].
		if (synonym != null) {
			syn = synonym;
			assert !syn.isEmpty();
			aliases = synonym.split(" *, *");
		}
	}

	public void setSignature(final String signature) {
		this.signature = signature;
	}

	@Override
	public String toHtml() {
		return getToolTip();
	}
	@Override
	public void toPrettyString(final String prefix, final StringBuilder builder) {
		builder.append(StringUtil.pad(getName(), PRETTY_STRING_PAD) + "\t"
				+ getTypesForPrettyString());
	}

	/** prettly print including children of vodel that may/maynot be terms. */
	public abstract void toPrettyString(TermVodel vodel, String prefix,
			StringBuilder accum, Stack<TermVodel> vars);

	/**
	 * user friendly signature used as name of affixed to var or passed to some
	 * operator as a local variable name.
	 */
	@Override
	public String toString() {
		if (getSignature() == null) {
			return getName();
		} else {
			return getSignature();
		}
	}

	/**
	 * user friendly signature used as name of affixed to var or passed to some
	 * operator as a local variable name.
	 */
	public abstract String toString(TermVodel termVodel);

	/** made virtual so consistent signature */
	public abstract void typeCheck(TermVodel termVodel);

	public boolean verify(TermVodel termVodel) {
		assert termVodel.op == this;
		return true;
	}

	protected String getTypesForPrettyString() {
		return opType.getLabel();
	}

	@Override
	protected String getTypeSuffix() {
		return "Op";
	}

	/** override to assert that we are okay with being switched to. */
	protected TermVodel onBecome(TermVodel vodel, Operator oldOp) {
		return vodel;
	}

	/** registers this operator in the owner's maps matching its type */
	@Override
	protected void setOwner(PropMap owner) {
		// Always added to allProps. A wildcard goes into the num, bool and date maps but not the
		// time map; types not listed go only into allProps.
		owner.allProps.put(this);
		switch (this.opType) {
		case boolOp:
			owner.boolProps.put(this);
			return;
		case numOp:
			owner.numProps.put(this);
			return;
		case dateOp:
			owner.dateProps.put(this);
			return;
		case wildcardOp:
			owner.numProps.put(this);
			owner.boolProps.put(this);
			owner.dateProps.put(this);
			return;
		case timeOp:
			owner.timeProps.put(this);
			
	
		}
	}
	/** override and return error message if we dont match the formal args */
	protected String validate(TermVodel termVodel) {
		return null;
	}

	/** changes this operator and normalizes. */
	final TermVodel become(TermVodel vodel) {
		// The old op is captured before being overwritten so onBecome can see what the vodel was.
		Operator old = vodel.op;
		vodel.op = this;
		// These ops are stored as IF_ELSE: the recursive call sets vodel.op again, so this op
		// never stays on the vodel.
		if (this == Ops.SWITCH || this == Ops.ELSE_IF) {
			return Ops.IF_ELSE.become (vodel);// try again with fixed
														// version
		} else if (this == Ops.ONLYIF) {
			return Ops.IF_ELSE.become(vodel);// try again with fixed
		} else {
			// onBecome may return a different vodel, so the later steps work on its result. verify
			// then asserts that result carries this op.
			vodel = onBecome(vodel, old);
			verify(vodel);
			// Forces the local flag whenever this op fixes it, overriding the vodel's own setting.
			if (mustBeLocal != null) {
				vodel.setLocal(mustBeLocal);
			}
			// Only vodels that are already normalized are normalized again.
			if (vodel.isNormalized()) {
				vodel.normalize();
			}

			checkForVerticalLayout(vodel);
			return vodel;
		}
	}

	boolean canBecome(TermVodel termVodel) {
		OpType termType;
		// An attached term must fit the type its parent slot requests; a detached one only its own
		// current type.
		if (termVodel.getParent() != null) {
			termType = termVodel.getRequestedType();
		} else {
			termType = termVodel.getCurrentType();
		}
		boolean can = termType.canAcceptOrConvert(getReturnType());
		return can;
	}

}
