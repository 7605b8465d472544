// Stand-in for SyntheticaAddons' de.javasoft.swing.jydocking.DockingStrategyClassMapping: maps port classes to
// docking strategies; a class without a mapping of its own uses its nearest mapped superclass or interface, else
// the default strategy.
package de.javasoft.swing.jydocking;

import java.util.HashMap;
import java.util.Map;

public class DockingStrategyClassMapping {
   private final Map<Class<?>, IDockingStrategy> strategies = new HashMap<Class<?>, IDockingStrategy>();
   private final IDockingStrategy defaultStrategy;

   public DockingStrategyClassMapping(Class<? extends IDockingStrategy> defaultClass, IDockingStrategy defaultStrategy) {
      this.defaultStrategy = defaultStrategy != null ? defaultStrategy
            : (IDockingStrategy) DockingUtility.getInstance(defaultClass.getName());
   }

   /** Maps key to strategy, or to a new instance of strategyClass when strategy is null. */
   public void addStrategyClassMapping(Class<?> key, Class<?> strategyClass, IDockingStrategy strategy) {
      strategies.put(key, strategy != null ? strategy : (IDockingStrategy) DockingUtility.getInstance(strategyClass.getName()));
   }

   public void removeStrategyClassMapping(Class<?> key) {
      strategies.remove(key);
   }

   public IDockingStrategy getStrategy(Class<?> key) {
      IDockingStrategy strategy = find(key);
      return strategy != null ? strategy : defaultStrategy;
   }

   private IDockingStrategy find(Class<?> key) {
      if (key == null)
         return null;
      IDockingStrategy strategy = strategies.get(key);
      for (Class<?> i : key.getInterfaces())
         if (strategy == null)
            strategy = find(i);
      return strategy != null ? strategy : find(key.getSuperclass());
   }
}
