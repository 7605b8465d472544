/*
 * Treemap view of backtest positions, where each leaf carries start and end dates, trade types and
 * a score. setUpField captures the date and trade-type fields while the treemap is configured.
 * When the current page is a PortfolioPage, createTreeMap also finds the Shares, End_Type and
 * Start_Type column indexes and installs the shared portfolio label renderer. Tooltips, info
 * tables and popups then read these fields to emit date ranges, colored scores and position-type
 * prefixes. The pie, table, bar and scatter slaves are created on the first refresh and refreshed
 * together after that.
 */
package eye.swing.treemap;

import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.range.CategoryRange;
import com.jidesoft.treemap.AbstractTreeMapNode;
import com.jidesoft.treemap.TreeMapField;
import com.jidesoft.treemap.TreeMapSettings;

import eye.page.folio.PortfolioPage;
import eye.page.stock.BackMapVodel;
import eye.page.stock.FilterPage;
import eye.page.stock.NavService;
import eye.page.stock.PickFilterPage;
import eye.page.stock.StockPickPage;
import eye.page.stock.WatchPickPage;
import eye.service.stock.PosType;
import eye.service.stock.SimPosUtil;
import eye.swing.ColorService;
import eye.swing.Styles;
import eye.swing.common.table.RowFilterTable;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeTableModel;
import eye.util.DateUtil;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.vodel.common.graph.TimeChartVodel;
import eye.vodel.page.Env;

import java.awt.Color;
import java.util.Date;

import javax.swing.JLabel;

/**
 * 
 * All backtest heirarchy has these fields
 *
 * 
 */
public class BackMapView extends TickerMapView<BackMapVodel> {

	public TreeMapField startDateCol;
	public TreeMapField endDateCol;
	public TreeMapField endTradeType;
	public TreeMapField startTradeType;	
	public int numSharesCol;
	public int endTypeCol;
	public int startTypeCol;
	private boolean isPortfolio; 
	private JLabel positionRangeLabel;	

	/**
	 * pieOverview is the first slave assigned by createSlaves, so a non-null value means all
	 * slaves exist.
	 */
	public  boolean areSlavesReady() {
		return pieOverview != null;
	}		
	
	
	@Override
	public void checkOnSwitch() {
		// Data is recomputed only when the vodel reports a time adjustment, and the range label is
		// refreshed afterwards so it shows the new range.
		if (vodel.checkForTimeAdjust()) {
			vodel.updateData();
			updatePositionRange();
		}
	}

	
	@Override
	public void clear() {
		super.clear();
		// The label renderer is a shared singleton, so the view reference given to it in
		// createTreeMap is cleared here.
		PortfolioLabelRenderer.get().setView(null);
	}


	@Override
	public void createInfoTable(AbstractTreeMapNode myNode, boolean cat, StringBuilder buff) {
		boolean rowColorToggle = true;
		buff.append(" ");
		// Category nodes show only the aggregate score. Leaves show their own date range and raw
		// score as a percentage, followed by any extras from emitExtra.
		if (cat) {
			buff.append("<b>Average return is " + getColoredScore(getAggregateValue(myNode, score)));			
		}
		else {
			Number scoreVal = (Number) score.getValue(myNode);
			double myScore = scoreVal.doubleValue();
			Long start = (Long) startDateCol.getValue(myNode);
			Long end = (Long) endDateCol.getValue(myNode);
			buff.append(DateUtil.format(start, end));
			
			buff.append(": <b>" + ObjectUtil.format(myScore)+"%</b>");
			emitExtra(myNode, buff);
		}
		emitPlotTable(myNode, cat, buff, rowColorToggle);
	}

	
	@Override
	public void createInfoTable(Object myNode, StringBuilder buff) {
		// The casts expect a Double score and Long dates. The dates are passed to new Date, so
		// they are milliseconds since the epoch.
		double score = (Double) getValue(myNode, this.score);
		long startDate = (Long) getValue(myNode,startDateCol);
		long endDate = (Long) getValue(myNode, endDateCol);
		buff.append(DateUtil.format(startDate, endDate));
		buff.append("<b>: " + getColoredScore(score));		
		
		FilterPage page = (FilterPage) Env.getPage();
		TimeChartVodel chart = page.backtest.chart;		
		// This is the benchmark's return over exactly this position's holding period, taken from
		// the current FilterPage's backtest chart.
		double bench = chart.getSource().getRangeFor(chart.getBenchmarkIndex(), new Date(startDate), new Date(endDate));
		emitPlotTable(myNode, buff, chart.getBenchmarkColumn(), getColoredScore(bench));
		
		if (isPending(myNode)) {
			buff.append("<br>*Results are estimates only, will be updated once the data is available");
		}
	}


