/*
 * Builds the popup shown for the selected row of a ticker map view. doBegin reads that row from
 * the view's vodel, stores its ticker id, ticker and row id, pushes the id into the page's
 * currentSec, then fills the panel with createContent's output and a button bar. createContent
 * stacks the security widget and position info above a tabbed pane. Each tab is inserted at index
 * 0, so the last tab added shows first. The chosen tab index lives in the page's popupTabIndex,
 * and the constructor's handler resets it to 0 whenever the tear sheet changes.
 */
package eye.swing.pick;

import com.jidesoft.swing.JideTabbedPane;
import com.jidesoft.swing.PartialLineBorder;

import eye.client.service.stock.ClientPositionService;
import eye.client.service.stock.TearSheetService;
import eye.page.stock.EyeRef;
import eye.page.stock.FilterPage;
import eye.page.stock.NavService;
import eye.service.integration.BrokerageService;
import eye.service.stock.EyePosition;
import eye.service.stock.PositionService;
import eye.service.stock.Signal;
import eye.service.stock.TickerService;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.GradientPanelUI;
import eye.swing.LazyAction;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.swing.strack.SecView;
import eye.swing.treemap.ResultPopup;
import eye.swing.treemap.TickerMapView;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeType;
import eye.util.DateUtil;
import eye.util.EyeMap;
import eye.util.NumberUtil;
import eye.util.swing.ImageUtil;
import eye.vodel.common.TickerMapVodel;
import eye.vodel.page.Env;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import org.jdesktop.swingx.VerticalLayout;
import org.jdesktop.swingx.color.ColorUtil;

/**
 * Subclasses plug in through addButtons, isShort and doCreateTabs; enterBrokerage and
 * exitBrokerage are helpers they can call from addButtons.
 */
public abstract class TickerMapPopup<MapView extends TickerMapView> extends ResultPopup {

	/**
	 * Set by an unchecked cast in the constructor, so a view of the wrong subtype only fails when
	 * it is used as MapView.
	 */
	protected MapView view;

	protected EyePanel moreInfo;

	/**
	 * Read from the row's "TickerId" column on each doBegin and may be null.
	 */
	protected String tickerId;
	
	protected TickerService.Ticker ticker;

	protected Object rowId;
	/**
	 * Fills only the selected tab with the popup background; every other tab gets null, and all
	 * tabs use black text with a gradient ratio of 1.
	 */
	private static final class PopupColorProvider implements
			JideTabbedPane.ColorProvider {
		private final JideTabbedPane pane;

		private PopupColorProvider(JideTabbedPane pane) {
			this.pane = pane;
		}

		@Override
		public Color getBackgroundAt(int index) {
            if (index == pane.getSelectedIndex()) {
                return ColorService.filterPopupBackground;
            } else {
                return null;
            }
		}

		@Override
		public Color getForegroundAt(int index) {
			return Color.black;
		}

		@Override
		public float getGradientRatio(int index) {
			return 1f;
		}
	}

	/**
	 * Must run on the event thread, which is only checked when assertions are on. Tear-sheet tabs
	 * end up at index 0, so resetting popupTabIndex to 0 reselects the tear sheet after a
	 * tear-sheet change.
	 */
	public TickerMapPopup(TickerMapView view) {
		this.view = (MapView) view;
		assert SwingUtilities.isEventDispatchThread();
		getPage().tearSheet.addValueChangeHandler(event -> getPage().popupTabIndex = 0);
	}

	public static void confButton(EyeButton button, Signal signal, String securityLabel) {
		String tooltip = signal.getToolTip(securityLabel);
		String label = signal.getButtonLabel(securityLabel);
		button.setText(label);
		button.setForeground(Color.decode("#6C6D96").darker());
		button.setToolTipText(tooltip);
		button.setFont(Styles.Fonts.sectionInput);
		button.setButtonStyle(1);
	} 
	
	protected static JTabbedPane createTabPane() {
		JideTabbedPane pane = new JideTabbedPane();
		pane.setTabShape(4);

		pane.setTabColorProvider(new PopupColorProvider(pane));

		pane.setFont(Styles.Fonts.fieldLabel);
		return pane;
	}

	public void buy() {
	}

