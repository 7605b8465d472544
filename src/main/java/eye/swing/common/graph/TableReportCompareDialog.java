/*
 * Non-modal dialog listing earlier saved table reports to compare against the slave's current
 * report. createContent builds a TableReportCompareVodel, attaches it to the page and renders it
 * as a control tree; cleanup kills that vodel. On a PickFilterPage, clicking a compare node
 * switches its description between the saved report HTML and a table of position differences
 * against the current backtest. "Delete all" empties the report directory and closes the dialog.
 */
package eye.swing.common.graph;

import com.jidesoft.dialog.ButtonPanel;

import eye.page.stock.PickFilterPage;
import eye.service.stock.report.TableReportService;
import eye.swing.EyeButton;
import eye.swing.EyeDialog;
import eye.swing.LazyAction;
import eye.swing.Sizes;
import eye.swing.SwingRenderingService;
import eye.swing.common.screen.controltree.ControlTreeView;
import eye.transfer.EyeTable;
import eye.transfer.HtmlRepresenter;
import eye.util.FileUtil;
import eye.util.StopWatch;
import eye.util.logging.Log;
import eye.vodel.common.graph.TableReportCompareVodel;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.page.Env;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JComponent;

public class TableReportCompareDialog extends EyeDialog {

	TableReportSlave slave;
	TableReportCompareVodel vodel;

	public TableReportCompareDialog(TableReportSlave slave) {
		this.slave = slave;
	}

	@Override
	protected void addMoreButtons(ButtonPanel buttonPanel) {
		// Empties the whole report directory, then cancels the dialog.
		buttonPanel.addButton(new EyeButton("Delete all") {
			@Override
			public void actionPerformed(ActionEvent e) {
				String dir = TableReportService.get().getReportDir();
				FileUtil.ensureEmptyDir(dir);
				callCancel();
			}

		}.asRaised());
	}

	@Override
	protected void cleanup() {
		super.cleanup();
		// Errors while killing the vodel are logged, so the rest of the dialog cleanup still runs.
		if (vodel != null) {
			try {
				vodel.kill(true);
			} catch (Throwable e) {
				Log.severe(e);
			}
		}
	}

	@Override
	protected JComponent createContent() {

		StopWatch watch = new StopWatch("time report", false);
		watch.report("start");

		vodel = new TableReportCompareVodel();
		vodel.setCurrentReport(slave.report);
		int listings = vodel.addListings();
		// With no other saved report there is nothing to compare, so the message goes through a
		// LazyAction and the method returns null content before the vodel is added to the page.
		if (listings == 0) {
			new LazyAction() {
				@Override
				public void run() {
					SwingRenderingService.get().report(
							"Must save at least one other report to compare.");
				}

			};
			return null;
		}
		Env.getPage().add(vodel);
		setTitle("Compare against previous versions");
		setBannerText("Find a previous version of your " + Env.getPage().getRecordType().label());
		setModal(false);
		watch.report("prepared");
		watch.report("listed");
		setPreferredSize(new Dimension(Sizes.PAGE_WIDTH, Sizes.PAGE_HEIGHT));

		ControlTreeView view = (ControlTreeView) SwingRenderingService.get().renderVodel(vodel);
		view.actionListeners = new ArrayList<>();
		view.actionListeners.add(new ControlTreeView.ActionNodeListener() {
			@Override
			public void onAction(ControlNode node) {
				if (Env.getPage() instanceof PickFilterPage) {
					compareBacktestResults(node);
				}
			}

			protected void compareBacktestResults(ControlNode node) {
				TableReportService service = TableReportService.get();
				if (node instanceof TableReportCompareVodel.CompareNode) {
					TableReportCompareVodel.CompareNode compare = (TableReportCompareVodel.CompareNode) node;
					// showingDetails toggles each click: a click while details show puts back the
					// saved report HTML.
					if (compare.showingDetails) {
						// undo it
						String html = compare.fromFile;
						view.toolTipBox.setText(html);
						compare.setDescription(html);
						compare.showingDetails = false;
					} else {
						compare.showingDetails = true;
						String name = compare.file.getAbsolutePath();
						// Maps a saved report file to its backtest response, for example
						// ".../backtest/run1.html" becomes
						// ".../backtest/yyml/run1/response.yyml.txt"; replace changes every
						// "backtest" in the path.
						name = name.replace("backtest", "backtest/yyml").replace(".html", "/response.yyml.txt");
						File f = new File(name);
						if (f.exists()) {
							EyeTable t = service.comparePositions(service.getCurrentBacktest(), f);
							HtmlRepresenter rep = new HtmlRepresenter();
							// The ticker formatter is active while the differences table is
							// appended, and the table formatter is set again before the HTML is
							// made.
							rep.formatter = new HtmlRepresenter.TickerFormatter();
							rep.h2("Position Differences.<br> Click again to revert to report view");
							rep.append(t);
							rep.formatter = new HtmlRepresenter.EyeTableFormatter();
							String html = rep.toHtml();
							view.toolTipBox.setText(html);
							compare.setDescription(html);
						} else {
							// showingDetails stays true here, so the next click restores the saved
							// report text.
							Log.info(f + " does not exist");
						}

					}
				}

			}
		});
		// Only a "Done" button is shown, since the cancel button is hidden.
		okButton.setText("Done");
		cancelButton.setVisible(false);
		watch.report("ready");
		return view;
	}

	@Override
	protected boolean run() {
		return true;
	}
}
