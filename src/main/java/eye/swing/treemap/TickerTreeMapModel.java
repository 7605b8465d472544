/*
 * Builds the treemap model for a ticker view and tears it down when the view is done with it. The
 * constructor hands the view's display to the library model and keeps the view, which supplies the
 * shared colour map and decides whether leaves can be made. clear() is the last call in the
 * model's life: it cancels background work, strips listeners from the model and its default field
 * settings, detaches the table listener, stops the timer, shuts the executor down, passes the
 * objects to ReflectUtil.nullify and finally sets dead.
 */
package eye.swing.treemap;

import com.jidesoft.colormap.MutableColorMap;
import com.jidesoft.treemap.AbstractTreeMapNode;
import com.jidesoft.treemap.DefaultTreeMapModel;
import com.jidesoft.treemap.DefaultTreeMapSettings;
import com.jidesoft.treemap.TreeMapField;
import com.jidesoft.treemap.TreeMapFieldSettings;

import eye.util.ReflectUtil;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.concurrent.ExecutorService;

import javax.swing.Timer;
import javax.swing.event.TableModelListener;

public class TickerTreeMapModel extends DefaultTreeMapModel<TickerLeaf> {
  TickerMapView view;

  /**
   * Set only as the last step of clear(); nothing in this class reads it.
   */
  protected boolean dead;

  public TickerTreeMapModel(TickerMapView myView) {
    super(myView.display);
    this.view = myView;
  }

  // releases listeners, timer and executor held in the library's private fields
  public void clear() {
    // Either background handle may be absent, so each is checked before it is cancelled.
    if (getWorker()!=null) {
      getWorker().cancel();
    }
    if (getWorkerFuture()!=null) {
      getWorkerFuture().cancel(true);
    }
    // The listener support is read by reflection from the field named a, cast to
    // PropertyChangeSupport; the field settings below are read the same way.
    PropertyChangeSupport changeSupport =
      (PropertyChangeSupport) ReflectUtil.getFieldValue(this, "a");
    clean(changeSupport);
    DefaultTreeMapSettings settings = (DefaultTreeMapSettings) getSettings();
    settings.removeTreeMapSettingsListener();
    TreeMapFieldSettings fieldSettings = settings.getDefaultFieldSettings();
    PropertyChangeSupport fieldChangeSupport =
      (PropertyChangeSupport) ReflectUtil.getFieldValue(fieldSettings, "a");
    clean(fieldChangeSupport);
    // Both settings objects are nullified only after their listeners have been removed.
    ReflectUtil.nullify(settings);
    ReflectUtil.nullify(fieldSettings);
    TableModelListener tableModelListener =
      (TableModelListener) ReflectUtil.getFieldValue(this, "E");
    getTableModel().removeTableModelListener(tableModelListener);
    Timer timer = (Timer) ReflectUtil.getFieldValue(this, "j");
    // Unlike the worker handles, the timer and executor are not null-checked, so clear() expects
    // both fields to hold values.
    timer.stop();
    ExecutorService executor = (ExecutorService) ReflectUtil.getFieldValue(this, "m");
    executor.shutdownNow();
    ReflectUtil.nullify(this);
    // Flag is set after every teardown step, so it stays false if any step above throws.
    dead = true;
  }

  /**
   * Overridden with an empty body, so calls do nothing for this model.
   */
  public void clearCache() {
  }

  /**
   * Every field is given the view's one shared colour map, not a new map per field.
   */
  public MutableColorMap createDefaultColorMap(TreeMapField treeMapField) {
    return view.colorMap;
  }

  public String toString() {
    // Handles a model whose view reference is null, reporting it by hash code instead of
    // dereferencing the view.
    if (view==null) return "Dead model " + hashCode();
    return "Model for " + view.toString();
  }

  @Override
  protected AbstractTreeMapNode createLeafNode(int index) {
    // While the view has no vodel, no leaf is built for this index and null is returned.
    if (view.vodel==null) {
      return null;
    }
    TickerLeaf leaf = new TickerLeaf(this, index);
    return leaf;
  }

  private void clean(PropertyChangeSupport support) {
    // Iterates the array returned by getPropertyChangeListeners, so removing listeners inside the
    // loop does not disturb the iteration.
    for (PropertyChangeListener listener : support.getPropertyChangeListeners()) {
      support.removePropertyChangeListener(listener);
    }
  }

}
