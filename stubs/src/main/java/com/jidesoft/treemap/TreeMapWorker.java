// Stand-in for JIDE's commercial com.jidesoft.treemap.TreeMapWorker: one background layout run, cancellable.
package com.jidesoft.treemap;

public class TreeMapWorker {
	private volatile boolean cancelled;

	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
