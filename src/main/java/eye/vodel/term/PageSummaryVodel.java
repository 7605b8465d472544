/*
 * Shows a page's summary fields (label, description and sort rank) and keeps the page's label in
 * step with the label box. The constructor reads the current page from Env, so a page with a
 * record type must exist when this is built. Subclasses override formatLabel to change how the
 * label is shown without changing what is edited.
 */
package eye.vodel.term;

import eye.vodel.FieldVodel;
import eye.vodel.Vodel;
import eye.vodel.common.IntBoxVodel;
import eye.vodel.common.TextAreaVodel;
import eye.vodel.common.TextBoxVodel;
import eye.vodel.common.screen.SectionVodel;
import eye.vodel.page.Env;

/** displays summary fields of a page: label, description and sort rank. */
public class PageSummaryVodel extends Vodel  {
	/**
	 * Display goes through formatLabel, while editing uses the plain value, so a subclass's
	 * formatting never ends up in the text the user edits.
	 */
	public FieldVodel<String> labelBox = add(new TextBoxVodel() {
		@Override
		public String formatValue() {
			return PageSummaryVodel.this.formatLabel(super.formatValue());
		}
		@Override
		public String formatValueForEdit() {
			return super.formatValue();
		}
	});

	public TextAreaVodel description = add(new TextAreaVodel());
	public IntBoxVodel rank = new IntBoxVodel("rank","Sort Order",0);
	
	/** 
	 * for right-hand/bottom stuff. 
	 */
	public SectionVodel eastFields; 

	
	public PageSummaryVodel(String newDefaultDescription) {
	
		
		// The record type's label is lower-cased here and pluralised with a trailing "s" in the
		// rank instructions.
		String label = Env.getPage().getRecordType().label().toLowerCase();
		rank.setInstructions("<HTML>Use to change sort order when browsing " + label + "s.");
		// Every change to the label box is copied straight into the page's label.
		labelBox.addValueChangeHandler(e -> Env.getPage().setLabel(labelBox.getValue()));
		labelBox.setName("label");
		description.setName("description");
		description.setValue(newDefaultDescription, false);
		description.setRequired(true);
		description.setIgnoreForOutOfDate(true);
		description.delegateMouseScroll = true; 
	
		labelBox.setRequired(true);
		
		labelBox.setLabel(Env.getPage().getRecordType().label() + " label");
		labelBox.setIgnoreForOutOfDate(true);
	
		description.setLabel("Description");
		
		description.setIgnoreForOutOfDate(true);
		rank.setToolTip("In order to control what order your " + Env.getPage().getRecordType().label() + "s appear in, "
				+" you can modify rank. The higher the rank, the closer to the top. " );
		
		rank.labelPos = FieldVodel.LabelPos.West;
	}
	
	/** override me to format value for display. */
	protected String formatLabel(String defaultValue) {
		return defaultValue;
	}

	/**
	 * The label becomes an h1 heading and the description a paragraph, both inserted as they are.
	 */
	public String getHtmlOverview() {
		return "<h1>" + labelBox.getValue() + "</h1><p>"
	+ description.getValue() + "</p>";
	
	}
	

}
