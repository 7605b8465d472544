package de.javasoft.swing.sort;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.RowFilter;

import org.jdesktop.swingx.sort.RowFilters.GeneralFilter;
import org.jdesktop.swingx.util.Contract;

/**
 * Collection of RowFilter Implementations.
 * <h2>Rangefilter</h2>
 * Provides a filter for range values. The type of the range can either be 
 * all inclusive, from-, to- or non-inlusive. Null values are not included.
 * <h2>ComparableFilter</h2>
 * Rowfilter for values providing more {@link java.util.Comparator} 
 * based compare operations.
 * @see ComparableFilter
 * @see RangeFilter
 * @see ComparisonTypeExt 
 */
public class RowFilters{
    
    private final static Logger LOG=Logger.getLogger(RowFilters.class.getName());
    
    /**
     * Extended ComparisonType with Compound Elements.
     * Added compound enums indicate if values before or after a value are included
     */
    public enum ComparisonTypeExt{

        /**
         * A compound constant is evaluated as its simple type OR EQUAL; for example, BEFORE_EQUAL
         * matches values before or equal to the match value.
         */
        BEFORE,AFTER,EQUAL,NOT_EQUAL,BEFORE_EQUAL(BEFORE),AFTER_EQUAL(AFTER);

        ComparisonTypeExt compoundType;

        ComparisonTypeExt(){
            this(null);
        }

        ComparisonTypeExt(ComparisonTypeExt type){
            this.compoundType=type;
        }

        /**
         * Provides the compound type.
         * The compound type indicates that the rowfilter creates a compound filter containing the filter for the given
         * compound type or equals
         * @return compound type for an enumeration element. May return null.
         */
        public ComparisonTypeExt getCompoundType(){
            return this.compoundType;
        }
    }

    /**
     * Type of range.
     */
    public enum RangeType{

        /**
         * The lower boundary always uses an AFTER type and the upper boundary a BEFORE type. For
         * example, FROM_INCLUSIVE with 1 and 5 accepts 1 but not 5.
         */
        ALL_INCLUSIVE(ComparisonTypeExt.AFTER_EQUAL,ComparisonTypeExt.BEFORE_EQUAL),
        FROM_INCLUSIVE(ComparisonTypeExt.AFTER_EQUAL,ComparisonTypeExt.BEFORE),
        TO_INCLUSIVE(ComparisonTypeExt.AFTER,ComparisonTypeExt.BEFORE_EQUAL),
        NONE_INCLUSIVE(ComparisonTypeExt.AFTER,ComparisonTypeExt.BEFORE);

        private ComparisonTypeExt upper;
        private ComparisonTypeExt lower;

        RangeType(ComparisonTypeExt lowerBoundary,ComparisonTypeExt upperBoundary){
            lower=lowerBoundary;
            upper=upperBoundary;
        }

        public ComparisonTypeExt getLowerComparisonType(){
            return lower;
        }

        public ComparisonTypeExt getUpperComparisonType(){
            return upper;
        }
    }

    public static class ContainsFilter extends GeneralFilter{

        private Collection<?> values;

        /**
         * Constructor to create a filter including values contained in a collection
         *
         * @param colllection of values to search for in the defined columns.
         * @param column indices to include values this filter applies to
         */
        public ContainsFilter(Collection<?> colllection, int... columns){
            super(columns);
            // The collection is kept as passed, not copied, so later changes to it affect which
            // rows this filter accepts.
            Contract.asNotNull(colllection, "colllection must not be null");
            this.values=colllection;

        }

        /**
         * Checks if passed value is contained in the collection
         *
         * @param entry
         * @param index
         * @return true if the value is contained in the collection
         */
        @Override
        protected boolean include(RowFilter.Entry<? extends Object, ? extends Object> entry, int index){
            // Whether a null cell value matches depends on the collection's contains
            // implementation.
            return values.contains(entry.getValue(index));
        }
    }

    /**
     * Creates a new RangeFilter instance.
     *
     * @param type type of range filter to create
     * @param from lower range value.
     * @param to upper rage value
     * @param column indices to include values this filter applies to
     * @return a new RangeFilter instance.
     */
    @SuppressWarnings("unchecked")
    public static <M, I> RowFilter<M, I> rangeFilter(RowFilters.RangeType type, Comparable from, Comparable to, int... columns){
        return (RowFilter<M, I>) new RangeFilter(type, from, to, columns);
    }

    /**
     * RangeFilter provides a rowfilter implementation to limit tableentries based on the
     * range of comparable values.
     * <h1>Filter Types</h1>
     * The filter supports diffrent types:
     *
     * <li>ALL: values between lower and upper boundary, including both boundaries</li>
     * <li>FROM: values between lower and upper boundary, including the lower boundary</li>
     * <li>TO: values between lower and upper boundary, including the upper boundary</li>
     * <li>NONE: values between lower and upper boundary, excluding both boundaries</li>
     */
    public static class RangeFilter extends GeneralFilter{

