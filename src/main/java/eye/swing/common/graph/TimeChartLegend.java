/*
 * Builds the legend strip above a time chart, with one clickable colored label for each chart line
 * and one for each indicator visible in the view's current layer, all held in a gradient wrapper
 * panel. Pressing a label rebuilds the chart's shared balloon tip with the item's description and
 * buttons that hide, show, recolor or trim the item through the view. init must run first: it sets
 * view and chart, creates wrapper, and fills indicatorLegends, which createLegendLabel(String)
 * reads later. Layer columns and indicators above layer 1 are gathered into a LayersSet button
 * that switches the view's current layer.
 */
package eye.swing.common.graph;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.Legend;
import com.jidesoft.chart.LegendItem;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.swing.StyledLabel;

import eye.NameInfo;
import eye.client.yaml.TimeTableModel;
import eye.page.stock.StockPickPage;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.GradientPanelUI;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.swing.common.ColorButton;
import eye.swing.widget.EyePanel;
import eye.swing.widget.LinkButton;
import eye.swing.widget.MigPanel;
import eye.transfer.HtmlRepresenter;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.util.swing.EyeBalloonTip;
import eye.util.swing.MigUtil;
import eye.vodel.common.TextBoxVodel;
import eye.vodel.common.graph.TimeIndicator;
import eye.vodel.page.Env;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JLabel;

import net.miginfocom.layout.CC;

import org.jdesktop.swingx.JXEditorPane;

/**
 * A special case of a legend; it can put each line in it different color
 * 
 */
@SuppressWarnings("serial")
public class TimeChartLegend extends Legend {

	/**
	 * When true, indicator balloon tips also get a "Show Ranges" button that reports the
	 * indicator's source table as HTML.
	 */
	private static boolean RANGES_DEBUG = false;
	
	TimeChartView view;

	XYChart chart;

	/**
	 * Every label made for a chart line, in creation order. showLegend(int, String) indexes this
	 * list with the chart model index, so it relies on labels being created in model order.
	 * createLegend clears it, and updateLegend stops rebuilding once it is non-empty.
	 */
	private final List<JLabel> legendLabels = new ArrayList<JLabel>();

	public JLabel chartLabel;

	public EyePanel wrapper;

	/**
	 * Stays null unless checkForLayers finds a layer column or an indicator above layer 1.
	 */
	private LayersSet layers ;
	
	/**
	 * adds the wrapper to the view's chart panel
	 */
	public TimeChartLegend(final TimeChartView view) {
		super(true, 0);	
		init(view);
		addChart(view.chart);
		
		// wrapper exists here because init created it. Only this constructor places it in the
		// chart panel and builds the layer button.
		view.chartPanel.add(wrapper, "North");

		checkForLayers(view);

	}
	
	/**
	 * When true, unscaled columns are excluded and line labels are not stored on their models, so
	 * another legend's labels stay attached to model.legendLabel. It must be set before any line
	 * label is created.
	 */
	private boolean onlyScaled = false;

	/**
	 * This constructor leaves placing wrapper to the caller and builds no LayersSet.
	 */
	public TimeChartLegend(final TimeChartView view, boolean onlyScaled) {
		this.onlyScaled = onlyScaled;
		init(view);
		if (onlyScaled) {
			TimeTableModel tableModel = view.vodel.getSource();
			for (int column: view.vodel.getColumns()) {
				String name = view.vodel.getSource().getColumnName(column);
				ChartModel model = view.chart.getModel(name);
				// Each unscaled column's chart model, looked up by column name, is excluded;
				// scaled columns stay in the legend.
				if (!tableModel.isScaled(column)) {
					super.addExcludedModels(model);
				}
			}
		}
		addChart(view.chart);

		
		
	}

	/**
	 * Swaps the gradient UI for a plain EyePanel UI so the screenshot background color shows.
	 * updateLegend only rebuilds through the superclass when no line labels exist yet.
	 */
	public void configureForScreenshot() {
		wrapper.setUI(new EyePanel().getUI());
		wrapper.setBackground(ColorService.screenshotBackground);
		wrapper.setOpaque(true);
		
		this.updateLegend();
	}

	public EyeButton createHideIndicatorButton(final TimeIndicator line) {
		EyeButton button = new EyeButton("Hide Indicator") {
			public void actionPerformed(ActionEvent e) {
				view.hideIndicator(line);
			}
		};
		button.setForeground(ColorService.action);
		return button;		
	}

