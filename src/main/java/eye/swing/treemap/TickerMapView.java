package eye.swing.treemap;

import com.daltevex.treemap.TickerMapAlgorithmWithSizeAdjust;
import com.jidesoft.docking.event.DockableFrameAdapter;
import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.interval.ClosedInterval;
import com.jidesoft.interval.MutableInterval;
import com.jidesoft.palette.FixedPalette;
import com.jidesoft.palette.InterpolatedPalette;
import com.jidesoft.palette.MutablePalette;
import com.jidesoft.treemap.AbstractTreeMapNode;
import com.jidesoft.treemap.AggregationFactory;
import com.jidesoft.treemap.TreeMap;
import com.jidesoft.treemap.TreeMapField;
import com.jidesoft.treemap.TreeMapSettings;
import com.jidesoft.treemap.TreeMapToolTip;
import com.jidesoft.treemap.TreeMapView;

import eye.EyeConstants;
import eye.NameInfo;
import eye.client.service.stock.TickerTableModel;
import eye.page.stock.FilterPage;
import eye.service.stock.TickerService;
import eye.swing.AbstractView;
import eye.swing.ColorService;
import eye.swing.EyeDock;
import eye.swing.S;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.swing.common.DataSlave;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.util.EyeMap;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.swing.ImageUtil;
import eye.vodel.common.TickerMapVodel;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;
import eye.vodel.term.TermVodel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.table.TableModel;

import net.miginfocom.layout.CC;

/**
 * Shows a ticker list (screener results, watchlists, holdings, backtest
 * positions) as a tree map: one cell per row, grouped by the sort columns,
 * sized by the size column and colored by the score. Clicking a cell selects
 * its row and pops up its details; the table and chart slaves show the same
 * rows in their own docks.
 */
public abstract class TickerMapView<T extends TickerMapVodel> extends AbstractView<T> {

	private static final String TREE = "tree";
	private static final String PENDING = "pending";

	public TreeMap treeMap;
	/** the table model the tree map was built on */
	protected EyeTableModel display;
	protected TickerColorMap colorMap;
	private TickerMapAlgorithmWithSizeAdjust algorithm;

	// fields of the current tree map model
	public TreeMapField score;
	public int scoreCol = -1;
	public TreeMapField id;
	public TreeMapField tickerIdCol;
	public TreeMapField description;
	public TreeMapField marketCap;
	/** fields offered for sizing, sorting and charting */
	public final List<TreeMapField> allDataFields = new ArrayList<TreeMapField>();
	/** plotted variables, shown in the info tables */
	public final List<TreeMapField> plotFields = new ArrayList<TreeMapField>();
	/** tear sheet (detail) variables */
	public final List<TreeMapField> detailFields = new ArrayList<TreeMapField>();

	/** widgets shared between the map header and the slave headers */
	public final EyePanel sharedContent = new EyePanel(new GridBagLayout());
	protected EyePanel sharedWrapper;
	protected MigPanel treeHeader;
	protected MapSizeButton sizeByButton;
	protected MapSortBy sortByButton;
	private EyePanel tearSheetWrapper;

	protected EyePanel content;
	protected CardLayout contentLayout;
	private JLabel pendingLabel;

	public ResultPopup popup;

	protected PieChartSlave pieOverview;
	protected JTableSlave slaveTable;
	protected BarChartSlave barSlave;
	protected ScatterChartSlave slaveScatter;

	public TickerMapView() {
		sharedContent.setOpaque(false);
	}

	/** The header of the map and of its slaves: the shared widgets in the middle. */
	public static MigPanel createDefaultToolbar(EyePanel sharedWrapper) {
		MigPanel toolbar = new MigPanel(MigPanel.layoutLC().fillX());
		toolbar.setUI(ColorService.mapToolbarUI.copy());
		sharedWrapper.setOpaque(false);
		toolbar.add(sharedWrapper, new CC().growX().pushX().alignX("center"));
		return toolbar;
	}

	public abstract void createInfoTable(AbstractTreeMapNode myNode, boolean cat, StringBuilder buff);

	/** @param myNode a leaf, or the selected row as a map */
	public abstract void createInfoTable(Object myNode, StringBuilder buff);

	/** Navigate to the stock pick page of the selected ticker. */
	public abstract void gotoPick();

