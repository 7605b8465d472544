// Stand-in for SyntheticaAddons' de.javasoft.swing.filter.FilterContainer: the row that holds a filter's fields.
package de.javasoft.swing.filter;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class FilterContainer extends JPanel {
   public FilterContainer() {
      setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
      setOpaque(false);
   }
}