	/**
	 * Clearing the panel first keeps reopened popups from stacking old content. The row fields
	 * must be read before createContent, which uses tickerId. The tear-sheet button is offered
	 * only for a primary vodel, and the separator always precedes subclass buttons.
	 */
	@Override
	public void doBegin() {
		super.doBegin();
		panel.removeAll();
		EyeMap<Object> selectedRow = view.getVodel().getValue();
		tickerId = (String) selectedRow.get("TickerId");
		ticker = TickerService.get().getTickerById(tickerId);
		rowId = selectedRow.get(TickerService.ROW_ID);
		
		FilterPage page = (FilterPage) Env.getPage();
		// With no ticker id, currentSec keeps its previous value.
		if (tickerId != null) {
			page.currentSec.setValue(tickerId, true);
		}
		
		panel.add(createContent());

		MigPanel buttons = new MigPanel(new LC().alignX("right").fill());
		buttons.setBorder(new PartialLineBorder(Color.gray, 1, 1));
		buttons.setOpaque(true);
		buttons.setBackground(ColorService.resultsPopup);
		TickerMapVodel vodel = view.getVodel();

		if (vodel.isPrimary()) {
			EyePanel wrapper = view.ensureTearSheetButton();
			buttons.add(wrapper);
		}
		buttons.addSep();
		addButtons(buttons);
		panel.add(buttons);
	}

	/**
	 * Returns null both when there is no position and when PositionService has not yet reported an
	 * update, so callers cannot tell these apart.
	 */
	public EyePosition getPosition() {
		if (PositionService.get().isUpdated()) {
			EyePosition pos = PositionService.get().getPosition(tickerId);
			return pos;
		}
		return null;
	}

	/**
	 * The outer popup gets resultsPopup at alpha 200 of 255 and stays non-opaque, while the inner
	 * panel paints an opaque white-to-resultsPopup gradient.
	 */
	@Override
	public void init() {
		Color out = ColorUtil.setAlpha(
				ColorService.resultsPopup, 200);
		setBackground(out);
		setOpaque(false);

		panel.setOpaque(true);

		panel.setBorder(new PartialLineBorder(ColorService.resultsPopup, 4,
				true));
		panel.setUI(new GradientPanelUI(Color.white, ColorService.resultsPopup));
		setForeground(ColorService.alertBorder);
	}

	protected void addButtons(MigPanel buttons) {

	}

	/**
	 * Resetting afterRealtimeUpdate stops a label from an earlier build being rewritten. With a
	 * position, a live brokerage pushes price updates through updatePrice and refreshes text only
	 * while the label is visible. Otherwise the realtime label's priceAdjusted hook rewrites the
	 * text.
	 */
	protected void addPositionInfo(EyePanel overview) {

		PlainTickerBrowser realtimeLabel = new PlainTickerBrowser();
		afterRealtimeUpdate = null;
		realtimeLabel.priceAdjusted = afterRealtimeUpdate;
		EyePosition pos = ClientPositionService.get().getPosition(tickerId);

		if (pos != null) {
			JLabel value = new JLabel(createPosText(pos));
			overview.add(value, new CC().dockNorth());
			if (BrokerageService.isLive()) {
				
			BrokerageService.get().updatePrice(pos, () -> {
				if (value.isVisible()) {
					value.setText(createPosText(pos));
				}
			});
			} else {
				afterRealtimeUpdate = () -> value.setText(createPosText(pos));
				realtimeLabel.priceAdjusted = afterRealtimeUpdate;
			}
			

		}

		overview.add(realtimeLabel);
		realtimeLabel.setTicker(TickerService.get().getTickerById(tickerId));

	}

	protected Runnable afterRealtimeUpdate;

	/**
	 * Assigned in createContent; addTab dereferences it, so tabs can only be added after
	 * createTabPane has run.
	 */
	JTabbedPane pane;

	/**
	 * Always inserts at index 0. Adding "summary" and then "tear sheet" leaves tear sheet at 0 and
	 * summary at 1.
	 */
	protected void addTab(String title, JComponent content) {
		JScrollPane p = new JScrollPane(content);
		p.setOpaque(false);
		p.setBackground(ColorService.filterPopupBackground);
		pane.insertTab(title, null, p, null, 0);

	}

	protected void cancel() {
		getPage().tickers.setValue(null, false);
	}

