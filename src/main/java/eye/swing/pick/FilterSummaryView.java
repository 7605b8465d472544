/*
 * Summary view for filter pages that places a plot panel selector beside the page's name and
 * description. display builds the name and description panel, lays out the summary, and then docks
 * the plotting options on the east side of that panel.
 */
package eye.swing.pick;

import eye.page.stock.FilterSummaryVodel;
import eye.swing.S;
import eye.swing.strack.PageSummaryView;
import eye.swing.strack.RefView;
import eye.swing.widget.MigPanel;
import eye.util.swing.EyeTitledBorder;

import net.miginfocom.layout.CC;

public abstract class FilterSummaryView<G extends FilterSummaryVodel> extends PageSummaryView<G> {

  public RefView plotPanelView;
 
  @Override
  public void display() {
    setLayout(MigPanel.createLayout());
    MigPanel children = super.createNameAndDescription();
    add(children, new CC().width("100%").alignX("center").grow());

    doLayoutSummary();
    // The plotting options are added after doLayoutSummary and docked east, with a minimum width
    // of 200, a preferred width of 400 and a maximum width of 400.
    children.add(createPlottingOptions(), new CC().dockEast().width("200:400:400"));
  }

  protected MigPanel createPlottingOptions() {
    MigPanel wrapper = new MigPanel();
    plotPanelView = (RefView) render(vodel.plotPanel);
    plotPanelView.hideDescription();
    plotPanelView.showInstructions();

    plotPanelView.setBorder(new EyeTitledBorder("Current Plot Panel"));
    vodel.plotPanel.addValueChangeHandler(e -> {
      // Only a change made by the user asks the root to maybe update, so changes made by code do
      // not trigger a refresh.
      if (e.userInput) {
        S.root.maybeUpdate();
      }
    });

    wrapper.add(plotPanelView, new CC().grow().gapBottom("20").gapLeft("20"));
    return wrapper;
  }


}
