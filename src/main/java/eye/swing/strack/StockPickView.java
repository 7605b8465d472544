/*
 * Builds the stock-pick editing screen on top of the shared strack view, adding its own menus, a
 * delete button, a trading-rules dock and a save flow. Rendering runs in two phases:
 * doRenderBeforeData opens the docks, then doRenderWithData builds the chart and hides the alert
 * panel. Saving first applies any pending choice from the chart data and reports it, then
 * validates the page and asks for a name. Only after that does it hand the save to
 * StockPickDataService on a background worker.
 */
package eye.swing.strack;

import com.jidesoft.swing.JideButton;

import eye.client.yaml.StockPickDataService;
import eye.page.stock.NavService;
import eye.page.stock.PublishMenu;
import eye.page.stock.StockPickPage;
import eye.page.stock.StrackPage;
import eye.page.stock.StrackSummaryVodel;
import eye.swing.EyeButton;
import eye.swing.EyeDock;
import eye.swing.PageWorker;
import eye.swing.S;
import eye.swing.common.AbstractNameDialog;
import eye.swing.menu.EqMenuBar;
import eye.swing.menu.EyeMenu;
import eye.swing.stock.ResultsMenu;
import eye.swing.stock.StockPickEditorMenu;
import eye.transfer.EyeType;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.swing.ImageUtil;
import eye.vodel.common.graph.TimeChartVodel;
import eye.vodel.page.Env;
import eye.vodel.service.RenderingService;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

/**
 * view for Stock Pick
 *
 */
public class StockPickView extends StrackView<StockPickPage> {
	private JideButton deleteButton;
	public EyeDock tradingDock;

    /**
     * Uses stock-pick menus in place of the base class menus and does not call super, so the base
     * file, results and editor menus are not added.
     */
    public void addMenuBarItems(EqMenuBar menuBar) {
        fileMenu = new StockPickFileMenu(this);
        menuBar.add(fileMenu);

        resultMenu = new ResultsMenu(this, EyeType.stockPick);
        menuBar.add(resultMenu);

        EyeMenu insert = new StockPickEditorMenu(this);
        menuBar.add(insert);

        menuBar.add(new PublishMenu());
    }

    /**
     * make choices and return the text describing them.
     * @param i
     * @return
     */
    public String applyChoices(int i) {
		// Fails with a UserException when the chart has no source table yet, since the choice
		// descriptions come from that table.
		TimeChartVodel chart = vodel.viewGraph;
		if (chart.getSource() == null
				|| chart.getSource().getTable() == null)
			throw new UserException("You have not recieived the data needed to resolve the choices in your trading model", true);

    		// Choice i is described by table column i+1, so applyChoices(0) reads the description
    		// of column 1 before the chart applies that choice.
    		String desc = chart.getSource().getTable().getColumnDescription(i+1);
    		chart.applyChoices(i);
    		return desc;
    }

    public String getTicker() {
		// Assumes the current page is a StrackPage whose summary is a StrackSummaryVodel; any
		// other page fails the cast.
		StrackPage page = (StrackPage) Env.getPage();
		return ((StrackSummaryVodel) page.summary).sec.tickerName.getValue();

    }


    @Deprecated
	public void savePage() {
		AbstractNameDialog dialog = new AbstractNameDialog("Save as new Trading Model?", "Per Ticker: " + getTicker()) {
			@Override
			protected boolean run() {
				String label = name.getText();
				// A blank name returns false and saves nothing.
				if (StringUtil.isEmpty(label))
					return false;
				((StrackSummaryVodel) vodel.summary ).labelBox.setValue(label, false);
				Env.getPage().setLabel(label);

				NavService.get().needsUpdate = true;
				saveBody();
				return true;
			}
		};
		dialog.display();
    }


	protected JideButton createDeleteButton() {
		deleteButton  = new JideButton(new AbstractAction()  {
			public void actionPerformed(ActionEvent e) {
				deletePage();
			}
		});
		// Loads the delete icon scaled to 20 by 20 pixels.
		ImageIcon refreshIcon = ImageUtil.getScaledIcon("delete-icon.png", 20,20);
		deleteButton.setToolTipText("Delete Stock Pick");
		deleteButton.setIcon(refreshIcon);
		return deleteButton;
	}

    @Override
	protected EyeButton createSaveButton() {
		// This view has no save button, which is why saveBody checks saveButton for null.
		return null;
	}


	protected void doRenderBeforeData() {
		super.doRenderBeforeData();
		// Adds the trading-rules dock after the buy, sell and results docks that super creates.
		tradingDock = S.docker.north("Trading Rules", "tradingModel");
    }



	protected void doRenderWithData() {
		super.doRenderWithData();

    	// The chart can only be built here, once data exists, because initChart renders
    	// vodel.viewGraph.
    	initChart();
        S.docker.alertPanel.hideAlert();
    }

    @Deprecated
    protected void saveBody() {
		// When the model has a choice, the first choice is applied and shown to the user as an
		// HTML report before saving goes on.
		if (vodel.hasChoice) {
			String desc = applyChoices(0);
			desc =  "<HTML> <h4> We will use the choices below to save your stock pick. <hr/> </h4>" +
						desc + "</HTML>";
			RenderingService.get().report(desc);
		}

		// Validation, the name dialog and the save run only when S.setEditor(null) returns true.
		if (S.setEditor(null)) {
			vodel.validate();
			showNameDialog(() -> {
				// Disables any save button so that a second save cannot start while this one is
				// running.
				if (this.saveButton != null)
					this.saveButton.setEnabled(false);

				// save the stock pick as a trading model in the background
				new PageWorker() {
					protected void doInBackground() {
						StockPickDataService service = (StockPickDataService) Env.getDataService();
						service.saveToTradingModel();
					};
				}; });
		}
	}
}