        private Comparable upper;
        private Comparable lower;
        private RowFilter filter;

        /**
         * Constructor to create a comparable range filter
         *
         * @param type of the filter
         * @param from lower range value to include elements
         * @param to upper range value to include elements
         * @param columns column indices to include values this filter applies to
         * @throws NullPointerException if type is null
         * @see RangeType
         */
        @SuppressWarnings("unchecked")
        public RangeFilter(RangeType type, Comparable from, Comparable to, int... columns){
            super(columns);
            Contract.asNotNull(type, "RangeType must not be null");
            // Both boundaries must be non-null before installBoundaries calls compareTo on them.
            Contract.asNotNull(to, "boundary must not be null");
            Contract.asNotNull(from, "boundary must not be null");
            // This must run before installType, which reads lower and upper.
            installBoundaries(from, to);
            installType(type, columns);
        }

        /**
         * Installs the given RangeType by initializing the comparetoFilters for
         * the upper and lower boundaries
         *
         * @param type of filter to install.
         * @param columns to include values this filter applies to
         */
        @SuppressWarnings("unchecked")
        private void installType(RangeType type, int... columns){
            List boundaryFilters=new ArrayList();
            boundaryFilters.add(new ComparableFilter(type.getLowerComparisonType(), lower, columns));
            boundaryFilters.add(new ComparableFilter(type.getUpperComparisonType(), upper, columns));
            filter=RowFilter.andFilter(boundaryFilters);
        }

        /**
         * Checks and installs the range boundaries.
         *
         * @param compare value for lower boundary
         * @param compare value for upper boundary
         */
        private void installBoundaries(Comparable from, Comparable to){
            // Boundaries given in reverse order are swapped. For example, from 10 and to 3 produce
            // the range 3 to 10 rather than an empty range.
            if (from.compareTo(to)>0){
                // swap boundary values
                Comparable temp=from;
                from=to;
                to=temp;
            }
            lower=from;
            upper=to;
        }

        /**
         * Includes entries matching both boundary filters.
         *
         * @param entry current row model wrapper
         * @return true if the entry lies within the range.
         */
        @Override
        public boolean include(RowFilter.Entry<? extends Object, ? extends Object> entry){
            // The whole decision is delegated to the AND of the two boundary filters, so the
            // per-column include below is not used by this method.
            return filter.include(entry);
        }

        /**
         * Not applicable and should never be called.
         *
         * @param e rowentry
         * @param index of the column
         * @return false.
         */
        @Override
        protected boolean include(RowFilter.Entry<? extends Object, ? extends Object> e, int i){
            // This method is never reached through include(entry) above, which is why it simply
            // returns false.
            return false;
        }
    }

    /**
     * Creates a new ComparableFilter instance.
     *
     * @param type describing the compare operation
     * @param comparable object to compare
     * @param column indices to include values this filter applies to
     * @return a new CompareableFilter instance.
     */
    @SuppressWarnings("unchecked")
    public static <M, I> RowFilter<M, I> compareToFilter(RowFilters.ComparisonTypeExt type, Comparable comparable, int... columns){
        return (RowFilter<M, I>) new ComparableFilter(type, comparable, columns);
    }

    /**
     * ComparableFilter provides a rowfilter implementation based on comparable
     * elements. The filtermatches the passed values using the comparable values
     * the filter is applied to.
     * Values not of the same type as the comparable value will always return false.
     * <h1>Filter Types</h1>
     * The filter supports the comparison types of {@link ComparisonTypeExt}.
     */
    public static class ComparableFilter extends GeneralFilter{

        private Comparable comparable;
        private ComparisonTypeExt type;
        private boolean comparableNumber;
        private RowFilter compoundFilter;

        /**
         * Constructor to create a comparable filter
         * @param type  comparison type modifier
         * @param match value to compare
         * @param column indices to include values this filter applies to
         */
        @SuppressWarnings("unchecked")
        public ComparableFilter(ComparisonTypeExt type, Comparable match, int... columns){
            super(columns);
            Contract.asNotNull(type, "comparisonType must not be null");
            Contract.asNotNull(match, "compare value must not be null");
            this.comparable=match;
            // This flag is cached so the numeric fallback in include can be checked without an
            // instanceof test on every row.
            this.comparableNumber=match instanceof Number;
            installComparisonType(type, columns);
        }

