/*
 * Drives the table, tree-map and chart views of a ticker table. The value is one row held as a map
 * from column name to cell, and the source is a TickerTableModel created in createModel. The
 * constructor adds child vodels for return thresholds, sizing, categorization, chart axes and
 * position weighting, each ignored for out-of-date checks where set. Sort columns default to
 * Sector then Industry and are turned into source column indexes on request. When a user edits
 * either return threshold, refreshData runs.
 */
package eye.vodel.common;

import com.jidesoft.chart.util.Pair;
import com.jidesoft.treemap.AbstractTreeMapNode;

import eye.EyeConstants;
import eye.NameInfo;
import eye.client.service.stock.TickerTableModel;
import eye.service.stock.TickerService;
import eye.service.stock.TickerTable;
import eye.swing.Sizes;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.util.EyeMap;
import eye.util.logging.Log;
import eye.vodel.FieldVodel;
import eye.vodel.event.VodelRefreshEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Table/Map/Chart vodel for any ticker list.
 * 
 * 
 */
public class TickerMapVodel extends HasValueTableVodel<EyeMap<Object>> {

    /**
     * Set to "Ticker" in the constructor.
     */
    public String nameCol;

    /** The column used for coloring. */
    public String returnCol = "score";

    /** The column used for sizing. */
    public TextBoxVodel sizeCol;

    /**
     * The return threshold beyond which every position is considered a 'Bad'
     * return.
     */
    public DoubleVodel badReturn;

    /**
     * The return threshold beyond which every position is considered a 'Great'
     * return.
     */
    public DoubleVodel greatReturn;

    /** Columns for the scatter plot and bar chart axes. */
    public TextBoxVodel scatterChartX, scatterChartY, scatterChartColor, barChartYAxis, scatterRegression;

    public TextBoxVodel weightType;

    /** Columns for Custom categorization. */
    public final TextBoxVodel sortBy;

    /**
     * Holds one or two column names set through setSortBy; the constructor sets the default pair
     * through useDefaultSort.
     */
    protected String[] sortByCols;

    /** Items for automatic custom categorization. */
    public IntBoxVodel sortByMax;

    /** Items for manual custom categorization. */
    public DoubleListVodel sortByList;

    public TickerMapVodel(String name) {
        // The two strings become the names of the bad and great return boxes.
        this(name, "badScore", "greatScore");
    }