	/**
	 * The pane field must be set before doCreateTabs, because addTab writes through it. The change
	 * listener is attached afterwards, so selections made while building tabs are not saved into
	 * popupTabIndex. "::400px" caps the pane at 400 px high.
	 */
	protected JComponent createContent() {
		EyePanel overview = new EyePanel(new VerticalLayout());
		createOverview(overview);

		pane = createTabPane();

		EyePanel wrapper = new MigPanel();
		overview.add(wrapper);
		wrapper.add(pane, new CC().growX().gap("10px", "10px", "10px", "5px")
				.height("::400px"));
		doCreateTabs(pane);

		pane.addChangeListener(e -> {
			FilterPage p = (FilterPage) Env.getPage();
			p.popupTabIndex = pane.getSelectedIndex();
		});
		return overview;
	}

	protected void createOverview(EyePanel overview) {

		FilterPage page = (FilterPage) Env.getPage();
		SecView sec = (SecView) SwingRenderingService.get()
				.ensureWidget(page.currentSec);
		overview.add(sec);
		
		addPositionInfo(overview);

	}

	/**
	 * Casts the page's tickers value to HashMap and has the view append its info table after an
	 * HTML header scaled from 500. The result is kept in moreInfo.
	 */
	protected JComponent createPopupTable() {
		TickerMapView pickMap = view;
		HashMap<String, Object> values = (java.util.HashMap<String, Object>) getPage().tickers
				.getValue();

		StringBuilder buff = new StringBuilder(Sizes.getHTMLHeader(Sizes.scale(500)));
		pickMap.createInfoTable(values, buff);

		JLabel l = new JLabel(buff.toString());
		l.setHorizontalTextPosition(JLabel.CENTER);
		l.setHorizontalAlignment(JLabel.CENTER);
		moreInfo = new EyePanel(new VerticalLayout());
		moreInfo.add(l);
		return moreInfo;
	}

	/**
	 * Two HTML lines: approximate value, held type, average cost and share count, then estimated
	 * net gain since the position's start date.
	 */
	protected final String createPosText(EyePosition pos) {
		return "<HTML>" + Styles.Fonts.s3("Approx. " + NumberUtil.formatCash(pos.getValue())
				+ " " + pos.getPositionType().emitHeld() + ". Avg. cost "
				+ NumberUtil.formatCash(pos.avgCost) + " for "
				+ NumberUtil.formatWithUnits(pos.getShares())
				+ " shares <br>" + "Est. Net Gain:"
				+ NumberUtil.formatAsPercent(pos.getNetGain()) + " since "
				+ DateUtil.formatForUser(pos.start)) + "</HTML>";
	}

	protected JLabel createTab(Object accum) {
		JLabel label = new JLabel(accum.toString());
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setHorizontalTextPosition(SwingConstants.CENTER);
		return label;
	}

	/**
	 * Hides the popup before calling gotoPick on the view inside a LazyAction.
	 */
	protected void createViewGraphButton(MigPanel buttons) {
		EyeButton create = new EyeButton("View graph") {

			@Override
			public void actionPerformed(ActionEvent e) {
				TickerMapPopup.this.setVisible(false);
				new LazyAction() {

					@Override
					public void run() {
						TickerMapPopup.this.view.gotoPick();

					}
				};

			}
		};
		create.setIcon(ImageUtil.getScaledIcon(EyeType.stockPick.name(), 20, 20));
		create.asRaised();
		create.setFont(Styles.Fonts.input);
		buttons.add(create);
	}

	/**
	 * NavService is readied before the tear sheet is emitted. The text "missing " in the output
	 * marks incomplete data. On success the stored popupTabIndex is clamped to the last tab: a
	 * stored 3 with two tabs becomes 1. On failure, or when the ref has no recordDescription,
	 * index 1 (summary) is selected.
	 */
	protected void doCreateTabs(JTabbedPane pane) {
		NavService.get().ready();

		EyeRef ref = getPage().tearSheet.getValue();
		StringBuilder accum = new StringBuilder(Sizes.getScaledHTMLHeader());
		emitTearSheet(accum, ref, "");

		JLabel tearWidget = createTab(accum);
		JComponent table = createPopupTable();
		addTab("summary", table);

		// The error branch prefixes the same emitted text with a heading, so the missing parts
		// stay visible.
		if (accum.indexOf("missing ") == -1) {
			addTab("tear sheet", tearWidget);
			
			int selected = getPage().popupTabIndex;
			if (selected >= pane.getTabCount()) {
				selected = pane.getTabCount() - 1;
			}
			pane.setSelectedIndex(selected);
		}
		else {
			JLabel tearSheet = createTab("<HTML><h2>The data for this tear sheet did not not load correctly.<br> Look below to see what is missing...<h2/>" + accum);
			addTab("tear sheet", tearSheet);
			pane.setSelectedIndex(1);
		}
		if (ref.recordDescription == null) {
			pane.setSelectedIndex(1);
		}
	}

