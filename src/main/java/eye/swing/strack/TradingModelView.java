package eye.swing.strack;

import eye.page.stock.TradingModelPage;
import eye.swing.EyeWorker;

public class TradingModelView extends StrackView<TradingModelPage> {

	/**
	 * run the first update in the background if the page is valid, then show the chart.
	 */
	@Override
	protected void doRenderWithData() {
		super.doRenderWithData();
		new EyeWorker() {
			protected void doInBackground() {
				// The first update runs only when validate() returns null.
				if (vodel.validate() == null)
					vodel.doFirstUpdate(realWorker);
			}
			protected void done() {
				initChart();
			}
			// The chart is still shown when the background work fails.
			protected void handleThrowable(Throwable e) {
				super.handleThrowable(e);
				initChart();
			}
		}.execute();
	}

}
