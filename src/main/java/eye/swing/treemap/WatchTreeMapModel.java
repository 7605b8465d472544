/*
 * Treemap model that makes WatchLeaf nodes and refuses to make them in the wrong state. It records
 * the page hash at construction, then createLeafNode throws Interupt if the current page hash
 * differs, the view has no vodel, or that vodel is killed. It supplies no default colour map,
 * where the parent returns the view's map.
 */
package eye.swing.treemap;

import com.jidesoft.colormap.MutableColorMap;
import com.jidesoft.treemap.AbstractTreeMapNode;
import com.jidesoft.treemap.TreeMapField;

import eye.page.stock.WatchMapVodel;
import eye.util.Interupt;
import eye.vodel.page.Env;

public class WatchTreeMapModel extends TickerTreeMapModel {
  final WatchMapView view;
  int hash;

  public WatchTreeMapModel(WatchMapView _view) {
    super(_view);
    this.view = _view;

    // Taken once here, so a later page change makes every leaf request fail.
    hash = Env.getPageHash();
  }

  public MutableColorMap createDefaultColorMap(TreeMapField treeMapField) {
    // Returns null rather than the parent's shared view map.
    return  null;
  }

  @Override
  protected AbstractTreeMapNode createLeafNode(int index) {
    if (hash!= Env.getPageHash()) { // model was built for a different page
      throw new Interupt("Wrong Page, so should not active. ");
    }
    // Checked before the killed flag, since that check dereferences the vodel.
    if (view.getVodel()==null) {
      throw new Interupt("Timing problem, " + view + " is not ready");
    }
    if (((WatchMapVodel) view.getVodel()).killed) {
      throw new Interupt("Timing problem, " + view.toPrettyString() + " is dead");
    }
    WatchLeaf leaf = new WatchLeaf(this, index);
    return leaf;
  }


}
