package eye.swing.term.widget;

import eye.util.StringUtil;
import eye.vodel.term.ValueTermVodel;

import javax.swing.JTextField;

@SuppressWarnings("serial")
public class ValueTermEditor extends BoxEditor<ValueTermVodel> {

	/**
	 * Commits the trimmed text through the widget's callSetValue.
	 */
	@Override
    public void doFinish() {
	    String text = input.getText().trim();
	    if (text.equals(originalText) ||
	         (StringUtil.isEmpty(text) && StringUtil.isEmpty(originalText))) { 
            // leave without changing when the text is unchanged or still empty.
	        return;
	    }
	    assert display != null;
	    // The display being edited must live in the container this editor was opened for.
	    assert display.getTermContainer() == parentContainer;
	    TermView widget = (TermView)vodel.getWidget();
	    widget.callSetValue(text);
    }

	@Override
    public void setInput(JTextField newInput) {
	    super.setInput(newInput);
	    // Each input gets its own handler with a null vodel. The handler reads the vodel from this
	    // editor.
	    newInput.setTransferHandler(new ValueTermEditorTransferHandler(this, null)); // new instead of shared?
    }

	public ValueTermButton view() {
	    return (ValueTermButton)display;
	}
	
	@Override
    protected void doBegin() {
	    super.doBegin();
	    checkChildForAddVar();
	}

	@Override
    protected String getEditText() {
	    return vodel.getValueToEdit();  // with coded value, we want to see the index!  not the label.
    }
}