	/** Lets go of the tree map, its model and color map */
	@Override
	public void clear() {
		clearTree();
		super.clear();
	}

	public void checkOnSwitch() {
		// only maps filtered by the chart range have something to check
	}

	@Override
	public void display() {
		setLayout(new BorderLayout());
		sharedWrapper = new EyePanel(new GridBagLayout());
		treeHeader = createDefaultToolbar(sharedWrapper);
		sizeByButton = new MapSizeButton(this);
		sortByButton = new MapSortBy(this);
		treeHeader.add(sizeByButton, new CC().width("80:150:150").dockWest());
		treeHeader.add(sortByButton, new CC().width("80:150:150").dockEast());
		customizeTreeHeader(treeHeader);
		stealWidgets();
		add(treeHeader, BorderLayout.NORTH);

		contentLayout = new CardLayout();
		content = new EyePanel(contentLayout);
		pendingLabel = new JLabel();
		pendingLabel.setHorizontalAlignment(SwingConstants.CENTER);
		pendingLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		pendingLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
		EyePanel pending = new EyePanel(pendingLabel, new GridBagLayout());
		pending.setUI(ColorService.mapTabUI.copy());
		content.add(pending, PENDING);
		add(content, BorderLayout.CENTER);

		popup = createPopup();
		vodel.addVodelRefreshHandler((VodelRefreshEvent e) -> {
			if (vodel != null && vodel.isLive() && e.isData()) {
				ensureContents();
			}
		});
		ensureContents();
	}

	/** Shows the pending text, over the image at the path given as message, in place of the tree. */
	public void doPending(String pending, String message) {
		pendingLabel.setText(pending);
		pendingLabel.setIcon(message == null ? null : ImageUtil.getIcon(message));
		contentLayout.show(content, PENDING);
	}

	public String emitHtmlLabel(String label) {
		return TermVodel.getLabel(label);
	}

	public String emitLongHtmlLabel(String label) {
		return emitHtmlLabel(label) + "<br><font color=gray>" + label + "</font>";
	}

	/**
	 * (Re)builds the map from the vodel's current rows: a new tree map when the
	 * table changed, then fields, grouping, size and colors.
	 */
	public void ensureContents() {
		if (vodel == null || vodel.isDead()) {
			return;
		}
		TickerTableModel source = getSource();
		if (source == null || source.getTable() == null) {
			switchToLoading();
			return;
		}
		if (source.getRowCount() == 0) {
			clearTree();
			showNoResults();
			return;
		}
		ensureSharedContents();
		if (treeMap == null || display != source) {
			clearTree();
			createTreeMap(source);
		}
		setupFields();
		TreeMapSettings settings = treeMap.getModel().getSettings();
		List<TreeMapField> groupBy = new ArrayList<TreeMapField>();
		String[] sortCols = vodel.getSortByColumns();
		if (sortCols != null) {
			for (String col : sortCols) {
				TreeMapField field = getField(col);
				if (field != null) {
					groupBy.add(field);
				}
			}
		}
		settings.setGroupByFields(groupBy.toArray(new TreeMapField[0]));
		String sizeName = vodel.sizeCol.getValue();
		if (sizeName == null || sizeName.equals(EyeConstants.CUSTOM_SIZE_EQUALS) || !source.containsColumn(sizeName)) {
			setSizeToDefault();
		} else {
			setSizeCol(source.findColumn(sizeName));
		}
		refreshColor();
		showTree();
		refreshSlaves();
		reportStatistics();
		maybeShowResults();
	}

	/** The tear sheet picker of the page, wrapped so headers and popups can take turns showing it. */
	public EyePanel ensureTearSheetButton() {
		if (tearSheetWrapper == null) {
			FilterPage page = (FilterPage) Env.getPage();
			tearSheetWrapper = new EyePanel(ensureWidget(page.tearSheet));
			tearSheetWrapper.setOpaque(false);
		}
		return tearSheetWrapper;
	}

	public Aggregate getAggregate(AbstractTreeMapNode node, TreeMapField field) {
		Aggregate agg = new Aggregate();
		agg.value = getAggregateValue(node, field);
		agg.count = count(node);
		return agg;
	}

	/** The field's value for a leaf, its aggregation (average) for a category; NaN if none. */
	public double getAggregateValue(AbstractTreeMapNode node, TreeMapField field) {
		if (field == null || node == null) {
			return Double.NaN;
		}
		Object value = field.getValue(node);
		return value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
	}

