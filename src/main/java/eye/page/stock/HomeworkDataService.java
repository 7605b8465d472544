/*
 * Refuses to save once the current homework page reports completion, throwing a user-facing
 * exception; otherwise it saves through the editor data service.
 */
package eye.page.stock;

import eye.transfer.EyeRecord;
import eye.util.UserException;
import eye.vodel.page.Env;
import eye.vodel.school.HomeworkFilterPage;

public class HomeworkDataService extends EditorDataService {

	@Override
	public EyeRecord doSave(EyeRecord local) {
		HomeworkFilterPage page = (HomeworkFilterPage) Env.getPage();
		if (page.isComplete()) {
			throw new UserException("Cannot save already complete homework", true);
		}
		return super.doSave(local);
	}
}
