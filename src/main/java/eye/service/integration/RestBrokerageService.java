/*
 * Base for REST brokerages, which finish connecting when oAuth receives a token.
 */
package eye.service.integration;

public abstract class RestBrokerageService extends BrokerageService {

	public abstract void oAuth(String token);

}
