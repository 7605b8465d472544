/*
 * Fills the popup shown for one ticker on a pick map. It shows an info table built by the map view
 * and tear sheet tabs for the scored and filtered dates. Buttons cover entering a brokerage trade,
 * viewing a graph and, with a connected simulated brokerage, recording a past trade at the raw
 * close price. createPopupTable sets isNan from the ticker's score, and addButtons reads that
 * field to decide on the graph button, so it depends on the table being built first.
 */
package eye.swing.pick;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Date;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import eye.client.service.stock.EqClientAuthService;
import eye.page.stock.EyeRef;
import eye.page.stock.PickMapVodel;
import eye.service.integration.BrokerageService;
import eye.service.integration.SimBrokerageService;
import eye.service.stock.EyePosition;
import eye.service.stock.PositionService;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.swing.treemap.TickerMapView;
import eye.swing.widget.MigPanel;
import eye.util.DateUtil;
import eye.util.EyeMap;
import eye.util.ObjectUtil;
import eye.util.swing.ImageUtil;

import net.miginfocom.layout.CC;

public class PickMapPopup extends TickerMapPopup {
	
	/**
	 * True when the ticker's score is NaN, which the popup shows as a delisted stock.
	 */
	boolean isNan;

	PickMapPopup(TickerMapView chart) {
		super(chart);
	}
	
