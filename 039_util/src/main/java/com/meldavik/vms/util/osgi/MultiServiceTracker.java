package com.meldavik.vms.util.osgi;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Track multiple services and call bind/unbind methods as they come and go.
 *
 * This will provide full access to all services for methods which need it.
 *
 * @param <T> Service type
 */
public class MultiServiceTracker<T> implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(MultiServiceTracker.class);
    private BundleContext ctx;
    private ServiceTracker<T, T> tracker;

    /**
     * Concurrent set because the tracker can add and remove services on framework threads while
     * callers iterate get().
     */
    private Set<T> services = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Plain sets, so callbacks should be registered before services arrive; a bind callback is
     * handed the services bound earlier (the tracker opens in the constructor) when registered.
     */
    private Set<Consumer<T>> bindCallbacks = new HashSet<>();
    private Set<Consumer<T>> unbindCallbacks = new HashSet<>();

    public MultiServiceTracker(Class<T> clazz, Object ctx) {
        // The bundle context is taken from the bundle that loaded ctx's class, which must belong
        // to an active bundle.
        this(FrameworkUtil.getBundle(ctx.getClass()).getBundleContext(), clazz);
    }

    public MultiServiceTracker(BundleContext ctx, Class<T> clazz) {

        this.ctx = ctx;

        // Opening in the constructor starts binding at once; open(true) tracks all services
        // whatever their class space.
        tracker = new ServiceTracker<>(ctx, clazz, new InnerCustomizer());
        tracker.open(true);
    }

    @Override
    public void close() {
        tracker.close();
    }

    public Set<T> get() {
        // Read-only view that still reflects later binds and unbinds.
        return Collections.unmodifiableSet(services);
    }

    public MultiServiceTracker<T> registerBindCallback(Consumer<T> callback) {
        bindCallbacks.add(callback);
        services.forEach(callback);
        return this;
    }

    public MultiServiceTracker<T> registerUnbindCallback(Consumer<T> callback) {
        unbindCallbacks.add(callback);
        return this;
    }

    class InnerCustomizer implements ServiceTrackerCustomizer<T, T> {
        // Bind
        @Override
        public T addingService(ServiceReference<T> reference) {
            // The service is fetched from the tracker's context, and removedService releases it on
            // removal or close.
            T srvc = ctx.getService(reference);

            bind(srvc);

            return srvc;
        }

        @Override
        public void modifiedService(ServiceReference<T> reference, T service) {
            LOG.trace("Service modified {}", service);
        }

        // Unbind
        @Override
        public void removedService(ServiceReference<T> reference, T service) {
            unbind(service);
            ctx.ungetService(reference);
        }
    }

    private void bind(T srvc) {
        services.add(srvc);
        bindCallbacks.forEach(c -> c.accept(srvc));
    }

    private void unbind(T srvc) {
        services.remove(srvc);
        unbindCallbacks.forEach(c -> c.accept(srvc));
    }
}
