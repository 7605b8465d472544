/*
 * Draws a tree-map of stock picks in which each measure can come as a "-filter" value, read at the
 * date range's low date, or a "-score" value, read at its high date. setupFields sorts the plot
 * fields by name and splits them into plain, filtered and scored lists. The popup info table and
 * the summary report then pair those lists into side-by-side HTML rows. The date range control in
 * the header asks the root view to update after user edits. Returns and heat-map colouring apply
 * only when the range spans more than zero days.
 */
package eye.swing.pick;

import com.jidesoft.treemap.AbstractTreeMapNode;
import com.jidesoft.treemap.AggregationFactory;
import com.jidesoft.treemap.TreeMapField;

import eye.NameInfo;
import eye.page.stock.PickFilterPage;
import eye.page.stock.PickMapVodel;
import eye.page.stock.StockPickPage;
import eye.swing.ColorService;
import eye.swing.S;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.swing.common.DateRangeView;
import eye.swing.treemap.ResultPopup;
import eye.swing.treemap.TickerMapView;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeData;
import eye.transfer.EyeType;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.vodel.page.Env;
import eye.vodel.term.TermVodel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class PickMapView extends TickerMapView<PickMapVodel> {

    // aggregate fields
    final List<TreeMapField> singles = new ArrayList();
    final List<TreeMapField> scoredBy = new ArrayList();
    public final List<TreeMapField> filteredBy = new ArrayList();

    // aggregate fields on popup
    final List<TreeMapField> scoredByPopup = new ArrayList();
    public final List<TreeMapField> filteredByPopup = new ArrayList();

    public JLabel limitTo;
    /**
     * Display labels for filter fields in the order they were classified; the first pass over
     * plotFields adds them in the same order as filteredByPopup, so index i names the same field
     * in both.
     */
    final List<String> filterLabels = new ArrayList();
    public DateRangeView dateRange;

    @Override
    public void createInfoTable(AbstractTreeMapNode myNode, boolean cat, StringBuilder buff) {
        // Leaf nodes use the per-ticker table; category nodes get aggregated values instead.
        if (!cat) {
            createInfoTable(myNode, buff);
            return;
        }
        buff.append("average return is " + getColoredScore(getAggregateValue(myNode, score)));

        // score was already reported as the average return above, so it is skipped here.
        for (TreeMapField field : singles) {
            if (field == score)
                continue;
            buff.append("<div align='left'>");

            // Prefixes "average " only when this field's aggregation is set to average; other
            // aggregations print just the label.
            boolean average = treeMap.getModel().getSettings().
                    getFieldSettings(field).getAggregation() == AggregationFactory.AVERAGE_AGGREGATION;
            if (average) {
                buff.append("average ");
            }
            buff.append(TermVodel.getLabel(field.getName()));
            buff.append(" is ");
            buff.append(ObjectUtil.format(getAggregateValue(myNode, field)));
            buff.append("<br>");
        }
        if (cat) {
            buff.append("size is " + count(myNode));
        }
    }

    @Override
    public void createInfoTable(Object myNode, StringBuilder buff) {
        // With a range of at least one day, the score, market cap and filtered-versus-returned
        // table are shown; otherwise the parent's plain plot table is used.
        if (isScoreAvailable()) {
            Number scoreVal = (Number) getValue(myNode, score);
            // score is first
            buff.append("<br/>");
            emitScore(scoreVal.doubleValue(), buff);
            buff.append("<br/>");
            emitMarketCap(getValue(myNode, marketCap), buff);
            // The comparison table is emitted only when some filter fields exist for the popup.
            if (filteredByPopup.size() > 0) {
                buff.append("<table cellspacing=0 cellpadding=4 border=0 width='100%'>");
                infoTableBodyWithScore(myNode, buff);
                buff.append("</table></div>");
                buff.append("<p>&nbsp;</p>");
            }

        } else {
            super.emitPlotTable(myNode, buff);
        }

        emitStops(myNode, buff);

        buff.append("<br/>" + (String) (getValue(myNode, description)));
    }

    public String emitFilteredBy(String key) {
        return "<font color=" + ColorService.filteredOnColor + " > " + key + "</font>";
    }

    /**
     * Appends the range's low date, the date filter values are taken at, to the caller's text and
     * colours the whole string as filtered.
     */
    public String emitFilteredOnHeader(String key) {
        return emitFilteredBy(key +
                DateUtil.displayFormat.format(((PickMapVodel) vodel).range.low.getValue()));

    }

    @Override
    public String emitHtmlLabel(String label) {
        String accum = TermVodel.getLabel(label);
        // Suffix checks pick the colour: "-score" labels get the scored colour and labels ending
        // in "filter" get the filtered colour; anything else stays uncoloured.
        if (label.endsWith("-score")) {
            accum = emitScoredBy(accum);
        } else if (label.endsWith("filter")) {
            accum = emitFilteredBy(accum);
        }
        return accum;
    }

    @Override
    public String emitLongHtmlLabel(String label) {
        // The label gets a line break, and then the scored or filtered header appends the matching
        // range date below it.
        String body = TermVodel.getLabel(label) + "<br>";
        if (label.endsWith("-score")) {
            return emitScoredOnHeader(body);
        }
        if (label.endsWith("filter")) {
            return emitFilteredOnHeader(body);
        }
        return super.emitLongHtmlLabel(label);
    }

    public void emitScore(double score, StringBuilder buff) {

        Date start = ((PickMapVodel) vodel).range.low.getValue();
        Date end = ((PickMapVodel) vodel).range.high.getValue();
        // A zero-length range has no return to show, so a hint is shown instead of the score.
        if (start.equals(end)) {
            buff.append(Styles.Fonts.s4("Apply filter in past to generate a return"));
        } else {
            buff.append(ObjectUtil.format(start) + " to " + ObjectUtil.format(end) +
                    ": <b>" + getColoredScore(score) + " </b>");
        }
    }

    public String emitScoredBy(String key) {
        return "<font color=" + ColorService.scoredOnColor + ">" + key + "</font>";
    }

    /**
     * Same as emitFilteredOnHeader but uses the range's high date, the date returns are measured
     * at, separated by a space.
     */
    public String emitScoredOnHeader(String key) {
        return emitScoredBy(key + " " +
                DateUtil.displayFormat.format(((PickMapVodel) vodel).range.high.getValue()));
    }

    public String formatFilteredBy() {
        return DateUtil.displayFormat.format(((PickMapVodel) vodel).range.low.getValue());
    }


    public String formatScoredBy() {
        return DateUtil.displayFormat.format(((PickMapVodel) vodel).range.high.getValue());
    }

    @Override
    public String getMarketCapText() {
        Date start = ((PickMapVodel) vodel).range.low.getValue();
        return "Market Cap as of " + ObjectUtil.format(start);
    }

    @Override
    public void gotoPick() {
        PickFilterPage currentPage = (PickFilterPage) Env.getPage();
        StockPickPage page = currentPage.prepareForStockPick(vodel.getSelectedTickerId());
        // Only ranges longer than 30 days are passed on as the stock pick page's start and end
        // dates; shorter ranges leave the page's own dates alone.
        if (((PickMapVodel) vodel).range.getRangeInDays() > 30) {
            page.initStartDate = ((PickMapVodel) vodel).range.getBeginDate();
            page.initEndDate = ((PickMapVodel) vodel).range.getEndDate();
        }
        currentPage.crumbs.goForwardTo(page);
    }

    @Override
    public boolean isScoreAvailable() {
        return ((PickMapVodel) vodel).range.getRangeInDays() > 0;
    }

    /**
     * Sorts each field by the part after the first "-" of its plot-stripped name: "pe-score" goes
     * to scoredBy and "pe-filter" to filteredBy with label "pe". A name without "-" goes to
     * singles, and the contains check stops repeat passes from adding it twice. Any other suffix
     * is rejected as unsupported.
     */
    protected void addFilteredAndScoredVersions(List filteredBy, List scoredBy, List<TreeMapField> popups) {
        for (TreeMapField field : popups) {
            String name = field.getName();
            name = NameInfo.stripPlot(name);
            String[] parts = name.split("-");
            if (parts.length == 1) // names without a "-score" or "-filter" suffix
            {
                if (!singles.contains(field))
                    singles.add(field);
                continue;
            }
            if (parts[1].equals("score")) {
                scoredBy.add(field);
            } else if (parts[1].equals("filter")) {
                filterLabels.add(TermVodel.getLabel(parts[0]));
                filteredBy.add(field);
            } else
                ExceptionUtil.throwUnsupported(parts[1]);
        }
    }

    @Override
    protected ResultPopup createPopup() {
        return new PickMapPopup(this);
    }

    @Override
    protected void customizeTreeHeader(MigPanel treeHeader) {

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridy = 1;
        // The range control sits in row 1 of the shared header, with the limitTo label placed
        // above it in row 0.
        dateRange = (DateRangeView) renderChild(((PickMapVodel) vodel).range);

        ((PickMapVodel) vodel).range.addValueChangeHandler(e -> {
            // Only user edits trigger an update, so changing the range from code does not start
            // another refresh.
            if (e.userInput)
                S.root.maybeUpdate();
        });
        sharedContent.add(dateRange, constraints);
        limitTo = new JLabel();
        // Starts hidden; reportStatistics also hides it again on each new report.
        limitTo.setVisible(false);
        limitTo.setForeground(Color.decode("#6E82BA"));
        limitTo.setFont(Styles.Fonts.tiny);
        limitTo.setHorizontalAlignment(SwingConstants.CENTER);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridy = 0;
        constraints.gridx = 0;
        // A wide gridwidth lets the label span the whole header row.
        constraints.gridwidth = 100;
        sharedContent.add(limitTo, constraints);
    }

    @Override
    protected void ensureUpdate() {
        FilterView view = (FilterView) S.root;
        view.maybeUpdate();
    }

    protected void infoTableBodyWithScore(Object myNode, StringBuilder buff) {
        boolean rowColorToggle = true;
        // Header row: a blank label cell followed by the dated filtered and returned column titles
        // and a change column.
        emitRow(null, "", buff, null,
                emitFilteredOnHeader("Filtered on <br>"), emitScoredOnHeader("Returned on<br>"), "Change");
        buff.append("\n");
        // Flipped after the header so the first data row starts with the false shading,
        // alternating from there.
        rowColorToggle = !rowColorToggle;

        for (int i = 0; i < filteredByPopup.size(); i++) {
            String label = filterLabels.get(i);

            Object filteredValue = getValue(myNode, filteredByPopup.get(i));
            Object scoredValue = getValue(myNode, scoredByPopup.get(i));
            String changeValue = "";
            // Change is the percentage from filtered to scored value, rounded: filtered 20 and
            // scored 25 give round((25/20 - 1)*100) = 25%. A filtered value of zero shows "NaN"
            // instead of dividing, and non-Double values leave the cell empty.
            if (filteredValue instanceof Double) {
                double f = (double) filteredValue;
                if (f == 0) {
                    changeValue = "NaN";
                } else {
                    double s = (double) scoredValue;
                    changeValue = Math.round((s / f - 1) * 100) + "%";
                }
            }
            emitRow(scoredByPopup.get(i).getName(), label, buff, Boolean.valueOf(rowColorToggle),
                    filteredValue, scoredValue, changeValue);
            buff.append("\n");

            rowColorToggle = !rowColorToggle;
        }
    }

    @Override
    protected void reportStatistics() {
        final String spyId = "S&P 500 avg";
        // The "reported" flag is stored in the table's statistics data, so the overview is shown
        // only once for each result table, even if this is called again.
        EyeData statData = (EyeData) vodel.getSource().getTable().require("statistics");
        Object reported = statData.get("reported");
        if (reported != null)
            return;

        statData.set("reported", true);

        EyeData score = (EyeData) statData.require("score");
        Object sp = score.get(spyId);
        StringBuilder accum = new StringBuilder("<HTML><h1>Results Overview</h1>");
        int numMatched = vodel.getSource().getTable().getRowCount();
        accum.append(Styles.Fonts.s5(numMatched + " matches") + "<br/><br/>");
        if (limitTo != null) {
            limitTo.setVisible(false);
        }
        // Without a past start date there are no returns, so a hint replaces the average, S&P 500
        // and min/max lines.
        if (!isScoreAvailable())
            accum.append("If you want a colorful heat-map display, you must change <b>Bought on</b> to a date in the past.");

        else {
            Object avg = score.require("average");
            Object min = score.require("min");
            Object max = score.require("max");

            accum.append(Styles.Fonts.s5("average return is <b>" + ObjectUtil.format(avg) + "</b>"));

            if (sp != null)
                accum.append(Styles.Fonts.s5("<br/>S&P 500 return is <b>" + ObjectUtil.format(sp) + "</b>"));

            accum.append("<br/>Range from <b>" + ObjectUtil.format(min) + "</b> to <b>" + ObjectUtil.format(max) + "</b>");

        }

        List<Map.Entry<String, Object>> tearSheetEntries = new ArrayList<>();
        List<Map.Entry<String, Object>> entries = new ArrayList<>();
        // Only nested statistics under "-score" or "-filter" keys become rows; detail keys are
        // collected separately and added after the others so they list last.
        for (Map.Entry<String, Object> entry : statData.getEntries()) {
            if (entry.getValue() instanceof EyeData) {

                String key = entry.getKey();
                if (!key.endsWith("-score") && !key.endsWith("-filter"))
                    continue;

                if (NameInfo.isDetail(key))
                    tearSheetEntries.add(entry);
                else
                    entries.add(entry);
            }
        }
        if (tearSheetEntries.size() > 0)
            entries.addAll(tearSheetEntries);
        if (entries.size() > 0) {
            StringBuilder filterAccum = new StringBuilder();
            StringBuilder masterAccum = new StringBuilder();
            boolean fRow = true, sRow = true;
            filterAccum.append("<hr/> <h3>").append(emitFilteredOnHeader("When bought on "))
                    .append("</h3>");
            filterAccum.append("<table cellspacing=0 cellpadding=4 border=0 width='100%'>");

            // The S&P 500 column is passed as null when the score statistics have no S&P entry, so
            // that column is left out.
            String spyFilteredRow = sp == null ? null : emitFilteredBy(spyId);
            emitRow(null, "", filterAccum, null, emitFilteredBy("Avg"), emitFilteredBy("Min"),
                    emitFilteredBy("Max"), spyFilteredRow);

            masterAccum.append("<hr/><h3>").append(emitScoredOnHeader("When returned on ")).append("</h3>");
            masterAccum.append("<table cellspacing=0 cellpadding=4 border=0 width='100%'>");
            // header
            String spyRow = sp == null ? null : emitScoredBy(spyId);
            emitRow(null, "", masterAccum, null, emitScoredBy("Average"), emitScoredBy("Min"),
                    emitScoredBy("Max"), spyRow);

            for (Map.Entry<String, Object> entry : entries) {
                String key = entry.getKey();
                EyeData value = (EyeData) entry.getValue();
                if (key.endsWith("-filter")) {
                    // Each table keeps its own shading flag, flipped before each row, so the first
                    // row of each table gets false.
                    fRow = !fRow;
                    emitSummaryLine(filterAccum, fRow, key, value);
                } else if (key.endsWith("-score")) {
                    sRow = !sRow;
                    emitSummaryLine(masterAccum, sRow, key, value);
                }
            }

            filterAccum.append("</table>");
            masterAccum.append("</table>");
            accum.append(filterAccum);
            // The filtered table is always shown, but the returns table only when the range gives
            // a score.
            if (isScoreAvailable())
                accum.append(masterAccum);

        }

        SwingRenderingService.get().report(accum + "</HTML>");
    }

    @Override
    protected void setupFields() {

        // Lists are cleared first because this runs again whenever fields are set up, and add
        // calls would otherwise accumulate.
        super.setupFields();

        singles.clear();
        scoredBy.clear();
        filteredBy.clear();

        scoredByPopup.clear();
        filteredByPopup.clear();
        filterLabels.clear();

        // Sorting by name gives a fixed order, which the index-based pairing of filtered and
        // scored popup rows depends on.
        Collections.sort(plotFields, Comparator.comparing(f -> f.getName()));

        addFilteredAndScoredVersions(filteredBy, scoredBy, plotFields);
        addFilteredAndScoredVersions(filteredByPopup, scoredByPopup, plotFields);
        // Detail fields join the main filtered and scored lists but not the popup lists.
        addFilteredAndScoredVersions(filteredBy, scoredBy, detailFields);

        singles.add(score);
    }

    @Override
    protected void stealWidgets() {
        super.stealWidgets();

    }

    private void emitMarketCap(Object object, StringBuilder buff) {
        assert object != null;
        // Labels the value with the range's low date, the same date filter values are taken at.
        buff.append(emitFilteredOnHeader("Market Cap on ") + ": <b>" +
                NumberUtil.formatWithUnits(object) + "</b>");
    }

    private void emitSummaryLine(StringBuilder accum, boolean fRow, String key, EyeData value) {
        String label = Styles.Fonts.s3(TermVodel.getLabel(key));
        // Average, min and max must be doubles; the S&P 500 value is optional and formatted only
        // when present.
        Object average = value.requireDouble("average"),
                min = value.requireDouble("min"), max = value.requireDouble("max"),
                spy = value.get("S&P 500 avg");
        if (spy != null)
            spy = ObjectUtil.format(spy);
        int columnIndex = vodel.getTable().findColumn(key);
        EyeType type = vodel.getTable().getColumnTypes().get(columnIndex);
        // Boolean columns have no meaningful min or max, so the average is shown as a percentage
        // "true" in a cell spanning three columns.
        if (type == EyeType.Boolean) {
            average = "<td colspan=3 align=left>" + NumberUtil.formatDecimalAsPercent(average) + " true";
            emitRow(key, label, accum, fRow, average, spy);
        } else {
            emitRow(key, label, accum, fRow, average, min, max, spy);
        }
    }

}
