// Stand-in for the maker's collections library: a plain HashSet filled from an array.
package lansaren.util.collections.generated;

import java.util.Arrays;
import java.util.HashSet;

public class ObjectHashSet<E> extends HashSet<E> {
    public ObjectHashSet(E[] items) {
        super(Arrays.asList(items));
    }
}
