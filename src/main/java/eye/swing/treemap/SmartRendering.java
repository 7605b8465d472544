/*
 * Tree map renderer that passes each step to the cushion renderer, except for ticker leaves whose
 * parent is too crowded. For those leaves it draws a flat node with a thin gray border and skips
 * the background and label. shouldRender makes this choice per node, so crowded and roomy groups
 * can appear side by side on the same map.
 */
package eye.swing.treemap;

import com.jidesoft.treemap.AbstractTreeMapNode;
import com.jidesoft.treemap.Rendering;
import com.jidesoft.treemap.RenderingFactory;
import com.jidesoft.treemap.TreeMapModel;
import com.jidesoft.treemap.TreeMapView;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

/** This class makes sure cushion rendering only occurs where the leaves
 * have enough room; crowded leaves are rendered flat */

public class SmartRendering implements Rendering {

    /**
     * Every call is delegated to this renderer.
     */
    private Rendering cushion = RenderingFactory.CUSHION;

    @Override
    public Iterable getOrder(TreeMapView view, Object node, int depth) {
        return cushion.getOrder(view, node, depth);
    }

    @Override
    public int getPasses(TreeMapModel model) {
        return cushion.getPasses(model);
    }

    @Override
    public Shape getRenderedShape(TreeMapView view, TreeMapModel model, Object node, Shape shape) {
        return cushion.getRenderedShape(view, model, node, shape);
    }

    @Override
    public void paintBackground(Graphics2D g, TreeMapView view, Object value, int depth, int index, Rectangle rect, Shape shape) {
        boolean okay = shouldRender(value);

        if (okay) {
            cushion.paintBackground(g, view, value, depth, index, rect, shape);
        }
    }

    @Override
    public void paintBorder(Graphics2D graphics2D, TreeMapView treeMapView, Object node, int depth, Rectangle rect, Shape shape) {

        boolean okay = shouldRender(node);
        if (okay) {
            cushion.paintBorder(graphics2D, treeMapView, node, depth, rect, shape);
        } else {
            // The caller's stroke is saved and restored so the 1-pixel border does not change
            // later painting.
            Stroke stroke = graphics2D.getStroke();

            graphics2D.setStroke(new BasicStroke(1.0f));
            graphics2D.setPaint(Color.GRAY);
            graphics2D.draw(shape);
            graphics2D.setStroke(stroke);

        }
    }

    @Override
    public void paintLabel(Graphics2D g, TreeMapView view, Object node, int depth, int index, Rectangle rect, Shape shape) {
        boolean okay = shouldRender(node);
        if (okay) {
            cushion.paintLabel(g, view, node, depth, index, rect, shape);
        }
    }

    @Override
    public void paintNode(Graphics2D g, TreeMapView view, Object node, int depth, Rectangle rect, Shape shape) {
        boolean okay = shouldRender(node);
        if (okay) {
            cushion.paintNode(g, view, node, depth, rect, shape);
        } else {
            // Crowded leaves still get a fill, through the flat renderer, so their color shows.
            RenderingFactory.FLAT.paintNode(g, view, node, depth, rect, shape);
        }
    }

    @Override
    public void paintParent(Graphics2D g, TreeMapView view, Object node, int depth, Rectangle rect, Shape shape) {
        boolean okay = shouldRender(node);
        if (okay) {
            cushion.paintParent(g, view, node, depth, rect, shape);
        }
    }

    /**
     * Average space is the parent's longer side divided by its child count. For example, a 300x100
     * parent with 20 leaves gives 15 pixels, which is not above 20, so those leaves are drawn
     * flat. Values that are not leaves, and parents without bounds, always use the cushion.
     */
    private boolean shouldRender(Object value) {
        // pixels per box; any less than that, and cushion will look really bad
        double THRESHOLD = 20.0;

        if (value instanceof TickerLeaf) {
            final AbstractTreeMapNode node = ((TickerLeaf) value).getParent();
            final Rectangle2D rect = node.getBounds();
            if (rect != null) {
                double maxDim = Math.max(rect.getWidth(), rect.getHeight());

                double avgSpace = maxDim / node.getChildCount();


                return avgSpace  > THRESHOLD;

            }
        }
        return true;
    }

}
