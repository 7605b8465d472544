/*
 * A collapsible task panel. A JPanel holds an optional title pane under BorderLayout.NORTH and a
 * JXCollapsiblePane under BorderLayout.CENTER. The ordinary add, remove and layout methods are
 * redirected to the collapsible pane's content pane, while the title pane, the collapsible pane
 * and setTaskPaneLayout use the superclass methods directly. Each theme-dependent property (title
 * colours, font, icons, mouse sensitivity, animation) is kept in a lazily created UIValue, set
 * through WidgetUtils.setUIProperty with a flag saying whether the value comes from the UI. The
 * content pane's border either draws a matte edge or has TaskPanePainter paint a themed
 * background, depending on whether the theme supplies a content pane image.
 */
package de.javasoft.swing;

import de.javasoft.plaf.synthetica.SyntheticaLookAndFeel;
import de.javasoft.plaf.synthetica.SyntheticaState;
import de.javasoft.plaf.synthetica.painter.TaskPanePainter;
import de.javasoft.swing.plaf.JYTaskPaneUI;
import de.javasoft.swing.plaf.UIValue;
import de.javasoft.swing.plaf.addons.JYTaskPaneAddon;
import de.javasoft.synthetica.addons.SyntheticaAddons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;

import org.jdesktop.swingx.JXCollapsiblePane;
import org.jdesktop.swingx.plaf.LookAndFeelAddons;

