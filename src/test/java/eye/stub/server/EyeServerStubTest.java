package eye.stub.server;

import static eye.swing.UserActions.port;
import static eye.swing.UserActions.startServer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import eye.client.batch.MockClientJobPage;
import eye.client.connection.ClientConnectionService;
import eye.client.service.stock.MockEqClientAuthService;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.HttpConnectionService;
import eye.util.logging.LogConfig;

/** One save-load-list round trip through the client's own connection to the server stand-in on loopback. */
class EyeServerStubTest {

	@Test
	void savesLoadsAndListsARecord() throws Exception {
		EyeServerStub stub = startServer(null);
		try {
			LogConfig.standardSetup("./test-result/log"); // as the batch runner sets up its logs
			// Set before the job page runs, since the run opens the connection.
			ClientConnectionService.PLAY_URL = "http://127.0.0.1:" + port + "/";
			MockEqClientAuthService.PASSWORD_OVERRIDE = "robot"; // the batch account eq_robot
			new MockClientJobPage().run();
			HttpConnectionService connection = HttpConnectionService.get();

			EyeRecord screener = new EyeRecord();
			screener.setType("pickFilter");
			screener.setLabel("Round Trip");
			screener.set("filter-text", "Close > 10");
			// The id comes from the record the save returns, not from the one sent.
			long id = connection.put("PickFilterControl/save", screener, new HashMap<>()).getId();

			EyeRecord loaded = connection.get("PickFilterControl/load", "id", id);
			assertEquals("Round Trip", loaded.getLabel());
			assertEquals("Close > 10", loaded.get("filter-text"));

			EyeTable home = connection.get("AccountControl/getHome").require("home");
			boolean listed = false;
			for (int i = 0; i < home.getRowCount(); i++)
				listed |= Long.valueOf(id).equals(home.getValueAt(i, "id"));
			assertTrue(listed, "getHome lists the saved record");
		} finally {
			// In finally, so the stub stops and frees its port even when an assertion fails.
			stub.stop();
		}
	}
}