        /**
         * Installs the given ComparisonType. Dependening on the type
         * compound filters may be created.
         *
         * @param type of the comparison
         * @param column indices to include values this filter applies to
         * @see ComparisonTypeExt
         */
        @SuppressWarnings("unchecked")
        private void installComparisonType(ComparisonTypeExt type, int... columns){
            this.type=type;
            // Compound types are split into an OR of the simple type and EQUAL. The nested filters
            // are built from simple types, whose compound type is null, so the recursion stops
            // after one level.
            if (type.getCompoundType()!=null){
                List equalsFilters=new ArrayList();
                equalsFilters.add(new ComparableFilter(type.getCompoundType(), comparable, columns));
                equalsFilters.add(new ComparableFilter(ComparisonTypeExt.EQUAL, comparable, columns));
                compoundFilter=RowFilter.orFilter(equalsFilters);
            }
        }

        /**
         * Includes the values based on the given filter type.
         *
         * @param entry current row model wrapper
         * @return true if the entry should be included otherwise false
         */
        @Override
        public boolean include(RowFilter.Entry<? extends Object, ? extends Object> entry){
            // In the compound case, this filter's own type is never evaluated, so only the four
            // simple types ever reach checkComparison.
            if (compoundFilter!=null){
                return compoundFilter.include(entry);
            }
            return super.include(entry);
        }

        /**
         * check entries excluding custom compound filters
         * @param tableEntry
         * @param tableRowIndex
         * @return true if the value matches the comparison
         */
        @Override
        protected boolean include(RowFilter.Entry<? extends Object, ? extends Object> tableEntry, int tableRowIndex){
            // Null and non-Comparable values are always excluded.
            Object v=tableEntry.getValue(tableRowIndex);
            int compareValue;
            // simple check for comparable value, check class
            if (v instanceof Comparable){
                // This passes when the cell's class is the same as, or a superclass of, the match
                // value's class.
                if (v.getClass().isAssignableFrom(comparable.getClass())){
                    compareValue=this.comparable.compareTo(v);
                    return checkComparison(compareValue);
                } else if (comparableNumber&&v instanceof Number){
                    // special case: compare two numerics
                    compareValue=Comparators.numberComparator.compare((Number)comparable, (Number)v);
                    return checkComparison(compareValue);
                }
            }
            return false;
        }

        private int longCompare(Number o){
            long compare=((Number)comparable).longValue();

            long diff=compare-o.longValue();

            if (diff<0){
                return -1;
            } else if (diff>0){
                return 1;
            }
            return 0;
        }

        /**
         * Checks if passed compare value should be included.
         * @param compare value to check
         * @return compared value result
         */
        private boolean checkComparison(int compare){
            // The value passed in is the match value compared to the cell value, so its sign is
            // reversed from the cell's point of view. For example, with a match of 5 and a cell of
            // 7, the result is negative, so AFTER accepts the cell.
            switch (type){
                case AFTER:
                    if (compare<0){
                        return true;
                    }
                    return false;
                case BEFORE:
                    if (compare>0){
                        return true;
                    }
                    return false;
                case EQUAL:
                    if (compare==0){
                        return true;
                    }
                    return false;
                case NOT_EQUAL:
                    if (compare!=0){
                        return true;
                    }
                    return false;
            }
            // Compound types fall through to here, but they are handled by compoundFilter before
            // this method can be reached.
            return false;
        }

        /**
         * Pretty print row filter retricition.
         * @return pretty string.
         */
        @Override
        public String toString(){
            // A compound filter prints its OR filter instead of its own type.
            if (compoundFilter!=null){
                return compoundFilter.toString();
            }
            String result=new StringBuilder("[RowFilter: ComparisonType = ").append(type).append(", comparableValue: ").append(this.comparable).
                    append(", comparableClass: ").append(this.comparable.getClass()).append("]").toString();
            return result;
        }
    }

    /**
     * Creates a new EqualsFilter instance, including values equal to the
     * given match value.
     *
     * @param match value to compare
     * @param columns column indices to include values this filter applies to
     * @return a new EqualsFilter instance.
     */
    @SuppressWarnings("unchecked")
    public static <M, I> RowFilter<M, I> equalsFilter(Object match, int... columns){
        return (RowFilter<M, I>) new EqualsFilter(match, columns);
    }

    public static class EqualsFilter extends GeneralFilter{

        private Object matchValue;

        /**
         * Constructor to create an equals filter
         *
         * @param matchValue value to compare
         * @param columns column indices to include values this filter applies to
         */
        public EqualsFilter(Object matchValue, int... columns){
            super(columns);
            // The match value must be non-null because equals is called on it. A null cell value
            // therefore never matches, since equals(null) returns false.
            Contract.asNotNull(matchValue, "compare value must not be null");
            this.matchValue=matchValue;
        }

        /**
         * Includes the values equal to the match value.
         *
         * @param e rowentry
         * @param i index of the column
         * @return true if the value equals the match value otherwise false
         */
        @Override
        protected boolean include(RowFilter.Entry<? extends Object, ? extends Object> e, int i){
            return matchValue.equals(e.getValue(i));
        }
    }
}
