/*
 * Returns read-only set forms: Kotlin's shared empty set for size 0, a single-element set for size
 * 1, or the input itself.
 */
package app.util;

import java.util.Set;

import kotlin.collections.EmptySet;
import kotlin.collections.SetsKt;

class ReadOnlySets {
   public static final <T> Set<T> emptySet() {
      return (Set<T>)EmptySet.INSTANCE;
   }

   public static final <T> Set<T> optimizeReadOnlySet(Set<? extends T> set) {
      switch(set.size()) {
         case 0:
            return emptySet();
         case 1:
            return SetsKt.setOf(set.iterator().next());
         default:
            // Sets with two or more elements come back as the same instance and are not copied.
            return (Set)set;
      }
   }
}