    public TickerMapVodel(String name, String badReturn, String greatReturn) {
        setName(name);
        setIgnoreForOutOfDate(true);
        setReadOnly(true);
        returnCol = "score";
        nameCol = "Ticker";
        // Subclasses can override getReturnToolTipText to change the note appended to both
        // threshold tooltips.
        String tipNotes = getReturnToolTipText();
        // Starts at -10; with percent set in createReturnBox the box shows a percentage, and the
        // great threshold below starts at 10.
        this.badReturn = createReturnBox(badReturn, "Bad return", -10d, Sizes.getScaledHTMLHeader()
                + "Sets the threshold for what counts as a  'bad' return" + tipNotes);
        this.greatReturn = createReturnBox(greatReturn, "Great return", 10d, Sizes.getScaledHTMLHeader()
                + "Sets the threshold for what counts as a 'great' return" + tipNotes);

        // Sorted By
        sortBy = new TextBoxVodel();
        sortBy.setLabel("Sorted By");
        sortBy.setInstructions("Use a plotted variable to define a custom catagorization");
        sortBy.setIgnoreForOutOfDate(true);
        add(sortBy);

        // Sorted By -> Algo
        sortByMax = new IntBoxVodel();
        sortByMax.setLabel("How many buckets?");
        sortByMax.labelPos = FieldVodel.LabelPos.Section;
        sortByMax
                .setInstructions("<HTML>The maximum number of buckets we will use to sort your results. <br> <br> Will be ignored if you supply a list");
        add(sortByMax);

        sortByMax.setIgnoreForOutOfDate(true);
        // Ten buckets unless the user changes it.
        sortByMax.setValue(10, false);
        sortByMax.setIgnoreForOutOfDate(true);

        // Sorted By -> list
        sortByList = new DoubleListVodel();
        sortByList.setLabel("Or you can give us a list");
        sortByList.setDefaultContent("<HTML><i>(for example)<br>Low:1<br>Medium:4<br>High:7");
        sortByList.labelPos = FieldVodel.LabelPos.Section;
        sortByList.setIgnoreForOutOfDate(true);

        // Size
        sizeCol = new TextBoxVodel();
        sizeCol.setLabel("Size By");
        sizeCol.setValue(EyeConstants.CUSTOM_SIZE_EQUALS, false);
        sizeCol.setIgnoreForOutOfDate(true);
        add(sizeCol);

        add(sortByList);

        // Scatter plot

        scatterChartX = add(new TextBoxVodel());
        scatterChartX.setLabel("X axis");

        scatterChartY = add(new TextBoxVodel());
        scatterChartY.setLabel("Y axis");
        scatterChartY.setValue("score", false);

        scatterChartColor = add(new TextBoxVodel());
        scatterChartColor.setLabel("Color by");
        scatterChartColor.setValue(EyeConstants.UNUSED, false);
        scatterChartColor.setIgnoreForOutOfDate(true);

        barChartYAxis = add(new TextBoxVodel());
        barChartYAxis.setLabel("Score by");

        scatterRegression = add(new TextBoxVodel());
        scatterRegression.setLabel("Regression");
        scatterRegression.setValue(null, false);

        weightType = add(new TextBoxVodel());
        weightType.setLabel("Positions Weighted by");
        weightType.setToolTip("Show positions by count, time invested or current value");

        // sort defaults to this
        useDefaultSort();

        // just do this once, they remain the same afterwards
        configureNames();
    }

    /** Assigns the fixed names of the categorization and sizing vodels. */
    public void configureNames() {
        sortBy.setName(EyeConstants.SORT_BY);
        sortByMax.setName(EyeConstants.SORT_BY_MAX);
        sizeCol.setName(EyeConstants.CUSTOM_SIZE);
        sortByList.setName(EyeConstants.SORT_BY_LIST);
    }

    public Pair<Double, Double> getRange(String colName) {
        // Resolves the column name to an index in the source model and asks the model for that
        // column's range.
        int col = source.findColumn(colName);
        return source.getRange(col);
    }

    /** Get the row that goes with the passed in node. */
    public Object[] getRow(AbstractTreeMapNode node) {
        // The node's row number is used directly as an index into the source table, with no
        // mapping through ROW_ID.
        int rowIndex = node.getRow();
        Object[] row = source.getTable().getRow(rowIndex);
        return row;
    }

    public Object[] getRow(int i) {
        return getSource().getTable().getRow(i);
    }

    /** Map the passed in row index to the original model index. */
    public int getRowIndex(int localIndex) {
        // Reads the ROW_ID cell of the given row and returns it as an int, so the cell must hold a
        // Number.
        return ((Number) source.getValueAt(localIndex, TickerService.ROW_ID)).intValue();
    }

    /**
     * Get the given column of the selected row from the underlying value.
     */
    public Object getSelectedColumn(String key) {
        // No value gives null, but a value missing the key throws, so getSelectedTickerId and
        // getSelectedTickerName need the "TickerId" and "Ticker" columns in the row map.
        HashMap<String, Object> row = (HashMap) getValue();
        if (row == null) {
            return null;
        }
        if (!row.containsKey(key)) {
            throw new IllegalStateException("We do not hava column:" + key);
        }
        return row.get(key);
    }

    /** Get the selected row id. */
    public Object getSelectedId() {
        return getSelectedColumn(TickerService.ROW_ID);
    }

