/*
 * Registers a global, non-critical REST XML service that fetches the PropLookupService into
 * mornSrv when it is initialized.
 */
package eye.page.stock;

import eye.prop.EditorPropService;
import eye.prop.PropLookupService;
import eye.service.ServiceEnv;
import eye.transfer.RestXmlService;

public class QdPropService extends RestXmlService {

	EditorPropService mornSrv;

	public static QdPropService get() {
		return ServiceEnv.get().requireService(QdPropService.class);
	}

	public QdPropService() {
	}

	{ // registered as a global service
		setGlobalService(true);
	}

	@Override
	public boolean isCritical() {
		return false;
	}

	@Override
	protected void init() {
		mornSrv = PropLookupService.get();
	}

}