	/** The color of a score on the map, null without one. */
	public Color getColor(Double score) {
		return colorMap == null ? null : colorMap.getColor(score);
	}

	/** The score (a percent return) colored green or red. */
	public String getColoredScore(double score) {
		if (Double.isNaN(score)) {
			return "<font color=gray>n/a</font>";
		}
		Color color = score < 0 ? ColorService.mapBadScoreText : ColorService.mapGoodScoreText;
		return "<font color=" + ColorService.getHTML(color) + ">" + ObjectUtil.format(score) + "%</font>";
	}

	public String getDefaultSortByLabel() {
		return "Sector";
	}

	/** The field of the named column, null if the map has no such column. */
	public TreeMapField getField(String name) {
		if (treeMap == null || name == null) {
			return null;
		}
		for (TreeMapField field : getTreeMapModel().getFields()) {
			if (name.equals(field.getName())) {
				return field;
			}
		}
		return null;
	}

	public String getMarketCapText() {
		return "Market Cap";
	}

	/** Maps a row of the map's table to its row id. */
	public int getRowIndex(int localIndex) {
		return ((Number) display.getValueAt(localIndex, TickerService.ROW_ID)).intValue();
	}

	public Object getScoreLabel() {
		return isScoreCustom() ? "score" : "return";
	}

	public TickerTableModel getSource() {
		return vodel.getSource();
	}

	public EyeTable getTable() {
		return getSource().getTable();
	}

	@Override
	public T getVodel() {
		return vodel;
	}

	public boolean hasContents() {
		return vodel != null && vodel.getRowCount() > 0;
	}

	public boolean isDefaultSort() {
		String sort = vodel.sortBy.getValue();
		return sort == null || sort.equals(EyeConstants.CUSTOM_GROUP_SECTOR);
	}

	public boolean isScoreAvailable() {
		return true;
	}

	/** Shows the loading image in place of the tree. */
	public void switchToLoading() {
		doPending("", "lib/images/loading.gif");
	}

	/** Marks the map's dock and its slaves while the results are being recomputed. */
	public void setOutOfDate(boolean outOfDate) {
		if (dock != null) {
			dock.setOutOfDate(outOfDate);
		}
		for (DataSlave slave : new DataSlave[] { pieOverview, slaveTable, barSlave, slaveScatter }) {
			if (slave != null) {
				slave.setOutOfDate(outOfDate);
			}
		}
	}

	/** The map takes back the shared widgets whenever its dock is activated. */
	@Override
	public void setDock(EyeDock dock) {
		super.setDock(dock);
		dock.addDockableFrameListener(new DockableFrameAdapter() {
			@Override
			public void dockableFrameActivated(DockableFrameEvent e) {
				if (vodel != null && vodel.isLive()) {
					stealWidgets();
					ensureUpdate();
				}
			}
		});
		if (treeMap != null) {
			maybeShowResults(); // the results came before the dock
		}
	}

	/** Selects the given row of a table model, returning it as a map. */
	public EyeMap<Object> setValue(TableModel model, int index) {
		EyeMap<Object> row = new EyeMap<Object>();
		for (int col = 0; col < model.getColumnCount(); col++) {
			row.put(model.getColumnName(col), model.getValueAt(index, col));
		}
		vodel.setValue(row, false);
		return row;
	}

	/** Whether the column is one that sizing, sorting and charts offer. */
	public boolean showInDropDown(String name) {
		if (name == null) {
			return false;
		}
		for (TreeMapField field : allDataFields) {
			if (name.equals(field.getName())) {
				return true;
			}
		}
		return false;
	}

	public void sortBy(String column) {
		vodel.sortBy.setValue(column, true);
		vodel.updateData();
	}

	public String toPrettyString() {
		return vodel == null ? toString() : vodel.toPrettyString() + "(" + getClass().getSimpleName() + ")";
	}

	protected void clearTree() {
		if (treeMap != null) {
			content.remove(treeMap);
			algorithm.clear();
			algorithm = null;
			getTreeMapModel().clear();
			treeMap = null;
		}
		if (colorMap != null) {
			colorMap.clear();
			colorMap = null;
		}
		display = null;
	}

