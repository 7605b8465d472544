/*
 * Top-level navigation tree. Each populate clears the tree, gives NavService fresh refs and this
 * tree a new templates map (which other LoadTreeVodels borrow), then builds the tree. It reloads
 * only when the current page is rendered.
 */
package eye.page.stock;

import eye.transfer.EyeTable;
import eye.vodel.page.Env;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class NavTreeVodel extends HasAccountTreeVodel {

   public NavTreeVodel() {
      super();
      assert Env.get("home") == null;
      searchHint = "Find screen to load";
   }

   @Override
   public void kill(boolean recurseChildren) {
      super.kill(recurseChildren);
   }

   @Override
   public void populate(EyeTable listings) {
      reset();
      NavService.get().refs = new LinkedHashMap<>();
      templates = new HashMap<>();
      super.populate(listings);
      if (Env.getPage() != null) {
         if (Env.getPage().isRendered()) {
            fireReload();
         }
      }
   }
}
