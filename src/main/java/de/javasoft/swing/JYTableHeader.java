/*
 * Extends the SwingX table header so that a layout hint and a sub-header flag reach the default
 * renderer's component provider, and so that child components can be placed under their columns.
 * setCellLayoutHint and updateUI copy the hint's sort marker position and alignments into a
 * TableHeaderCellProvider. setSubHeader installs the nested TableHeaderCellComponentLayout (or
 * removes the layout), then switches the renderer's TableRegion and string value. The layout keeps
 * two maps between child components and model column indices. It places each child inside its
 * column's header rectangle minus a margin, centres it vertically and shifts it while its column
 * is dragged. getPreferredSize takes its height from that layout whenever one is set.
 */
package de.javasoft.swing;

import de.javasoft.plaf.synthetica.SyntheticaLookAndFeel;
import de.javasoft.swing.jytable.renderer.CellLayoutHint;
import de.javasoft.swing.jytable.renderer.DefaultTableHeaderRenderer;
import de.javasoft.swing.jytable.renderer.TableHeaderCellProvider;
import de.javasoft.swing.jytable.renderer.TableRegion;
import de.javasoft.swing.plaf.addons.JYTableHeaderAddon;
import de.javasoft.synthetica.addons.SyntheticaAddons;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.plaf.UIResource;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.jdesktop.swingx.JXTableHeader;
import org.jdesktop.swingx.plaf.UIDependent;
import org.jdesktop.swingx.renderer.ComponentProvider;
import org.jdesktop.swingx.renderer.StringValues;

public class JYTableHeader extends JXTableHeader {
    
  private static final Logger LOG = Logger.getLogger(JYTableHeader.class.getName());

  static {
    // Runs once when the class is loaded, so the header's addon is registered before the first
    // instance asks the look and feel for its UI.
    SyntheticaAddons.contribute(new JYTableHeaderAddon());
  }
  
  /**
   * Returned by getUIClassID and used as the key for looking up this header's UI delegate.
   */
  public static final String uiClassID = "JYTableHeaderUI";

  /**
   * Changed only through setSubHeader; when true, the layout is a TableHeaderCellComponentLayout
   * and the renderer region is TABLE_SUBHEADER.
   */
  private boolean           subHeader;
  /**
   * May be null, in which case updateRendererLayout leaves the provider's current settings
   * untouched.
   */
  private CellLayoutHint            cellLayoutHint;

  /**
   * A null model is passed on to JTableHeader, which then creates its own default column model.
   */
  public JYTableHeader() {
    this(null);
  }
  public JYTableHeader(TableColumnModel cm) {
    super(cm);
  }
  
  @Override
  public JYTable getXTable() {
    // Returns null instead of throwing when the table is missing or is a plain JTable, so callers
    // must check the result.
    return !(getTable() instanceof JYTable) ? null : (JYTable)getTable();
  }
  
  @Override
  protected void installHeaderListener() {}
  
  @Override
  protected TableCellRenderer createDefaultRenderer() {
    // updateSubHeaderState depends on the default renderer being a DefaultTableHeaderRenderer;
    // with any other renderer, its provider lookup yields null and the sub-header state is not
    // applied.
    return new DefaultTableHeaderRenderer.DefaultTableHeaderRendererUI();
  }
  
  /**
   * The hint is stored first, then pushed into the provider, and only then announced, so listeners
   * see a renderer that is already updated. Revalidate and repaint follow because alignment
   * changes move the painted content.
   */
  public void setCellLayoutHint(CellLayoutHint hint) {
    CellLayoutHint oldHint = getCellLayoutHint();
    this.cellLayoutHint = hint;
    updateRendererLayout();
    firePropertyChange("cellLayoutHint", oldHint, getCellLayoutHint());
    revalidate();
    repaint();
  }  
  
  /**
   * Copies all three hint fields only when the provider is a TableHeaderCellProvider; other
   * providers are left as they are.
   */
  protected void updateRendererLayout() {
    if(getCellLayoutHint()==null) {
      return;
    }
    ComponentProvider<?> provider = getComponentProvider();
    if(provider instanceof TableHeaderCellProvider) {
      TableHeaderCellProvider cellProvider = (TableHeaderCellProvider) provider;
      cellProvider.setSortMarkerPosition(getCellLayoutHint().sortMarkerPosition);
      cellProvider.setHorizontalAlignment(getCellLayoutHint().horizontalAlignment);
      cellProvider.setVerticalAlignment(getCellLayoutHint().verticalAlignment);
    }
  }
  
