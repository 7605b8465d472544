package eye.vodel.term;

import eye.prop.OpType;

public class TemplateChoiceOp extends TemplateOp implements IsChoice {

	public TemplateChoiceOp(String name, OpType returnType, String template,String sig) {
		super(name, returnType, template,sig);
		// Assigned after the superclass constructor has already registered this op with OpService.
		mustBeLocal=false; // allow us to be globaly referenced
	}
}
