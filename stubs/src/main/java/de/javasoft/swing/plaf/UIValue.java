// Stand-in for SyntheticaAddons' de.javasoft.swing.plaf.UIValue: a property value that remembers whether the
// look and feel (a UIResource) or the application set it.
package de.javasoft.swing.plaf;

public class UIValue<T> {
   private T value;
   private boolean uiResource = true;

   public T get() {
      return value;
   }

   public boolean isUIResource() {
      return uiResource;
   }

   public void set(T value, boolean uiResource) {
      this.value = value;
      this.uiResource = uiResource;
   }
}
