/*
 * A summary page for one stock pick. It puts the trading rules into a dock, places the security
 * view and a tear sheet side by side or stacked depending on frame width, and adds previous and
 * next navigation through the parent filter page's ticker table. rowIndex is the position in that
 * table: calcIndex sets it during display, and navRow moves it, writes the row's ticker id into
 * the security model, updates the buttons and tear sheet, and restarts the shared update timer.
 * Without a position, refreshRow updates the page directly and shows the tear sheet with no table.
 */
package eye.swing.strack;

import eye.page.stock.EditorDataService;
import eye.page.stock.EyeRef;
import eye.page.stock.FilterPage;
import eye.page.stock.NavService;
import eye.page.stock.ResearchPage;
import eye.page.stock.StockPickPage;
import eye.page.stock.StockPickSummaryVodel;
import eye.page.stock.TradingModelPage;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.Sizes;
import eye.swing.common.graph.StockPickTearSheet;
import eye.swing.menu.EyeMenuItem;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.util.logging.Log;
import eye.util.swing.ImageUtil;
import eye.vodel.common.TickerMapVodel;
import eye.vodel.page.Env;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

public class StockPickSummaryView extends
		AbstractStrackSummaryView<StockPickSummaryVodel> {

	public JLabel title;

	private EyeButton prevButton;

	private EyeButton nextButton;

	private EyeMenuItem prevMenu;

	private EyeMenuItem nextMenu;

	/**
	 * Position of the shown security in the parent's primary ticker table; calcIndex yields -1
	 * when it has no place there.
	 */
	private int rowIndex;

	public EyeRef filterTearSheet;

	StockPickTearSheet sheet;

	/**
	 * Each direction is enabled only when the parent table returns a row at that index; at index
	 * 0, row -1 comes back null, so previous is turned off.
	 */
	public void adjustNavButtons() {
		// this is our page parent
		FilterPage parent = (FilterPage) NavService.get().getParentPage();

		Object[] nextRow = parent.getPrimaryTickers().getRow(getRowIndex() + 1);

		Object[] prevRow = parent.getPrimaryTickers().getRow(getRowIndex() - 1);

		prevButton.setEnabled(prevRow != null);
		prevMenu.setEnabled(prevRow != null);

		nextButton.setEnabled(nextRow != null);
		nextMenu.setEnabled(nextRow != null);
		
	}

	/** create prev/next buttons and menu items for the current row */
	public void createNavButtons(final EyePanel children,
			final StockPickSecView sec) {

		// prev/next is based on the parent filter, which may have changed,
		// so we need to check...
		FilterPage parent = (FilterPage) NavService.get().getParentPage();
		assert parent != null;
		// With no ticker table there is nothing to step through, so no buttons or menu items are
		// made and rowIndex keeps its old value.
		if (parent.getPrimaryTickers() == null) {
			return;
		}

		assert parent.getPrimaryTickers() != null;
		assert parent.isLive();

		// which row are we showing now?
		setRowIndex(calcIndex(parent));

		// -1 means the security has no row in the table, so no buttons are made and sec keeps the
		// layout from its own display.
		if (getRowIndex() == -1) {

			return;
		}

		prevButton = new EyeButton("<< Previous") {
			@Override
			public void actionPerformed(ActionEvent e) {
				navRow(getRowIndex() - 1);
			}
		};

			prevButton.setButtonStyle(3);
			prevButton.setIcon(ImageUtil.getScaledIcon("stockPick",20,20));

			prevButton.setHorizontalTextPosition(SwingConstants.LEFT);
			prevButton
					.setToolTipText("Go to previous stock pick (shift left)");

			nextButton = new EyeButton("Next >>") {
				@Override
				public void actionPerformed(ActionEvent e) {
						navRow(getRowIndex() + 1);
				}
			};
			nextButton.setIcon(ImageUtil.getScaledIcon("stockPick",20,20));


			nextButton.setButtonStyle(3);


			nextButton
					.setToolTipText("Go to next stock pick (shift right)");


		// The menu items go into the root view's file menu with shift-left and shift-right
		// shortcuts and call the same navRow as the buttons.
		StockPickView view = (StockPickView) S.root;
		prevMenu = new EyeMenuItem("Previous Stock Pick", "shift left",
				view.fileMenu) {

			@Override
			public void actionPerformed(ActionEvent e) {
				navRow(getRowIndex() - 1);
			}

		};

		nextMenu = new EyeMenuItem("Next Stock Pick", "shift right",
				view.fileMenu) {

			@Override
			public void actionPerformed(ActionEvent e) {
				navRow(getRowIndex() + 1);
			}

		};

		// sec rebuilds its layout around the buttons, so it must already be displayed; display
		// renders it before calling here.
		sec.addNavButtons(prevButton, nextButton);
		

	}

	/** show trading rules, security summary and tear sheet */
	@Override
	public void display() {
		vodel.clearWidget();
		setLayout(new BorderLayout());

		MigPanel children = new MigPanel(new LC().fillX().flowX()
				.alignX("center"));
		children.setUI(ColorService.editorUI.copy());

		createTradingRules();

		StockPickSecView sec = (StockPickSecView) render(vodel.sec);

		// needs the security first
		createNavButtons(children, sec);

		sheet = new StockPickTearSheet(this);

		// Frame width divided by the UI scale gives a logical width, e.g. a 1800-pixel frame at
		// scale 1.5 gives 1200. Below 1200 the tear sheet goes in cell(0, 1), under the security
		// view; at 1200 or more it goes in cell(1, 0), beside it.
		float width = S.frame.getWidth() / Sizes.getScale();

		if (width < 1200) {
			children.add(sec, new CC().cell(0, 0).alignX("left").alignY("top")
					.width("650:50%"));

			children.add(sheet, new CC().cell(0, 1).growY().spanY()
					.width("45%"));
		} else {
			children.add(sec, new CC().cell(0, 0).alignX("left")
					.alignY("top").width("650"));

			children.add(sheet,
					new CC().cell(1, 0).growY().spanY().width("50%")
							.alignX("right"));

		}

		StockPickPage page = (StockPickPage) Env.getPage();
		// With an editable ticker, every security change runs refreshRow to resync the tear sheet
		// and the update.
		if (!page.readOnlyTicker) {
			vodel.sec.addValueChangeHandler(event -> {
				refreshRow();
			});
		}

		add(children);

		// refresh position on table. Might have changed.
		refreshRow();
	}

	public void gotoNextRow() {
		navRow(getRowIndex() + 1);
	}

	public boolean hasNextRow() {
		
		// this is our page parent
		FilterPage parent = (FilterPage) NavService.get().getParentPage();

		Object[] nextRow = parent.getPrimaryTickers().getRow(getRowIndex() + 1);
		
		return nextRow!=null;
	}

	public void navRow(int newIndex) {
		// Uses a 400 ms timer delay while the root is preparing an update or the timer is already
		// running, and no delay otherwise.
		if (S.root.isPreparingUpdate() || S.updateTimer.isRunning()) {
			navRow(newIndex, 400);
		} else {
			navRow(newIndex, 0);
		}
	}

	/**
	 * called when prev/next buttons clicked
	 */
	public void navRow(int newIndex, int delay) {

		if (!(Env.getPage() instanceof StockPickPage)) {
			// not on a stock pick page; take no action
			return;
		}
		// Research pages only restart the update timer with the given delay; the row, buttons and
		// tear sheet stay as they are.
		if (Env.getPage() instanceof ResearchPage) {
			// fast exit
			S.updateTimer.start(delay);
			return;
		}

		// this is our page parent
		FilterPage parent = (FilterPage) NavService.get().getParentPage();

		TickerMapVodel tickers = parent.getPrimaryTickers();
		
		// this can go null because UI refresh changes state

		// EXIT if they are hosed.
		if (parent.getPrimaryTickers() == null) {

			// nothing we can do. Just take em' home.
			new LazyAction() {

				@Override
				public void run() {
					NavService.emergencyReset();
				}
			};

			S.updateTimer.stop();
			return;
		}
		// Stopped while the row changes and restarted at the end with the chosen delay.
		S.updateTimer.stop();

		Object[] row = tickers.getRow(newIndex);

		assert row != null : "row for " + newIndex + " does not exist";

		// The ticker id is read from the column named "TickerId" and written with the true flag.
		int tickerCol = tickers.findColumn("TickerId");

		String ticker = (String) row[tickerCol];
		assert vodel != null : "should not have a null vodel";
		assert vodel.sec != null : "Should not have null security";
		assert vodel.sec.tickerId != null : " Should not have null ticker id";
		vodel.sec.tickerId.setValue(ticker, true);

		setRowIndex(newIndex);

		filterTearSheet = parent.tearSheet.getValue();

		adjustNavButtons();

		// always sync up the graph outside the change handler
		sheet.display(ticker, tickers.getTable(), getRowIndex());

		S.updateTimer.start(delay);
	}

	/**
	 * With a known position it steps to the same row with no delay. Otherwise it restarts the
	 * timer at once if editor data has been updated, or else updates the page directly, and then
	 * shows the tear sheet for the current ticker with no table and index -1.
	 */
	public void refreshRow() {
		if (getRowIndex() != -1) {
			navRow(getRowIndex(), 0);
		} else {
			if (EditorDataService.get().isUpdated()) {
				S.updateTimer.restart(0);
			} else {
				Log.config("Direct update", "server.update");
				S.root.updatePage(false);
			}

			sheet.display(vodel.sec.tickerId.getValue(), null, -1);
		}

	}

	/** at init time compute current row in master table */
	protected int calcIndex(FilterPage parent) {

		// Returns -1 on a research page, for a missing or empty table, or when nothing is
		// selected.
		if ((Env.getPage() instanceof ResearchPage)
				|| parent.getPrimaryTickers() == null
				|| parent.getPrimaryTickers().getRowCount() == 0) {
			return -1;
		}

		int index = parent.getPrimaryTickers().getSelectedIndex();

		if (index == -1) {
			return -1;
		}
		StockPickPage page = (StockPickPage) Env.getPage();
		// A ticker named by the page wins over the selection: column 0 of each row is compared
		// with it, e.g. a match in row 3 returns 3 whatever is selected, and no match logs a
		// warning and returns -1.
		if (page.getTicker() != null) {

			// they asked for a specific page, not from filter context.
			String ticker = page.getTicker();
			for (int i = 0; i < parent.getPrimaryTickers().getRowCount(); i++) {
				Object obj = getParentRow(parent, i)[0];
				if (obj instanceof String) {
					String tickerId = (String) obj;
					if (tickerId.equals(ticker)) {
						return i;
					}
				}
			}
			Log.warning("Could not found " + page.getTicker());
			return -1;
		}
		return index;
	}

	protected void createTradingRules() {
		MigPanel trading = new MigPanel();
		trading.setUI(ColorService.editorUI.copy());

		RefView tradingRef = (RefView) render(vodel.tradingRef);
		tradingRef.setFilter("Featured");

		// The New action opens a trading model page for this page's ticker by moving the
		// breadcrumbs forward to it.
		tradingRef.createNew = () -> {
			TradingModelPage newPage = new TradingModelPage();
			StockPickPage page = (StockPickPage) Env.getPage();
			newPage.setTicker(page.getTicker());
			Env.getPage().crumbs.goForwardTo(newPage);
		};
		trading.add(tradingRef,
				new CC().maxWidth("600px").alignX("center").cell(0, 0));

		JComponent alternative = render(vodel.alternative);
		trading.add(alternative, new CC().alignX("left").cell(1, 0));
		// The benchmarks go in column 1, row 1, under the alternative, 400px wide at minimum and
		// 600 at most.
		trading.add(createBenchmarks(), new CC().alignX("left").width("400px::600")
				.wrap().cell(1, 1));

		StockPickView view = (StockPickView) S.root;
		view.tradingDock.setContentPane(trading);
	}

	protected Object[] getParentRow(FilterPage parent, int i) {
		return parent.getPrimaryTickers().getRow(i);
	}

	private int getRowIndex() {
		return rowIndex;
	}

	private void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

}
