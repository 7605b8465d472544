package eye.swing.treemap;

import com.jidesoft.treemap.AbstractTreeMapNode;
import com.jidesoft.treemap.DefaultTreeMapHeaderRenderer;
import com.jidesoft.treemap.TreeMapView;

import eye.misc.GradientLabel;
import eye.swing.ColorService;
import eye.swing.Sizes;
import eye.util.ObjectUtil;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Base class for a breadcrumbs header.  Since much of the formatting
 * is determined by whether we have chosen "score", and whether we have sorted
 * by color it makes sense to have this shared between the panes
 */
class TickerMapHeader<V extends TickerMapView> extends DefaultTreeMapHeaderRenderer<AbstractTreeMapNode> {

    /**
     * A single static label is shared by every header. Each call overwrites its text, so the
     * component only holds the last node's header.
     */
    protected static JLabel label = new GradientLabel("Random",
            ColorService.mapBarTop, ColorService.mapBarBottom, Sizes.scale(18));

    protected final V treeMapView;

    TickerMapHeader(V treeMapView) {
        this.treeMapView = treeMapView;
    }

    public JComponent getTreeMapHeaderRendererComponent(TreeMapView<AbstractTreeMapNode> view, AbstractTreeMapNode node,
                                                        Dimension size) {

        final double scoreValue = treeMapView.getAggregateValue(node, treeMapView.score);

        Color c = treeMapView.getColor(scoreValue);

        if (c == null) {
            // Light gray when the view gives no color for the score.
            c = Color.decode("#cccccc");
        }

        String css = ColorService.getHTML(c);

        String header = node.getLabelName();
        String prefix = "<HTML><b>" + header + "</b>";
        // The score is shown only when it is a number and the view has a score. Otherwise only the
        // name appears.
        if (! Double.isNaN(scoreValue) && treeMapView.isScoreAvailable()) {
            prefix += " <font color='" + css + "'>" + ObjectUtil.format(scoreValue);
        } else {
             // color sort = don't really know what the component displays
            // we have this value, but for now say nothing
        }

        label.setText(prefix);
        return label;
    }
}
