/*
 * Keeps a strategy's root terms drawn. Both methods read strat, so it must be assigned before
 * either is called.
 */
package eye.swing.term;

import eye.swing.term.widget.RootTermView;
import eye.swing.term.widget.TermView;
import eye.vodel.term.Ops;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.StrategyVodel;

public class StrategyView {

	/**
	 * Set by StrategyJ.createWidget before the view is used.
	 */
	StrategyVodel strat;

	// rerenders every non-CUZ root that already has a widget
	public void refresh() {
		for (RootTermVodel v : strat.getRootTerms()) {
			RootTermView view = (RootTermView) v.getWidget();
			if (v.op != Ops.CUZ_ROOT && view != null)
				view.rerender();
			else if (view == null && v.op == Ops.VAR_ROOT)
				// render VAR roots that have no widget yet
				AbstractRootOpJ.renderRoot(v);
		}
	}

	/**
	 * Unlike refresh, this builds widgets for any missing non-CUZ root, and rerenders every root
	 * that already has one, CUZ roots included.
	 */
	public void render() {
		for (RootTermVodel child : strat.getRootTerms()) {
			assert child.isLive();
			TermView view = (TermView) child.getWidget();
			if (view == null && child.op != Ops.CUZ_ROOT)
				AbstractRootOpJ.renderRoot(child);
			else if (view != null)
				OpRenderer.rerenderChild(view);
		}
	}

}
