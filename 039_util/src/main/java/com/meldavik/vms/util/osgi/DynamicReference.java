package com.meldavik.vms.util.osgi;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A reference to a service that may come and go: bind sets it, unbind clears it if it is still
 * the one bound.
 */
public class DynamicReference<T> {
    private final AtomicReference<T> reference = new AtomicReference<>();

    public void bind(T service) {
        reference.set(service);
    }

    public void unbind(T service) {
        reference.compareAndSet(service, null);
    }

    public Optional<T> get() {
        return Optional.ofNullable(reference.get());
    }

    public boolean isPresent() {
        return get().isPresent();
    }
}
