/*
 * Draws treemap cell labels for watch leaves from one shared instance.
 * getTreeMapLabelRendererComponent lets the parent prepare the label, sets the leaf's short value
 * as text, and on a trading page picks a sell or buy colour, switching to the longer action text
 * when the cell is wider than MIN_LABEL_SIZE. The chosen baseColor is kept as state for
 * paintComponent, which adds the translucent white outline only for the sell or buy colours.
 */
package eye.swing.treemap;

import com.jidesoft.treemap.TreeMapField;
import com.jidesoft.treemap.TreeMapView;

import eye.page.stock.HasWatchMapPage;
import eye.vodel.page.Env;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JLabel;

import org.jdesktop.swingx.color.ColorUtil;

public class WatchLabelRenderer extends TickerLabelRenderer<WatchLeaf> {
  /**
   * One renderer serves every cell, so baseColor holds whatever the most recent
   * getTreeMapLabelRendererComponent call chose.
   */
  private static WatchLabelRenderer instance = new WatchLabelRenderer();
  private final Color sell = Color.decode("#BA3434");
  private final Color buy = Color.decode("#139165");
  /**
   * White with alpha 140 out of 255, drawn as the outline around buy and sell text.
   */
  private final Color outline = ColorUtil.setAlpha(Color.white, 140);

  private Color baseColor;

  public static WatchLabelRenderer get() {
    return instance;
  }

  @Override
  public JLabel getTreeMapLabelRendererComponent(TreeMapView tree, TreeMapField field, Object node, Dimension dimension) {
    super.getTreeMapLabelRendererComponent(tree, field, node, dimension);

    // The cast expects the current page to be a watch-map page.
    HasWatchMapPage page = (HasWatchMapPage) Env.getPage();

    // Short text first; the buy and sell cases may replace it with the full text on wide cells.
    setText(leaf.value);
    if (leaf.action!=null && page.isTrading()) {
      switch (leaf.action) {
        case sell:
          baseColor = sell;
          if (dimension.width > MIN_LABEL_SIZE) {
            setText(leaf.fullValue);
          }
          break;
        case buy:
          baseColor = buy;
          if (dimension.width > MIN_LABEL_SIZE) {
            setText(leaf.fullValue);
          }
          break;
        default:
          baseColor = mainColor;
      }
      return this;
    }
    baseColor = mainColor;
    return this;
  }

  @Override
  public void paintComponent(Graphics g) {
    String text = getText();
    if (text==null) return;
    // Identity comparison: only the main colour paints with no outline.
    if (baseColor==mainColor) {
      paintMe(g, baseColor, null);
    } else {
      paintMe(g, baseColor, outline);
    }
  }

}
