// Stand-in for SyntheticaAddons' de.javasoft.swing.plaf.basic.BasicJYTabbedPaneUI: hands the tab layout and
// painting on to the JDK's BasicTabbedPaneUI and keeps a panel of tabs with close buttons.
package de.javasoft.swing.plaf.basic;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.plaf.TabbedPaneUI;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

import de.javasoft.swing.JYTabbedPane;

/**
 * Hands installing, painting and tab geometry to a private BasicTabbedPaneUI, and reads tab colour
 * and insets from the TabbedPane keys of UIManager. The tabs panel holds nothing, and getTab
 * builds a new Tab on each call, whose close button removes whatever tab sits at the index given
 * then.
 */
public class BasicJYTabbedPaneUI extends TabbedPaneUI {
   protected static Map<Object, Object> uis = new WeakHashMap<>();
   protected JYTabbedPane tabPane;
   protected Insets tabAreaInsets = new Insets(0, 0, 0, 0);
   private final BasicTabbedPaneUI delegate = new BasicTabbedPaneUI();
   private final TabsPanel tabsPanel = new TabsPanel();

   @Override
   public void installUI(JComponent c) {
      tabPane = (JYTabbedPane) c;
      delegate.installUI(c);
      installDefaults(c);
   }

   @Override
   public void uninstallUI(JComponent c) {
      delegate.uninstallUI(c);
      tabPane = null;
   }

   protected void installDefaults(JComponent c) {
      updateTabbedPaneBorder();
   }

   protected void updateTabbedPaneBorder() {
   }

   protected Color getDefaultTabForeground(int tabIndex) {
      return UIManager.getColor("TabbedPane.foreground");
   }

   protected Insets getTabInsets(boolean isSelected) {
      return UIManager.getInsets("TabbedPane.tabInsets");
   }

   protected Insets getTabAreaPanelInsets() {
      return tabAreaInsets;
   }

   public TabsPanel getTabsPanel() {
      return tabsPanel;
   }

   @Override
   public void paint(Graphics g, JComponent c) {
      delegate.paint(g, c);
   }

   @Override
   public int tabForCoordinate(JTabbedPane pane, int x, int y) {
      return delegate.tabForCoordinate(pane, x, y);
   }

   @Override
   public Rectangle getTabBounds(JTabbedPane pane, int index) {
      return delegate.getTabBounds(pane, index);
   }

   @Override
   public int getTabRunCount(JTabbedPane pane) {
      return delegate.getTabRunCount(pane);
   }

   /** The tabs of the pane, each with a button that closes it. */
   public class TabsPanel extends JPanel {
      public Tab getTab(int index) {
         return new Tab(index);
      }
   }

   public class Tab extends JComponent {
      private final JButton closeButton;

      Tab(int index) {
         closeButton = new JButton(new AbstractAction("x") {
            @Override
            public void actionPerformed(ActionEvent e) {
               tabPane.removeTabAt(index);
            }
         });
      }

      public AbstractButton getCloseButton() {
         return closeButton;
      }
   }
}
