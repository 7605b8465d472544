// Stand-in for JIDE's commercial com.jidesoft.filter.Filter: decides whether a value is filtered out.
package com.jidesoft.filter;

public interface Filter {
	/** True when the value is to be left out. */
	boolean isValueFiltered(Object value);
}
