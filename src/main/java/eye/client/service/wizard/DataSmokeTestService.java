/*
 * Smoke test that supplies the shared document its pages are loaded from.
 */
package eye.client.service.wizard;

public class DataSmokeTestService extends SmokeTestBase {

	@Override
	protected String getSourceUrl() {
		return "https://docs.google.com/document/d/1fkYAK-AhKpRRTbJnGjx9XDqelqB2YvufsR_GlXnUVV0/edit";
	}

}
