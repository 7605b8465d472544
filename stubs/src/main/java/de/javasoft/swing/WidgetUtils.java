// Stand-in for SyntheticaAddons' de.javasoft.swing.WidgetUtils: sets UIValue properties and paints component
// previews.
package de.javasoft.swing;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import de.javasoft.swing.plaf.UIValue;

public class WidgetUtils {
   @SuppressWarnings({ "unchecked", "rawtypes" })
   public static void setUIProperty(JComponent c, String name, UIValue uiValue, Object oldValue, Object newValue,
         boolean isUIResource, boolean revalidate, boolean repaint) {
      if (!isUIResource || uiValue.isUIResource())
         uiValue.set(newValue, isUIResource);
      PropertyChangeEvent event = new PropertyChangeEvent(c, name, oldValue, uiValue.get());
      if (oldValue == null || !oldValue.equals(uiValue.get()))
         for (PropertyChangeListener l : c.getPropertyChangeListeners(name))
            l.propertyChange(event);
      if (revalidate)
         c.revalidate();
      if (repaint)
         c.repaint();
   }

   public static BufferedImage createPreviewImage(Component c, int x, int y, int width, int height,
         boolean keepRatio) {
      int w = Math.max(1, c.getWidth()), h = Math.max(1, c.getHeight());
      double sx = (double) width / w, sy = (double) height / h;
      if (keepRatio)
         sx = sy = Math.min(sx, sy);
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = image.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      g.translate(x, y);
      g.scale(sx, sy);
      c.paint(g);
      g.dispose();
      return image;
   }
}
