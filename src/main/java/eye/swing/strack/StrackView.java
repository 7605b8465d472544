/*
 * Base view for strack pages that opens buy, sell and results docks before data arrives, then
 * wires summary changes to page updates once data is loaded. The results chart is created by
 * initChart, which subclasses call after data is ready, and placed in the results dock. While a
 * server call is pending, the chart is marked out of date. doNullifyFields clears the chart and
 * docks.
 */
package eye.swing.strack;

import eye.page.stock.StrackPage;
import eye.page.stock.StrackSummaryVodel;
import eye.swing.EyeDock;
import eye.swing.S;
import eye.swing.ServerWorker;
import eye.swing.Sizes;
import eye.swing.common.graph.TimeChartView;
import eye.swing.menu.EqMenuBar;
import eye.swing.menu.EyeMenu;
import eye.swing.stock.DataEditorView;
import eye.swing.stock.EditorMenu;
import eye.swing.stock.EyeFileMenu;
import eye.swing.stock.ResultsMenu;
import eye.transfer.EyeType;
import eye.vodel.event.ValueChangeEvent;

import java.awt.Dimension;

/**
 * Base class for views of strack pages, with buy and sell docks and a results chart.
 */
public class StrackView<GPage extends StrackPage> extends DataEditorView<GPage> {

	public EyeDock buyDock;
	public EyeDock sellDock;
	protected TimeChartView chart;

	/**
	 * Subclasses may want to customize these items
	 */
	public void addMenuBarItems(EqMenuBar menuBar) {
		// Subclasses that override this and skip super also skip whatever DataEditorView adds.
		fileMenu = new EyeFileMenu(this, EyeType.tradingModel);
		menuBar.add(fileMenu);

		resultMenu = new ResultsMenu(this, EyeType.tradingModel);
		menuBar.add(resultMenu);

		EyeMenu insertMenu = new EditorMenu(this);
		menuBar.add(insertMenu);

		super.addMenuBarItems(menuBar);
	}


	@Override
	public void doWaitingForServer(ServerWorker worker) {
		// The chart may not exist yet, because it is built only in initChart.
		if (chart != null)
			chart.setOutOfDate(true);
		super.doWaitingForServer(worker);
	}

	@Override
	protected void doNullifyFields() {
		super.doNullifyFields();
		chart = null;
		buyDock = null;
		sellDock = null;
	}




	protected void doRenderBeforeData() {
		super.doRenderBeforeData();
		buyDock = S.docker.north("Buy", "lib/images/cashIn.png");
		sellDock = S.docker.north("Sell", "lib/images/cashOut.png");
		String graphIconUrl = "lib/images/chart210.png";
		resultDock =S.docker.south("Results", graphIconUrl, createLoadingLabel());

		// The results dock gets a quarter of the frame height, e.g. 200 pixels for an 800-pixel
		// frame, at the page's standard width.
		int newHeight = (int) (S.frame.getHeight() * .25);
		resultDock.setDockedHeight(newHeight);
		resultDock.setPreferredSize(new Dimension(Sizes.PAGE_WIDTH, newHeight));
	}

	protected void doRenderWithData() {
		super.doRenderWithData();

		// update when the security, alternative or benchmarks change
		StrackSummaryVodel summary = (StrackSummaryVodel) vodel.summary;
		// Change handlers are attached only when the security is editable, and null entries among
		// sec, alternative and benchmarks are skipped.
		if (!summary.sec.isReadOnly())
			for (ValueChangeEvent.HasValueChangeHandlers renderer:
			new ValueChangeEvent.HasValueChangeHandlers[] {summary.sec, summary.alternative, summary.benchmarks}){
				if (renderer != null)
					renderer.addValueChangeHandler(e -> {
						// Only user edits trigger S.root.maybeUpdate, so changes made by code do
						// not cause an update loop.
						if (e.userInput)
							S.root.maybeUpdate();
					});

			}
	}


	protected void initChart() {
		// results
		chart = (TimeChartView) renderChild(vodel.viewGraph);
		// The chart must already be rendered before it replaces the loading label in the results
		// dock and serves screenshots.
		assert chart.vodel.isRendered();
		resultDock.setContentPane(chart);
		resultDock.setScreenshot(() -> chart.configureForScreenshot());

        maybeShowResults(resultDock);
	}




	/**
	 * Key actions do nothing in strack views.
	 */
	@Override
	protected void onActionKey(int keyCode) {

	}

	@Override
	protected void setOutOfDate(boolean needsRefresh) {
		// Does nothing until initChart has created the chart.
		if (chart != null)
			chart.setOutOfDate(needsRefresh);
	}




}