	/**
	 * When the ticker is already held the label ends in " More " instead of the symbol. The click
	 * overrides the sim brokerage's next price and date only around the display call. The finally
	 * block restores NaN and null even if display throws.
	 */
	public EyeButton createAdminBuyButton(boolean alreadyHeld, Date end, final double close) {
		String buyLabel = "Add Past Trade For ";
		if (alreadyHeld) {
			buyLabel += " More ";
		} else {
			buyLabel += ticker.getSymbol();
		}
		
		EyeButton buyButton = new EyeButton(buyLabel) {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				try {
					SimBrokerageService.get().overrideNextPrice = close;
					SimBrokerageService.get().overrideNextDate = end;
					new BrokerageEnter(PickMapPopup.this, PickMapPopup.this.ticker, false, end).display();
				} finally {
					SimBrokerageService.get().overrideNextPrice = Double.NaN;
					SimBrokerageService.get().overrideNextDate = null;
				}
			}
		};
		return buyButton;
	}

	@Override
	public boolean run() {
		return true;
	}

	@Override
	protected void addButtons(MigPanel buttons) {
		// Past-trade controls treat the ticker as held exactly when brokerage entry is not
		// offered, which is what adds the sell button.
		if (offerBrokerageEnter()) {
			enterBrokerage(buttons, false);
		}
        
		if (!isNan) 
			createViewGraphButton(buttons);
		
		adminBrokerage(buttons, !offerBrokerageEnter());

	}


	/**
	 * Appends the tear sheet for the given suffix to the title, so "score" is looked up as
	 * "-score". If the output contains "missing", the tab shows a warning above the same content
	 * instead.
	 */
	protected void addTearSheetTab(final JTabbedPane pane, EyeRef ref, String suffix, String label, String title, String color) {
		StringBuilder accum = new StringBuilder();
		accum.append("<HTML><body color="+color+">" + title);
		String dashedSuffix = "-" + suffix;
		emitTearSheet(accum, ref, dashedSuffix);
		JLabel tearWidget = new JLabel(accum.toString());
		String tab = "<HTML><font color="+color+"> when " + label;
		if (accum.indexOf("missing") == -1) {
			addTab(tab, tearWidget);
		} else {
			JLabel l = new JLabel(
					"<HTML><h4>This tear sheet did not not load correctly<br> "
							+ "Look below to see what is missing...<h4/>" + accum);
			addTab(tab, l);
		}
	}

	/* Assumes Score and filter again... may need to check appropriately
	 */
	protected void adminBrokerage(MigPanel buttons, boolean alreadyHeld) {
		// Past-trade controls appear only for non-student users with a connected simulated
		// brokerage. Nothing is added when the map's start date is today.
		if (!EqClientAuthService.get().isStudent()) {
			BrokerageService brokerage = BrokerageService.get();
			if ((brokerage instanceof SimBrokerageService) && brokerage.isConnected()) {
				PickMapVodel pickMap = ((PickMapVodel) view.getVodel());
				Date begin = pickMap.range.low.getValue();
				if (DateUtil.isToday(begin)) {
					return;
				}
				// The raw close can be stored under many key spellings. The "-filter" variants are
				// listed ahead of the plain ones.
				EyeMap<Object> values = (EyeMap) getPage().tickers.getValue();
				Double rawClose = (Double) values.getAny("RawClose-filter", 
						"plot_rawclose-filter", 
						"plot_RawClose-filter",
						"Raw_Close-filter",
						"plot_rawclose-filter",
						"raw_close-filter",
						"plot_raw_close-filter",
						"RawClose", 
						"plot_RawClose",
						"Raw_Close",
						"plot_rawclose",
						"raw_close",
						"plot_raw_close",
						"plot_rawClose",
						"rawClose"
						);
				// Without a raw close no past price exists, so a hint is shown whose tooltip
				// explains how to plot Raw Price.
				if (rawClose == null) {
					JLabel label = new JLabel("<HTML><i>Plot Raw Close to trade in the past </i>");
					label.setToolTipText("<HTML>1. Go to the tools tab. <br>"
							+ "2. Click on <b>Manage Shown Properties</b> <br>"
							+ "3. Find <b>Raw Price</b>. <br>"
							+ "4. Drag <b>Raw Price</b> to <b>Show in Results</b>");
					
					buttons.add(label, new CC().newline().cell(2, 1).spanX().alignX("right"));
				} else {
					String addOn = "on " + ObjectUtil.format(begin, " for ", "$"+rawClose);
					MigPanel adminPanel = new MigPanel("Trade in past "+addOn);
					EyeButton buyButton = createAdminBuyButton(alreadyHeld, begin, rawClose);
					buyButton.asRaised();
					buyButton.setIcon(ImageUtil.getScaledIcon(brokerage.getIcon(),20, 20));
					adminPanel.add(buyButton);
					buttons.add(adminPanel, new CC().newline().cell(2, 1).spanX().growX());
					 
					// Selling uses the same override-and-restore steps as buying, applied to this
					// ticker's current position.
					if (alreadyHeld) {
						EyeButton sellButton = new EyeButton("Sell/Cover") {

							@Override
							public void actionPerformed(ActionEvent e) {
								try {
									SimBrokerageService.get().overrideNextPrice = rawClose;
									SimBrokerageService.get().overrideNextDate = begin;
									EyePosition pos = PositionService.get().getPosition(PickMapPopup.this.tickerId);
									new BrokerageExit(PickMapPopup.this, pos).display();
								} finally {
									SimBrokerageService.get().overrideNextPrice = Double.NaN;
									SimBrokerageService.get().overrideNextDate = null;
								}

							}

						};
						sellButton.asRaised();
						adminPanel.add(sellButton);
					}
				}
			}
		}
	}

	@Override
	protected JLabel createPopupTable() {
		PickMapView pickMap = ((PickMapView) view);
		
		@SuppressWarnings("unchecked")
		HashMap<String, Object> values = (HashMap<String, Object>) getPage().tickers.getValue();
		
		// A NaN score marks a delisted stock. If "score" is absent, unboxing the null value throws
		// a NullPointerException.
		isNan = Double.isNaN((Double) values.get("score"));
		
		JLabel label;
		
		if (isNan) {
			label = new JLabel("<HTML><hr/><h1> Delisted Stock" );

		} else {
			// The HTML body width comes from Sizes.scale(450), so the table text wraps at that
			// scaled width.
			StringBuilder buff = new StringBuilder("<HTML> <body width=" + Sizes.scale(450) + "px>");
			pickMap.createInfoTable(values, buff);
			label = new JLabel(buff.toString());
			label.setHorizontalTextPosition(SwingConstants.CENTER);
			label.setHorizontalAlignment(SwingConstants.CENTER);
			label.setVerticalAlignment(SwingConstants.TOP);
		}
		// A lowered bevel is wrapped around padding that is larger on top (15) than on the other
		// sides (5).
		Border border = new BevelBorder(BevelBorder.LOWERED, Color.white, Color.decode("#dddddd"));
		border = new CompoundBorder(border, new EmptyBorder(15, 5, 5, 5));
		label.setBorder(border);
		return label;
	}


	
	@Override
	protected void doCreateTabs(final JTabbedPane pane) {
		PickMapView view = (PickMapView) this.view;
		// No filter date means the base tabs are used unchanged.
		if (view.filteredBy.size() == 0) {
			super.doCreateTabs(pane);
			return;
		}
		
		// No page when we have same tear sheet everywhere (like DJIA)
		EyeRef ref = getPage().tearSheet.getValue();
		
		// With an empty tear sheet reference, only a "details" tab with the info table is added.
		if (ref.isEmpty()) {
			JComponent table = createPopupTable();

			addTab("details", table);
			return;
		}
		
		// Otherwise a "more..." tab comes first, then one tear sheet tab for the score date and
		// one for the filter date. Finally the page's remembered tab index is selected.
		JComponent table = createPopupTable();

		addTab("more...", table);

		String scoreTitle = Styles.Fonts.s5("As of the date returned (" + view.formatScoredBy() + ")");
		addTearSheetTab(pane, ref, "score", "scored",scoreTitle, ColorService.scoredOnColor);
		
		String filterTitle = Styles.Fonts.s5("As of the date filtered (" + view.formatFilteredBy() + ")");
		addTearSheetTab(pane, ref, "filter", "filtered", filterTitle, ColorService.filteredOnColor);
		pane.setSelectedIndex(getPage().popupTabIndex);
	}
}
