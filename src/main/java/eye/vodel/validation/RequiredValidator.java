/*
 * Fails validation when a field marked required has no value, and the page then shows the
 * "required fields not entered" message.
 */
package eye.vodel.validation;

import eye.EyeConstants;
import eye.vodel.FieldVodel;

public class RequiredValidator extends VodelValidator {

	public RequiredValidator() {
		super(ValidationConstants.REQUIRED_PAGE_MESSAGE);
	}

	@Override
	public void visitFieldVodel(FieldVodel field) {
		// Only ever sets the flag, so one empty required field fails the whole validate run.
		if (field.isRequired() && field.getValue() == null) {
			EyeConstants.getMsg("Required fields are marked with an asterisk (<span class='sap-requiredStar'>&nbsp;&nbsp;</span>).", field.getLabel());
			setError(true);
		}
	}

}
