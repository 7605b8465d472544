// Stand-in for SyntheticaAddons' de.javasoft.swing.IUIPropertySupport: marks a component whose properties are
// kept as UIValues (see WidgetUtils.setUIProperty).
package de.javasoft.swing;

public interface IUIPropertySupport {
}