	/**
	 * Keyed by indicator label, so two indicators with the same label share one slot and the later
	 * one wins.
	 */
	private HashMap<String, IndicatorLegendItem> indicatorLegends = new HashMap<String, IndicatorLegendItem>();

	/**
	 * Only indicators visible in the current layer get an item. Others never enter the map, so
	 * refreshIndicators later logs them as missing.
	 */
	public void createIndicatorLegends() {
		if (view.getVodel().indicators.size() > 0) {
			for (final TimeIndicator ind : view.getVodel().indicators) {
				if (ind.isVisible(view.curLayer)) {
					IndicatorLegendItem indLegend = new IndicatorLegendItem(view, ind);
					indicatorLegends.put(ind.label, indLegend);
					this.addLegendItem(indLegend); 

				}
			}
		}
	}

	
	/**
	 * Does nothing for an indicator that has no item.
	 */
	public void hideIndicatorItem(TimeIndicator line) {
		IndicatorLegendItem item = indicatorLegends.get(line.label);
		if (item != null) {
			item.setVisible(false);	
		}
	}
	
	/**
	 * Hides both the legend label and the drawn line; showLine reverses both.
	 */
	public void hideLine(TimeChartModel t) {
		t.legendLabel.setVisible(false);
		t.style.setLinesVisible(false);
	}
	
	public void refreshIndicators() {
		for (final TimeIndicator ind : view.getVodel().indicators) {
			IndicatorLegendItem item = indicatorLegends.get(ind.label);
			if (item == null) {
				Log.severe("Missing legend item for indicator " + ind.label);
				continue;
			} else {
				item.setVisible(ind.isVisible(view.curLayer));
			}	
			
		}
	}

	/**
	 * Applies the font only to the line labels, not to the legend itself. legendLabels can be null
	 * only if this runs before this class's fields are initialized, such as from the superclass
	 * constructor.
	 */
	@Override public void setFont(Font f) {
		if (legendLabels != null) {
			for (JLabel l: legendLabels) {
				l.setFont(f);
			}
		}
	}


	/**
	 * Clears user hiding on every indicator that has an item, but only reshows those that are
	 * visible in the current layer.
	 */
	public void showAllIndicatorItems() {
		for (IndicatorLegendItem item: indicatorLegends.values()) {
			item.item.setHiddenByUser(false);
			if (item.item.isVisible(view.curLayer)) {
				item.setVisible(true);
			}
		}
	}
	
	/**
	 * Expects an item for t.label, so it only works for indicators that were visible when
	 * createIndicatorLegends ran.
	 */
	public void showIndicator(TimeIndicator t) {		
		IndicatorLegendItem item = indicatorLegends.get(t.label);
		item.label.setVisible(true);	
	}

	/**
	 * Rebuilds the shared tip with the line's description, a stock-pick apply button where it
	 * applies, and, while the view's dock is showing, a row of line controls. The tip is then
	 * shown beside label.
	 */
	public void showLegend(EyeBalloonTip tip, final ChartModel line,
			JLabel label, String prefix) {
		final EyePanel panel = tip.panel;
		
		// A default style is used when the chart has none for this line, so a base color can still
		// be read.
		ChartStyle style = chart.getStyle(line);
		if (style == null) {			
			style = new ChartStyle();
		}
		Color base = style.getLineColor();

		tip.panel.removeAll();
		
		final String column = chart.getColumnDescription(line.getName());
		String desc;
		String tooltip = null;

		// Plain text is cut at 180 characters. For HTML the limit is 300 past the start of
		// "<body". For example, "<body" at index 20 gives 320, and no "<body" gives -1 + 300 =
		// 299.
		int checkLength = 180;
		if (column.startsWith("<HTML>")) {
			checkLength = column.indexOf("<body") + 300;
		}
		
		// For example, a 250-character plain description shows its first 180 characters plus
		// "...", and the full 250 become the tooltip.
		if (column.length() > checkLength) {
			tooltip = column;
			desc = column.substring(0, checkLength) + "...";
		} else {
			desc = column;
		}
		
		// The prefix is added after truncation, so it does not count toward the limit.
		desc = prefix + desc;
		desc = Sizes.addSizesToHtml(desc);
		final JEditorPane content = new JXEditorPane("text/html", desc);
		if (tooltip != null) {
			content.setToolTipText(tooltip);
		}
		panel.add(content);
			
		//IMPROVE brittle.
		if (Env.getPage() instanceof StockPickPage) {
			if (line.getName().startsWith("Best")) {
				stockPickApplyButton(line, panel, 0);
			} else if (line.getName().startsWith("Worst")) {
				stockPickApplyButton(line, panel, 1);
			}
		}

		// Controls are offered only for TimeChartModel lines, because the actions cast to that
		// type, and only while the dock is showing.
		if (line instanceof TimeChartModel && view.getDock().isShowing()) {
			EyeButton hide = view.createHideLineButton(line);
			final TimeChartModel lineModel = (TimeChartModel) line;
			
			MigPanel outlier = new MigPanel();
			outlier.add(hide);
			CC defaultCC = new CC().gapAfter("10px");
			
			// Hides every other TimeChartModel line one by one, then refreshes once after the
			// loop.
			outlier.add(new EyeButton("Hide Other Lines") {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					for (ChartModel model: view.chart.getModels()) {
						if (model instanceof TimeChartModel && model != lineModel) {
							view.doHideLine((TimeChartModel) model);
						}
					}
					view.refreshAfterLineChange();
				}
				
			}, defaultCC);
			outlier.add(new EyeButton("Show  All") {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					view.showAll();
				}
				
			}, defaultCC);

