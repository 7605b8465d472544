// Stand-in for SyntheticaAddons' de.javasoft.swing.jytable.renderer.DefaultTableHeaderRenderer: SwingX's table
// renderer with a header cell provider, for the header or sub-header region.
package de.javasoft.swing.jytable.renderer;

import javax.swing.plaf.UIResource;

import org.jdesktop.swingx.renderer.DefaultTableRenderer;

public class DefaultTableHeaderRenderer extends DefaultTableRenderer {
   private TableRegion tableRegion = TableRegion.TABLE_HEADER;

   public DefaultTableHeaderRenderer() {
      super(new TableHeaderCellProvider() {
      });
   }

   public TableRegion getTableRegion() {
      return tableRegion;
   }

   public void setTableRegion(TableRegion region) {
      tableRegion = region;
   }

   public static class DefaultTableHeaderRendererUI extends DefaultTableHeaderRenderer implements UIResource {
   }
}
