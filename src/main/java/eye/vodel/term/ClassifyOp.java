/*
 * A sequence operator whose children are classification codes; it acts as its own coded-value
 * formatter and delegates lookup, parsing and suggestions to ClassifyService. Every value child it
 * creates or inherits gets this operator as its codedFormatter, so text typed into a child is
 * parsed here. Text naming several codes fills the first child and appends further value children
 * to the parent. On one line it prints its label followed by the children joined with "or".
 */
package eye.vodel.term;

import eye.prop.OpType;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.vodel.Vodel;

import java.util.List;
import java.util.Stack;

public class ClassifyOp extends AbstractSeqOp implements CodedValueFormatter<ClassifyCode> {

    public ClassifyOp(String name, OpType opType, OpType argType, String description, String longSig) {
        super(name, opType, argType, description, longSig);
        // One code is enough, instead of the base default of two.
        minArgs = 1;
        OpService.register(this);
    }

    @Override
    public boolean addSuggestions(TermSuggestor termSuggestor, String textIndex) {
        ClassifyService.get().addSuggestions(termSuggestor, textIndex);
        // Always returns true once ClassifyService has added its suggestions.
        return true;
    }

    @Override
    public TermVodel createChild(int childIndex) {
        ValueTermVodel child = (ValueTermVodel) super.createChild(childIndex);
        // notice the formatter
        child.codedFormatter = this;
        return child;
    }

    @Override
    public ClassifyCode get(Object obj) {
        return ClassifyService.get().get(obj);
    }

    public String getSep() {
        return "as";
    }

    @Override
    public boolean handles(Object obj) {
        return obj instanceof String || obj instanceof ClassifyCode;
    }

    public TermVodel setValue(ValueTermVodel valueTermVodel, Object userValue) {
        if (userValue instanceof String) {
            return doSetValue(valueTermVodel, (String) userValue);
        } else {
            return CodedValueFormatter.super.setValue(valueTermVodel, userValue);
        }
    }

    protected TermVodel onBecome (TermVodel vodel, Operator oldOp) {
        vodel = super.onBecome(vodel, oldOp);
        // After the base conversion and padding, every value child, including those kept from the
        // old operator, is pointed at this formatter.
        for (int i = vodel.getChildCount()-1; i >= 0; i--) {
            TermVodel child = vodel.getChild(i);
            if (child instanceof ValueTermVodel) {
                ((ValueTermVodel) child).codedFormatter = this;  // notice the formatter
            }
        }
        return vodel;
    }

    protected List<ClassifyCode> parseValues(String userValue) {
        List<ClassifyCode> objects = ClassifyService.get().parse(userValue, true);
        return objects;
    }

    protected void toPrettyHString(TermVodel vodel, String indent, StringBuilder accum, Stack<TermVodel> stack) {
        accum.append(getLabel() + " ");

        boolean first = true;
        for (Vodel child : vodel) {
            if (first) first = false;
            else accum.append(" or ");
            child.toPrettyString(indent, accum);
        }
    }

    private TermVodel doSetValue(ValueTermVodel vodel, String userValue) {
        List<ClassifyCode> objects = parseValues(userValue);
        // For example, text parsing to three codes sets the first on this child, adds two new
        // value children to the parent, and returns the parent instead of the child.
        if (objects != null && objects.size() > 0) {
            vodel.setValue(objects.get(0), true);
            if (objects.size() > 1) {
                TermVodel parent = vodel.getParent();
                assert parent.op instanceof ClassifyOp;
                for (int i = 1; i < objects.size(); i++) {
                    ValueTermVodel v = new ValueTermVodel();
                    v.codedFormatter = vodel.codedFormatter;
                    v.setCodedValue(objects.get(i));
                    parent.add(v);
                }
                return parent;
            } else {
                return vodel;
            }
        } else {
            // A null or empty parse result is logged and then raised to the user as a
            // UserException.
            Log.warning("parseException='" + userValue + "'");
            throw new UserException("<HTML>Cannot encode <b>" + userValue + "</b>", true);
        }
    }
}
