package eye.vodel.term;

import eye.prop.OpType;
import eye.prop.PropMap;
import eye.swing.ColorService;

import java.awt.Color;
import java.util.Stack;

/**
 * Represents value leaves in trees (no children)
 */
public class ValueOp extends Operator {

	public ValueOp numCousin;
	public ValueOp dateCousin;
	public ValueOp boolCousin;
	public ValueOp wildcardCousin;
	public ValueOp stringCousin;
	public ValueOp timeCousin;
	public ValueOp timeOpCousin;

	public ValueOp(String name) {
		setName(name);
	}

	/**
	 * create the wildcard value Operator ("x") and one typed op for each value
	 * type, link them as cousins and return the wildcard
	 */
	public static ValueOp createValueOps() {
		// All six ops share the label "x". Their names are "x", "x-num", "x-bool", "x-date",
		// "x-string" and "x-time".
		final String name = "x";
		String label = "x";

		/** no op meaning this is a value leaf */
		ValueOp wild = new ValueOp(name);
		wild.opType = OpType.wildcardOp;
		wild.setLabel("A leaf value");
		wild.setSignature("X");
		// The wildcard is published before its cousins are linked.
		Ops.VALUE = wild;

		ValueOp num = new ValueOp(name + "-num");
		num.opType = OpType.numOp;

		ValueOp bool = new ValueOp(name + "-bool");
		bool.opType = OpType.boolOp;
		bool.setSignature("True/False");

		ValueOp date = new ValueOp(name + "-date");
		date.opType = OpType.dateOp;
		date.setSignature("20XX");

		ValueOp string = new ValueOp(name + "-string");
		string.opType = OpType.stringOp;

		ValueOp time = new ValueOp(name + "-time");
		time.opType = OpType.timeOp;

		// Every op receives the same cousin set, itself included, so any one of them can reach all
		// the others. timeOpCousin is not assigned here.
		for (ValueOp op : new ValueOp[] { wild, num, bool, date, string, time }) {
			op.wildcardCousin = wild;
			op.numCousin = num;
			op.boolCousin = bool;
			op.dateCousin = date;
			op.stringCousin = string;
			op.timeCousin = time;
			op.setLabel(label);
			OpService.globalRegister(op);
		}

		return wild;
	}

	@Override
	public boolean acceptsChild(TermVodel child) {
		// Value ops are leaves and never accept children.
		return false;
	}

	@Override
	public TermVodel addArg(TermVodel parent, TermVodel addAfter) {
		// Reaching this means a leaf was treated as a parent.
		throw new IllegalStateException(
				"Value ops may not add  children, so how did I get here?");
	}

	@Override
	public OpType getChildType(int index) {
		throw new IllegalStateException("How did we get asked if a value op can accaept child " + index);
	}

	/**
	 * return the specific typed op for the given type
	 */
	public <O extends Operator> O getCousin(OpType type) {
		// The cast is unchecked, so the caller's O must fit the cousin returned. Types other than
		// these six throw.
		switch (type) {
		case wildcardOp:
			return (O) wildcardCousin;
		case boolOp:
			return (O) boolCousin;
		case numOp:
			return (O) numCousin;
		case dateOp:
			return (O) dateCousin;
		case stringOp:
			return (O) stringCousin;
		case timeOp:
			return (O) timeCousin;
		default:
			throw new IllegalStateException(type + " not legal");
		}
	}

	@Override
	public boolean isHidden() {
		return true;
	}

	@Override
	public boolean matchesAnyAvailableChild(OpType childType,
			TermVodel child, TermVodel parent) {
		return false;
	}

	@Override
	public void toPrettyString(TermVodel vodel, final String prefix,
			final StringBuilder accum, Stack<TermVodel> vars) {

		accum.append(toString(vodel));
	}

	/**
	 * a leaf value term should just write its value
	 */
	@Override
	public String toString(TermVodel termVodel) {
		// Every vodel using this op is a ValueTermVodel, which onBecome guarantees.
		ValueTermVodel valueTerm = (ValueTermVodel) termVodel;
		if (TermVodel.USE_HTML_PRETTY_PRINT) {
			Color color = ColorService.getValueColor(valueTerm.getValue());
			return ColorService.wrap(valueTerm.getFormattedValue(), color);
		}
		return valueTerm.getFormattedValue();
	}

	@Override
	public void typeCheck(TermVodel termVodel) {}

	@Override
	public boolean verify(TermVodel termVodel) {
		super.verify(termVodel);
		assert (termVodel instanceof ValueTermVodel);
		return true;
	}

	/**
	 * replace the vodel with a new value vodel if it is not one already
	 * 
	 * @param vodel
	 * @param oldOp
	 */
	@Override
	protected TermVodel onBecome(TermVodel vodel, Operator oldOp) {
		// A vodel that is not already a ValueTermVodel is swapped out for a new one. Callers must
		// continue with the returned vodel.
		if (!(vodel instanceof ValueTermVodel)) {
			ValueTermVodel theNewMe = new ValueTermVodel();
			
			vodel.replaceWith(theNewMe, true);
			return theNewMe;
		}

		return vodel;
	}

	/**
	 * add a value op to the given owner (if appropriate)
	 */
	@Override
	protected void setOwner(PropMap owner) {
		// Only the wildcard goes into allProps. Typed ops are filed by type, and string and time
		// ops go into no typed map.
		if (wildcardCousin == this) {
			owner.allProps.put(this);

		}

		switch (opType) {
		case boolOp:
			owner.boolProps.put(this);
			break;
		case numOp:
			owner.numProps.put(this);
			break;
		case dateOp:
			owner.dateProps.put(this);
			return;
		}

	}
}
