package eye.vodel.term;

import eye.prop.OpType;
import eye.swing.Styles;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.vodel.term.userparser.ValueParserService;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * This is supposed to hold bits of dynamic speech like "rank symbol_cat(result
 * 1/2) by symbol_set(input)"
 * <p/>
 * This has enough mechanism to deal with both cases leading number of args and
 * trailing number of args.
 */
public class TemplateOp extends SubRoutineOp {
	public List<Arg> childArgs;
	public int leadingArgs;
	public List<Object> template;
	public int trailingArgs;

	public TemplateOp() {
	}

	public TemplateOp(String name, OpType returnType, String template, String signature) {
		super(name, returnType, null);
		setTemplate(template);
		OpService.register(this);
		setSignature(signature);
		setLabel(getOpHandle());
	}

	/**
	 * @param syn
	 *            a 'friendly name' commonly used in finance
	 */
	public TemplateOp(String name, OpType returnType, String template, String signature, String syn) {
		this(name, returnType, template, signature);
		setAlias(syn);
	}

	@Override
	public boolean acceptsChild(TermVodel child) {
		for (Arg arg : childArgs) {
			if (arg.accepts(child))
				return true;
		}
		return false;
	}

	public void createChildForArg(TermVodel vodel, int argIndex) {
		Arg arg = childArgs.get(argIndex);
	        arg.doCreateChildForArg(vodel);
	}

	@Override
	public OpType getChildType(int index) {
		Arg arg = childArgs.get(index);
		return arg.argType;
	}

	@Override
	public OpType getCurrentType(TermVodel termVodel) {
		// AS_OF reports the type of its first child when it has one.
		if (equals(Ops.AS_OF)) {
			if (termVodel.getChildCount() > 0) {
				return termVodel.getChild(0).getCurrentType();
			}
		}
		return opType;
	}

	public String getOpHandle() {
		// Drops the last "-" suffix, or everything from "-item" when present: "x-y-z" gives "x-y",
		// and "x-item-y" gives "x". A name with no dash past index 0 is returned whole.
		int index = getName().lastIndexOf("-");
		if (index < 1)
			return getName();
		int checkForItem = getName().indexOf("-item");
		if (checkForItem > -1) {
			index = checkForItem;
		}
		return getName().substring(0, index);
	}

