/*
 * A read-only vodel whose value is a map from column key to cell value; it also carries optional
 * row buttons, a row-selection callback, bar-chart axis boxes and a table style, and builds a
 * plain EyeTableModel for its data.
 */
package eye.vodel.common;

import com.jidesoft.grid.StyleModel;

import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.util.LinkedEyeMap;
import eye.vodel.common.screen.ButtonVodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A vodel for showing a ValuePogo that contains a PogoTable
 * 
 */
public class TableVodel extends HasValueTableVodel<LinkedEyeMap<Object>> {

    public StyleModel style;

    /**
     * Buttons appended here become children only when beginNormalize runs, not when they are added
     * to the list.
     */
    public List<ButtonVodel> rowButtons;

    public Runnable rowSelectedAction;

    public TextBoxVodel xAxisForBarChart, yAxisForBarChart;

    public boolean usePopup = true;

    public TableVodel(String name) {
        setName(name);
        rowButtons = new ArrayList<ButtonVodel>();
        setReadOnly(true);
    }

    @Override
    public boolean beginNormalize() {
        // The parent's normalization runs first, then each row button is attached as a child; the
        // method always reports true whatever the parent returned.
        super.beginNormalize();
        for (ButtonVodel bv : rowButtons) {
            add(bv);
        }
        return true;
    }

    public int getDefaultSelectedRow() {
        return -1;
    }

    public String[] getFixedRows() {
        // Only one fixed row key is given, the name of column 0 of the source model, so a source
        // must exist before this is called.
        String[] keys = {getSource().getColumnName(0)};
        return keys;
    }

    public Object getValue(String key) {
        // The value is cast to LinkedHashMap and read by key; with no value yet the result is null
        // rather than an exception.
        LinkedHashMap value = (LinkedHashMap) getValue();
        return value == null ? null : value.get(key);
    }

    public String getValueAsHtml() {
        // Reads the "label" entry; a non-String value there makes the cast fail.
        return (String) getValue("label");
    }

    @Override
    protected EyeTableModel createModel(EyeTable data) {
        return new EyeTableModel(data);
    }
}
