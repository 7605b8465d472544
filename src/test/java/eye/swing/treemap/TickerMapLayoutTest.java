/*
 * Checks the tree-map layout with six tickers. The test adds a ticker table and a results table.
 * It serves the ticker table from a mock connection service. It then shows a PickMapView, sized by
 * MarketCap, in a 640 by 480 frame. After that it waits on the model's layout worker. Last, it
 * checks that every cell's area matches its share of the total size, stays inside the map,
 * overlaps no other cell, and that all the cells together fill the map.
 */
package eye.swing.treemap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltevex.treemap.TickerMapAlgorithmWithSizeAdjust;
import com.jidesoft.treemap.AbstractTreeMapNode;

import eye.page.stock.LoginPage;
import eye.page.stock.PickMapVodel;
import eye.service.MockConnectionService;
import eye.service.ServiceUtil;
import eye.service.stock.TickerService;
import eye.swing.pick.PickMapView;
import eye.swing.widget.EyePanel;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** A ticker list laid out by the algorithm TickerMapView gives its tree map: the cells tile the map in proportion to their sizes. */
class TickerMapLayoutTest {

	@Test
	void cellsTileTheMapInProportionToTheirSizes() throws Exception {
		LoginPage page = new LoginPage(); // the client's services and look and feel
		page.run();
		EyeTable tickers = new EyeTable("tickers");
		tickers.addColumns("TickerId:String, Company:String, BeginDate:DateOnly, EndDate:DateOnly, Symbol:String, Exchange:String, Sector:String, Industry:String, Country:String, Description:String");
		EyeTable results = new EyeTable("results");
		results.addColumns("TickerId:String, Ticker:String, score:Float, MarketCap:Float");
		// The caps add up to 100. If the cell sizes follow MarketCap, the T0 cell should take
		// 50/100 of the map's area and the T5 cell 1/100.
		double[] caps = { 50, 30, 10, 7, 2, 1 };
		for (int i = 0; i < caps.length; i++) {
			// Each results row reuses the TickerId of the ticker row added with it, and its score
			// is its index i.
			tickers.addRow("s-T" + i + "-20060203", "Company " + i, null, null, "T" + i, "NYSE", "Tech", "Software", "USA", "");
			results.addRow("s-T" + i + "-20060203", "T" + i, (double) i, caps[i]);
		}
		EyeRecord universe = new EyeRecord(tickers);
		universe.setName(TickerService.PATH);
		// The ticker table is stored under TickerService.PATH in the mock data of the service that
		// replaces the connection, so the vodel does not need a server.
		ServiceUtil.replaceService(new MockConnectionService(), true).mockData.put(universe);
		PickMapVodel vodel = page.add(new PickMapVodel("tickers"));
		vodel.setTable(results);

		// A one-element array lets the lambda, which runs on the event thread, hand the model back
		// to the test thread, because a captured local variable must be effectively final.
		TickerTreeMapModel[] model = new TickerTreeMapModel[1];
		SwingUtilities.invokeAndWait(() -> {
			TickerMapView<PickMapVodel> view = new PickMapView();
			view.vodel = vodel;
			view.setLayout(new BorderLayout());
			view.add(view.content = new EyePanel(view.contentLayout = new CardLayout()));
			view.createTreeMap(vodel.getSource());
			view.setupFields();
			// The cells are sized by the MarketCap column, which is set before showTree builds the
			// map.
			view.setSizeCol(vodel.findColumn("MarketCap"));
			view.showTree();
			JFrame frame = new JFrame();
			frame.add(view);
			frame.setSize(640, 480);
			frame.setVisible(true);
			model[0] = view.getTreeMapModel();
		});
		// the map lays itself out on a worker once it is painted
		for (int i = 0; i < 600 && model[0].getWorkerFuture() == null; i++) {
			Thread.sleep(50);
		}
		// This waits up to 30 more seconds for the layout. If the worker threw, get rethrows the
		// failure as an ExecutionException.
		model[0].getWorkerFuture().get(30, TimeUnit.SECONDS);

		assertTrue(model[0].getSettings().getAlgorithm() instanceof TickerMapAlgorithmWithSizeAdjust);
		AbstractTreeMapNode root = (AbstractTreeMapNode) model[0].getRoot();
		Rectangle2D map = root.getBounds();
		double mapArea = map.getWidth() * map.getHeight();
		// The map's bounds, grown by 1e-6 on each side, so rounding at the edges does not count as
		// sticking out.
		Rectangle2D slack = new Rectangle2D.Double(map.getX() - 1e-6, map.getY() - 1e-6, map.getWidth() + 2e-6, map.getHeight() + 2e-6);
		List<Rectangle2D> cells = new ArrayList<Rectangle2D>();
		double cellAreas = 0;
		for (Object child : root.getChildren()) {
			AbstractTreeMapNode cell = (AbstractTreeMapNode) child;
			Rectangle2D r = cell.getBounds();
			// The cell's share of the root size must equal its share of the map's area. For
			// example, a size of 30 out of 100 needs 0.3 of the area.
			assertEquals(cell.getSize() / root.getSize(), r.getWidth() * r.getHeight() / mapArea, 1e-9, cell + " is out of proportion");
			assertTrue(slack.contains(r), cell + " sticks out of the map");
			for (Rectangle2D other : cells) {
				Rectangle2D overlap = r.createIntersection(other);
				// Cells that touch share an edge, so their intersection has no area. Only overlaps
				// of at least 1e-6 fail the check.
				assertTrue(overlap.isEmpty() || overlap.getWidth() * overlap.getHeight() < 1e-6, cell + " overlaps another cell");
			}
			cells.add(r);
			cellAreas += r.getWidth() * r.getHeight();
		}
		// inside the map, apart from each other and as large as it together: the cells cover it
		assertEquals(mapArea, cellAreas, 1e-6);
	}
}
