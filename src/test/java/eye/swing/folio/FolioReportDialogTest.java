package eye.swing.folio;

import static eye.swing.UserActions.await;
import static eye.swing.UserActions.awaitHome;
import static eye.swing.UserActions.clipboard;
import static eye.swing.UserActions.click;
import static eye.swing.UserActions.start;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.client.connection.ClientConnectionService;
import eye.page.folio.PortfolioPage;
import eye.page.stock.NavService;
import eye.service.integration.BrokerageService;
import eye.service.integration.SimBrokerageService;
import eye.vodel.page.Env;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Portfolio Analysis > Create Multi-Portfolio Report > OK on two simulator portfolios; the report the server
 * makes (its url is on the clipboard where no browser can be launched) lists both and the default benchmarks.
 */
class FolioReportDialogTest {

	@Test
	void reportsOnBothPortfoliosAndTheBenchmarks() throws Exception {
		start("--login=prof:prof");
		awaitHome();
		// the Simulator chosen in Account Settings, two portfolios created in its dialog
		SimBrokerageService sim = BrokerageService.configure(SimBrokerageService.class);
		// The first portfolio is only created. Loading the second makes it the current one.
		ClientConnectionService.get().get("PortfolioWorld/create", "label", "Growth A");
		sim.loadPortfolio(ClientConnectionService.get().get("PortfolioWorld/create", "label", "Value B"));
		// Emptied first, so an old report address cannot satisfy the wait below.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(""), null);

		// what Welcome > Portfolio Analysis does
		SwingUtilities.invokeAndWait(() -> NavService.get().goForward(new PortfolioPage(BrokerageService.get().getPortName())));
		await(() -> Env.getPage() instanceof PortfolioPage);
		click("Create Multi-Portfolio Report");
		// The OK of the dialog the previous click opens; click waits until it shows.
		click("OK");

		// String.valueOf turns a null clipboard into "null", so polling does not throw.
		await(() -> String.valueOf(clipboard()).contains("/report/"));
		// Fetched without sign-in parameters.
		String report = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(clipboard())).build(),
				HttpResponse.BodyHandlers.ofString()).body();
		// Both portfolios and the two default benchmarks must appear by name.
		for (String row : new String[] { "Growth A", "Value B", "SPDR S&P 500", "Vanguard Russell 2000" }) {
			assertTrue(report.contains(row), row + " in " + report);
		}
	}
}
