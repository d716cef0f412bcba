package app.util;

import java.util.Set;

class ReadOnlySets extends SetsKtBase {
   public static final <T> Set<T> emptySet() {
      return (Set<T>)EmptySets.INSTANCE;
   }

   /**
    * Zero elements give the shared empty set and one element gives a single-element set. Larger
    * sets are returned as they are.
    */
   public static final <T> Set<T> optimizeReadOnlySet(Set<? extends T> $this$optimizeReadOnlySet) {
      switch($this$optimizeReadOnlySet.size()) {
         case 0:
            return emptySet();
         case 1:
            return SetsKtBase.setOf($this$optimizeReadOnlySet.iterator().next());
         default:
            return (Set)$this$optimizeReadOnlySet;
      }
   }
}
