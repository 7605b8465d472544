/*
 * Describes one indicator series on a time chart: its name, label, colors, layer and whether the
 * user hid it. setName derives the label, and for two special names also the color and layer.
 * calculateColor settles the color, and isVisible combines the user flag with the selected layer.
 */
package eye.vodel.common.graph;

import eye.NameInfo;
import eye.client.yaml.TimeOffsetTableModel;
import eye.swing.ColorService;
import eye.transfer.EyeTable;
import eye.vodel.page.Env;
import eye.vodel.term.TermVodel;

import java.awt.Color;
import java.util.List;

import org.jdesktop.swingx.color.ColorUtil;

/**
 * One indicator drawn on a time chart, backed by a table model, with its color, label and layer
 */
public class TimeIndicator {
   public TimeOffsetTableModel source;
   public String label;
   public Color defaultColor;
   public Color color;
   public Color textColor;
   public boolean isMarker;
   public int layer = -1;
   private boolean isUserHidden;
   public String name;
   public String description;

   public void calculateColor(List<EyeTable> all) {
      // An existing default color is kept, and a custom color registered for the name overrides
      // either one.
      if (defaultColor==null)
         defaultColor = ColorService.graphIndicators.next(all);
      Color customColor = ColorService.get().getCustomColor(name);
      if (customColor!=null)
         defaultColor = customColor;
      setColor(defaultColor);
   }

   public String getDescription() {
      if (description!=null)
         return description;
      // The fallback order is the explicit description, then a custom tooltip from the term vodel
      // registered under the name, then a generated text.
      TermVodel from = (TermVodel) Env.get(name);
      if (from!=null && from.hasCustomTooltip())
         return from.getToolTip();
      return "Indicator for "+label;
   }

   public int getLayer() {
      // -1 marks an unset layer; the layer is computed once from the name, or defaults to 1.
      if (layer==-1)
         if (NameInfo.isLayer(name))
            layer = NameInfo.getLayer(name);
         else
            layer = 1;
      return layer;
   }

   public boolean isHiddenByUser() {
      return isUserHidden;
   }

   public boolean isVisible(int selectedLayer) {
      if (isUserHidden)
         return false;
      if (selectedLayer>0) {
         // Only positive layers are filtered, so layer 0, and -1 if getLayer was never called,
         // stay visible on every selected layer.
         if (layer>0 && layer!=selectedLayer)
            return false;
      }
      return true;
   }

   public void setColor(Color newColor) {
      textColor = newColor;
      if (isMarker) {
         color = newColor;
      }
      else
         color = ColorUtil.setAlpha(newColor, 20);
   }

   public void setHiddenByUser(boolean b) {
      isUserHidden = b;
   }

   public void setName(String name) {
      System.out.println("Setting name: "+name);
      this.name = name;
      if (name.equals("is held")) {
         label = "matches";
         this.name = "filter";
         defaultColor = ColorService.get().decode("#41ab5d");
         layer = 0;
      }
      else if (name.equals("plot-0_is_rebalance")) {
         label = "rebalance";
         isMarker = true;
         defaultColor = ColorService.get().decode("#009999");
         layer = 0;
      }
      else 
         label = NameInfo.getLabel(name);
      // This applies to every label: is up becomes up with a leading space.
      label = label.replace("is ", " ");
   }
}