    /**
     * Get the index of the selected row in the underlying table.
     */
    public int getSelectedIndex() {
        // Finds the selected row's ROW_ID, then scans the source table for an equal id; for
        // example, if the id sits at row 3 the result is 3.
        Object id = getSelectedColumn(TickerService.ROW_ID);
        if (id == null) {
            return -1;
        }
        EyeTable table = source.getTable();
        int idColumn = table.findColumn(TickerService.ROW_ID);
        for (int i = 0; i < table.getRowCount(); i++) {
            Object curId = table.getValueAt(i, idColumn);
            if (id.equals(curId)) {
                return i;
            }
        }
        // An id that is in the value but no longer in the table logs a warning and gives -1, as no
        // selection does.
        Log.warning("Could not find row id" + id);
        return -1;
    }

    public String getSelectedTickerId() {
        return (String) getSelectedColumn("TickerId");
    }

    public String getSelectedTickerName() {
        return (String) getSelectedColumn("Ticker");
    }

    public String[] getSortByColumns() {
        return sortByCols;
    }

    public int[] getSortByIndexes() {
        if (sortByCols == null) {
            return null;
        }
        // With the default columns the result is {findColumn("Sector"), findColumn("Industry")},
        // in the same order as sortByCols.
        int[] groupByIndex = new int[sortByCols.length];
        for (int i = 0; i < sortByCols.length; i++) {
            groupByIndex[i] = source.findColumn(sortByCols[i]);
        }
        return groupByIndex;
    }

    @Override
    public TickerTableModel getSource() {
        return (TickerTableModel) super.getSource();
    }

    /** The detail entries of the selected row, longest key first. */
    public List<Map.Entry<String, Object>> getTearSheetVars() {
        // The value must be non-null here, since its entries are read with no check.
        HashMap<String, Object> values = (HashMap) getValue();
        List<Map.Entry<String, Object>> accum = new ArrayList<Map.Entry<String, Object>>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (NameInfo.isDetail(entry.getKey())) {
                accum.add(entry);
            }
        }
        // Sorts by key length, longest first, so "abcd" comes before "ab"; Collections.sort is
        // stable, so keys of equal length keep the HashMap's iteration order.
        Collections.sort(accum, (o1, o2) -> Integer.compare(o2.getKey().length(), o1.getKey().length()));
        return accum;
    }

    public TickerTable getTickerTable() {
        // Null when no source model has been created yet.
        return getSource() == null ? null : getSource().getTickerTable();
    }

    public boolean isPrimary() {
        return true;
    }

    @Override
    public void populate(String toParse) {
    }

    public void refreshData() {
        refresh(VodelRefreshEvent.DATA);
    }

    public void setSortBy(String sortByA) {
        assert sortByA != null;
        sortByCols = new String[] { sortByA };
    }

    public void setSortBy(String sortByA, String sortByB) {
        assert sortByA != null;
        assert sortByB != null;
        sortByCols = new String[] { sortByA, sortByB };
    }

    public void updateData() {
        // Sorting the source first means the refresh that follows shows rows in the new order.
        getSource().updateSort();
        refreshData();
    }

    public void useDefaultSort() {
        setSortBy("Sector", "Industry");
    }

    @Override
    protected EyeTableModel createModel(EyeTable data) {
        // The model is given this vodel, so it can read the vodel's settings.
        return new TickerTableModel(data, this, null);
    }

    protected String getReturnToolTipText() {
        return "<br> By default, return is the % change <br>from <b>Bought on</b> date to the <b>Returned on </b> date";
    }

    /**
     * Builds a percent threshold box with no label. Only user edits trigger refreshData, so values
     * set by code with userInput false do not refresh the data. The box is added as a child and
     * returned.
     */
    private DoubleVodel createReturnBox(String name, String label, double initValue, String tooltip) {
        DoubleVodel model = new DoubleVodel(name, label, initValue);
        model.setToolTip(tooltip);
        model.percent = true;

        model.labelPos = FieldVodel.LabelPos.None;
        model.addValueChangeHandler(e -> {
            if (e.userInput) {
                refreshData();
            }
        });
        model.setIgnoreForOutOfDate(true);
        return add(model);
    }
}
