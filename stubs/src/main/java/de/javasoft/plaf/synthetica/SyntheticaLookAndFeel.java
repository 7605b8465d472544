// Stand-in for the commercial Synthetica look and feel (de.javasoft.plaf.synthetica.SyntheticaLookAndFeel):
// no Synthetica theme is painted here; the look and feel hands on to Nimbus, the Synth look and feel the JDK
// ships, and the static helpers read the UIManager defaults and the component tree.
package de.javasoft.plaf.synthetica;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Color;
import java.net.URL;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

public abstract class SyntheticaLookAndFeel extends NimbusLookAndFeel {
   private static Font font;

   @Override
   public String getName() {
      return "Synthetica (Nimbus stand-in)";
   }

   @Override
   public String getID() {
      return "Synthetica";
   }

   @Override
   public javax.swing.UIDefaults getDefaults() {
      javax.swing.UIDefaults defaults = super.getDefaults();
      if (font != null)
         defaults.put("defaultFont", new FontUIResource(font));
      return defaults;
   }

   public static void setLookAndFeel(String className, boolean antiAlias, boolean useScreenMenuOnMac)
         throws ClassNotFoundException, InstantiationException, IllegalAccessException,
         UnsupportedLookAndFeelException {
      System.setProperty("awt.useSystemAAFontSettings", antiAlias ? "on" : "off");
      // useScreenMenuOnMac is ignored here, unlike Synthetica, which uses it to put menus in the
      // Mac screen menu bar.
      UIManager.setLookAndFeel(className);
   }

   public static void setWindowsDecorated(boolean decorated) {
      JFrame.setDefaultLookAndFeelDecorated(decorated);
      JDialog.setDefaultLookAndFeelDecorated(decorated);
   }

   public static void setFont(Font f) {
      font = f;
      UIManager.getLookAndFeelDefaults().put("defaultFont", new FontUIResource(f));
   }

   public static Font getFont() {
      return font != null ? font : UIManager.getFont("defaultFont");
   }

   /**
    * The component is ignored here, so every component gets the plain UIManager value, unlike
    * Synthetica, which can also give values per component.
    */
   public static Object get(String key, Component c) {
      return UIManager.get(key);
   }

   public static boolean getBoolean(String key, Component c) {
      return getBoolean(key, c, false);
   }

   public static boolean getBoolean(String key, Component c, boolean def) {
      Object value = get(key, c);
      return value instanceof Boolean ? (Boolean) value : def;
   }

   public static int getInt(String key, Component c, int def) {
      Object value = get(key, c);
      return value instanceof Integer ? (Integer) value : def;
   }

   public static Color getColor(String key, Component c, Color def) {
      Object value = get(key, c);
      return value instanceof Color ? (Color) value : def;
   }

   public static Insets getInsets(String key, Component c) {
      return getInsets(key, c, (Insets) null);
   }

   public static Insets getInsets(String key, Component c, boolean copy) {
      Insets insets = getInsets(key, c);
      return copy && insets != null ? (Insets) insets.clone() : insets;
   }

   public static Insets getInsets(String key, Component c, Insets def) {
      Object value = get(key, c);
      return value instanceof Insets ? (Insets) value : def;
   }

   @SuppressWarnings("unchecked")
   public static <T> T getClientProperty(String key, Component c, T def) {
      Object value = c instanceof JComponent ? ((JComponent) c).getClientProperty(key) : null;
      return value != null ? (T) value : def;
   }

   public static Icon loadIcon(String key) {
      Object path = UIManager.get(key);
      URL url = path instanceof String ? SyntheticaLookAndFeel.class.getResource((String) path) : null;
      return url != null ? new ImageIcon(url) : null;
   }

   public static Component findComponent(Class<?> type, Component root) {
      if (type.isInstance(root))
         return root;
      if (root instanceof Container)
         for (Component child : ((Container) root).getComponents()) {
            Component found = findComponent(type, child);
            if (found != null)
               return found;
         }
      return null;
   }

   public static Component findComponent(String name, Component root) {
      if (name.equals(root.getName()))
         return root;
      if (root instanceof Container)
         for (Component child : ((Container) root).getComponents()) {
            Component found = findComponent(name, child);
            if (found != null)
               return found;
         }
      return null;
   }

   @SuppressWarnings({ "rawtypes", "unchecked" })
   public static void findComponents(Class<?> type, Container root, List result) {
      for (Component child : root.getComponents()) {
         if (type.isInstance(child))
            result.add(child);
         if (child instanceof Container)
            findComponents(type, (Container) child, result);
      }
   }

   public static boolean isToplevelPopupMenu(JPopupMenu menu) {
      return !(menu.getInvoker() instanceof javax.swing.JMenu);
   }

   public static Rectangle validateWindowBounds(Rectangle bounds) {
      Rectangle screen = GraphicsEnvironment.isHeadless() ? bounds
            : GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
      Rectangle r = new Rectangle(bounds);
      r.width = Math.min(r.width, screen.width);
      r.height = Math.min(r.height, screen.height);
      r.x = Math.max(screen.x, Math.min(r.x, screen.x + screen.width - r.width));
      r.y = Math.max(screen.y, Math.min(r.y, screen.y + screen.height - r.height));
      return r;
   }
}
