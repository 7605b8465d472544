// Stand-in for SyntheticaAddons' de.javasoft.swing.filter.AbstractComparableColumnFilter: a column filter with a
// match-rule chooser and a lazily built filtering component that pushes its value into the row filter model.
package de.javasoft.swing.filter;

import java.awt.event.ActionEvent;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JComponent;

import de.javasoft.swing.sort.RowFilters;

public abstract class AbstractComparableColumnFilter<M> {
   private final int columnIndex;
   private final IRowFilterModel<M> rowFilterModel;
   private JComponent filteringComponent;
   private JComboBox<Object> matchRuleComponent;

   public AbstractComparableColumnFilter(int columnIndex) {
      this(columnIndex, null);
   }

   public AbstractComparableColumnFilter(int columnIndex, IRowFilterModel<M> rowFilterModel) {
      this.columnIndex = columnIndex;
      this.rowFilterModel = rowFilterModel;
   }

   public int getColumnIndex() {
      return columnIndex;
   }

   public IRowFilterModel<M> getRowFilterModel() {
      return rowFilterModel;
   }

   public JComponent getFilteringComponent() {
      if (filteringComponent == null)
         filteringComponent = createFilteringComponent();
      return filteringComponent;
   }

   protected abstract JComponent createFilteringComponent();

   public JComponent getMatchRuleComponent() {
      if (matchRuleComponent == null) {
         matchRuleComponent = new JComboBox<>(RowFilters.RangeType.values());
         matchRuleComponent.insertItemAt(null, 0);
         matchRuleComponent.setSelectedItem(rowFilterModel == null ? null : rowFilterModel.getMatchRule());
         matchRuleComponent.addActionListener(e -> updateComponentsAfterMatchRuleChanged(matchRuleComponent.getSelectedItem()));
      }
      return matchRuleComponent;
   }

   protected Action createMatchValueChangedAction() {
      return new AbstractAction() {
         @Override
         public void actionPerformed(ActionEvent e) {
            if (rowFilterModel != null)
               matchValueChanged();
         }
      };
   }

   protected abstract void matchValueChanged();

   protected abstract void matchValueChanged(Object oldValue, Object newValue);

   protected void updateComponentsAfterMatchRuleChanged(Object rule) {
      if (matchRuleComponent != null && !Objects.equals(matchRuleComponent.getSelectedItem(), rule))
         matchRuleComponent.setSelectedItem(rule);
   }

   public Object unwrapMatchRule(Object rule) {
      return rule;
   }

   public boolean areEqual(Object a, Object b) {
      return Objects.equals(a, b);
   }

   protected void doRelease() {
      filteringComponent = null;
      matchRuleComponent = null;
   }
}