	@Override
	public String getMarketCapText() {
		return "Market Cap when bought";
	}

	public Object[] getRowById(int rowId) {		
		return  getSource().getTable().getRowById(rowId);
	}
	
	//
	// When we switch from the BackMap we always go somewhere new
	//
	
	
	@Override
	public void gotoPick() {
		FilterPage current = (FilterPage) Env.getPage();
		StockPickPage next;
		if (current instanceof PortfolioPage) {
			next = new StockPickPage();
			next.initEndDate = vodel.getEndDate();
			next.initStartDate = vodel.getBeginDate();
		}
		else if (current instanceof PickFilterPage) {			
			PickFilterPage currentPage = (PickFilterPage) Env.getPage();			
			next = currentPage.prepareForStockPick(vodel.getSelectedTickerId());
			next.initEndDate = vodel.getEndDate();
			next.initStartDate = vodel.getBeginDate();
		}
		else {
			WatchPickPage page = new WatchPickPage();
			page.setTicker(vodel.getSelectedTickerId());
			page.watchlist.copyFrom(current);
			page.tradingModel.copyFrom(current.getTradingModel());
			next = page;
		}
		
		next.setTicker(vodel.getSelectedTickerId());
		NavService.get().goForward(next);
	}

	
	public void updatePositionRange() {
		FilterPage page = (FilterPage) Env.getPage();
		// positionRangeLabel is created in customizeTreeHeader, so that must run before this
		// method is called.
		String posRange = page.backtest.emitPositionRange();
		positionRangeLabel.setText(posRange);
	}


	@Override
	protected ResultPopup createPopup() {
		return new BackMapPopup(this);
	}
	

	@Override
	protected void createSlaves() {
		// With the "Positions " prefix, the pie slave is titled "Positions Breakdown".
		pieOverview = new BackPieChartSlave(this, getLabelPrefix() + "Breakdown");
		slaveTable = createTableSlave();
		barSlave = new BackBarChartSlave(this);
		slaveScatter = new BackScatterChartSlave(this);
	}	


	@Override
	protected void createTreeMap(EyeTableModel source) {
		assert getSource().getTable() instanceof RowFilterTable;		
		super.createTreeMap(source);
		
		// This is recomputed on each tree build. The portfolio column indexes below are set only
		// when it is true, and emitTooltipTitle reads them only in that case.
		isPortfolio = Env.getPage() instanceof PortfolioPage;
		
		if (isPortfolio) {			
			numSharesCol = source.findColumn("Shares");
			endTypeCol = source.findColumn("End_Type");
			startTypeCol = source.findColumn("Start_Type");
			PortfolioLabelRenderer.get().setView(this);
			treeMap.getView().setLabelRenderer(PortfolioLabelRenderer.get());
		}
		
	}
	
   @Override
	protected void customizeTreeHeader(MigPanel treeHeader) {
	   positionRangeLabel = new JLabel();
	   positionRangeLabel.setFont(Styles.Fonts.small);
	   
	   // sharedContent is emptied so the position range label is its only child.
	   sharedContent.removeAll();
	   sharedContent.add(positionRangeLabel);
	}
	protected String emitColoredModifier(double shares, String startType, String endType, int size) {
		// The position type is derived from the start type, end type and share count. Its label is
		// rendered as HTML in the type's color at the given size: 12 in the popup and 16 in
		// tooltips.
		PosType type = SimPosUtil.getType(startType, endType, shares);
		String prefix = type.getLabel();
		Color prefixColor = ColorService.Label.getSimPosColor(type);
		String result = Styles.Fonts.emitHtml(size, prefix.toString(), ColorService.getHTML(prefixColor));
		return result;
	}
	
