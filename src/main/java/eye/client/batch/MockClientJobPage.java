/*
 * Builds an empty account-type page named Mock. The page switches service lookup to the client
 * environment and ensures the auth, connection, rendering and data services that a connection ping
 * needs.
 */
package eye.client.batch;

import eye.client.connection.ClientConnectionService;
import eye.client.service.stock.MockEqClientAuthService;
import eye.service.ServiceUtil;
import eye.transfer.EyeType;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.service.MockDataService;
import eye.vodel.service.MockRenderingService;

/** Test page using a client connection for ping tests */
public class MockClientJobPage extends PageVodel {

   @Override
   protected void createVodel() {}


   public MockClientJobPage() {
      super();
      setName("Mock");
      // This is a side effect of construction, so it is already in force when the job later calls
      // run() on the page.
      ServiceUtil.setUseClientEnv(true);
   }

   @Override
   public EyeType getRecordType() {
      return EyeType.account;
   }

   /** client connection must start FIRST for a ping */
   @Override
   protected void conf(Env env, Mode mode) {
      env.ensureService(MockEqClientAuthService.class);
      env.ensureService(ClientConnectionService.class);
      env.ensureService(MockRenderingService.class);
      env.ensureService(MockDataService.class);
   }

}
