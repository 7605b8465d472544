// Stand-in for SyntheticaAddons' filter model (de.javasoft.swing.filter.IRowFilterModel): the match rule and
// match value that a column filter edits.
package de.javasoft.swing.filter;

public interface IRowFilterModel<M> {
   Object getMatchRule();

   void setMatchValue(Object value);
}
