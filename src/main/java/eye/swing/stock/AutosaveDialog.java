/*
 * Non-modal dialog that lists autosaved versions of the current editor page's record in a control
 * tree. Choosing an autosave node loads that record into a fresh instance of the page, closes the
 * dialog and reloads the page with it. The autosave vodel is added to the page on first use; on
 * later opens its old widget is cleared before it is rendered again.
 */
package eye.swing.stock;

import eye.client.service.stock.EqClientAuthService;
import eye.page.stock.EditorPage;
import eye.page.stock.HasAccountPage;
import eye.page.stock.PickFilterPage;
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

public class AutosaveDialog extends EyeDialog {

	@Override
	protected JComponent createContent() {
		// Reports timings for each setup stage: prepared, listed and ready.
		StopWatch watch = new StopWatch("autosave", false);
		watch.report("start");
		final EditorPage<PageSummaryVodel> page = (EditorPage<PageSummaryVodel>) Env.getPage();
		if (page.autosave == null) {
			page.autosave = page.add(new AutosaveVodel());
		}
		else {
			page.autosave.clearWidget();
		}
		setTitle("Restore from autosave");
		setBannerText("Find a previous version of your " + Env.getPage().getRecordType().label());
		setModal(false);
		watch.report("prepared");
		page.autosave.addListings();
		watch.report("listed");
		
		setPreferredSize(Sizes.getDialogSize());
		
		ControlTreeView view = (ControlTreeView) SwingRenderingService.get().renderVodel(page.autosave);
		view.actionListeners = new ArrayList<>();
		// Only autosave nodes react; other tree nodes are ignored.
		view.actionListeners.add((ControlTreeView.ActionNodeListener)(node)->{
			if (node instanceof AutosaveVodel.AutosaveNode) {

				EditorPage<PageSummaryVodel> page1 = (EditorPage<PageSummaryVodel>) Env.getPage();
				AutosaveVodel.AutosaveNode auto = (AutosaveVodel.AutosaveNode) node;
				EyeRecord r = EyeRecord.load(auto.file);
				Long curId = page1.getRecordId();
				
				boolean browsing = ((HasAccountPage)Env.getPage()).browsing;
				
				// While browsing, the id is cleared, so a later save creates a new record.
				// Otherwise the current id is restored, so saving overwrites this record.
				if (browsing) {
					r.setId(null);  // clear id so this will get forked if saved
				}
				else {
					r.setId(curId); // put back id in case this is a real save
				}
				PageVodel newPage = page1.newInstance(true);
				newPage.setRecordId(r.getId());
				newPage.recordData = r;
				// Pick-filter pages reopen with the Editor dock shown.
				if (newPage instanceof PickFilterPage) {
					newPage.setInitialDocks("Editor");
				} 
				r.set("recordAccount", EqClientAuthService.get().myAccount.recordName);
				// The dialog is closed before the page reloads.
				callCancel();
				page1.reload(newPage);
			} });
		
		okButton.setText("Done");
		// The dialog offers a single Done button, and run always returns true.
		cancelButton.setVisible(false);
		watch.report("ready");
		return view;
	}

	@Override
	protected boolean run() {
		return true;
	}
}
