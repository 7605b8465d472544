/*
 * Edits a variable's name in a text box whose document filters every insert. A space becomes an
 * underscore. The first character must pass NameInfo.isVar and later ones NameInfo.isVarBody,
 * while a hyphen is only allowed after certain prefixes; rejected input is dropped without error.
 * Special-variable suggestions appear for short text when the parent is the var root or a list,
 * filtered by whether the term can be boolean or numeric. On finish, the text must pass
 * TermInfo.isVar before it is passed to the owner's callRename.
 */
package eye.swing.term.widget;

import eye.NameInfo;
import eye.prop.OpType;
import eye.service.stock.SpecialVarService;
import eye.swing.ColorService;
import eye.transfer.EyeType;
import eye.util.DataEntryException;
import eye.util.collection.ListUtil;
import eye.vodel.term.Ops;
import eye.vodel.term.TermInfo;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.util.ArrayList;
import java.util.SortedMap;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class VarEditor extends BoxEditor<TermVodel> {
    SortedMap<String, String> suggestionMap;

    public VarEditor() {
        super(createTextBox());
        input.setForeground(ColorService.editorVar);
    }

    private static JTextField createTextBox() {

        JTextField field = new JTextField();
        PlainDocument doc = new PlainDocument() {
            @Override
            public void insertString(int offs, String str, AttributeSet a)
                throws BadLocationException {
                // spaces become underscores; - is only allowed as a delimiter
                // after plot, assert, affirm or p

                boolean good = false;
                // Only a single typed space is converted; the resulting "_" then goes through the
                // normal character checks below.
                if(" ".equals(str)){
                    str="_";
                }
                if ("-".equals(str)) {
                    // After "plot", a hyphen is allowed anywhere before the first underscore:
                    // "plot" + "-" at offset 4 is accepted, but after "plot_a" it is rejected.
                    if (offs > 3 && "plot".equals(getText(0, 4))
                            && !getText(0, offs).contains("_")) {
                        good = true;
                    } else if (offs == 6 && "assert".equals(getText(0, 6))) {
                        good = true;
                    }else if (offs == 6 && "affirm".equals(getText(0, 6))) {
                        good = true;
                    } else if (offs == 1 && "p".equals(getText(0, 1))) {
                        good = true;
                    }

                } else {
                    // A pasted string is checked as a whole, with isVar at offset 0 and isVarBody
                    // anywhere else.
                    if (offs == 0) {
                        good = NameInfo.isVar(str);
                    } else {
                        good = NameInfo.isVarBody(str);
                    }
                }

                // Rejected input is simply not inserted; no error is raised.
                if (good) {
                    super.insertString(offs, str, a);
                }
            }
        };
        field.setDocument(doc);

        return field;
    }

    @Override
    protected ArrayList<String> createSuggestions(String newText) {

        // Text longer than 4 characters, or a parent that is neither the var root nor a LIST,
        // yields no suggestions.
        if (newText.length() > 4) {
            return ListUtil.EMPTY_LIST;
        }
        TermVodel parent = (TermVodel) vodel.getParent();
        if (!parent.isVarRoot() && parent.op != Ops.LIST) {
            return ListUtil.EMPTY_LIST;
        }

        ArrayList<String> sugestions = new ArrayList<String>();

        boolean acceptBoolean = vodel.canBecome(OpType.boolOp);
        boolean acceptNum = vodel.canBecome(OpType.numOp);

        for (SpecialVarService.SpecialVar suggestion : SpecialVarService.get().getSuggestions(
                newText)) {
            // Names containing "*" are never suggested.
            if (suggestion.getName().contains("*")) {
                continue;
            }

            // booleans are taken if we can be a boolean,
            // the rest if we can be a number
            if ((suggestion.eyeType == EyeType.Boolean && acceptBoolean)) {
                sugestions.add(suggestion.getName());
            } else if (suggestion.eyeType != EyeType.Boolean && acceptNum) {
                sugestions.add(suggestion.getName());
            }
        }
        return sugestions;
    }

    @Override
    protected void doBegin() {
        super.doBegin();

        // Value terms check their child for adding a var. Other terms show the add-argument button
        // only for variable-argument ops, with a tooltip naming the op.
        if (vodel instanceof ValueTermVodel) {
            checkChildForAddVar();
        } else {

            addArg.setVisible(((TermVodel) vodel).op.isVarArg());
            addArg.setToolTipText("<HTML>Add <b>"
                    + ((TermVodel) vodel).op.getLabel() + "</b> argument");
        }

    }

    @Override
    protected void doFinish() {
        //call rename
        String name = input.getText();
        // An invalid name raises DataEntryException instead of renaming.
        if (!TermInfo.isVar(name)) {
            throw new DataEntryException(name + " is not a valid variable name");
        }
        ((TermButton) display).owner.callRename(name);
    }

    @Override
    protected String getEditText() {
        // Editing starts from the vodel's stored name.
        return vodel.getName();
    }


}
