/*
 * Supplies the client's service status by fetching a status record from the server's
 * AdminControl/getStatusRecord endpoint through the client connection service; get returns the
 * registered instance and requires that it exists.
 */
package eye.client.service;

import eye.client.connection.ClientConnectionService;
import eye.service.ServiceUtil;
import eye.service.StatusService;
import eye.transfer.EyeRecord;

public class ClientStatusService extends StatusService {
	public static ClientStatusService get() {
		return ServiceUtil.requireService(ClientStatusService.class);
	}

	@Override
	protected EyeRecord getServiceStatus() {
		return ClientConnectionService.get().get("AdminControl/getStatusRecord");
	}
}
