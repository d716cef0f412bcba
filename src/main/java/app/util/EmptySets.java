package app.util;

import java.util.Collections;
import java.util.Set;

/**
 * The one empty set that every empty read-only set shares.
 */
final class EmptySets {
   static final Set<Object> INSTANCE = Collections.emptySet();
}
