package eye.client.batch;

import eye.swing.pick.PickFilterView;

/** overridden to alter some behavior in doAfterRender and doWizard */
public class BatchPickFilterView extends PickFilterView {
	
	@Override
	protected void doAfterRender() { 
		ClientJob.instance.doAfterPageLoad();
	}


	@Override
	protected void waitingFor() {
		super.waitingFor();
	}

	@Override
	protected void doWizard() {
		afterWizard();
	}

}
