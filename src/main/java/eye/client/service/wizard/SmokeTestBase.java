/*
 * Base for smoke-test wizards that load pages from a document named by the subclass and resume
 * where the last run stopped. init loads the pages and restores the position saved under a
 * per-class key, and setIndex saves each new position under that key.
 */
package eye.client.service.wizard;

import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.swing.EyeWorker;
import eye.util.MemoryUtil;
import eye.util.StringUtil;

public abstract class SmokeTestBase extends WizardBase {

	public SmokeTestBase(){
		setGlobalService(true);
	}
	/**
	 * If the service is ready, the dialog opens at once; otherwise a background worker readies the
	 * service and opens the dialog in done().
	 */
	public static void launch(final Class<? extends SmokeTestBase> clazz) {
		if (ServiceUtil.isReady(clazz)) {
			ServiceUtil.requireService(clazz).openDialog();
		} else {
			new EyeWorker() {

				@Override
				protected void doInBackground() {
					ServiceUtil.requireService(clazz).ready(); 
				}

				@Override
				protected void done() {
					ServiceUtil.requireService(clazz).openDialog();
				}
				
			}.execute();
		}
	}
	
	protected String getIndexKey() {
		// For UISmokeTestService the key is UISmokeTestServiceIndex.
		return getClass().getSimpleName() + "Index";
	}
	
	abstract protected String getSourceUrl();
	
	@Override
	protected void init() {
		super.init();
		sourceUrl = getSourceUrl();
		String htmlUrl = getHtmlUrlFromSource(sourceUrl);
		setupData(htmlUrl);
		
		
		String currentIndex = getSystemKey(getIndexKey());
		if (StringUtil.hasContent(currentIndex)) {
			index = Integer.parseInt(currentIndex);
		}

		
		// A saved position outside 1 to size-1 restarts at 0; for example, 7 with five pages
		// restarts at 0.
		if (index >= data.size() || index <= 0) {
			ServiceEnv.report("Starting Smoketest over again");
			index = 0;
		}

		MemoryUtil.addMemoryMonitor(5 * 60 * 1000);
	}
	@Override
	protected void setIndex(int index) {
		super.setIndex(index);
		setSystemKey(getIndexKey(), index + "");
	}

}