			// Outlier and color controls are offered only for lines that are not currently hidden.
			if (!view.hidden.contains(lineModel)) {
				outlier.add(new EyeButton("Remove Outliers", "<HTML>If you have more then 100 unique returns, removes 1% of them. <br>Otherwise, removes 1 of them at a time.") {
					public void actionPerformed(java.awt.event.ActionEvent e) {
						view.setIgnoreOutliers(lineModel, true);
					}
				}, defaultCC);

				outlier.add(new EyeButton("Include all points", 
				"<HTML>Restores all returns removed by <b>Remove Outliers</b>") {
					public void actionPerformed(java.awt.event.ActionEvent e) {
						view.setIgnoreOutliers(lineModel, false);
					}
				}, defaultCC);
				
				outlier.add(new ColorButton("line color", base) {
					@Override
					protected void chooseColor(Color color) {
						// Choosing white clears the stored color for this line name. Any other
						// color is set both on the chart style and in ColorService.
						if (color != Color.white) {
							ChartStyle mystyle = chart.getStyle(line);
							mystyle.setLineColor(color);
							ColorService.get().setColor(line.getName(), color);
							
						} else {
							ColorService.get().setColor(line.getName(), null);
						}
						view.doUpdate();
					}					
				}, MigUtil.copy(defaultCC).newline());

				outlier.add(new EyeButton("Reset color") {
					public void actionPerformed(java.awt.event.ActionEvent e) {
						ColorService.get().setColor(line.getName(), null);
						view.doUpdate();
					}
					
				}, defaultCC);
			}
			
