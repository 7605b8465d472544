// Stand-in for SyntheticaAddons' de.javasoft.swing.jydocking.IPerspectiveManager: keeps the perspectives (named
// layouts) and stores them.
package de.javasoft.swing.jydocking;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface IPerspectiveManager {
   Perspective getCurrentPerspective();

   Perspective getPerspective(String id);

   List<Perspective> getPerspectives();

   void removePerspective(Perspective perspective);

   /** Writes every perspective's docking states; null arguments mean the default key and file. */
   boolean storePerspectives(String persistKey, File file) throws IOException;
}
