/*
 * Customises the homework pick-filter screen, with behaviour that depends on whether the current
 * user is a student. Students get a reset item instead of delete and no save button, and they can
 * lose the trading-rules dock. Rendering first drops the results dock. refreshResults then updates
 * either the backtest view built in createScaffold or the page view. A walkthrough document link
 * found in the summary description is opened later through a LazyAction. Killing the view cancels
 * any walkthrough wizard.
 */
package eye.swing.school;

import eye.client.service.wizard.WalkthroughService;
import eye.page.stock.PickFilterSummaryVodel;
import eye.service.ServiceEnv;
import eye.swing.EyeButton;
import eye.swing.EyeDock;
import eye.swing.EyeGlobalEventListener;
import eye.swing.LazyAction;
import eye.swing.SwingRenderingService;
import eye.swing.menu.EyeMenuItem;
import eye.swing.pick.PickFilterView;
import eye.swing.stock.EyeFileMenu;
import eye.swing.strack.EyeToolBar;
import eye.transfer.HttpConnectionService;
import eye.util.swing.BrowserUtil;
import eye.vodel.page.Env;
import eye.vodel.school.HomeworkFilterPage;
import eye.vodel.school.HomeworkSummaryVodel;

import java.awt.Component;
import java.awt.event.ActionEvent;

public class HomeworkFilterView extends PickFilterView<HomeworkFilterPage> {

	@Override
	public void createDeleteMenuItem(EyeFileMenu eyeFileMenu) {
		if (!vodel.isStudent()) {
			super.createDeleteMenuItem(eyeFileMenu);
		} else
			new EyeMenuItem("Reset Homework", eyeFileMenu) {
				@Override
				public void actionPerformed(ActionEvent event) {
					// Once the homework is submitted, a student cannot reset it, so the action
					// stops after the message.
					if (vodel.isComplete()) {
						ServiceEnv
								.report("Sorry, once you submit your homework, only your professor can reset it.");
						return;
					}

					if (SwingRenderingService.get().confirmDialog("Boo hoo",
							"Are you sure you want to  reset me?")) {
						// The static suppression flag on HttpConnectionService is raised before
						// the delete, which runs here on the Swing event thread.
						HttpConnectionService.SUPRESS_EVENT_THREAD_WARNING = true;
						Env.getDataService().delete();
					}
				}
			};
	}

	@Override
	public void customizeToolBar(EyeToolBar bookEnd) {
		bookEnd.split();
		bookEnd.add(createBacktestButton());
		if (!vodel.isStudent()) {
			bookEnd.add(createSaveButton());
		}
	}


	@SuppressWarnings("unchecked")
	@Override
	public void doKill() {		
		super.doKill();
		// Only a wizard driven by WalkthroughService is cancelled and cleared. Other wizards stay
		// open after the view is killed.
		if (EyeGlobalEventListener.getCurrentWizard() != null &&  EyeGlobalEventListener.getCurrentWizard().wizardService instanceof WalkthroughService) {
			EyeGlobalEventListener.getCurrentWizard().callCancel();
			EyeGlobalEventListener.setCurrentWizard(null);
		}
	}

	@Override
	public void refreshResults() {
		// The backtest update runs only when the backtest view exists and its dock is showing.
		// Otherwise the page view is updated, but only if a Results frame is registered.
		if (backtest.isPresent()
				&& eye.swing.S.docker.isShowing(EyeDock.Type.Backtest))
			backtest.backtestUpdate();
		else {
			EyeDock dock = (EyeDock) eye.swing.S.docker.mgr
					.getFrame("Results");
			if (dock != null) {
				getPageView().updatePage(true);
			}
		}
	}

	@Override
	protected Component createPublishButton() {
		return null;
	}

	@Override
	protected EyeButton createRefreshButton() {
		return null;
	}

	@Override
	protected void createScaffold() {
		// The cast fixes the backtest field to the homework variant that refreshResults later
		// updates.
		backtest = (HomeworkBacktestView) render(vodel.backtest);
	}

	@Override
	protected void doRenderWithData() {
		eye.swing.S.docker.removeFrame(resultDock, false);
		super.doRenderWithData();
		if (vodel.isStudent()) {
			HomeworkSummaryVodel summary = (HomeworkSummaryVodel) vodel.summary;
			// For students with hideTradingRules set, the trading dock's frame is removed after
			// the inherited rendering has created it.
			if (summary.hideTradingRules.isTrue()) {
				eye.swing.S.docker.mgr
						.removeFrame(tradingDock.getKey());

			}
		}

		final String description = ((PickFilterSummaryVodel) vodel.summary).description.getValue();
		// For example, a description containing href="<link>" gives a positive index. The
		// substring from there up to the next double quote is then the link itself.
		int walkthroughIndex = description.indexOf("https://walkthrough.docs.google.com/document/");
		if (walkthroughIndex > 0) {
			new LazyAction() {
				@Override
				public void run() {
					String url = description.substring(walkthroughIndex, description.indexOf("\"", walkthroughIndex));
					// onLoad is set before the link is clicked, so the editor frame is shown once
					// the walkthrough has loaded.
					WalkthroughService.get().onLoad = () -> eye.swing.S.docker.mgr.showFrame("Editor");
					BrowserUtil.clickOnLink(url);
				}
			};
		}
	}
}
