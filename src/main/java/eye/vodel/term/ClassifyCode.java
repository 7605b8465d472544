/*
 * A classification code whose name is the value sent to the server and whose label is its display
 * text.
 */
package eye.vodel.term;

import eye.util.LabeledObject;

public class ClassifyCode extends LabeledObject implements CodedValueFormatter.CodedValue {

    private boolean hidden;
    private String replaceWith;


    public String getReplaceWith() {
        return replaceWith;
    }

    @Override
    public Object getServerValue() {
        return getName();
    }

    public String getTextToEdit() {
        return getDescription();
    }

    public boolean isHidden() {
        // Any non-null replacement hides the code even when hidden is false, so replaced codes
        // drop out of suggestions.
        return hidden || replaceWith != null;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setReplaceWith(String replaceWith) {
        this.replaceWith = replaceWith;
    }

    public String toString() {
        return getLabel();
    }

    protected String getTypeSuffix() {
        return "Coded";
    }

}
