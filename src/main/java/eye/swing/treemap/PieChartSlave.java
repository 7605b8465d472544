/*
 * Builds a grid of pie charts inside a docked frame: one chart for each usable column of the
 * view's source table, plus a sector pie. update() first makes sure the sorter service is loaded
 * on a background worker. It then replaces chartPanel, adds or removes a weight-by button
 * depending on whether a "start-value" column exists, and creates Pie or WeightedPie models.
 * Finally it sizes and places them. adjustSizes sets the shared static chart widths and the column
 * count that addPie uses to wrap rows, so it has to run before any pie is added.
 */
package eye.swing.treemap;

import eye.NameInfo;
import eye.client.service.stock.TickerSorterService;
import eye.page.stock.FilterPage;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.EyeWorker;
import eye.swing.S;
import eye.swing.Sizes;
import eye.swing.common.graph.EyeChart;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeTableModel;
import eye.transfer.EyeType;
import eye.vodel.common.DoubleListVodel;
import eye.vodel.common.TickerMapVodel;
import eye.vodel.page.Env;
import eye.vodel.term.TermVodel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import net.miginfocom.layout.CC;

public class PieChartSlave extends PickMapSlave {
	private final String label;

	int curIndex;
	int columns;

	EyePanel chartPanel;
	private List<Pie> pies;

	Pie currentPie;
	WeightByButton weightBy;

	public PieChartSlave(final TickerMapView view, String label) {
		super(view, label, "chart-pie-icon");
		this.label = label;
		DEBUG = false;
		// The supplier reads chartPanel when the screenshot is taken, so it follows whichever
		// panel update last installed.
		dock.setScreenshot(() -> chartPanel);
	}

	@Override
	public void destroy() {
		S.docker.mgr.removeFrame(label);
	}

	@Override
	public void display() {
		S.docker.showFrame(label);
	}

	@Override
	public void update() {
		// load the sorter service in the background first, then rebuild
		if (Env.get().getService(TickerSorterService.class) == null) {
			// When the service is not registered yet, the worker calls get() off the event thread
			// and done() re-enters update, which then finds the service and goes on; the return
			// stops this first pass from building charts without it.
			new EyeWorker() {

				@Override
				protected void doInBackground() {
					TickerSorterService.get();
				}

				@Override
				protected void done() {
					PieChartSlave.this.update();
				}
			}.execute();
			return;
		}

		FilterPage page = (FilterPage)Env.getPage();
		// The old panel is removed so that repeated updates replace the charts instead of stacking
		// panels in content.
		if (chartPanel != null) {
			content.remove(chartPanel);
		}
		chartPanel = new MigPanel(MigPanel.layoutLC().fill());
		chartPanel.setUI(ColorService.mapTabUI.copy());
		content.add(chartPanel, BorderLayout.CENTER);
		pies = new ArrayList<>();
		EyeTableModel table = view.getSource();

		// Once created, the weight-by button stays in the header until a table without
		// "start-value" arrives; isWeighted reads its state when choosing between Pie and
		// WeightedPie.
		if (table.containsColumn("start-value")) {
			if (weightBy == null) {
				weightBy = new WeightByButton(vodel.weightType, this);
				header.add(weightBy, new CC().dockEast().minWidth("150"));
			}
		} else {
			if (weightBy != null) {
				header.remove(weightBy);
				weightBy = null;
			}
		}

		for (int col = 0; col < table.getColumnCount(); col++) {
			String name = table.getColumnName(col);
			EyeType type = table.getColumnType(col);

			if (name.endsWith("-score")) {
				continue;
			}
			ArrayList<DoubleListVodel.LabeledDouble> doubles = TickerSorterService.get().getLabeledDoubles(name, type);

			// Fallback for a numeric, plotted column with no labeled values: a scale is built from
			// the column's own values, and one with fewer than 3 entries (for example 2 buckets)
			// yields no pie.
			if (doubles == null && (type.isNumeric()) && NameInfo.isPlotted(name)) {
				double[] colValues = table.createDoubleColumn(col);
				doubles = TickerSorterService.get().getLabeledScale(name, colValues);
				if (doubles != null && doubles.size() < 3) {
					doubles = null;
				}
			}
			if (doubles != null) {
				Pie model;
				if (isWeighted()) {
					model = new WeightedPie(this, name, doubles);
				} else {
					model = new Pie(this, name, doubles);
				}
				pies.add(model);
			}
		}
		// The sector pie is appended after all column pies, so it is placed last in the grid.
		addSector();
		// Here configureTearSheet always returns true; an override returning false leaves the new
		// panel empty, because no pies are sized or added.
		if (!configureTearSheet(page)) {
			return;
		}
		adjustSizes(); // must be after configureTearSheet
		for (Pie pie : pies) {
			addPie(pie);
		}

		chartPanel.refresh();
	}