  public CellLayoutHint getCellLayoutHint() {
    return this.cellLayoutHint;
  }  
  
  /**
   * The constraint is the Integer model column index the component was added with; without the
   * sub-header layout there are no indexed children, so the result is null.
   */
  public Component getLayoutComponent(Object constraint) {
    if(getLayout() instanceof TableHeaderCellComponentLayout) {
      return ((TableHeaderCellComponentLayout) getLayout()).getLayoutComponent(constraint);
    }
    return null;
   }

  /**
   * Returns -1 when the sub-header layout is not installed or when no component is registered for
   * the constraint.
   */
  public int getPreferredLayoutWidth(Object constraint) {
    if(getLayout() instanceof TableHeaderCellComponentLayout) {
      return ((TableHeaderCellComponentLayout) getLayout()).getPreferredLayoutWidth(this, constraint);
    }
    return -1;
  }
  
  /**
   * The early return matters: it keeps an unchanged flag from replacing the layout, which would
   * discard the component-to-column maps, and from firing an event. Because this point is reached
   * only when the value flips, !subheader is the correct old value.
   */
  public void setSubHeader(boolean subheader) {
    if(this.subHeader == subheader) {
      return;
    }
    this.subHeader = subheader;
    setLayout(isSubHeader() ? new TableHeaderCellComponentLayout() : null);
    updateSubHeaderState();
    firePropertyChange("subHeader", !subheader, isSubHeader());
  }

  public boolean isSubHeader() {
    return subHeader;
  }
  
  /**
   * The string value is replaced only while the current one is a UIResource, so a value set by the
   * application is kept. A sub-header shows EMPTY_UI, and a normal header gets null.
   */
  protected void updateSubHeaderState() {
    if(getComponentProvider()==null) {
      return;
    }
    if(getComponentProvider().getStringValue() instanceof UIResource) {
      if(isSubHeader()) {
        getComponentProvider().setStringValue(StringValues.EMPTY_UI);
      } else {
        getComponentProvider().setStringValue(null);
      }
    }
    ((DefaultTableHeaderRenderer)getDefaultRenderer()).setTableRegion(isSubHeader() ? TableRegion.TABLE_SUBHEADER : TableRegion.TABLE_HEADER);
  }
  
  protected ComponentProvider<?> getComponentProvider() {
    // Null when the default renderer has been replaced by a renderer of another type.
    return getDefaultRenderer() instanceof DefaultTableHeaderRenderer ? ((DefaultTableHeaderRenderer)getDefaultRenderer()).getComponentProvider() : null;
  }
  
  /**
   * Additional to the JXTableHeader#setEnabled(boolean) method the enabled 
   * state of the children component is set, so that the renderer components 
   * on the header are correctly painted.
   */
  @Override
  public void setEnabled(boolean b) {
    // Every child is visited, whether or not the sub-header layout placed it.
    for (int i=getComponentCount()-1; i>=0; i--) {
      getComponent(i).setEnabled(b);
    }
    super.setEnabled(b);
  }
  
  @Override
  public JPopupMenu getComponentPopupMenu() {
    // No popup is offered while the header is disabled.
    return isEnabled() ? super.getComponentPopupMenu() : null;
  }
  
  /**
   * Additional to the JXTableHeader#getPreferredSize() method here 
   * the preferred layout height is required, which can be greater than the
   * header hight.
   */
  @Override
  public Dimension getPreferredSize() {
    // Only the height is replaced, and it is assigned rather than maximised, so it can also come
    // out smaller than the superclass height. For example, with margins of 1 and a tallest child
    // of 20, the height is 22.
    Dimension dim = super.getPreferredSize();
    LayoutManager layout = getLayout();
    if(layout!=null) {
      dim.height = layout.preferredLayoutSize(this).height;
    }
    return dim;
  }
  
  @Override
  public void columnMoved(TableColumnModelEvent e) {
    super.columnMoved(e);
    // A relayout happens while a column is being dragged or after a real move, so that the
    // sub-header children follow their columns; a move event with equal indices and no drag is
    // skipped.
    if(getDraggedColumn() != null || e.getFromIndex()!=e.getToIndex()) {
      revalidate();
      repaint();
    }
  }
  
