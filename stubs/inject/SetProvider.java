// Stand-in for Firebase components' LazySet: a set of values resolved from their sources on first use.
package inject;

import java.util.HashSet;
import java.util.Set;
import sources.ValueSource;

public class SetProvider {
    /** Sources added before the set was first resolved. */
    public final Set<ValueSource> pending = new HashSet<>();

    /** The resolved values; null until the first get(). */
    public volatile Set<Object> values;

    public synchronized Set<Object> get() {
        if (values == null) {
            Set<Object> resolved = new HashSet<>();
            for (ValueSource source : pending) {
                resolved.add(source.get());
            }
            pending.clear();
            values = resolved;
        }
        return values;
    }
}
