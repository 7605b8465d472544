/*
 * A file menu for stock-pick documents whose "New" item opens a dialog for picking a security.
 * Choosing a ticker stores its id and runs the dialog at once. run checks the pick, clears the
 * current page record, sets the summary's security to that ticker and brings the Overview frame
 * forward.
 */
package eye.swing.strack;

import eye.page.stock.StockPickPage;
import eye.page.stock.StrackSummaryVodel;
import eye.service.stock.TickerService;
import eye.swing.EyeDialog;
import eye.swing.S;
import eye.swing.SwingRenderingService;
import eye.swing.common.TickerField;
import eye.swing.menu.EyeMenuItem;
import eye.swing.stock.EyeFileMenu;
import eye.swing.widget.EyePanel;
import eye.transfer.EyeType;
import eye.util.StringUtil;
import eye.vodel.page.Env;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

import org.jdesktop.swingx.VerticalLayout;

public class StockPickFileMenu extends EyeFileMenu {

	public StockPickFileMenu(final StockPickView pageView) {
		super(pageView, EyeType.stockPick);
	}

	@Override
	protected void createNew() {

		new EyeMenuItem("New ", StockPickFileMenu.this) {

			@Override
			public void actionPerformed(ActionEvent e) {

				EyeDialog d = new EyeDialog() {

					// Set only by the ticker field callback; it stays null until a ticker is
					// chosen, and run reports that as an error.
					String ticker;

					@Override
					protected JComponent createContent() {
						setTitle("Enter new ticker");
						cur = new EyePanel(new VerticalLayout());
						addSep("Select a new security");

						TickerField sec = new TickerField(this, false) {

							@Override
							public void addTicker(final TickerService.Ticker row) {
								// callRun makes a selection also confirm the dialog, so no
								// separate OK step is needed.
								ticker = row.getId();
								callRun();
							}
						};

						cur.add(sec);

						return cur;
					}

					@Override
					protected boolean run() {

						String secText = ticker;

						// Both failures report a message and return false instead of changing the
						// page.
						if (StringUtil.isEmpty(secText)) {
							SwingRenderingService.get().report(
									"You must provide a new security");
							return false;
						}

						TickerService.Ticker row = TickerService.get().getTickerBySymbol(
								secText);

						if (row == null) {
							SwingRenderingService.get().report(
									secText + " is not a known ticker");
							return false;
						}

						// now select the summary tab and update

						StockPickPage page = (StockPickPage) Env.getPage();
						// The record is cleared before the ticker id is set with the true flag, so
						// the new security starts from an empty record.
						page.clearRecord();
						((StrackSummaryVodel)page.summary).sec.tickerId.setValue(secText, true);

						S.docker.showFrame("Overview");
						return true;
					}
				};
				d.display();

			}

		};

	}

}