			panel.add(outlier, new CC().dockSouth());

		}

		tip.setColor(base);
		// The first chart model's label gets a horizontal offset of 60; every other label gets 20.
		if (chart.getModel(0) == line) {
			tip.show(label, 60, 0);
		} else {
			tip.show(label, 20, 0);
		}
		
	}

	/**
	 * Same truncation rules as the line version. Unlike that version, the tip is shown only while
	 * the dock is showing.
	 */
	public void showLegend(EyeBalloonTip tip, final TimeIndicator indicator,
			JLabel label, String prefix) {
		final EyePanel panel = tip.panel;
		Color base = indicator.textColor;

		tip.panel.removeAll();
		
		
		final String description = indicator.getDescription();

		String desc;
		String tooltip = null;

		int checkLength = 180;
		if (description.startsWith("<HTML>")) {
			checkLength = description.indexOf("<body") + 300;
		}
		
		if (description.length() > checkLength) {
			tooltip = description;
			desc = description.substring(0, checkLength) + "...";
		} else {
			desc = description;
		}
		
		desc = prefix + desc;
		desc = Sizes.addSizesToHtml(desc);
		final JEditorPane content = new JXEditorPane("text/html", desc);
		if (tooltip != null) {
			content.setToolTipText(tooltip);
		}
		panel.add(content);
			
		if (view.getDock().isShowing()) {
			EyeButton hide = createHideIndicatorButton(indicator);

			MigPanel outlier = new MigPanel();
			outlier.add(hide);
			CC defaultCC = new CC().gapAfter("10px");
			
			if (RANGES_DEBUG) {
				EyeButton reportRanges = new EyeButton(
						"Show Ranges") {
					public void actionPerformed(java.awt.event.ActionEvent e) {
						HtmlRepresenter rep = new HtmlRepresenter();
						rep.append(indicator.source.getTable());
						SwingRenderingService.get().report("<HTML>" + rep.toHtml());
					}
				};

				outlier.add(reportRanges, defaultCC);
			}

			outlier.add(new EyeButton("Show All") {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					view.showAll();
				}
				
			}, defaultCC);
			
			outlier.add(new ColorButton("Pick color", indicator.textColor) {
				@Override
				protected void chooseColor(Color color) {
					// White or null clears the stored color and puts back the indicator's default
					// color.
					if (color != Color.white && color != null) {
						ColorService.get().setColor(indicator.name, color);
						indicator.setColor(color);
					} else {
						ColorService.get().setColor(indicator.name, null);
						indicator.setColor(indicator.defaultColor);
					}
					view.doUpdate();
				}					
			}, MigUtil.copy(defaultCC).newline());
			outlier.add(new EyeButton("Reset color") {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					ColorService.get().setColor(indicator.name, null);
					indicator.setColor(indicator.defaultColor);
					view.doUpdate();
				}
			}, defaultCC);

			
			// Marks every other indicator as user-hidden and hides its legend item, then refreshes
			// once.
			outlier.add(new EyeButton("Hide other indicators") {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					for (TimeIndicator ind: view.getVodel().indicators) {
						if (ind != indicator) {
							ind.setHiddenByUser(true);
							hideIndicatorItem(ind);
						}
					}
					view.refreshAfterLineChange();
				}				
			}, defaultCC);
			
			panel.add(outlier, new CC().dockSouth());

			

			tip.setColor(base);
			tip.show(label, 20, 0);
		}
	}
	
	/**
	 * Anchors the tip for chart model index to the line label at the same index in legendLabels.
	 */
	public void showLegend(int index, String text) {
		ChartModel model = view.chart.getModel(index);
		showLegend(view.chart.tip, model, legendLabels.get(index), text);

	}

	public void showLine(TimeChartModel t) {
		t.legendLabel.setVisible(true);
		t.style.setLinesVisible(true);
	}

	/*
	 * Builds a clickable legend label for a chart line.
	 */
	@Override
	protected JLabel createLegendLabel(final ChartModel oModel) {
		// Every model given to this legend must be a TimeChartModel, otherwise this cast throws.
		final TimeChartModel model = (TimeChartModel) oModel;

		Color lineColor = view.getStyle(model.getName()).getLineColor();
		
		final StyledLabel label = new StyledLabel();
		label.setForeground(lineColor);

		label.setTruncated(false);
		// A label of 100 characters or more also gets its full text as a tooltip.
		final String labelText = StringUtil.cutOff(model.label, 100);
		if (model.label.length() >= 100) {
			label.setToolTipText(model.label);
		}

		// Registered so that setFont, updateLegend and showLegend(int, String) can find it.
		legendLabels.add(label);

		// Only the main legend stores its label on the model; hideLine and showLine toggle that
		// stored label.
		if (!onlyScaled) {
			model.legendLabel = label;
		} 
		label.setFont(Styles.Fonts.lineLabel);

		
		label.setText("<HTML>" + labelText);
		
		// Hovering underlines the text, pressing opens the line's balloon tip, and releasing
		// restores the plain text.
		label.addMouseListener(new MouseListener() {

			@Override
			public void mouseClicked(MouseEvent e) {
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				label.setText("<HTML><u>" + labelText + "</u></HTML>");				
			}

			@Override
			public void mouseExited(MouseEvent e) {
				label.setText("<HTML>" + labelText + "</HTML>");				
			}

			@Override
			public void mousePressed(MouseEvent e) {
				showLegend(view.chart.tip, model, label, "");
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				label.setText("<HTML>" + labelText);								
			}			
		});	
		return label;
	}
	
	
	@Override
	protected JLabel createLegendLabel(final String labelString) {
		
		final StyledLabel label = new StyledLabel();

		
		IndicatorLegendItem model = indicatorLegends.get(labelString);		
		if (model == null) {
			Log.severe("Missing legend for " + labelString);
			return new JLabel("ERROR: missing legend for " + labelString);
		}

		// Stored on the item so that showIndicator and the hide calls can reach this label.
		model.label = label;
		label.setForeground(model.item.textColor);

		label.setTruncated(false);
		if (labelString.length() >= 100) {
			label.setToolTipText(labelString);
		}

		final String labelText = StringUtil.cutOff(labelString, 100);
		label.setFont(Styles.Fonts.lineLabel);

		
		label.setText("<HTML>" + labelText);
		
		label.addMouseListener(new MouseListener() {

			@Override
			public void mouseClicked(MouseEvent e) {
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				label.setText("<HTML><u>" + labelText + "</u></HTML>");				
			}

			@Override
			public void mouseExited(MouseEvent e) {
				label.setText("<HTML>" + labelText + "</HTML>");				
			}

			@Override
			public void mousePressed(MouseEvent e) {
				showLegend(view.chart.tip, model.item, label, "");
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				label.setText("<HTML>" + labelText);								
			}			
		});	

		

		return label;
	}
	

	@SuppressWarnings("cast")
	@Override
	protected LegendItem createModelLegendItem(ChartModel model, Chart chart) {
		LegendItem item = super.createModelLegendItem(model, chart);
		return item;
	}

	/**
	 * Rebuilds through the superclass only while no line labels exist. Later calls, such as from
	 * configureForScreenshot or checkForLayers, keep the existing labels and their listeners.
	 */
	@Override
	protected void updateLegend() {
		if (legendLabels == null || legendLabels.size() == 0) {
			super.updateLegend();
		}
	}
	
	/**
	 * Creates the LayersSet on the first layer column or the first indicator above layer 1. When
	 * one exists, addTerms builds its options before it is handed to the view.
	 */
	private void checkForLayers(TimeChartView view) {
		for (int column: view.vodel.getColumns()) {
			String name = view.vodel.getSource().getColumnName(column);
		
			if (NameInfo.isLayer(name)) {
				if (layers == null) {
					layers = new LayersSet(view);
				}
				layers.addLayer(column, name);
			}
		}
		if (view.getVodel().indicators.size() > 0) {
			for (final TimeIndicator ind : view.getVodel().indicators) {
				if (ind.getLayer() > 1) {
					if (layers == null) {
						layers = new LayersSet(view);
					}
					layers.addLayer(ind);
				}
			}
		}
		if (layers != null) {
			layers.addTerms();

			view.setLayers(layers);
			updateLegend();
		}
	}

	/**
	 * Reuses the TextBoxVodel registered in Env under a per-view-class name, such as
	 * "layers_for_TimeChartView", unless it is missing or dead. A new one gets that name, is made
	 * non-local and is normalized.
	 */
	private TextBoxVodel createLayersTextBox(TimeChartView view) {
		String name = "layers_for_" + view.getClass().getSimpleName();

		TextBoxVodel legendSet = (TextBoxVodel) Env.get(name);
		if (legendSet == null || legendSet.isDead()) {
			legendSet = new TextBoxVodel();
			legendSet.setName(name);
			legendSet.setLocal(false);			
			
			
			legendSet.normalize();
		}
		
		return legendSet;
	}

	/**
	 * Indicator items are created here, before any indicator label, so createLegendLabel(String)
	 * can find them. The legend is wrapped at full width in a gradient MigPanel.
	 */
	private void createLegend() {
		legendLabels.clear();	
		createIndicatorLegends();
		
		wrapper = new MigPanel();
		wrapper.add(this, 
				new CC().width("100%:100%:100%"));


		wrapper.setUI(
				new GradientPanelUI(ColorService.mapToolbarUI.getBottomColor(), 
				ColorService.controlBody.brighter()));

		chartLabel = new JLabel();
		chartLabel.setHorizontalAlignment(JLabel.CENTER);
		
		chartLabel.setFont(Styles.Fonts.lineLabel);

		ColorService.makeTransparent(this);
	}

	private void init(final TimeChartView view) {

		this.view = view;
		this.chart = view.chart;
		
		//note that wrapper is created here.
		createLegend();

		setColumns(0);
		setBorder(null);		
	}
	
	/**
	 * Adds a link that applies choice index (0 for Best, 1 for Worst) through the vodel, then
	 * hides the tip.
	 */
	private void stockPickApplyButton(ChartModel model, EyePanel panel, final int index) {
		LinkButton button = new LinkButton(
				"Apply choices to Model", 
			() -> { 
				view.vodel.applyChoices(index); 
				chart.tip.hide(); });
		
		panel.add(button);

	}

	/**
	 * A view button that lists layers. The index in layers equals the layer number, with null
	 * gaps. Layer 0 is "All" and layer 1 is the default view, and each option is a layer number
	 * written as a string.
	 */
	public class LayersSet extends TimeButton {
		private final List<Layer> layers = new ArrayList<Layer>();
		private Layer current;
		
		public LayersSet(TimeChartView view) {
			super(createLayersTextBox(view), null, "view", view);
			layers.add(null); //0
			addLayer(0, "All", "All Lines and indicators");
			addLayer(1, "Default Layer View", "Default Layer");
			setFont(Styles.Fonts.block);			
		}
		
		/**
		 * Ignores a column with no chart model of that name. Otherwise it uses the model's layer
		 * number, the label taken from the name, and the column label as tooltip text.
		 */
		public void addLayer(int column, String name) {
			TimeChartModel model = (TimeChartModel) view.chart.getModel(name);
			if (model == null) {
				return;
			}
			int layer = model.getLayer();

			String layerLabel = NameInfo.getLayerLabel(name);
			String columnName = view.vodel.getSource().getColumnLabel(column);
			addLayer(layer, layerLabel, columnName);			
		}

		public void addLayer(TimeIndicator ind) {
			String label = NameInfo.getLayerLabel(ind.name);
			addLayer(ind.getLayer(), 
				label,
				ind.label);
		}

		@Override
		public void addTerms() {
			// Must run once after all addLayer calls, because each run adds another "<HTML>"
			// prefix to the tooltips. A layer without a label falls back to its tooltip cut to 40
			// characters.
			for (Layer layer: layers) {
				if (layer == null) {
					continue;
				}
				if (layer.label == null) {
					layer.label = StringUtil.cutOff(layer.tooltip, 40);
				}
				layer.tooltip = "<HTML>"+ layer.tooltip;
			}
			
			options = new ArrayList<String>();
			for (int i = 0; i < layers.size(); i++) {
				//skip 0
				if (layers.get(i) != null) {
					options.add(layers.get(i).layer + "");			
				}
			}

			// The view's current layer must already have an index in layers.
			int curIndex = view.curLayer;

			current = layers.get(curIndex);
		}

		@Override
		public String getOptionLabel(String option) {
			// Because the index equals the layer number, the option string indexes the list
			// directly.
			int index = Integer.parseInt(option);
			Layer layer = layers.get(index);
			assert(layer.label != null) : "Layer " + index + " has no label";
			return layer.label;
		}

		@Override
		public boolean run(String option) {

			int index = Integer.parseInt(option);
			//options map to layer numbers
			current = layers.get(index);
			view.setLayer(current.layer);
			
			return true;
		}

		@Override
		protected void updateLabel() {
			// With no selection, or on the default layer 1, the button invites the user to see
			// more layers.
			if (current == null || current.layer == 1) {
				setText("See more layers...");
				setToolTipText("See other available layers");	
			} else {
				setText("<HTML>Showing " + current.label);
				setToolTipText(current.tooltip);
			}
		}

		/**
		 * Pads with nulls up to the layer number, then creates or merges the entry. For example,
		 * on a list of size 2, addLayer(3, "X", "a") adds nulls at indexes 2 and 3 and puts a
		 * Layer at 3. A later addLayer(3, null, "b") gives the tooltip "a, b" and keeps the label
		 * "X".
		 */
		private void addLayer(int layer, String layerLabel, String tooltip) {
			while (layers.size() <= layer) {
				layers.add(null);
			}
			Layer current = layers.get(layer);

			if (current == null) {
				current = new Layer();
				current.layer = layer;
				layers.set(layer,  current);
				current.tooltip = tooltip;
			} else {
				current.tooltip += ", " + tooltip;
			}
			
			if (layerLabel != null) {
				current.label = layerLabel;
			}
		}
		
		private class Layer {
			public String label;
			public int layer;
			public String tooltip;
			
		}
	}
}
