package eye.swing;

import eye.service.ServiceEnv;
import eye.swing.widget.EyePanel;
import eye.util.ExceptionUtil;
import eye.util.logging.Log;
import eye.util.swing.ImageUtil;
import eye.vodel.Vodel;
import eye.vodel.page.Env;
import eye.vodel.service.RenderingService;

import java.util.concurrent.Callable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Parent class for a "view".
 *
 * The "vodel" is "model"-like object, that describes stand-alone coherent component.
 * This "vodel" can have many different "views" (GUI swing component), and this base class is for the component, which are swing widgets displaying a vodel.
 */
public abstract class AbstractView<M extends Vodel> extends EyePanel {

    public  M vodel;

    /** The host dock to which this belongs to. may be null */
    protected EyeDock dock;

    public AbstractView() {
        // inherit the parent's background instead of setting one of our own
        setBackground(null);
    }

    public static JLabel createLoadingLabel() {
        return new JLabel(ImageUtil.getIcon("loading.gif"));
    }

    public static SwingRenderingService getService() {
        return SwingRenderingService.get();
    }

    /**
     * Create the widget for a child component of the current vodel
     *
     * @param vodel
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    protected static <T extends JComponent> T renderChild(Vodel vodel) {
        return (T) getService().renderVodel(vodel);
    }

    /**
     * Will wipe this from the parent container, enabling the GC to nuke it.
     */
    public void clear() {
        // Must run on the Swing event thread.
        assert SwingUtilities.isEventDispatchThread();
        final JComponent parent = (JComponent) getParent();
        if (parent != null)
            parent.remove(this);
        // After this, getCatName fails and toString shows a null vodel.
        this.vodel=null;
        removeAll();
        try {
            // Any Throwable from finalize is rethrown through ExceptionUtil.wrap, so the widget
            // map is left untouched in that case.
            finalize();
        } catch (Throwable throwable) {
            throw ExceptionUtil.wrap(throwable);
        }
        // remove it from the widget map as well to make sure its GC'd
        SwingRenderingService.get();
        SwingRenderingService.killWidget(this);
    }

    /** The view is ready to be displayed, lets populate the UI with the vodel data */
    public abstract void display();

    public EyeDock getDock() { return dock; }

    /**
     * Obtain a reference to the underlying model of this view - the smart structure that defines and implements the GUI contents.
     *
     * @return the vodel shown by this view
     */
    public M getVodel() {
        return vodel;
    }

    /** Called after creating Swing widget, to init it with vodel data.
     * The expectation is we try hard to provide a valid display here. But that is sometimes
     * not true when this widget is a child of a parent in the process of being rebuilt.
     * */
    public void init(M vodel) {
        // The vodel is set before display(), which reads it.
        this.vodel=vodel;
        display();
    }
    
    /** 
     * This moth balls a view (remove view from its parent tree), ensuring it lives on
     * for later GUI use.
     */
    public void mothBall() {
        // Unlike clear(), this keeps the vodel and the child components, so the view can be added
        // to a container again.
        if (getParent() != null) {
            getParent().remove(this);
        }
    }

    @Override
    public void report(String x) {
        ServiceEnv.report(x);
    }

    public void setDock(EyeDock dock) {
        this.dock = dock;
    }

    public String toString() {
        return vodel+"("+getClass().getSimpleName()+")";
    }

    protected void config(Callable<String> message) {
        Log.config(message, getCatName());
    }

    protected JComponent ensureChild(Vodel child) {
        // An existing widget is reused. A new one is rendered only when the vodel has none.
        if (child.getWidget() != null) {
            return (JComponent) child.getWidget();
        }
        final JComponent c = getService().renderVodel(child);
        return c;
    }

    protected JComponent ensureWidget(Vodel child) {
        // Same reuse rule as ensureChild, going through the generic renderChild.
        if (child.getWidget() != null) {
            return (JComponent) child.getWidget();
        }
        return renderChild(child);
    }

    protected String getCatName() {
        // Uses the vodel type as the logging category, so the vodel must be set.
        return vodel.getType();
    }

    protected <P extends PageView> P getPageView() {
        // Unchecked cast of the root to whatever page view type the caller asks for.
        return (P) S.root;
    }

    /**
     * Renders any vodel, not only a child of this view
     *
     * @param vodel
     * @return
     */
    @SuppressWarnings("unchecked")
    protected JComponent render(Vodel vodel) {
        try {
            assert vodel != null : "Why are we rendering a null vodel?";
            // Any failure here, including a service that is not a SwingRenderingService, surfaces
            // as a RuntimeException naming the vodel.
            final SwingRenderingService service = (SwingRenderingService) RenderingService.get();
            return service.renderVodel(vodel);
        } catch (Throwable e) {
            throw new RuntimeException("Error rendering " + vodel, e);
        }
    }

    /**
     * @param i index with a range of available components via vodel.getNumberChildren
     * @return
     */
    @SuppressWarnings({"unchecked"})
    protected JComponent renderChild(int i) {
        final Vodel child = vodel.getChild(i);
        return getService().renderVodel(child);
    }

    /**
     * @param name key into the view to obtain a child.
     * @return the widget for the named child
     */
    protected JComponent renderChild(String name) {
        // The name is looked up through Env, not under this view. The assertion checks that the
        // result really is a direct child of this view's vodel.
        final Vodel childVodel = Env.require(name);
        assert childVodel.getParent() == vodel : childVodel+" should be a child of "+vodel;
        return getService().renderVodel(childVodel);
    }


}