public class JYTaskPane extends  
  JPanel implements 
  JXCollapsiblePane.CollapsiblePaneContainer,
  IUIPropertySupport {

  static {
    // Runs once when the class is loaded, registering the task pane addon before any instance
    // looks up its UI.
    SyntheticaAddons.contribute(new JYTaskPaneAddon());
  }
  
  private static final long    serialVersionUID            = -6605673643641112747L;
  public  static final String  uiClassID                   = "JYTaskPaneUI";
  
  //Use UIValue for all UIResource properties
  private JXCollapsiblePane      collapsePane               = new JXCollapsiblePane();
  private boolean                special;
  private String                 title;
  private int                    mnemonic;
  /**
   * The UIValue fields have no initializers and are created by their private getters. An
   * initializer would run after JPanel's constructor has called updateUI and would replace any
   * value set during that call.
   */
  private UIValue<Color>         titleForeground;
  private UIValue<Color>         specialTitleForeground;
  private UIValue<Font>          titleFont;
  private UIValue<Icon>          titlePaneIcon;
  private UIValue<Icon>          expandedIcon;
  private UIValue<Icon>          collapsedIcon;
  private UIValue<Boolean>       titlePaneMouseSensitive;
  
  private UIValue<Boolean>       animationEnabled;
  
  public JYTaskPane() {
    // Repeats what the superclass constructor's updateUI could not do, because collapsePane did
    // not yet exist then: the animation flag is applied and the content pane border is installed.
    this.collapsePane.setAnimated(getAnimationEnabled());
    updateContentPaneBorder();
    // super.addImpl skips the redirect below, so the collapsible pane becomes a direct child
    // rather than being added to its own content pane.
    super.addImpl(this.collapsePane, BorderLayout.CENTER, -1);
  }

  public JYTaskPane(String title, Icon icon) {
    this();
    setTitle(title);
    setIcon (icon );
  }
  
  @Override
  public String getUIClassID() {
    return uiClassID;
  }
  
  @Override
  public void updateUI() {
    // The border is rebuilt on every UI change because ContentPaneBorder chooses its drawing mode
    // and colour only when it is constructed.
    setUI(LookAndFeelAddons.getUI(this, JYTaskPaneUI.class));
    updateContentPaneBorder();
  }
  
  private void updateContentPaneBorder() {
    JComponent contentPane = getContentPane();
    if(contentPane!=null) {
      contentPane.setBorder(createContentPaneBorder());
    }
  }
  
  /**
   * A protected factory, so subclasses can supply a different content pane border; it is called on
   * construction and on each updateUI.
   */
  protected Border createContentPaneBorder() {
    return new ContentPaneBorder();
  }
  
  /**
   * When the theme has no content pane image, the border delegates to a MatteBorder drawing one
   * pixel on the left, bottom and right, in the themed colour or else TaskPane.borderColor.
   * Otherwise the delegate stays null and the painter draws the background instead.
   */
  private class ContentPaneBorder implements Border { 

    private Border delegate;

    public ContentPaneBorder() {
      if(SyntheticaLookAndFeel.get("Synthetica.taskPane.contentPane.image", JYTaskPane.this) == null) {
        Color color = SyntheticaLookAndFeel.getColor("JYTaskPane.contentPane.border.color", JYTaskPane.this, UIManager.getColor("TaskPane.borderColor"));
        delegate    = new MatteBorder(0, 1, 1, 1, color);
      }
    }
    
    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
      if(delegate != null) {
        delegate.paintBorder(c, g, x, y, width, height);
      } else {
        TaskPanePainter.getInstance().paintTaskPaneContentPaneBackground((JComponent)c, new SyntheticaState(0), g, x, y, width, height);
      }
    }

    @Override
    public Insets getBorderInsets(Component c) {
      // The themed insets (10 on each side by default) are added to the delegate's insets. With
      // the matte delegate this gives top 10, left 11, bottom 11 and right 11.
      Insets insets = SyntheticaLookAndFeel.getInsets("Synthetica.taskPane.contentPane.insets", JYTaskPane.this, new Insets(10,10,10,10));
      Insets delegateInsets = delegate==null ? new Insets(0,0,0,0) : delegate.getBorderInsets(c);
      return new Insets(insets.top+delegateInsets.top, insets.left+delegateInsets.left, insets.bottom+delegateInsets.bottom, insets.right+delegateInsets.right);
    }

    @Override
    public boolean isBorderOpaque() {
      return false;
    }
    
  }

  public JComponent getContentPane() {
    // Null only while the superclass constructor runs, before collapsePane is assigned.
    return this.collapsePane == null ? null : (JComponent) this.collapsePane.getContentPane();
  }
  
  @Override
  protected void addImpl(Component comp, Object constraints, int index) {
    // Every add call on this panel ends here, so application components land in the collapsible
    // content pane and not beside the title pane.
    getContentPane().add(comp, constraints, index);
    revalidate();
  }
  
  public Component add(Action a) {
    // The cast requires the installed UI to be a JYTaskPaneUI. The created component goes through
    // add and so into the content pane.
    Component component = ((JYTaskPaneUI) ui).createAction(a);
    add(component);
    return component;
  }
  @Override
  public void remove(Component component) {
    if(getContentPane()!=null) {
      getContentPane().remove(component);
    }
  }
  
  @Override
  public void remove(int index) {
    // The index counts the content pane's children, not this panel's.
    if(getContentPane()!=null) {
      getContentPane().remove(index);
    }
  }
  
  @Override
  public void removeAll() {
    if(getContentPane()!=null) {
      getContentPane().removeAll();
    }
  }
  
  @Override
  public void setLayout(LayoutManager mgr) {
    // Redirected to the content pane. During JPanel's constructor the content pane does not exist
    // yet, so the layout passed in there is discarded.
    if(getContentPane()!=null) {
      getContentPane().setLayout(mgr);
    }
  }
  
  @Override
  public LayoutManager getLayout() {
    // Reports the content pane's layout; the panel's own layout is available through
    // getTaskPaneLayout.
    return getContentPane() != null ? getContentPane().getLayout() : null;
  }
  
  /**
   * Sets the layout manager for this {@code JYTaskPane}. The default is
   * a {@code BorderLayout}, which is used for the placement of the {@code titlePane}
   * and the {@code contentPane} in {@code JYTaskPane} UI implementations.
   * Only the layout manager {@code BorderLayout} 
   * can be set because other layouts not considers the placement of the {@code titlePane}
   * and the {@code contentPane} in the {@code JYTaskPane} class and in the UI implementations.
   * Only the layout of the {@code contentPane} should be set, change this 
   * layout use {@code getContentPane().setLayout(...)}.
   * <p>
   * You can subclass this class and modify the method and the UI implementation for an 
   * alternate behavior.
   * 
   * @see getTaskPaneLayout()
   * @see getLayout()
   * @see getContentPane()
   */
  public void setTaskPaneLayout(LayoutManager mgr) {
    // Any other manager, including null, is ignored without notice.
    if(mgr instanceof BorderLayout) {
      super.setLayout(mgr);
    }
  }
  
  public LayoutManager getTaskPaneLayout() {
    return super.getLayout();
  }
  
  public Container getValidatingContainer() {
    // Gives the collapsible pane the parent as the container to revalidate, so the surrounding
    // layout follows when this pane changes size.
    return getParent();
  }

  @Override
  public void firePropertyChange(String arg0, Object arg1, Object arg2) {
    // Redeclared public so code outside the class hierarchy can fire property changes on this
    // pane.
    super.firePropertyChange(arg0, arg1, arg2);
  }

  @Override
  public boolean hasFocus() {
    // Reports the title pane's focus rather than the panel's own.
    return getTitlePane().hasFocus();
  }


  public void setCollapsed(boolean b) {
    // The old and new values are read back from the collapsible pane, so if the state does not
    // change, both are equal and no event is delivered.
    boolean oldValue = isCollapsed();
    this.collapsePane.setCollapsed(b);
    firePropertyChange("collapsed", oldValue, isCollapsed());
  }
  public boolean isCollapsed() {
    return this.collapsePane.isCollapsed();
  }
  /**
   * The mnemonic is only stored and announced; whatever reacts to it does so through the
   * "mnemonic" property event.
   */
  public void setMnemonic(int a) {
    int oldValue = this.mnemonic;
    this.mnemonic = a;
    firePropertyChange("mnemonic", oldValue, getMnemonic());
  }

  public int getMnemonic() {
    return this.mnemonic;
  }

  /**
   * Any existing NORTH component is removed with super.remove, because the overridden remove would
   * look in the content pane. Passing null just removes the current title pane. If no BorderLayout
   * is set, getTitlePane returns null and nothing is removed.
   */
  public void setTitlePane(JComponent c) {
    JComponent titlePane = getTitlePane();
    if(titlePane != null) {
      for(int i=0; i<getComponentCount(); i++) {
        if(getComponent(i)==titlePane) {
          super.remove(i);
        }
      }
    } 
    if(c!=null) {
      super.addImpl(c, BorderLayout.NORTH, -1);
    }
    revalidate();
    repaint();
  }
  public JComponent getTitlePane() {
    // Reads the NORTH slot of the panel's own BorderLayout. It returns null when no BorderLayout
    // is installed or nothing is there, and it requires the NORTH component to be a JComponent.
    return getTaskPaneLayout() instanceof BorderLayout ? (JComponent) ((BorderLayout)super.getLayout()).getLayoutComponent(BorderLayout.NORTH) : null;
  }

  public void setTitle(String a) {
    String oldValue = this.title;
    this.title = a;
    firePropertyChange("title", oldValue, a);
  }

  public String getTitle() {
    return this.title;
  }
  public void setSpecial(boolean b) {
    boolean oldValue = this.special;
    this.special = b;
    firePropertyChange("special", oldValue, b);
  }

  public boolean isSpecial() {
    return this.special;
  }
  
  
  ////////////////////////////////////////////////////////////////////////////////////////////////
  //// UIResource
  ////////////////////////////////////////////////////////////////////////////////////////////////
  
