// Stand-in for SyntheticaAddons' de.javasoft.swing.IRotatableComponent: a component drawn at a rotation.
package de.javasoft.swing;

public interface IRotatableComponent {
   enum Rotation {
      NONE, LEFT, RIGHT
   }

   Rotation getRotation();

   void setRotation(Rotation rotation);
}