	/**
	 * Subclass hook for appending to a leaf's info line; it adds nothing here.
	 */
	protected void emitExtra(AbstractTreeMapNode myNode, StringBuilder buff) {}

	
	@Override
	protected String emitTooltipTitle(AbstractTreeMapNode myNode) {
		// Non-portfolio pages and category nodes get the plain title. Portfolio leaves get the
		// colored position-type prefix in front of it.
		if (!isPortfolio) {
			return super.emitTooltipTitle(myNode);
		}
		
		if (myNode instanceof TickerLeaf) {

			TickerLeaf leaf = (TickerLeaf) myNode;
			Object[] row = getSource().getTable().getRowById(leaf.rowId);
			// The raw table row is read by the leaf's row id, using the column indexes found in
			// createTreeMap.
			double shares = (Double) row[numSharesCol];
			
			String result = emitColoredModifier(shares, (String) row[startTypeCol], (String) row[endTypeCol], 16);
			result += " " + super.emitTooltipTitle(myNode);
			
			
			
			return result;

		}
		else {
			return super.emitTooltipTitle(myNode);
		}
		
	}
	

	
	@Override
	protected String getLabelPrefix() {
		// The trailing space lets suffixes such as "Breakdown" and "by Category" join directly.
		return "Positions "; 
	}   
	

	@Override
	protected void maybeShowResults() {		
	}	
	

	
	@Override
	protected void refreshSlaves() {
		// The first refresh only creates the slaves; later refreshes notify all four of them.
		if (pieOverview == null) {
			createSlaves();
		}
		else {			
			pieOverview.onMapRefresh();
			slaveTable.onMapRefresh();
			barSlave.onMapRefresh();
			slaveScatter.onMapRefresh();
		}	
	}
	
	@Override
	protected void setUpField(TreeMapSettings settings, String column,
			TreeMapField field) {
		// Interning lets the == comparisons below match the string literals. Without it, only the
		// equals branches could succeed.
		column = column.intern();
		if (column.equals("Start_Date")) {
			startDateCol = field;
			// The date fields go into allDataFields only. Trading_Days goes into both plotFields
			// and allDataFields. The trade-type fields go into neither and are just remembered.
			allDataFields.add(startDateCol);
		}
		else if (column.equals("End_Date")) {
			endDateCol = field;
			allDataFields.add(endDateCol);
		}
		else if (column == "Trading_Days") {
			plotFields.add(field);
			allDataFields.add(field);
		}
		else if (column == "Start_Trade_Type") {
			startTradeType = field;
		}
		else if (column == "End_Trade_Type") {
			endTradeType = field;
		}
		else {
			super.setUpField(settings, column, field);
		}
	}	
	
	
	/**
	 * A position counts as pending when either its start or its end trade type contains "pending".
	 */
	private boolean isPending(Object myNode) {
		String start = (String) getValue(myNode, startTradeType);
		String end = (String) getValue(myNode, endTradeType);
		return StringUtil.safeContains(start, "pending") || StringUtil.safeContains(end, "pending");
	}


	/**
	 * Bar chart for positions whose default y-axis label is "Position Returns" and which adds no
	 * benchmark bar, so only the average and category bars appear.
	 */
	private static final class BackBarChartSlave extends
			BarChartSlave {
		private BackBarChartSlave(TickerMapView view) {
			super(view);
		}
		
		@Override
		public String getReturnLabel() {
			return "Position Returns";
		}

		@Override
		protected void addBenchmarkBar(DefaultChartModel barModel,
				CategoryRange<String> cats) {
			//no benchmarks on the backtest
		}
	}

	/**
	 * Scatter chart for positions that differs from its parent only in its return label.
	 */
	private static final class BackScatterChartSlave extends
			ScatterChartSlave {
		private BackScatterChartSlave(TickerMapView view) {
			super(view);
		}

		@Override
		public String getReturnLabel() {
			return "Position Returns";
		}
	}
	


}
