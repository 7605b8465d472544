/*
 * Validators walk a vodel subtree as visitors. beginVisit routes each node to a field or widget
 * hook, which subclasses override to set the error flag, and validate resets that flag and returns
 * whether the run stayed clean.
 */
package eye.vodel.validation;

import eye.vodel.FieldVodel;
import eye.vodel.Vodel;
import eye.vodel.VodelVisitor;

/**
 * Handles validation of a subtree of vodels.
 */
public abstract class VodelValidator<W extends Vodel> extends VodelVisitor<W> {
	private final String errorMessage;
	private boolean hasError;

	public VodelValidator(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@Override
	public final boolean beginVisit(W vodel) {
		if (vodel instanceof FieldVodel)
			visitFieldVodel((FieldVodel)vodel);
		else
			visitWidgetVodel(vodel);
		return true;
	}

	@Override
	public void endVisit(W vodel) {
	}

	public String getPageErrorMessage() {
		return errorMessage;
	}

	/**
	 * Run the validations starting from the given vodel.
	 */
	public boolean validate(Vodel vodel) {
		// Resetting here lets one validator be reused across runs; only the children of the given
		// vodel are visited, not the vodel itself.
		hasError = false;
		vodel.getChildren().visit(this);
		return !hasError;
	}
	
	protected void setError(boolean hasError) {
		this.hasError = hasError;
	}

	/**
	 * By default field nodes go to the widget hook, so a subclass that only overrides
	 * visitWidgetVodel sees every node.
	 */
	protected void visitFieldVodel(FieldVodel vodel) {
		visitWidgetVodel(vodel);
	}
	
	protected void visitWidgetVodel(Vodel vodel) {
	}
	
}
