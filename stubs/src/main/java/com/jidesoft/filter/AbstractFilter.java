// Stand-in for JIDE's commercial com.jidesoft.filter.AbstractFilter: base class of the filters the code writes.
package com.jidesoft.filter;

public abstract class AbstractFilter implements Filter {
	public AbstractFilter() {
	}
}
