/*
 * Navigation service with fixed demo entries that never fails a lookup. populate fills refs with a
 * sample node and a few macro entries. Id lookups fill refs on first use and answer unknown ids
 * with a new "dummy" node that is not stored. Import ops fall back to a placeholder.
 */
package eye.page.stock;

import eye.transfer.EyeType;
import eye.vodel.term.Operator;
import eye.vodel.term.Ops;

import java.util.LinkedHashMap;

/**
 * Navigation service with mock data.
 */
public class MockNavService extends NavService {
   /**
    * Ids are made by pre-increment and never reset, so populate gives ids 1, 2 and 3; a second
    * call gives 4, 5 and 6.
    */
   long count = 0;

   @Override
   public Operator ensureImportOp(EyeRef ref) {
      Operator op = super.ensureImportOp(ref);
      // A null op from the real service becomes Ops.PLACEHOLDER, so callers always get an
      // operator.
      if (op == null) {
         op = Ops.PLACEHOLDER;
      }
      return op;
   }

   @Override
   public EyeRef ensureRef(LoadTreeVodel.LoadNode node) {
      return node.createRef();
   }

   @Override
   public LoadTreeVodel.LoadNode getLoadNode(long id) {
      if (refs == null) {
         populate();
      }
      LoadTreeVodel.LoadNode ref = refs.get(id);
      if (ref != null) {
         return ref;
      }
      // return dummy for places that are less sure
      return new LoadTreeVodel.LoadNode(null, "dummy", null, id);
   }

   /** we might request a reference of an unknown type, or unknown id. Don't crash */
   @Override
   public LoadTreeVodel.LoadNode getLoadNode(Long id, EyeType type) {
      if (refs == null) {
         populate();
      }
      LoadTreeVodel.LoadNode ref = refs.get(id);
      if (ref != null) {
         return ref;
      }
      // return dummy for places that are less sure
      return new LoadTreeVodel.LoadNode(null, "dummy", null, id);
   }

   @Override
   public LoadTreeVodel.LoadNode getLoadNode(String key, EyeType type) {
      // Every key gets a new node labelled with the key and id 1, whatever the type.
      return new LoadTreeVodel.LoadNode(key, "dummy", 1L);
   }

   /** Add demo stuff. */
   @Override
   public void populate() {
      refs = new LinkedHashMap<>();
      // A fixed entry under id 666, apart from the counter-based ids.
      refs.put(666L, new LoadTreeVodel.LoadNode("bogus", "this is 666", 666L));
      addFormula("Relative String Index (RSI)");
      addMacro("is_High_minus_low_decile",
            "is_High_minus_low_decile factor:num across across:wildcard-1 where where:bool-true" + " shortweight shortweight:num-1");
      addMacro("isshort", "isshort is_short:bool");

   }

   private void addFormula(String name) {
      // Java evaluates ++count before the constructor argument, so the map key and the node's id
      // are the same number.
      refs.put(++count, new LoadTreeVodel.LoadNode(name, name, name + " formula", count, EyeType.macro));
   }

   private void addMacro(String name, String template) {
      // The "macro:" path prefix makes getPrettyDescription treat these as macros and rewrite the
      // h1 wrapper.
      refs.put(++count,
            new LoadTreeVodel.LoadNode("macro:" + name, name, "<h1>" + template + "</h1>", count, EyeType.macro));
   }

}
