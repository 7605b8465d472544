package eye.swing.stock;

import static eye.swing.UserActions.await;
import static eye.swing.UserActions.awaitHome;
import static eye.swing.UserActions.dialog;
import static eye.swing.UserActions.start;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.page.stock.NavService;
import eye.page.stock.PickFilterPage;
import eye.swing.EyeDialog;
import eye.swing.S;
import eye.transfer.EyeType;
import eye.vodel.page.Env;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** Job 35: Publish > Create Report on a screener fills a template, served here, and writes an image of each dock
 * the template names, under the dock's name. Needs a display (xvfb-run). */
class EditorPublisherTest {

	@Test
	void createReportWritesAnImageOfEachDockUnderItsName(@TempDir File dir) throws Exception {
		HttpServer templates = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		templates.createContext("/screener", exchange -> {
			byte[] body = "<html><body>${Editor} ${Results}</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		templates.start();

		start("--login=demo:demo");
		awaitHome();
		SwingUtilities.invokeAndWait(() -> NavService.get().goForward(NavService.get().getLoadNode("Low PE", EyeType.pickFilter)));
		await(() -> Env.getPage() instanceof PickFilterPage && S.docker != null && S.docker.isReady()
				&& S.docker.mgr.getFrame("Results Breakdown") != null);

		// Publish > Create Report, then the dialog filled in and OK
		SwingUtilities.invokeLater(() -> ((HasAccountView<?>) S.root).createExporter().init());
		EyeDialog dialog = dialog(EyeDialog.class);
		SwingUtilities.invokeAndWait(() -> {
			List<JTextField> fields = textFields(dialog, new ArrayList<>());
			fields.get(0).setText(dir.getPath());
			fields.get(1).setText("http://127.0.0.1:" + templates.getAddress().getPort() + "/screener");
			dialog.callRun();
		});

		List<String> expected = List.of("index.html", "Editor.png", "Results.png");
		await(() -> List.of(dir.list()).containsAll(expected));
		assertTrue(Files.readString(new File(dir, "index.html").toPath()).contains("src=\"Results.png\""));
	}

	private static List<JTextField> textFields(Container c, List<JTextField> fields) {
		for (Component k : c.getComponents()) {
			if (k instanceof JTextField)
				fields.add((JTextField) k);
			else if (k instanceof Container)
				textFields((Container) k, fields);
		}
		return fields;
	}
}
