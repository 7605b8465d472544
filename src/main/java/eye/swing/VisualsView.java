package eye.swing;

import eye.page.museum.vis.VisualsPage;
import eye.swing.widget.EyePanel;
import eye.vodel.Vodel;

import java.awt.GridBagLayout;

import javax.swing.JComponent;

/**
 * Used for displaying images and visualizations. Each child is rendered
 * into a panel and docked under its label.
 */
public class VisualsView<GPage extends VisualsPage> extends PageView<GPage> {

  @Override
  protected void doRenderBeforeData() {
  }

  @Override
  protected void doRenderWithData() {
    assert ((VisualsPage) vodel).header.getWidget() != null;
    for (Vodel child : (VisualsPage) vodel) {
      if (child.getWidget() != null)
        continue;
      JComponent rendered = getService().renderVodel(child);
      // make it not stretch
      JComponent panel = new EyePanel(new GridBagLayout());
      if (rendered != null) {
        panel.add(rendered);

        String name = child.getLabel();
        if (name == null) {
          name = child.getName();
        }
        if (name == null) {
          name = "unknown";
        }
        S.docker.north(name, null, panel);
      }
    }

  }

}
