/*
 * Lists the autosaved versions of the current editor page and restores one when the user picks it.
 * The autosave model is added to the page the first time and has its widget cleared on later
 * opens. It is then refilled and rendered as a tree. Picking an autosave node loads the saved
 * record, ties it to the current account and then rebuilds the page from it. A stopwatch reports
 * the time taken by each setup stage.
 */
package eye.swing.stock;

import eye.client.service.stock.EqClientAuthService;
import eye.page.stock.EditorPage;
import eye.page.stock.HasAccountPage;
import eye.swing.EyeDialog;
import eye.swing.Sizes;
import eye.swing.SwingRenderingService;
import eye.swing.common.screen.controltree.ControlTreeView;
import eye.transfer.EyeRecord;
import eye.util.StopWatch;
import eye.vodel.common.AutosaveVodel;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.term.PageSummaryVodel;

import java.util.ArrayList;

import javax.swing.JComponent;

/**
 *
 * Show the autosaved results, to allow a restore from autosave.
 */

public class TableCompareDialog extends EyeDialog {

	@Override
	protected JComponent createContent() {

		StopWatch watch = new StopWatch("autosave", false);
		watch.report("start");
		EditorPage<PageSummaryVodel> page = (EditorPage) Env.getPage();
		// The first open adds the autosave model to the page, and later opens clear its widget so
		// renderVodel builds a new one.
		if (page.autosave == null) {
			page.autosave = page.add(new AutosaveVodel());
		} else {
			page.autosave.clearWidget();
		}

		setTitle("Restore from autosave");
		setBannerText("Find a previous version of your " + Env.getPage().getRecordType().label());
		setModal(false);
		watch.report("prepared");
		page.autosave.addListings();

		watch.report("listed");
		setPreferredSize(Sizes.getDialogSize());
		ControlTreeView view = (ControlTreeView) SwingRenderingService.get()
				.renderVodel(page.autosave);

		// A new list replaces any earlier listeners, so only this restore handler reacts to node
		// actions.
		view.actionListeners = new ArrayList<ControlTreeView.ActionNodeListener>();
		view.actionListeners.add((ControlTreeView.ActionNodeListener) node -> {
			// Only autosave nodes trigger a restore; other tree nodes are ignored.
			if (node instanceof AutosaveVodel.AutosaveNode) {
				EditorPage<PageSummaryVodel> page1 = (EditorPage) Env.getPage();
				AutosaveVodel.AutosaveNode auto = (AutosaveVodel.AutosaveNode) node;
				EyeRecord r = EyeRecord.load(auto.file);
				Long curId = page1.getRecordId();
				boolean browsing = ((HasAccountPage) Env.getPage()).browsing;
				// While browsing, the restored record gets no id. Otherwise it takes the current
				// page's record id.
				if (browsing) {
					r.setId(null);
				} else {
					r.setId(curId);
				}				r.set("recordAccount", EqClientAuthService.get().myAccount.recordName);
				// The old page is killed before the new instance is made. The dialog is cancelled
				// before the reload, and the new page opens with the Editor dock.
				Env.get().killPage();
				PageVodel newPage = page1.newInstance(true);
				newPage.setRecordId(r.getId());
				newPage.recordData = r;
				newPage.setInitialDocks("Editor");
				callCancel();
				page1.reload(newPage);
			}
		});
		okButton.setText("Done");
		// Only the Done button is left; a restore happens by picking a node, not by confirming.
		cancelButton.setVisible(false);

		watch.report("ready");
		return view;
	}


	@Override
	protected boolean run() {
		return true;
	}
}
