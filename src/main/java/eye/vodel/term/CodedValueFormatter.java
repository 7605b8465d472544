/*
 * Default behaviour for formatters that turn user text into coded values and back. For display, a
 * coded value shows its label, and other objects are first resolved with get. setValue takes a
 * coded value directly when handles accepts it, looks strings up through get, and throws for
 * anything else.
 */
package eye.vodel.term;

import eye.service.ServiceEnv;
import eye.util.Labelable;
import eye.util.ObjectUtil;
import eye.util.logging.Log;

/**
 * Interface which provides methods needed for parsing user entered text into a coded value.
 */
public interface CodedValueFormatter<C extends CodedValueFormatter.CodedValue> extends ValueFormatter<C> {

    C get(Object obj);

    default public String getFormattedValue(Object obj) {
        // convert code name to label
        if (obj instanceof CodedValue) {
            return ((CodedValue) obj).getLabel();
        } else if (obj == null) {
            // Null displays as empty; an object that get cannot resolve is logged as severe and
            // also displays as empty.
            return "";
        }
        CodedValue obj1 = this.get(obj);
        if (obj1 != null) {
            return obj1.getLabel();
        }
        Log.severe(this + " cannot handle " + obj);
        return "";
    }


    default TermVodel setValue(ValueTermVodel valueTermVodel, Object userValue) {
        CodedValue answer;
        if (userValue instanceof CodedValue && handles(userValue)) {
           answer = (CodedValue) userValue;
        } else if (userValue instanceof String) {
            answer = get(userValue);
            // A string with no matching code is reported, clears the term's value, and returns the
            // term instead of throwing.
            if (answer == null) {
                ServiceEnv.report("Sorry, cannot set " + valueTermVodel.getHandle() + " to " + ObjectUtil.format(userValue) + " because " + toHandle() + " could not format it");
                valueTermVodel.doSetValue(null);
                return valueTermVodel;
            }
        } else {
            throw new IllegalStateException(this + " cannot handle " + userValue);
        }
        valueTermVodel.setRawValue(answer, answer.getLabel());
        return valueTermVodel;
    }

    interface CodedValue extends Labelable {

        /** return a description */
        String getDescription();

        /** return the raw value as exposed on the wire */
        Object getServerValue();

    }


}
