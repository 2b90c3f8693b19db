// Stand-in for Firebase components' LazySet: a set of values resolved from their sources on first use.
package inject;

import java.util.HashSet;
import java.util.Set;
import sources.ValueSource;

public class SetProvider {
    public final Set<ValueSource> pending = new HashSet<>();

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
