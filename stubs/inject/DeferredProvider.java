// Stand-in for Firebase components' OptionalProvider: a value source that is provided later, once.
package inject;

import sources.ValueSource;

public class DeferredProvider implements ValueSource {
    public static final ValueSource NOT_PROVIDED = () -> null;

    /** The provided source; NOT_PROVIDED until provide() (job 9) swaps it in. */
    public volatile ValueSource delegate = NOT_PROVIDED;

    /** The callback waiting for the source; job 9 takes it and clears it. */
    public AvailabilityHandler handler = source -> { };

    @Override
    public Object get() {
        return delegate.get();
    }
}
