// Stand-in for the maker's collections library: a plain ArrayList.
package lansaren.util.collections.generated;

import java.util.ArrayList;

public class ObjectArrayList<E> extends ArrayList<E> {
}
