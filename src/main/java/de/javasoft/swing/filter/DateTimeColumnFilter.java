package de.javasoft.swing.filter;

import java.util.Date;

/**
 * Date filter that reads date and time from both fields via getDateTime. The setters are inherited
 * unchanged.
 */
public class DateTimeColumnFilter<M> extends DateColumnFilter<M> {

    /**
     * Creates a new DateTimeColumnFilter for the specified column within the
     * component hierarchy.
     * 
     * @param columnIndex the column index
     */
    public DateTimeColumnFilter(int columnIndex) {
        super(columnIndex);
    }

    /**
     * Creates a new DateTimeColumnFilter for the specified column within the
     * component hierarchy.
     * 
     * @param columnIndex the column index
     * @param filterModel the table filter model
     */
    public DateTimeColumnFilter(int columnIndex, IRowFilterModel<M> filterModel) {
        super(columnIndex, filterModel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Date getFrom() {
        return filterField.getDateTime();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Date getTo() {
        return toField.getDateTime();
    }

}