////////////////////////////////////////////////////////////////////////////////////////////
  //1. Title Foreground
  ////////////////////////////////////////////////////////////////////////////////////////////
  public void setTitleForeground(Color a) {
    // The one-argument setters in this section pass false, so application calls are recorded as
    // values that do not come from the UI.
    setTitleForeground(a, false);
  }
  public void setTitleForeground(Color a, boolean isUIResource) {
    WidgetUtils.setUIProperty(this, "titleForeground", this.titleForeground, getTitleForeground(), a, isUIResource, false, false);
  }
  public boolean titleForegroundIsUIResource() {
    return getTitleForegroundUIValue().isUIResource();
  }
  public Color getTitleForeground() {
    // The getter never returns null from a missing holder, because the holder is created on first
    // use.
    return getTitleForegroundUIValue().get();
  }
  private UIValue<Color> getTitleForegroundUIValue() {
    if(this.titleForeground==null) {
      this.titleForeground = new UIValue<Color>();
    }
    return this.titleForeground;
  }
  ////////////////////////////////////////////////////////////////////////////////////////////
  //2. Special Title Foreground
  ////////////////////////////////////////////////////////////////////////////////////////////
  public void setSpecialTitleForeground(Color a) {
    setSpecialTitleForeground(a, false);
  }
  public void setSpecialTitleForeground(Color a, boolean isUIResource) {
    WidgetUtils.setUIProperty(this, "specialTitleForeground", this.specialTitleForeground, getSpecialTitleForeground(), a, isUIResource, false, false);
  }
  public boolean specialTitleForegroundIsUIResource() {
    return getSpecialTitleForegroundUIValue().isUIResource();
  }
  public Color getSpecialTitleForeground() {
    return getSpecialTitleForegroundUIValue().get();
  }
  private UIValue<Color> getSpecialTitleForegroundUIValue() {
    if(this.specialTitleForeground==null) {
      this.specialTitleForeground = new UIValue<Color>();
    }
    return this.specialTitleForeground;
  }
  ////////////////////////////////////////////////////////////////////////////////////////////
  //3. Title Font
  ////////////////////////////////////////////////////////////////////////////////////////////
  public void setTitleFont(Font a) {
    setTitleFont(a, false);
  }
  public void setTitleFont(Font a, boolean isUIResource) {
    WidgetUtils.setUIProperty(this, "titleFont", this.titleFont, getTitleFont(), a, isUIResource, true, true);
  }
  public boolean titleFontIsUIResource() {
    return getTitleFontUIValue().isUIResource();
  }
  public Font getTitleFont() {
    return getTitleFontUIValue().get();
  }
  private UIValue<Font> getTitleFontUIValue() {
    if(this.titleFont==null) {
      this.titleFont = new UIValue<Font>();
    }
    return this.titleFont;
  }
  ////////////////////////////////////////////////////////////////////////////////////////////
  //4. Title Pane Icon
  ////////////////////////////////////////////////////////////////////////////////////////////
  public void setIcon(Icon icon) {
    setIcon(icon, false);
  }
  public void setIcon(Icon icon, boolean isUIResource) {
    WidgetUtils.setUIProperty(this, "icon", this.titlePaneIcon, getIcon(), icon, isUIResource, true, true);
  }
  public boolean iconIsUIResource() {
    return getIconUIValue().isUIResource();
  }
  public Icon getIcon() {
    return getIconUIValue().get();
  }
  private UIValue<Icon> getIconUIValue() {
    if(this.titlePaneIcon==null) {
      this.titlePaneIcon = new UIValue<Icon>();
    }
    return this.titlePaneIcon;
  }
  ////////////////////////////////////////////////////////////////////////////////////////////
  //5. Title Pane Collapsed Icon
  ////////////////////////////////////////////////////////////////////////////////////////////
  public void setCollapsedIcon(Icon icon) {
    setCollapsedIcon(icon, false);
  }
  public void setCollapsedIcon(Icon icon, boolean isUIResource) {
    WidgetUtils.setUIProperty(this, "collapsedIcon", this.collapsedIcon, getCollapsedIcon(), icon, isUIResource, true, true);
  }
  public boolean collapsedIconIsUIResource() {
    return getCollapsedIconUIValue().isUIResource();
  }
  public Icon getCollapsedIcon() {
    return getCollapsedIconUIValue().get();
  }
  private UIValue<Icon> getCollapsedIconUIValue() {
    if(this.collapsedIcon==null) {
      this.collapsedIcon = new UIValue<Icon>();
    }
    return this.collapsedIcon;
  }
  ////////////////////////////////////////////////////////////////////////////////////////////
  //6. Title Pane Expanded Icon
  ////////////////////////////////////////////////////////////////////////////////////////////
  public void setExpandedIcon(Icon icon) {
    setExpandedIcon(icon, false);
  }
  public void setExpandedIcon(Icon icon, boolean isUIResource) {
    WidgetUtils.setUIProperty(this, "expandedIcon", this.expandedIcon, getExpandedIcon(), icon, isUIResource, true, true);
  }
  public boolean expandedIconIsUIResource() {
    return getExpandedIconUIValue().isUIResource();
  }
  public Icon getExpandedIcon() {
    return getExpandedIconUIValue().get();
  }
  private UIValue<Icon> getExpandedIconUIValue() {
    if(this.expandedIcon==null) {
      this.expandedIcon = new UIValue<Icon>();
    }
    return this.expandedIcon;
  }
  ////////////////////////////////////////////////////////////////////////////////////////////
  //7. Title Pane Mouse Sensitive
  ////////////////////////////////////////////////////////////////////////////////////////////
  public void setTitlePaneMouseSensitive(Boolean b) {
    setTitlePaneMouseSensitive(b, false);
  }
  public void setTitlePaneMouseSensitive(Boolean b, boolean isUIResource) {
    WidgetUtils.setUIProperty(this, "titlePaneMouseSensitive", this.titlePaneMouseSensitive, getTitlePaneMouseSensitive(), b, isUIResource, false, false);
  }
  public boolean titlePaneMouseSensitiveIsUIResource() {
    return getTitlePaneMouseSensitiveUIValue().isUIResource();
  }
  public Boolean getTitlePaneMouseSensitive() {
    return getTitlePaneMouseSensitiveUIValue().get();
  }
  private UIValue<Boolean> getTitlePaneMouseSensitiveUIValue() {
    if(this.titlePaneMouseSensitive==null) {
      this.titlePaneMouseSensitive = new UIValue<Boolean>();
    }
    return this.titlePaneMouseSensitive;
  }

  ////////////////////////////////////////////////////////////////////////////////////////////
  //8. Title Pane Animation Enabled
  ////////////////////////////////////////////////////////////////////////////////////////////
  public void setAnimationEnabled(Boolean b) {
    setAnimationEnabled(b, false);
  }
  public void setAnimationEnabled(Boolean b, boolean isUIResource) {
    // After storing the value, the flag is passed on to the collapsible pane, guarded because this
    // may run before collapsePane has been assigned.
    WidgetUtils.setUIProperty(this, "animationEnabled", this.animationEnabled, getAnimationEnabled(), b, isUIResource, false, false);
    if(this.collapsePane!=null) {
      this.collapsePane.setAnimated(getAnimationEnabled());
    }
  }
  public boolean animationEnabledIsUIResource() {
    return getAnimationEnabledUIValue().isUIResource();
  }
  public Boolean getAnimationEnabled() {
    return getAnimationEnabledUIValue().get();
  }
  private UIValue<Boolean> getAnimationEnabledUIValue() {
    if(this.animationEnabled==null) {
      this.animationEnabled = new UIValue<Boolean>();
    }
    return this.animationEnabled;
  }      
}
