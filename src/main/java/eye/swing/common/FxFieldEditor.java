/*
 * Field editor for a TextAreaVodel that hosts an EditorFxPanel; configuring and finishing do
 * nothing.
 */
package eye.swing.common;

import eye.swing.FieldEditor;
import eye.swing.fx.EditorFxPanel;
import eye.vodel.common.TextAreaVodel;

public class FxFieldEditor extends FieldEditor<TextAreaVodel, EditorFxPanel> {
	{
		setInput(new EditorFxPanel());	
	}
	
	@Override
	protected void configureInput() {
	}

	@Override
	protected void doFinish() {
	}

}
