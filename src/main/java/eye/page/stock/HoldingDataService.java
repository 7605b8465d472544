/*
 * Editor data service whose delete removes nothing and only reports that the user must contact
 * support.
 */
package eye.page.stock;

import eye.vodel.service.RenderingService;

public class HoldingDataService extends EditorDataService {

	@Override
	public void delete() {
		RenderingService.get().report("Currently, you must email support at support@helpdesk.example to delete an account");
		
	}
}
