/*
 * Renders a vodel by creating the view registered for it through the service's view factory and
 * initialising it. The view becomes the component and event handler only while the vodel is still
 * live.
 */
package eye.swing;

import eye.vodel.Vodel;
import eye.vodel.service.RenderingService;

import javax.swing.JPanel;

import org.jdesktop.swingx.VerticalLayout;

public class VodelJ extends SwingRenderer<Vodel, JPanel> {

  /**
   * create the view registered for the vodel and use it as the component
   */
  @Override
  protected void createWidget() {
    SwingRenderingService service = (SwingRenderingService) RenderingService.get();
    Object o = service.views.create(vodel);
    AbstractView v = (AbstractView) o;
    v.init(vodel);
    if (vodel.isLive()) {
      this.component = v;

      addHandlersToVodel(o, vodel);
    }
  }

  /**
   * Builds a vertically stacked panel holding each child rendered in index order.
   */
  protected void fallbackCreateWidget() {
    JPanel p = new JPanel();
    p.setLayout(new VerticalLayout());
    for (int i = 0; i < vodel.getChildCount(); i++) {
      p.add(renderChild(i));
    }

    this.component = p;
  }
}
