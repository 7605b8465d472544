/*
 * Shared base for report dialogs that gather portfolio references, benchmarks, custom fields and
 * check-box options into one content panel. They then ask the server to build a summary report and
 * open the returned address in a browser. Subclasses fill refs and call the panel helpers while
 * building their content. run sends every collected ref, while the test button sends one picked at
 * random; both go through launchReport, which saves account data and requests the report on a
 * background worker.
 */
package eye.swing.folio;

import com.jidesoft.dialog.ButtonPanel;

import eye.client.yaml.HasAccountDataService;
import eye.page.folio.FolioReportVodel;
import eye.page.stock.EyeRef;
import eye.service.ConnectionService;
import eye.service.ServiceEnv;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.EyeDialog;
import eye.swing.EyeWorker;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.swing.common.RefListView;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeRecord;
import eye.util.UserException;
import eye.util.swing.BrowserUtil;
import eye.util.swing.EyeLabel;
import eye.vodel.Vodel;
import eye.vodel.common.CheckBoxVodel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

import net.miginfocom.layout.CC;

import org.apache.commons.lang3.RandomUtils;

/**
 * Common features of a Custom TableReport dialog
 * 
 * Populated with benchmarks, custom fields and options.
 */

public abstract class AbstractReportDialog<F extends FolioReportVodel> extends EyeDialog {
	protected F vodel;
	/**
	 * Portfolio refs the report runs on; a subclass must fill this before the test button or run
	 * is used, because both read it.
	 */
	protected ArrayList<EyeRef> refs;
	protected MigPanel content;

	public AbstractReportDialog(F vodel) {
		this.vodel = vodel;
		content = new MigPanel(MigPanel.layoutLC().minHeight("400").minWidth("700"));
		content.setUI(ColorService.editorUI.copy());
	}

	@Override
	public ButtonPanel createButtonPanel() {

		ButtonPanel panel = super.createButtonPanel();

		EyeButton test = new EyeButton("Test Sample Row") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// An empty list would make refs.get fail, so that case becomes a message to the
				// user first.
				int size = refs.size();

				if (size == 0) {
					throw new UserException(
							"Tests running your report on a single Portfolio. You must have at least one portfolio in your selection to test reports ",
							true);
				}

				ArrayList<EyeRef> single = new ArrayList();
				// The upper bound is exclusive, so the index falls in 0 to size-1; for example, a
				// size of 3 gives 0, 1 or 2.
				single.add(refs.get(RandomUtils.nextInt(0, size)));
				// Replaces the model's folio selection with the single ref; run sets it back to
				// the full list.
				AbstractReportDialog.this.vodel.folios.setValue(single, true);
				ServiceEnv.report("<HTML> Creating a sample report using only "
						+ single.get(0).recordLabel
						+ ". When the report is available we will launch in it your browser window.");
				launchReport();

			}
		};

		addAffirmButton(test);
		return panel;
	}

	public <W extends JComponent> W ensureWidget(Vodel vodel) {
		return SwingRenderingService.get().ensureWidget(vodel);
	}

	/**
	 * Renders the benchmarks field of the vodel in a bordered scroll panel.
	 */
	protected void createBenchmarkPanel() {
		content.add(
				createBorderScrollPanel((EyePanel) ensureWidget(vodel.benchmarks), "Benchmarks"),
				new CC().minHeight("150").width("200:50%:800"));
	}

	protected JComponent createCustomRefs() {
		RefListView custom = (RefListView) ensureWidget(vodel.customFields);
		custom.setUI(ColorService.editorUI.copy());

		EyePanel wrapper = new EyePanel(new JScrollPane(custom), "Custom Fields");

		wrapper.add(new EyeLabel(
				"<HTML><i>Add Formulas with plotted fields to include them in your report",
				Styles.Fonts.instructions), "South");

		content.add(wrapper, new CC().minHeight("150").width("200:50%:800"));
		return wrapper;
	}

	protected JComponent createOptionPanel() {
		// option panel
		MigPanel optionPanel = new MigPanel(MigPanel.layoutLC().minHeight("100").minWidth("400"));
		optionPanel.setBackground(Color.white);
		final List<CheckBoxVodel> options = vodel.folioOptions;
		for (int i = 0; i < options.size(); i++) {
			CC current = new CC();
			// Starts a new line before options 0, 3, 6 and so on, which gives three options per
			// row.
			if (i % 3 == 0) {
				current.newline();
			}

			optionPanel.add(ensureWidget(options.get(i)), current);
		}
		content.add(createBorderScrollPanel(optionPanel, "Options"),
				new CC().dockSouth().minHeight("120").minWidth("500"));
		return optionPanel;
	}

	protected void launchReport() {
		EyeRecord record = HasAccountDataService.get().createUpdateRecord();
		// The record carries this client's server address, and course-report metadata is appended
		// when present.
		record.set("strategy", null);
		record.set("equities-lab-client-url", ConnectionService.get().getAddress());

		if (vodel.reportMetadata != null) {
			record.add(vodel.reportMetadata);
		}

		new EyeWorker() {
			String url;

			@Override
			protected void doInBackground() {
				// Account data is saved before the report request, both on the worker thread; done
				// then opens the url taken from the server's reply.
				HasAccountDataService.get().doSave(record);

				EyeRecord result = ConnectionService.get().put(
						"PortfolioWorld/createSummaryReport", record, null);

				url = result.require("url");
			}

			protected void done() {
				BrowserUtil.launch(url);
			}
		}.execute();
	}

	@Override
	protected boolean run() {
		// The real run covers the whole ref list and always lets the dialog close by returning
		// true.
		vodel.folios.setValue(refs, true);
		ServiceEnv
				.report("<HTML> Generating reports can take a while. When the report is available, it will be launched in your browser window.");
		launchReport();

		return true;
	}

}
