/*
 * A global service that maps each operator type to its renderer, filled in init. renderChild looks
 * up the term's operator, has that renderer lay it out under the parent, and returns the widget
 * attached to the term. rerenderChild rebuilds the owner of a widget's container and then
 * refreshes the root term's container, with focus turned off for the whole operation.
 */
package eye.swing.term;

import eye.service.EyeService;
import eye.swing.S;
import eye.swing.term.widget.RootTermView;
import eye.swing.term.widget.TermNavigator;
import eye.swing.term.widget.TermView;
import eye.util.TypedMap;
import eye.util.logging.Log;
import eye.vodel.page.Env;
import eye.vodel.term.Operator;
import eye.vodel.term.TermVodel;

/**
 * Registry of operator renderings
 */
public class OpRendererService extends EyeService {

    /**
     * init replaces this map, so only the renderers registered there are used after
     * initialization.
     */
    TypedMap<OpRenderer> renderers = new TypedMap<OpRenderer>();

    public OpRendererService() {
        setGlobalService(true);
    }

    public static OpRendererService get() {
        return Env.get().requireService(OpRendererService.class);
    }

    public void addRenderers() {
    }

    public OpRenderer getRenderer(TermVodel child) {
        assert child != null;
        assert child.op != null;
        return renderers.require(child.op.getType());
    }

    /**
     * Render a child
     */
    public TermView renderChild(TermVodel term, TermView parent) {
        assert !term.killed : term + " should not be dead";
        assert term.isDescendantOf(Env.getPage());
        Operator op = term.op;
        assert op != null : term + " should not have an null op";
        // The render step attaches the new widget to the term, which is why it is read back from
        // the term afterward.
        OpRenderer renderer = renderers.require(op);
        renderer.render(term, parent);
        return (TermView) term.getWidget();
    }

    /**
     * Remove all children of the root and re-add them
     * @param widget
     */
    public void rerenderChild(TermView widget) {
        try {
            // Focus is blocked during the rebuild and restored in the finally block, even when
            // rendering throws.
            S.setAllowFocus(false);
            widget.checkStructure();
            // The container owner is rerendered, not the widget passed in, so all of that owner's
            // children are rebuilt.
            TermView root = widget.getContainer().owner;
            RootTermView rootContainer = (RootTermView) widget.vodel.getRootTerm()
                    .getWidget();
            OpRenderer renderer = renderers.require(root.vodel.op);
            renderer.rerender(root);
            root.checkStructure();
            TermNavigator.visit(rootContainer.container);
            // A refresh failure is logged and not rethrown, so the rebuilt structure stays in
            // place.
            try {
                rootContainer.container.refresh();
            } catch (Throwable t) {
                Log.severe(t);
            }
        } finally {
            S.setAllowFocus(true);
        }
    }

    @Override
    protected void init() {
        renderers = new TypedMap<OpRenderer>();
        renderers.put(new CompareOpJ());
        renderers.put(new InfixOpJ());
        renderers.put(new PlaceholderOpJ());
        renderers.put(new RootOpJ());
        renderers.put(new VarRootOpJ());
        renderers.put(new PickFilterRootOpJ());
        renderers.put(new WatchRootOpJ());
        renderers.put(new SeqChoiceOpJ());
        renderers.put(new SeqOpJ());
        renderers.put(new IfElseOpJ());
        renderers.put(new ClassifyOpJ());
        renderers.put(new SingleOpJ());
        renderers.put(new TemplateChoiceOpJ());
        renderers.put(new TemplateOpJ());
        renderers.put(new ValueOpJ());
        renderers.put(new TimeOpJ());
        renderers.put(new eye.swing.term.WeightedGridOpJ());
    }
}
