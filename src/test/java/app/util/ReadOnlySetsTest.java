/*
 * Checks that optimizeReadOnlySet maps an empty set to Kotlin's shared empty set and a one-element
 * set to an unmodifiable set holding that element. A larger set comes back as the same object.
 */
package app.util;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ReadOnlySetsTest {
    @Test
    public void noneGivesTheSharedEmptySetOneASingletonMoreTheSetItself() {
        assertSame(kotlin.collections.EmptySet.INSTANCE, ReadOnlySets.optimizeReadOnlySet(new HashSet<String>()));
        Set<String> one = ReadOnlySets.optimizeReadOnlySet(new HashSet<>(Collections.singleton("a")));
        assertEquals(Collections.singleton("a"), one);
        // The one-element result must refuse additions.
        try {
            one.add("b");
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        Set<String> two = new HashSet<>(java.util.Arrays.asList("a", "b"));
        assertSame(two, ReadOnlySets.optimizeReadOnlySet(two));
    }
}