	/** The number of leaves (rows) under the node. */
	protected int count(AbstractTreeMapNode node) {
		if (node.isLeaf()) {
			return 1;
		}
		int count = 0;
		for (Object child : node.getChildren()) {
			count += count((AbstractTreeMapNode) child);
		}
		return count;
	}

	protected abstract ResultPopup createPopup();

	protected void createSlaves() {
		pieOverview = new PieChartSlave(this, getLabelPrefix() + "Breakdown");
		slaveTable = createTableSlave();
		barSlave = new BarChartSlave(this);
		slaveScatter = new ScatterChartSlave(this);
	}

	protected JTableSlave createTableSlave() {
		return new JTableSlave(this);
	}

	protected void createTooltip() {
		treeMap.getView().setToolTip(new TickerTooltip());
	}

	protected void createTreeMap(EyeTableModel tableModel) {
		display = tableModel;
		treeMap = new TreeMap(createTreeMapModel());
		algorithm = new TickerMapAlgorithmWithSizeAdjust(this, treeMap);
		TreeMapSettings settings = treeMap.getModel().getSettings();
		settings.setAlgorithm(algorithm);
		settings.setRendering(new SmartRendering());
		TreeMapView view = treeMap.getView();
		view.setHeaderRenderer(new TickerMapHeader<TickerMapView>(this));
		view.setLabelRenderer(TickerLabelRenderer.get());
		createTooltip();
		view.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (treeMap == null || vodel == null) {
					return;
				}
				Object node = treeMap.getView().getNodeAt(e.getPoint());
				if (node instanceof TickerLeaf) {
					setValue(display, ((TickerLeaf) node).getRow());
					if (e.getClickCount() > 1 && popup.run()) {
						popup.setVisible(false);
						gotoPick();
					} else {
						popup.show(treeMap.getView(), e.getX(), e.getY());
					}
				} else if (node instanceof AbstractTreeMapNode && ((AbstractTreeMapNode) node).getLevel() > 0) {
					popupForCat((AbstractTreeMapNode) node, e);
				}
			}
		});
		content.add(treeMap, TREE);
	}

	protected TickerTreeMapModel createTreeMapModel() {
		return new TickerTreeMapModel(this);
	}

	protected void customizeTreeHeader(MigPanel treeHeader) {
		// subclasses add their own widgets
	}

	/** Plotted values of a leaf, or their aggregates for a category. */
	protected void emitPlotTable(AbstractTreeMapNode myNode, boolean cat, StringBuilder buff, boolean rowColorToggle) {
		if (plotFields.isEmpty()) {
			return;
		}
		TreeMapSettings settings = treeMap.getModel().getSettings();
		buff.append("<table cellspacing=0 cellpadding=4 border=0 width='100%'>");
		for (TreeMapField field : plotFields) {
			String label = emitHtmlLabel(field.getName());
			Object value;
			if (cat) {
				value = getAggregateValue(myNode, field);
				if (settings.getFieldSettings(field).getAggregation() == AggregationFactory.AVERAGE_AGGREGATION) {
					label = "average " + label;
				}
			} else {
				value = getValue(myNode, field);
			}
			emitRow(field.getName(), label, buff, rowColorToggle, value);
			rowColorToggle = !rowColorToggle;
		}
		buff.append("</table>");
	}

	protected void emitPlotTable(Object myNode, StringBuilder buff) {
		emitPlotTable(myNode, buff, null, null);
	}

	/** Plotted values of a row, after an extra row (e.g. the benchmark) when a label is given. */
	protected void emitPlotTable(Object myNode, StringBuilder buff, String extraLabel, String extraValue) {
		if (plotFields.isEmpty() && extraLabel == null) {
			return;
		}
		boolean rowColorToggle = true;
		buff.append("<table cellspacing=0 cellpadding=4 border=0 width='100%'>");
		if (extraLabel != null) {
			emitRow(null, emitHtmlLabel(extraLabel), buff, rowColorToggle, extraValue);
			rowColorToggle = !rowColorToggle;
		}
		for (TreeMapField field : plotFields) {
			emitRow(field.getName(), emitHtmlLabel(field.getName()), buff, rowColorToggle, getValue(myNode, field));
			rowColorToggle = !rowColorToggle;
		}
		buff.append("</table>");
	}

	/**
	 * One table row: the label, then a cell per value. A null toggle makes a
	 * header row; strings are emitted as html, a string starting with a td tag
	 * as its own cell.
	 */
	protected void emitRow(String name, String label, StringBuilder buff, Boolean rowColorToggle, Object... values) {
		if (rowColorToggle == null) {
			buff.append("<tr><td align=left>").append(label).append("</td>");
		} else {
			Color background = ColorService.highlighedTableRows.genEvenOdd(rowColorToggle ? 0 : 1);
			buff.append("<tr bgcolor=" + ColorService.getHTML(background) + "><td align=left><b>")
					.append(label).append("</b></td>");
		}
		for (Object value : values) {
			if (value instanceof String && ((String) value).startsWith("<td")) {
				buff.append(value).append("</td>");
				continue;
			}
			buff.append("<td align=right>");
			if (value instanceof String) {
				buff.append(value);
			} else if (value != null) {
				buff.append(ObjectUtil.format(value));
				if (value instanceof Number && name != null && NameInfo.isPercent(name)) {
					buff.append("%");
				}
			}
			buff.append("</td>");
		}
		buff.append("</tr>");
	}

	/** The stop prices of a position, if the trading rules set any. */
	protected void emitStops(Object myNode, StringBuilder buff) {
		Object loss = getValue(myNode, getField("stop_loss"));
		Object gain = getValue(myNode, getField("stop_gain"));
		if (loss instanceof Number && !Double.isNaN(((Number) loss).doubleValue())) {
			buff.append("<br>Stop loss at " + NumberUtil.formatCash(loss));
		}
		if (gain instanceof Number && !Double.isNaN(((Number) gain).doubleValue())) {
			buff.append("<br>Stop gain at " + NumberUtil.formatCash(gain));
		}
	}

	protected String emitTooltipTitle(AbstractTreeMapNode myNode) {
		if (myNode instanceof TickerLeaf) {
			return ((TickerLeaf) myNode).tooltipTitle;
		}
		return Styles.Fonts.s6(myNode.getLabelName());
	}

	/** Puts the shared widgets back in the map header if a slave has not taken them. */
	protected void ensureSharedContents() {
		if (sharedContent.getParent() == null) {
			sharedWrapper.add(sharedContent);
		}
	}

	/** Brings the page up to date when the map is looked at. */
	protected void ensureUpdate() {
		S.root.maybeUpdate();
	}

	protected Date getDate(Object myNode, TreeMapField field) {
		Object value = getValue(myNode, field);
		if (value instanceof Date) {
			return (Date) value;
		}
		return value instanceof Number ? new Date(((Number) value).longValue()) : null;
	}

	protected String getLabelPrefix() {
		return "Results ";
	}

	protected TickerTreeMapModel getTreeMapModel() {
		return (TickerTreeMapModel) treeMap.getModel();
	}

	/** The field's value for a tree map node, or for a selected row given as a map. */
	protected Object getValue(Object myNode, TreeMapField field) {
		if (field == null || myNode == null) {
			return null;
		}
		if (myNode instanceof Map) {
			return ((Map) myNode).get(field.getName());
		}
		return field.getValue(myNode);
	}

	protected boolean isScoreCustom() {
		return FilterPage.get().isScoreCustom();
	}

	/** Brings the map's dock forward when new results arrive. */
	protected void maybeShowResults() {
		if (dock != null && !dock.isShowing()) {
			S.docker.showFrame(dock);
		}
	}

	protected void popupForCat(AbstractTreeMapNode lastNode, MouseEvent mouseEvent) {
		// only maps whose categories lead somewhere act on a click
	}

	/** Colors the cells by score, from the bad return (red) to the great return (green). */
	protected void refreshColor() {
		if (score == null) {
			return;
		}
		double bad = vodel.badReturn.getValue().doubleValue();
		double great = vodel.greatReturn.getValue().doubleValue();
		ClosedInterval interval = new ClosedInterval(bad, great - bad);
		InterpolatedPalette palette = new InterpolatedPalette(new FixedPalette(new Color[] {
				ColorService.mapBadScoreText, Color.decode("#D9D9D9"), ColorService.mapGoodScoreText }));
		if (colorMap == null) {
			colorMap = new TickerColorMap(interval, palette);
		} else {
			colorMap.setInterval(interval);
			colorMap.setPalette(palette);
		}
		treeMap.setColor(scoreCol);
		treeMap.getModel().getSettings().getFieldSettings(score).setColorMap(colorMap);
	}

	protected void refreshSlaves() {
		if (pieOverview == null) {
			createSlaves();
		} else {
			pieOverview.onMapRefresh();
			slaveTable.onMapRefresh();
			barSlave.onMapRefresh();
			slaveScatter.onMapRefresh();
		}
	}

	protected void reportStatistics() {
		// maps with summary statistics report them
	}

	protected void setSizeCol(int col) {
		TickerTreeMapModel model = getTreeMapModel();
		model.getSettings().setSizeField(col < 0 ? null : model.getFields().get(col));
	}

	/** Cells are all the same size unless a size column is picked. */
	protected void setSizeToDefault() {
		setSizeCol(-1);
	}

	protected void setUpField(TreeMapSettings settings, String column, TreeMapField field) {
		if (column.equals(vodel.returnCol)) {
			score = field;
			scoreCol = field.getIndex();
			allDataFields.add(field);
		} else if (column.equals(TickerService.ROW_ID)) {
			id = field;
		} else if (column.equals("TickerId")) {
			tickerIdCol = field;
		} else if (column.equals("Description")) {
			description = field;
		} else if (column.equals("MarketCap")) {
			marketCap = field;
			allDataFields.add(field);
		} else if (NameInfo.isDetail(column)) {
			detailFields.add(field);
			allDataFields.add(field);
		} else if (NameInfo.isPlotted(column)) {
			plotFields.add(field);
			allDataFields.add(field);
		}
		if (column.equals(vodel.nameCol)) {
			settings.setLabelField(field);
		}
	}

	protected void setupFields() {
		score = null;
		scoreCol = -1;
		id = null;
		tickerIdCol = null;
		description = null;
		marketCap = null;
		allDataFields.clear();
		plotFields.clear();
		detailFields.clear();
		TreeMapSettings settings = treeMap.getModel().getSettings();
		for (TreeMapField field : getTreeMapModel().getFields()) {
			setUpField(settings, field.getName(), field);
		}
	}

	protected void showNoResults() {
		doPending("<HTML><h2 color=white>No results", "lib/images/noResults.png");
	}

	protected void showTree() {
		contentLayout.show(content, TREE);
	}

	/** Takes the shared widgets and the tear sheet picker back from the slaves and popups. */
	protected void stealWidgets() {
		sharedWrapper.add(sharedContent);
		if (vodel.isPrimary()) {
			treeHeader.add(ensureTearSheetButton(), new CC().dockWest());
		}
		treeHeader.revalidate();
		treeHeader.repaint();
	}

	/** Value and size of a category, as the bar chart shows them. */
	public static class Aggregate {
		public double value;
		/** the number of rows in the category */
		public int count;
	}

	/**
	 * Colors scores from a palette spread over an interval. Scores without a
	 * value (NaN) are white when useWhites is set, else uncolored.
	 */
	public static class TickerColorMap extends EyeSimpleColorMap {

		protected boolean useWhites = true;

		public TickerColorMap(MutableInterval interval, MutablePalette palette) {
			super(interval, palette);
		}

		public Color getColor(Double score) {
			if (score == null || Double.isNaN(score)) {
				return useWhites ? Color.white : null;
			}
			return getColor(score.doubleValue());
		}

		@Override
		public Color getColor(Object value) {
			return getColor(value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : null);
		}
	}

	/** The tool tip of a cell: a leaf's details, or a category's aggregates. */
	public class TickerTooltip implements TreeMapToolTip {

		protected StringBuilder accum;

		@Override
		public String getToolTipText(TreeMapView<?> view, Object node) {
			AbstractTreeMapNode myNode = (AbstractTreeMapNode) node;
			if (vodel == null || !vodel.isLive() || myNode.getLevel() == 0) {
				return null;
			}
			accum = new StringBuilder(Sizes.getScaledHTMLHeader());
			boolean cat = !myNode.isLeaf();
			if (cat) {
				emitCatTitle(myNode);
			} else {
				accum.append(emitTooltipTitle(myNode));
			}
			createInfoTable(myNode, cat, accum);
			return accum.toString();
		}

		protected void emitCatTitle(AbstractTreeMapNode myNode) {
			accum.append("<H2>" + myNode.getLabelName() + "</H2>");
		}
	}
}
