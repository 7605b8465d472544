/*
 * Marks itself global when constructed and is looked up through requireService by its own class,
 * not as a general position service.
 */
package eye.vodel.service;

import eye.service.ServiceUtil;
import eye.service.stock.PositionService;

public class MockPositionService extends PositionService {

	public MockPositionService() {
		setGlobalService(true);
	}

	public static MockPositionService get() {
		return ServiceUtil.requireService(MockPositionService.class);
	}

}
