// Stand-in for SyntheticaAddons' de.javasoft.swing.jytable.renderer.TableHeaderCellProvider: renders a table
// header cell as a label laid out by the header's CellLayoutHint.
package de.javasoft.swing.jytable.renderer;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.jdesktop.swingx.renderer.CellContext;
import org.jdesktop.swingx.renderer.ComponentProvider;

/**
 * Shows each header value as text in a JLabel, and alignments go to that label; the sort marker
 * position is only stored, never drawn.
 */
public abstract class TableHeaderCellProvider extends ComponentProvider<JComponent> {
   protected int sortMarkerPosition;

   public void setSortMarkerPosition(int position) {
      sortMarkerPosition = position;
   }

   public void setHorizontalAlignment(int alignment) {
      ((JLabel) rendererComponent).setHorizontalAlignment(alignment);
   }

   public void setVerticalAlignment(int alignment) {
      ((JLabel) rendererComponent).setVerticalAlignment(alignment);
   }

   @Override
   protected JComponent createRendererComponent() {
      return new JLabel();
   }

   @Override
   protected void format(CellContext context) {
      ((JLabel) rendererComponent).setText(getValueAsString(context));
   }

   @Override
   protected void configureState(CellContext context) {
   }
}