	/**
	 * Emits the tear sheet for the page's current tickers map.
	 */
	protected final void emitTearSheet(StringBuilder accum, EyeRef ref, String dashedSuffix) {
		EyeMap map = (EyeMap) getPage().tickers.getValue();
		TearSheetService.emitTearSheet(map, accum, ref, dashedSuffix);
	}

	/**
	 * With isShort false and alreadyHeld true, the label reads "Buy more of " plus the symbol;
	 * otherwise it is "Buy " plus the symbol, " with " and the broker's short name. A closed
	 * market disables the button with a tooltip. A broker that is not ready also disables it and
	 * starts connect; nothing here enables it again.
	 */
	protected void enterBrokerage(MigPanel buttons, boolean alreadyHeld) {

		final BrokerageService brokerage = BrokerageService.get();
		String label = getBuyLabel();
		if (alreadyHeld) {
			label += "more of " + ticker.getSymbol();
		} else {
			label += ticker.getSymbol() + " with " + brokerage.getShortName();
		}

		EyeButton button = new EyeButton(label) {

			@Override
			public void actionPerformed(ActionEvent e) {
				new BrokerageEnter(TickerMapPopup.this,
						TickerMapPopup.this.ticker, TickerMapPopup.this.isShort(), null).display();
			}

		};
		if (!BrokerageService.get().canBuyOrSell()) {
			button.setEnabled(false);
			button.setToolTipText("Cannot buy or sell when the market is closed");
		} else if (!brokerage.isReady()) {
			button.setEnabled(false);
			brokerage.connect();
		}

		buttons.setOpaque(true);
		button.asRaised();
		button.setIcon(ImageUtil.getScaledIcon(brokerage.getIcon(), 20, 20));
		buttons.add(button, new CC());

	}

	/**
	 * Adds a button only when getPosition finds a position, placing it in column col of row 0. The
	 * market-closed check runs last, so its tooltip applies even after the readiness check.
	 */
	protected void exitBrokerage(MigPanel buttons, int col) {
		final BrokerageService brokerage = BrokerageService.get();
		EyePosition posItem = getPosition();

		if (posItem != null) {
			final EyePosition position = posItem;
			EyeButton button = new EyeButton(
					position.getPositionType().emitExitButton()
							+ position.getTicker().toHandle()) {

				@Override
				public void actionPerformed(ActionEvent e) {

					new BrokerageExit(TickerMapPopup.this,
							position) {
					}.display();
				}

			};

			if (!brokerage.isReady()) {
				button.setEnabled(false);
				brokerage.connect();
			}

			buttons.setOpaque(true);
			button.asRaised();
			button.setIcon(ImageUtil.getScaledIcon(brokerage.getIcon(), 20, 20));
			buttons.add(button, new CC().cell(col, 0).grow());
			if (!BrokerageService.get()
					.canBuyOrSell()) {
				button.setEnabled(false);
				button.setToolTipText("Cannot sell when the market is closed");
			}
		}
	}

	/**
	 * The trailing space lets callers append the rest of the label directly.
	 */
	protected final String getBuyLabel() {
		if (isShort()) {
			return "Short ";
		} else {
			return "Buy ";
		}
	}

	protected FilterPage getPage() {
		return (FilterPage) Env.getPage();
	}

	protected boolean isShort() {
		return false;
	}

	/**
	 * True only when a brokerage service exists, it is live, and getPosition returns null. That
	 * null also occurs while positions are not yet updated.
	 */
	protected boolean offerBrokerageEnter() {
		final BrokerageService brokerage = BrokerageService.get();
		if (brokerage != null) {

			if (BrokerageService.isLive()) {
				EyePosition pos = getPosition();
				return pos == null;
			}
		}
		return false;
	}

}
