/*
 * Declares the record operations a page-bound data service must supply (load, doLoad, save,
 * update, delete). get returns the registered instance cast to whatever subtype the caller
 * expects, so a wrong type fails with a ClassCastException at the call site.
 */
package eye.vodel.service;

import eye.service.ServiceUtil;
import eye.transfer.EyeRecord;

/**
 * base service providing loading, saving, etc.
 * 
 * 
 */
public abstract class DataService extends PageService {

	public static String REQUEST_GRAPH = "RequestGraph";

	public static <X extends DataService> X get() {
		return (X) ServiceUtil.requireService(DataService.class);
	}

	public abstract void delete();

	public abstract void doLoad(EyeRecord recordData);

	/**
	 * Hands save to the inherited runLazy under the key "save" instead of saving at once.
	 */
	public void lazySave() {
		runLazy("save", () -> {
			save();
		});
	}

	public abstract void load(Long recordId);

	public abstract void save();

	public abstract void update();
}
