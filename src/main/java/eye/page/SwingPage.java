/*
 * Base page that configures its environment's services for a Swing client. conf chooses real or
 * mock rendering from mode.useUi and a real or mock connection from mode.useServer. It always
 * installs a fresh NamingService.
 */
package eye.page;

import eye.client.connection.ClientConnectionService;
import eye.service.ConnectionService;
import eye.service.MockConnectionService;
import eye.service.ServiceUtil;
import eye.swing.ColorService;
import eye.swing.SwingRenderingService;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.service.MockRenderingService;
import eye.vodel.service.naming.NamingService;

public abstract class SwingPage extends PageVodel {
    @Override
    protected void conf(Env env, Mode mode) {
        ServiceUtil.replaceService(new NamingService(), false);
        if (mode.useUi) {
            env.ensureService(SwingRenderingService.class);
            env.ensureService(ColorService.class);
        } else {
            env.ensureService(MockRenderingService.class);
        }
        // An open ConnectionService is kept as it is; a connection service for the mode is ensured
        // only when none is loaded or the loaded one is closed.
        ConnectionService loaded = env.getService(ConnectionService.class);
        boolean alreadyExists = loaded != null && !loaded.isClosed();
        if (!alreadyExists) {
            if (mode.useServer) {
                env.ensureService(ClientConnectionService.class);
            } else {
                env.ensureService(MockConnectionService.class);
            }
        }
    }

}
