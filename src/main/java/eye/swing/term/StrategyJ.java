/*
 * Builds the Swing side of a strategy. It makes a StrategyView bound to the strategy vodel,
 * renders each root term except CUZ roots up front, and makes the view the vodel's widget.
 */
package eye.swing.term;

import eye.swing.SwingRenderer;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.term.Ops;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.StrategyVodel;

import javax.swing.JComponent;

public class StrategyJ extends SwingRenderer<StrategyVodel, JComponent>
        implements VodelRefreshEvent.VodelRefreshHandler
{

    /**
     * Assigned only in createWidget, so onRefresh relies on createWidget having run first.
     */
    StrategyView view;

    @Override
    public void onRefresh(VodelRefreshEvent e) {
        view.render();
    }


    @Override
    protected void createWidget() {
        view = new StrategyView();
        view.strat = vodel;
        for (RootTermVodel child : vodel.getRootTerms()) {
            if (child.op != Ops.CUZ_ROOT)
                AbstractRootOpJ.renderRoot(child);
        }
        vodel.setWidget(view);
    }
}
