package eye.swing;

import eye.swing.widget.EyePanel;
import eye.util.ExceptionUtil;
import eye.util.Interupt;
import eye.util.logging.Log;
import eye.vodel.Vodel;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;
import eye.vodel.service.RenderingService;

import java.awt.Color;

import javax.swing.JComponent;

/**
 * abstract class that defines DSL methods for creating
 * Swing components for generating the user interface.
 * <p>
 */
public abstract class SwingRenderer<GVodel extends Vodel, GComponent extends JComponent>
    extends RenderingService.AbstractWidgetRenderer<GVodel> implements Cloneable {

  public static void setDebugBorder(JComponent result) {
    EyePanel.setDebugBorder(result);
  }

  public static void setDebugBorder(JComponent result, Color c) {
    EyePanel.setDebugBorder(result, c);
  }

  /**
   * copies the @SwingRenderer, and returns the new instance
   */
  public final SwingRenderer copy() {
    // SwingRenderer implements Cloneable, so this catch is not expected to run. It only converts
    // the checked exception so copy() declares none.
    try {
      return (SwingRenderer) clone();
    } catch (CloneNotSupportedException e) {
      throw ExceptionUtil.wrap(e);
    }
  }

  public SwingRenderingService getService() {
    return SwingRenderingService.get();
  }

  /**
   * Clearing vodel is what lets renderWidget run again on this renderer, since it asserts that
   * vodel is null on entry.
   */
  public void kill() {
    this.component = null;
    this.vodel = null;
  }

  /**
   * the component rendered for the vodel
   */
  public GComponent component;

  /**
   * the thing being rendered
   */
  public GVodel vodel;

  /**
   * Entry point. Creates the widget and sets up the vodel event handlers
   */
  public final JComponent renderWidget(GVodel vodel, SwingRenderingService rs) throws Exception {
    try {
      // A renderer renders one vodel at a time; a second call without kill() in between trips this
      // assert.
      assert this.vodel == null;
      this.vodel = vodel;
      assert vodel.isLive();
      createWidget();

      // createWidget can kill the vodel. Rendering stops here so that no handlers are attached to
      // a dead vodel.
      if (!vodel.isLive()) {
        Log.config("Interupting due to " + vodel + "death", "control.flow");
        throw new Interupt();
      }
      addHandlersToVodel(this, vodel);

      assert vodel.isLive();

      // The rendered component is named after the label and stored on the vodel, so ensureWidget
      // returns it later instead of rendering again. createWidget may also set the vodel's widget
      // itself; the warning fires only when neither happened.
      if (component != null) {
        component.setName(vodel.getLabel());
        vodel.setWidget(component);
      } else if (vodel.getWidget() == null) {
        Log.warning(vodel + " should have a widget assigned");
      }
    } catch (Exception e) {
      // Unchecked exceptions pass through unchanged. Checked ones are wrapped with the renderer
      // type so the failing renderer can be identified.
      if (e instanceof RuntimeException)
        throw e;
      throw new RuntimeException("While running " + getType() + "renderer", e);
    }
    return component;
  }

  public void report(String message) {
    getService().report(message);
  }

  public void report(Throwable e) {
    getService().report(e);
  }

  /**
   * must be called by any derived implementation of this class, to add the widget
   * as handler to the vodel's events
   */
  @SuppressWarnings("unchecked")
  protected final void addHandlersToVodel(Object w, GVodel model) {
    // A handler is added only for each interface w implements. If w handles value changes, model
    // must implement HasValueChangeHandlers, or this cast throws ClassCastException.
    if (w instanceof ValueChangeEvent.ValueChangeHandler)
      ((ValueChangeEvent.HasValueChangeHandlers) model)
          .addValueChangeHandler(new SwingValueChangeHandler((ValueChangeEvent.ValueChangeHandler) w));
    if (w instanceof VodelRefreshEvent.VodelRefreshHandler) {
      model.addVodelRefreshHandler((VodelRefreshEvent.VodelRefreshHandler) w);
    }
  }

  /**
   * create the component for the vodel (assigned to {@link #component})
   */
  protected abstract void createWidget();

  /**
   * call this in create widget to use a cached version
   */
  protected JComponent ensureWidget(Vodel vodel) {
    // An existing widget is reused as is; a vodel with no widget is rendered as a descendant of
    // this renderer's vodel.
    if (vodel.getWidget() != null)
      return (JComponent) vodel.getWidget();
    return renderChild(vodel);

  }

  @Override
  protected String getTypeSuffix() {
    return "J";
  }

  protected void paint() {

  }

  /**
   * render the child at the specified index with the parent component showing it. The component will know which
   * child variable to finally bind to (if applicable)
   */
  protected JComponent renderChild(int i) {
    return getService().renderVodel(vodel.getChild(i));
  }

  /**
   * render the specified child name with the parent component showing it. The component will know which
   * child variable to finally bind to (if applicable)
   */
  protected JComponent renderChild(String name) {
    Vodel model = Env.require(name);
    assert model.getParent() == vodel : vodel + " should be a child of " + vodel;

    return getService().renderVodel(model);
  }

  /**
   * render the specificed component with the parent component showing it. The component will know which
   * child variable to finally bind to (if applicable)
   */
  protected JComponent renderChild(Vodel vodel2) {
    assert vodel2.isDescendantOf(vodel) : vodel2
        + " should only be rendered by an anscestor. Its parent is " + vodel.getParent()
        + " it is being rendered by " + vodel;
    JComponent rendered = getService().renderVodel(vodel2);
    return rendered;
  }

  /**
   * forwards value change events to the wrapped handler on the rendering thread
   */
  private static class SwingValueChangeHandler implements ValueChangeEvent.ValueChangeHandler {

    final ValueChangeEvent.ValueChangeHandler handler;

    public SwingValueChangeHandler(ValueChangeEvent.ValueChangeHandler valueChangeHandler) {
      handler = valueChangeHandler;
    }

    @Override
    public void onVodelChange(ValueChangeEvent event) {
      // The event is captured by the lambda and the wrapped handler runs on the rendering thread,
      // not on the thread that fired it.
      RenderingService.get().runOnRenderingThread(() -> handler.onVodelChange(event), false);
    }
  }

}
