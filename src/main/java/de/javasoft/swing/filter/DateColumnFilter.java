/*
 * Provides a column filter whose match value is edited in two editable date combo boxes: a "from"
 * field, and a "to" field that is shown only when the match rule is a range type. Both fields
 * share one action listener made by createMatchValueChangedAction. matchValueChanged() pushes
 * either a Boundaries pair or the single from-date into the row filter model. Values coming from
 * the model flow back into the fields through matchValueChanged(old, new). The fields are assigned
 * only in createFilteringComponent, so methods that touch them call getFilteringComponent() first.
 */
package de.javasoft.swing.filter;

import de.javasoft.swing.DateComboBox;
import de.javasoft.swing.sort.RowFilters;

import java.awt.Dimension;
import java.text.DateFormat;
import java.util.Date;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JComponent;

import org.jdesktop.swingx.util.Contract;

public class DateColumnFilter<M> extends AbstractComparableColumnFilter<M> {

    /**
     * Creates a new DateColumnFilter for the specified column within the
     * component hierarchy.
     * 
     * @param columnIndex the column index
     */
    public DateColumnFilter(int columnIndex) {
        super(columnIndex);
    }

    /**
     * Creates a new DateColumnFilter for the specified column within the
     * component hierarchy.
     * 
     * @param columnIndex the column index
     * @param filterModel the table filter model
     */
    public DateColumnFilter(int columnIndex, IRowFilterModel<M> filterModel) {
        super(columnIndex, filterModel);
    }

    /**
     * Sets the date format to the field
     * 
     * @param format the new date format
     */
    public void setDateFormat(DateFormat format) {
        setDateFormats(new DateFormat[] { format });
    }

    /**
     * Sets the date formats to the fields
     * 
     * @param dateFormats the new date formats
     */
    public void setDateFormats(DateFormat[] dateFormats) {
        Contract.asNotNull(dateFormats, "formatter/factory must not be null");
        // The fields are assigned only when the filtering component is built, and this call comes
        // first so both fields exist before the formats are applied to them.
        getFilteringComponent();
        filterField.setDateFormats(dateFormats);
        toField.setDateFormats(dateFormats);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doRelease() {
        // One listener instance is shared by both fields, so removing it from each detaches
        // everything that installFilterFieldListeners attached.
        filterField.removeActionListener(filterFieldActionListener);
        toField.removeActionListener(filterFieldActionListener);
        super.doRelease();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void matchValueChanged() {
        // Range rules need both ends, so the model gets a Boundaries holding the from and to
        // dates; every other rule uses only the from date and ignores toField.
        if (getRowFilterModel().getMatchRule() instanceof RowFilters.RangeType) {
            getRowFilterModel().setMatchValue(new Boundaries(getFrom(), getTo()));
        } else {
            getRowFilterModel().setMatchValue(getFrom());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void matchValueChanged(Object oldValue, Object newValue) {
        getFilteringComponent();
        if (newValue instanceof Boundaries) {
            Boundaries boundaries = (Boundaries) newValue;
            // Each end is written only when it differs from what its field already holds, so
            // fields that already match are left untouched.
            if (!areEqual(getFrom(), boundaries.from)) {
                setFrom((Date) boundaries.from);
            }
            if (!areEqual(getTo(), boundaries.to)) {
                setTo((Date) boundaries.to);
            }
        } else {
            // A non-Boundaries value, including null, is treated as a single date and affects only
            // the from field.
            if (areEqual(getFrom(), newValue)) {
                return;
            }
            setFrom((Date) newValue);
        }
    }

// -------------------------------------------------------------------------
// Help methods
// -------------------------------------------------------------------------    

    protected Date getFrom() {
        return filterField.getDate();
    }

    protected void setFrom(Date date) {
        filterField.setDate(date);
    }

    protected Date getTo() {
        return toField.getDate();
    }

    protected void setTo(Date date) {
        toField.setDate(date);
    }

    @Override
    protected void updateComponentsAfterMatchRuleChanged(Object rule) {
        super.updateComponentsAfterMatchRuleChanged(rule);
        // The rule is unwrapped before the type check, and toField is visible only for range
        // rules; revalidate lets the panel lay out again after the visibility change.
        toField.setVisible(unwrapMatchRule(rule) instanceof RowFilters.RangeType);
        getFilteringComponent().revalidate();
    }

// -------------------------------------------------------------------------
// Private implementation
// -------------------------------------------------------------------------    

    /*
     * Installs the action listener on the field
     */
    private void installFilterFieldListeners(DateComboBox field) {
        // The listener is created on first install and reused, so both fields end up with the same
        // instance that doRelease removes.
        if (filterFieldActionListener == null) {
            filterFieldActionListener = createMatchValueChangedAction();
        }
        field.addActionListener(filterFieldActionListener);
    }

    protected DateComboBox createDateComboBox() {
        DateComboBox toField = new DateComboBox() {
            @Override
            public Dimension getMinimumSize() {
                Dimension dim = super.getMinimumSize();
                // A minimum width of 0 lets the surrounding container shrink the combo box to any
                // width.
                dim.width = 0;
                return dim;
            }
        };
        toField.setInheritsPopupMenu(true);
        toField.setEditable(true);
        // Each field starts with no date selected.
        toField.setDate((Date) null);
        toField.setCursor(toField.getCursor());
        return toField;
    }

    @Override
    protected JComponent createFilteringComponent() {
        filterField = createDateComboBox();
        installFilterFieldListeners(filterField);
        toField = createDateComboBox();
        // Hidden until a range rule is chosen; updateComponentsAfterMatchRuleChanged switches it
        // on for range rules.
        toField.setVisible(false);
        installFilterFieldListeners(toField);

        // Components are added in order: match rule selector, then from field, then to field.
        JComponent panel = new FilterContainer();
        panel.add(getMatchRuleComponent());
        panel.add(filterField);
        panel.add(toField);
        return panel;
    }

// -------------------------------------------------------------------------
// Data members
// -------------------------------------------------------------------------    

    @SuppressWarnings("unused")
    private static final Logger LOG = Logger.getLogger(DateColumnFilter.class
            .getName());

    protected DateComboBox filterField;
    protected DateComboBox toField;
    /**
     * Shared by both date fields; stays null until the first field is installed.
     */
    private Action filterFieldActionListener;
}