  /**
   * Sets the dragged column and invalidates and repaints this component
   * when the dragging has ended.
   * 
   * @see JTableHeader#setDraggedColumn(TableColumn)
   * @param aColumn the dragged column, or null when no column is dragged
   */
  @Override
  public void setDraggedColumn(TableColumn aColumn) {
    // Setting the same column again is ignored, which avoids a needless relayout.
    if(getDraggedColumn() == aColumn) {
      return;
    }
    super.setDraggedColumn(aColumn);
    // When the drag ends, layoutContainer stops adding the dragged distance, so the relayout snaps
    // the shifted children back into place.
    if(aColumn== null) {
      revalidate();
      repaint();
    }
  }
  
  /**
   * {@code TableHeaderCellComponentLayout} implements a layout manager for
   * the {@code JYTableHeader}. 
   * <p>
   * The header should be a one level header. The renderer components should 
   * be added so that they are associated with a column index. So it can get
   * the correct placement and bounds of the component by getting a header rectangle
   * of one column by using <tt>JTableHeader.getHeaderRect(int column)</tt>.
   */
  public static final class TableHeaderCellComponentLayout implements 
                                                           LayoutManager2, 
                                                           Serializable {

    /**
     * The margin of the cell. When null, the margin is taken from the border
     * of the header's default renderer component.
     */
    private Insets                                margin;
    /**
     * Used when no explicit margin has been set and the renderer component has no border.
     */
    private Insets                                fallback           =  new Insets(1, 1, 1, 1);
    
    /**
     * A map containing the associated components with their column index
     */
    private final Map<Component, Integer> components = new HashMap<Component, Integer>();
    
    /**
     * A map containing the column indices with their associated components
     */
    private final Map<Integer, Component> constraints= new HashMap<Integer, Component>();

    /**
     * The margin is resolved in order: the explicit margin, then the themed sub-header insets
     * (defaulting to the renderer border's insets), then the fallback. The renderer is asked for a
     * component with a null value at row and column -1 on each call. The explicit margin and the
     * fallback are returned without copying, so callers must not modify them.
     */
    public Insets getMargin(JTableHeader th) {
      if(margin != null) {
        return margin;
      }
      TableCellRenderer tcr = th.getDefaultRenderer();
      Component         c   = tcr.getTableCellRendererComponent(th.getTable(), null, false, false, -1, -1);
      if(c instanceof JComponent) {
        Border border = ((JComponent) c).getBorder();
        if(border!=null) {
          return SyntheticaLookAndFeel.getInsets("JYTable.subHeader.cell.insets", th, border.getBorderInsets(th));
        }
      }
      return fallback;
    }
    
    public Component getLayoutComponent(Object constraint) {
      // A non-Integer constraint, or an index with no registered component, yields null.
      return constraint instanceof Integer ? (Component) constraints.get(constraint) : null;
    }
    
    public int getPreferredLayoutWidth(JTableHeader header, Object constraint) {
      Component c = getLayoutComponent(constraint);
      if(c==null) {
        return -1;
      }
      Insets margin = getMargin(header);
      // For example, a preferred width of 40 with left and right margins of 2 and 3 gives 45.
      int width = c.getPreferredSize().width + margin.left + margin.right;
      
      return width;
    }
    
    /**
     * Null is rejected because a null margin means "derive it from the renderer". The copy keeps
     * later changes to the caller's Insets from affecting the layout.
     */
    public void setMargin(Insets m) {
      if(m == null) {
        throw new IllegalArgumentException("margin not allowed null");
      }
      this.margin = new Insets(m.top, m.left, m.bottom, m.right);
    }
    
    @Override
    public void layoutContainer(Container parent) {
      JTableHeader th     = (JTableHeader) parent;
      JTable        table = th.getTable();
      for(int i=0, componentCount=th.getComponentCount(); i<componentCount; i++) {
        Component     comp            = th.getComponent(i);
        Integer       columnIndexObj  = components.get(comp);
        int           colIndex;
        int           viewIndex;
        if(table==null || 
           columnIndexObj == null || 
           (colIndex = columnIndexObj.intValue())<0 || 
           (viewIndex = table.convertColumnIndexToView(colIndex))<0 || 
           viewIndex >= table.getColumnCount()) {
          comp.setBounds(0, 0, 0, 0);
          continue;
        }
        Rectangle rect = th.getHeaderRect(viewIndex);

        //Shift components of dragged column
        TableColumn draggedColumn = th.getDraggedColumn();
        if(draggedColumn!=null) {
          // The dragged column is matched by model index. Its component moves by the drag distance
          // and gets z-order 0, so it paints above its neighbours.
          if(draggedColumn.getModelIndex() == colIndex) {
            rect.x += th.getDraggedDistance();
            th.setComponentZOrder(comp, 0);
          }
        }
        Insets margin = getMargin(th);       
        rect.x       += margin.left;
        rect.y       += margin.top;
        rect.width   -= margin.left + margin.right;
        rect.height  -= margin.top  + margin.bottom;
        Dimension dim = comp.getPreferredSize();
        // For example, a 24-pixel header with top and bottom margins of 1 leaves 22; a child
        // preferring 16 then moves down 3 and becomes 16 high. A child that prefers more height
        // than is available keeps the smaller rectangle height.
        if(rect.height>dim.height) {
          rect.y += (rect.height - dim.height)/2;
          rect.height = dim.height;
        }
        comp.setBounds(rect);
      } 
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
      JTableHeader th     = (JTableHeader) parent;
      JTable        table = th.getTable();
      int           h     = 0;
      for(int i=0, componentCount=th.getComponentCount(); i<componentCount; i++) {
        Component     comp            = th.getComponent(i);
        Integer       columnIndexObj  = components.get(comp);
        int           colIndex;
        int           viewIndex;
        if(table==null || 
           columnIndexObj == null || 
           (colIndex = columnIndexObj.intValue())<0 || 
           (viewIndex = table.convertColumnIndexToView(colIndex))<0 || 
           viewIndex >= table.getColumnCount()) {
          continue;
        }
        h = Math.max(h, comp.getPreferredSize().height);
      } 
      Insets margin = getMargin(th);       
      return new Dimension(0, margin.top + margin.bottom + h);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
      return new Dimension();
    }

    @Override
    public Dimension maximumLayoutSize(Container target) {
      return new Dimension();
    }

    @Override
    public void removeLayoutComponent(Component comp) {
      // Both maps are updated so they stay in step. Removing an unregistered component looks up
      // and removes a null key, which HashMap accepts.
      Integer constraint = this.components.remove(comp);
              this.constraints.remove(constraint);
    }

    @Override
    public void addLayoutComponent(Component comp, Object constraint) {
      // Components added with a non-Integer constraint stay children of the header but are never
      // registered, so layoutContainer gives them zero bounds. A second component for the same
      // index replaces the first in the index lookup.
      if(!(constraint instanceof Integer)) {
        return;
      }
      this.components.put(comp, (Integer) constraint);
      this.constraints.put((Integer) constraint, comp);
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {}

    @Override
    public float getLayoutAlignmentX(Container target) {
      return .5f;
    }

    @Override
    public float getLayoutAlignmentY(Container target) {
      return .5f;
    }

    @Override
    public void invalidateLayout(Container target) {
    }
    
  }
  
  ////////////////////////////////////////////////////////////////////////////////////////////////
  //// UIManager Support
  ////////////////////////////////////////////////////////////////////////////////////////////////  
  /**
   * {@inheritDoc}
   * 
   * @see javax.swing.JComponent#getUIClassID()
   * @see UIManager#getUI(javax.swing.JComponent)
   */
  @Override
  public String getUIClassID() {
    return uiClassID;
  }
  
  /**
   * Calls the ui delegate's update method, <code>updateUI</code>.
   * 
   * @see JComponent#updateUI()
   */
  @Override
  public void updateUI() {
    // The renderer is refreshed after the header's UI is installed, and the layout hint and
    // sub-header state are reapplied afterwards so they act on the refreshed renderer. During
    // construction both are still unset, so the two update calls do nothing then.
    super.updateUI();
    if(getDefaultRenderer() instanceof UIDependent) {
      ((UIDependent)getDefaultRenderer()).updateUI();
    }
    updateRendererLayout();
    updateSubHeaderState();
  }
  
}
