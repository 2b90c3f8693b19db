// Stand-in for Firebase components' OptionalProvider: a value source that is provided later, once.
package inject;

import sources.ValueSource;

public class DeferredProvider implements ValueSource {
    public static final ValueSource NOT_PROVIDED = () -> null;

    public volatile ValueSource delegate = NOT_PROVIDED;

    public AvailabilityHandler handler = source -> { };

    @Override
    public Object get() {
        return delegate.get();
    }
}