	protected void addSector() {
		Pie p;
		if (isWeighted()) {
			p = new WeightedPie(this, "Sector");
		} else {
			p = new Pie(this, "Sector");
		}
		p.addStringData();
		p.addScores();
		pies.add(p);
	}

	protected void adjustSizes() {
		// Worked example at scale 1: width 1200 and ample height keep zoomed at 400, so length =
		// 1200 - 180 - 20 = 1000 and 1000/230 = 4. With 3 pies, 4 > 3 gives width min(400, 333) =
		// 333 and no wrapping; with 6 pies, columns = 4.
		int length = dock.getWidth();
		if (length == 0) {
			length = Sizes.getFrameWidth(0.7, 500);
		}
		PIE_CHART_WIDTH = Sizes.scale(220);
		PIE_CHART_ZOOMED_WIDTH = Sizes.scale(400);
		chartPanel.refresh();
		int height = (int)(dock.getHeight() - header.getPreferredSize().getHeight());

		// A short panel (below 1.2 times the zoomed width) caps the zoomed width at the available
		// height.
		if (height < PIE_CHART_ZOOMED_WIDTH * 1.2) {
			PIE_CHART_ZOOMED_WIDTH = height;
		}
		length -= (PIE_CHART_ZOOMED_WIDTH - PIE_CHART_WIDTH);
		length -= Sizes.scale(20);

		int numPies = pies.size();
		int paddedWidth = Sizes.scale(230);
		if (length / paddedWidth > numPies) {
			PIE_CHART_WIDTH = Math.min(PIE_CHART_ZOOMED_WIDTH / 1, length / numPies);
			PIE_CHART_ZOOMED_WIDTH = PIE_CHART_WIDTH;
			columns = Integer.MAX_VALUE; // don't wrap
		} else {
			columns = length / paddedWidth;
		}
		// Resetting curIndex makes the first addPie start a fresh row.
		curIndex = 0;
	}

	/**
	 * Adds a button to a segment's tooltip panel; clicking it sets the view's sort list to the
	 * sorter's default for this chart, sorts the view by the chart's column and brings the Results
	 * frame forward.
	 */
	protected void configurePopup(MigPanel p, final PieSegment pie) {
		final String chartName = pie.getChartName();
		EyeButton show = new EyeButton("Sort results by " + TermVodel.getLabel(chartName)) {
			@Override
			public void actionPerformed(ActionEvent e) {
				String value = TickerSorterService.get().getDefaultSort(chartName);

				((TickerMapVodel)view.vodel).sortByList.setValue(value, false);
				view.sortBy(chartName);

				S.docker.showFrame("Results");
			}

		};
		p.add(show, new CC().dockNorth());
		show.setButtonStyle(3);
		show.setBorder(new EmptyBorder(10, 10, 10, 30));
	}

	protected boolean configureTearSheet(FilterPage page) {
		header.add(view.ensureTearSheetButton(), new CC().dockWest());
		return true;
	}

	@Override
	protected void init() {
		super.init();
		// Moving the mouse onto the header shrinks any zoomed pie back to normal size.
		header.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				makeAllPiesSmall();
			}
		});
		dock.pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
	}

	@Override
	protected void onSwitch() {
		super.onSwitch();
		stealTearSheet();
	}

	/**
	 * Puts the view's tear sheet button back into this header on switch; nothing is done while
	 * header is null.
	 */
	protected void stealTearSheet() {
		if (header != null) {
			header.add(view.ensureTearSheetButton(), new CC().dockWest());
		}
	}

	private void addPie(Pie pie) {
		CC style = new CC().pad(0, 0, 0, 0).gapBottom(":15px:").alignX("center");
		// With columns = 4, curIndex goes 0→1→2→3 and the fourth pie wraps and resets it, giving 4
		// pies per row; with Integer.MAX_VALUE it never wraps.
		if (curIndex >= columns - 1) {
			style.wrap();
			curIndex = 0;
		} else {
			curIndex++;
		}
		EyeChart render = pie.render();
		chartPanel.add(render, style);
	}

	/**
	 * Weighted only when the button exists and is not set to weight by count.
	 */
	private boolean isWeighted() {
		return weightBy != null && !weightBy.isWeightByCount();
	}

	private void makeAllPiesSmall() {
		// Only the current pie, if any, is restored before the panel refreshes.
		if (currentPie != null) {
			currentPie.updateToNormal();
		}
		chartPanel.refresh();
	}

	/**
	 * Shared by all instances and overwritten by each adjustSizes call.
	 */
	static int PIE_CHART_WIDTH;
	static int PIE_CHART_ZOOMED_WIDTH;
}