	/**
	 * return true if newOp would be a valid operator for the given vodel
	 */
	@Override
	public boolean isCompatibleSignature(Operator newOp, TermVodel vodel) {
		if (!newOp.opType.accepts(opType)) {
			return false;
		}
		// A two-arg op may swap to a numeric sequence op only when both args are numeric.
		if (childArgs.size() == 2 && newOp instanceof AbstractSeqOp) { // we can ignore the seq part
			AbstractSeqOp seq = (AbstractSeqOp) newOp; // pretty fishy -hack to make this work: -really gnarley as it is. very brittle code
			if (seq.argType == OpType.numOp) {
				for (int i=0; i<childArgs.size(); i++) {
					Arg me = childArgs.get(i);
					if (me.argType!=OpType.numOp)
						return false;
				}
				return true;
			}
		}
		// Otherwise arity must match, and each of our arg types must accept the other op's type at
		// the same position.
		if (! (newOp instanceof TemplateOp)) {
			return false;
		}
		TemplateOp op = (TemplateOp) newOp;
		if (op.childArgs.size() != childArgs.size())
			return false;
		for (int i = 0; i < childArgs.size(); i++) {
			Arg me = childArgs.get(i);
			Arg other = op.childArgs.get(i);
			if (!me.argType.accepts(other.argType)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when the template starts with the op name itself, as in "pow x:num".
	 */
	public boolean isFunction() {
		return template.get(0) instanceof TemplateOp;
	}

	/**
	 * check if this op would take child as a- child
	 *
	 * @param child
	 * @return true if one of the still unfilled args accepts child
	 */
	@Override
	public boolean matchesAnyAvailableChild(OpType t, TermVodel child, TermVodel parent) {
		// Only args not yet filled are tried. With one child and three args, that means args 1 and
		// 2.
		for (int i = parent.getChildCount(); i < childArgs.size(); i++) {
			Arg arg = childArgs.get(i);
			if (arg.accepts(child))
				return true;
		}
		return false;
	}

	/**
	 * parses a space separated template made of the op name, plain words and
	 * name:type[:default] args
	 */
	public void setTemplate(String template) {
		String name = getOpHandle();
		this.template = new ArrayList<Object>();
		this.childArgs = new ArrayList<Arg>();
		String[] parts = template.split(" ");
		boolean hasOp = false;
		leadingArgs = 0;
		trailingArgs = 0;
		for (String part : parts) {
			String[] subParts = part.split(":");
			if(subParts.length==1) {
				String text =subParts[0]; 
				if (text.trim().equals(name)) {
					hasOp = true;
					this.template.add(this);
				} else {
					// "days" turns the preceding arg, which must be a numeric ValueArg, into a
					// TimeArg in both childArgs and template. Leading and trailing counts are
					// unchanged.
					if (isTimeOp(text)) {
						int previousIndex = childArgs.size() - 1;
						ValueArg previous = (ValueArg) childArgs.get(previousIndex);
						assert previous.argType == OpType.numOp;
						TimeArg timeArg = new TimeArg("days", previous);
						childArgs.set(previousIndex, timeArg);
						int index = this.template.indexOf(previous);
						this.template.set(index, timeArg);
					} else {
						this.template.add(subParts[0]);	
					}
				}
			} else if (subParts.length==2 ||subParts.length==3) {
			   // Accepts name:type or name:type:default, plus the older name:type-default form.
			   // "n:num:5" and "n:num-5" both give a numOp arg defaulting to 5.
			   String typeArg = subParts[1];
			   String defaultValue=null;
			   if (subParts.length>2)
			      defaultValue=subParts[2];
			   else {
			      if (typeArg.contains("-")) {
			         Log.info("Handling old style "+typeArg);
			         String[] oldStyle = typeArg.split("-");
			         typeArg = oldStyle[0];
			         defaultValue = oldStyle[1];
			      }
			   }
			    // An unknown type name makes valueOf throw IllegalArgumentException.
			    OpType type = OpType.valueOf(typeArg+"Op");
			    assert type.canBeValue():part+ " is not parsing correctly";
			    ValueArg arg = createValueArg(subParts[0], defaultValue, type);
			    addArgToTemplate(hasOp, arg);
			} else {
			    throw new IllegalArgumentException("Unrecognized type of template argument");
			}
		}
		assert hasOp : template + " did not include '" + name + "'";
	}

	@Override
	public void toPrettyString(TermVodel vodel, String prefix, StringBuilder accum, Stack<TermVodel> vars) {
		boolean first = true;
		for (Object obj : template) {
			if (first) {
				first = false;
			} else {
				accum.append(" ");
			}
			if (obj instanceof String) {
				if (TermVodel.USE_HTML_PRETTY_PRINT)
					accum.append(Styles.Fonts.emitFont(2));
				accum.append(obj);
				if (TermVodel.USE_HTML_PRETTY_PRINT)
					accum.append("</font>");
			} else {
				if (obj instanceof Arg) {
					Arg arg = (Arg) obj;
					int childIndex = childArgs.indexOf(arg);
					// An arg with no child yet prints "<missing>", still preceded by the
					// separating space.
					if (vodel.getChildCount() <= childIndex) {
						accum.append("<missing>");
						continue;
					}
					TermVodel child = vodel.getChild(childIndex);
					child.toPrettyString(prefix,accum,vars);
				} else {
					// this branch is needed for pow(int), which is a
					// TemplateOp,
					Operator op = (Operator) obj;
					accum.append(op.getLabel());
				}
			}
		}
	}

	@Override
	public String toString() {
		return StringUtil.pad(getSignature(), 20);
	}

	@Override
	public void typeCheck(TermVodel termVodel) {
		for (int i = 0; i < termVodel.getChildCount(); i++) {
			TermVodel child = termVodel.getChild(i);
			// A term with more children than args makes get throw.
			Arg childArg = childArgs.get(i);
			child.checkType(childArg.argType);// this should be a child checkType: also let us dump the recursive typeChecks
			
		}
	}

	protected ValueArg createValueArg(String name, String defaultValue,OpType type) {
	   // These three defaults produce an AcrossArg; any other value gives a plain ValueArg.
	   if (  "All".equals(defaultValue)||
	         "Industry".equals(defaultValue) ||
	         "Sector".equals(defaultValue)
	      )
		return new AcrossArg(name,type,defaultValue);
	   return new ValueArg(name, type, defaultValue);
	}
	
	@Override
	protected String getTypesForPrettyString() {
		return super.getTypesForPrettyString() + ", args:" + childArgs;
	}

	protected boolean isTimeOp(String op) {
		return op.trim().equals("days");
	}

	/**
	 * change into this op, from an existing oper: set all the default values,
	 * formatters and become slave
	 * 
	 * @param vodel
	 */
	@Override
	protected TermVodel onBecome(TermVodel vodel, Operator oldOp) {// check that we have all slave children
		// Greedy matching. All children are detached, then the front child is tried against each
		// arg in turn. An arg it does not fit gets a fresh default, and the same child is tried on
		// the next arg. For example, with args (a, b) and one child fitting only b, a gets a
		// default and the child lands at b. Children still waiting when the args run out are not
		// re-added.
		int argIndex = 0;
		int maxArgs = childArgs.size();
		ArrayList<TermVodel> children = vodel.getChildren().copyList();
		vodel.getChildren().removeAll(false);
		for (;argIndex!=maxArgs && children.size() != 0; argIndex++) {
				TermVodel child = children.get(0);
				Arg arg = childArgs.get(argIndex);
				if (arg.accepts(child)) {
					vodel.add(child);
					children.remove(0);
					// Runs after add because TimeArg.normalizeChild swaps the child in place with
					// replaceWith, which needs a parent.
					arg.normalizeChild(child);
				} else {
					createChildForArg(vodel, argIndex);
				}
		}
		if (maxArgs > vodel.getChildCount()) { // there are more args than we have stuff, fill in reminder
			for (; argIndex < childArgs.size(); argIndex++) {
				createChildForArg(vodel, argIndex);
			}
		} else {
			while (maxArgs != vodel.getChildCount()) {
				vodel.remove(argIndex);
			}
		}
		assert vodel.getChildCount() == childArgs.size();
		return vodel;
	}

	/**
	 * counts the arg as leading or trailing the op name and adds it
	 * 
	 * @param hasOp
	 * @param arg
	 */
	private void addArgToTemplate(boolean hasOp, Arg arg) {
		// Args before the op name count as leading, and those after as trailing.
		if (hasOp)
			trailingArgs++;
		else
			leadingArgs++;
		template.add(arg);
		this.childArgs.add(arg);
	}

	/**
	 * should this be first class or a parserOption to have a property: optional
	 * : value arg....
	 */
	public abstract class Arg {
		public String argName;
		public OpType argType;
		public boolean optional;

		public Arg(String name, OpType argType) {
			argName = name;
			this.argType = argType;
		}

		public boolean accepts(TermVodel child) {
			assert child.op.opType != null : "All term vodels should have a return type" + child + " does not";
			boolean result = argType.accepts(child);
			return result;
		}

		/**
		 * create the correct type child, in the correct place in vodel
		 *
		 * @param vodel
		 */
		public abstract TermVodel doCreateChildForArg(TermVodel vodel);
		
     /**
      * Position in childArgs, which is also the child slot this arg fills.
      */
     public int getIndex() {
			return childArgs.indexOf(this);
		}
			
		@Override
		public String toString() {
			return argName+":"+argType.getLabel();
		}

         protected abstract boolean isSlave();
		
        protected abstract void normalizeChild(TermVodel child);
	}

	/**
	 * a time span argument: wraps a numeric value in a time op
	 */
	public class TimeArg extends Arg {
		private Operator defaultOp;
		private ValueArg value;

		public TimeArg(String name, ValueArg value) {
			super(name, OpType.timeOp);
			this.value = value;
			defaultOp=TimeOp.DAYS;//TODO: we need more than one guy: total hack
			assert argType.accepts(defaultOp.getReturnType()) : argType + " doesn't accept " + defaultOp.getReturnType();
		}

		@Override
		public boolean accepts(TermVodel child) {
			// Rejects bool, string and date terms. A value term passes when empty, numeric, or
			// pointing at a term this accepts; any other term passes.
			OpType childOp = child.getCurrentType();
			if (childOp==OpType.timeOp)
				return true;
			if (childOp == OpType.boolOp) // im looking at you exists
				return false;
			if (childOp == OpType.stringOp)
				return false;
			if (childOp == OpType.dateOp)
				return false;
			if (child instanceof ValueTermVodel) {
				Object value = child.getValue();
				if (value == null) {
					return true;
				}
				if (value instanceof Number) {
					return true;
				}
				if (value instanceof TermVodel) {
					return accepts((TermVodel) value);
				}
				return false;
			}
			return true;
		}

		@Override
		public TermVodel doCreateChildForArg(TermVodel vodel) {
			TermVodel parent = new TermVodel();
			// The wrapped ValueArg's creator adds the child to a parent, so it is detached before
			// going under the time op wrapper.
			ValueTermVodel child = (ValueTermVodel) value.doCreateChildForArg(parent);
			child.removeFromParent();
			assert child.getParent()==null;
			parent.add(child);
			parent.becomeOp(defaultOp);
			assert child.codedFormatter instanceof TimeFormatter;
			vodel.add(getIndex(), parent);// add parent, not child
			return parent;
		}

		@Override
		protected boolean isSlave() {
			return true;
		}

		@Override
		protected void normalizeChild(TermVodel child) {
			if (child.op instanceof TimeOp) {
				return; // we are fine
			}
			TermVodel wrapper = new TermVodel(); // wrap up the stray bit
			// The op is set before replaceWith so the wrapper already has an operator when it
			// takes the child's place.
			wrapper.op = defaultOp;
			child.replaceWith(wrapper, false); // put in a new wrapper
			wrapper.add(child);
			wrapper.becomeOp(defaultOp);
			 if (child instanceof ValueTermVodel) { 
				 assert ((ValueTermVodel) child).codedFormatter instanceof TimeFormatter;
			 }
			 assert child.getParent() == wrapper;
		}
	}

	public class ValueArg extends Arg {
		public ValueOp defaultOp;
		public Object defaultValue;
		public ValueFormatter formatter;

		public ValueArg(String name, OpType argType, String defaultText) {
			super(name, argType);
			defaultOp = Ops.getValueFor(argType);
			// Null text leaves no default; otherwise the text is parsed as argType.
			if (defaultText != null)
				defaultValue = ValueParserService.get().parse(defaultText, argType);
		}
		
		@Override
		public boolean accepts(TermVodel child) {
			assert child.op.opType != null : "All term vodels should have a return type" + child + " does not";
			boolean result = argType.accepts(child);
			return result;
		}
		
		@Override
		public TermVodel doCreateChildForArg(TermVodel vodel) {
			ValueTermVodel child = new ValueTermVodel();
			child.op = defaultOp;
 
			vodel.add(getIndex(), child);
			if (formatter != null && child instanceof ValueTermVodel) {
				child.codedFormatter = formatter;
			}
			if (defaultValue != null) {
				child.setValue(defaultValue,false);
			}
			return child;
		}

		@Override
		protected boolean isSlave() {
			// Only args with a formatter, such as every AcrossArg, are slaves.
			return formatter!=null;
		}
		
		@Override
		protected void normalizeChild(TermVodel child) {
			// Only ValueOp children are reset to this arg's value op and formatter. The cast
			// assumes they are ValueTermVodels.
			if (child.op instanceof ValueOp) {
				ValueTermVodel vodel = (ValueTermVodel) child;
				child.op = Ops.getValueFor(argType);
				ValueFormatter formatter = this.formatter;
				if (formatter != null) {
					TermVodel parent = (TermVodel) child.getParent();
					vodel.setCodedFormatter(this.formatter);
					assert parent == child.getParent();
				}
			}
		}
	}
	
   /**
	 * this is a-- across any industry or sector
	 * <p/>
	 */
	public class AcrossArg extends ValueArg {
		public AcrossArg(String name, OpType argType, String defaultText) {
			super(name, argType, null);
			 // "All" means across everything and is stored as TRUE. createValueArg passes only
			 // All, Industry or Sector here.
			 if (defaultText.equals("All")) 
				 defaultValue=Boolean.TRUE;
			 else {
				 defaultValue = ValueParserService.get().parse(defaultText, argType);
			 }
			formatter=new AcrossCode.AcrossFormatter();
		}
		
	
       @Override
		public boolean accepts(TermVodel child) {
			 OpType value = child.getCurrentType();
			 // Numeric and wildcard terms fit. A bool fits only as a value term holding TRUE,
			 // matching the "All" default.
			 if (value == OpType.numOp || value==OpType.wildcardOp){
				return true;
			 } else if (value==OpType.boolOp&& child instanceof ValueTermVodel) {
				   return Boolean.TRUE.equals(
						   ((ValueTermVodel)child).getValue());
				   
			   } else
				   return false;
		}
	}

}
