/*
 * Base for fields whose value is a String: mirror builds a local copy under the same parent whose
 * value stays in sync both ways, and validate reports a required field left empty.
 */
package eye.vodel.common;

import eye.util.StringUtil;
import eye.vodel.FieldVodel;
import eye.vodel.Vodel;

/**
 * Superclass for Vodels whose value will have a String representation
 * 
 */
public abstract class StringVodel extends FieldVodel<String> {

    @SuppressWarnings("unchecked")
    @Override
    public <MyModel extends Vodel> MyModel mirror() {
        StringVodel mirror = (StringVodel) copy();
        mirror.setLocal(true);
        if (isReadOnly()) {
            mirror.setReadOnly(true);
        }
        getParent().add(mirror);
        // Both handlers pass userInput false; in TextBoxVodel the equality check at the top of
        // setValue stops the two copies from echoing a value back and forth.
        addValueChangeHandler(e -> mirror.setValue(getValue(), false));
        mirror.addValueChangeHandler(e -> setValue(mirror.getValue(), false));
        return (MyModel) mirror;
    }

    @Override
    public String validate() {
        if (isRequired()) {
            if (StringUtil.isEmpty(getValue())) {
                return "<HTML><b>" + getUserHandle() + "</b> is a required field</HTML>";
            }
        }
        return null;
    }

}
