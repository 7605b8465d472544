/*
 * Report dialog whose portfolio list comes from the brokerage service and can be trimmed by
 * removing entries from a list widget, plus a button that tests the report on the portfolio page
 * now shown. open loads refs in the background and only then displays the dialog, because
 * createContent and updateCurrent read refs.
 */
package eye.swing.folio;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.list.StyledListCellRenderer;

import eye.page.folio.FolioReportVodel;
import eye.page.stock.EyeRef;
import eye.page.stock.HasAccountPage;
import eye.service.ServiceEnv;
import eye.service.integration.SimBrokerageService;
import eye.swing.EyeButton;
import eye.swing.PageWorker;
import eye.swing.SwingRenderingService;
import eye.swing.common.EyeList;
import eye.swing.widget.EyePanel;
import eye.vodel.page.Env;
import eye.vodel.service.RenderingService;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

import net.miginfocom.layout.CC;

/**
 * Report generator that can also run on the current portfolio page.
 */

public class FolioReportDialog extends AbstractReportDialog<FolioReportVodel> {

	private EyeList listWidget;

	public FolioReportDialog(FolioReportVodel vodel) {
		super(vodel);
	}

	@Override
	public ButtonPanel createButtonPanel() {

		ButtonPanel panel = super.createButtonPanel();

		EyeButton current = new EyeButton("Test Current Portfolio") {
			@Override
			public void actionPerformed(ActionEvent e) {
				ArrayList<EyeRef> single = new ArrayList();
				// The current page must be a page with an account; any other page makes this cast
				// throw.
				single.add(new EyeRef((HasAccountPage) Env.getPage()));
				FolioReportDialog.this.vodel.folios.setValue(single, true);
				ServiceEnv.report("<HTML> Creating a sample report using only "
						+ single.get(0).recordLabel
						+ ". When the report is available we will launch in it your browser window.");
				launchReport();
			}
		};

		addAffirmButton(current);

		return panel;
	}

	/**
	 * Loads the portfolio refs from SimBrokerageService, then displays the
	 * dialog.
	 */
	public void open() {
		new PageWorker() {

			@Override
			protected void doInBackground() {
				// Replaces refs outright, before display builds the list from it.
				refs = SimBrokerageService.get().getPortfolioData();
			}

			@Override
			protected void done() {
				FolioReportDialog.this.display();
			}
		};

	}

	public void updateCurrent() {
		// The list model is filled on the calling thread, then installed on the event thread,
		// which scrolls to the last entry at index size-1.
		DefaultListModel model = new DefaultListModel();
		for (EyeRef ref : refs) {
			model.addElement(ref);
		}
		RenderingService.runOnEventThread(() -> {
			listWidget.setModel(model);
			listWidget.setVisible(true);
			listWidget.ensureIndexIsVisible(model.getSize() - 1);
		}, false);
	}

	@Override
	protected JComponent createContent() {
		createListWidget();
		createBenchmarkPanel();
		JComponent custom = createCustomRefs();
		content.add(custom, new CC().newline().width("200:50%:800"));

		content.add(SwingRenderingService.get().ensureWidget(vodel.ensureRange()));
		createOptionPanel();
		// This must follow createListWidget, because updateCurrent sets the model on listWidget.
		updateCurrent();
		return content;
	}

	protected void createListWidget() {
		listWidget = new EyeList<EyeRef>() {
			protected void customize(StyledListCellRenderer renderer, EyeRef value, int index) {
				renderer.setText(value.recordLabel);
			};

			// Removing an entry drops it from refs and rebuilds the list, so run uses only the
			// portfolios that remain.
			protected void remove(EyeRef item) {
				FolioReportDialog.this.refs.remove(item);
				FolioReportDialog.this.updateCurrent();
			}
		};
		EyePanel wrapper = new EyePanel(new JScrollPane(listWidget), "Run Report On");
		content.add(wrapper, new CC().width("200:50%:800"));
	}
}
