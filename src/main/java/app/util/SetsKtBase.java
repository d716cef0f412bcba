package app.util;

import java.util.Collections;
import java.util.Set;

class SetsKtBase {
   public static <T> Set<T> setOf(T element) {
      return Collections.singleton(element);
   }
}
