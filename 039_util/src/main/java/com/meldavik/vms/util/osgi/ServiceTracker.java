/*
 * Keeps a DynamicReference up to date with services registered under one class name, using a
 * service listener filtered on objectclass: unregistering events unbind the service and every
 * other event binds it. The listener only reports events that happen after it is added, so get
 * falls back to a direct lookup through the bundle context that also binds what it finds. That
 * lookup is held in a MemoizingSupplier built with a one-minute period. close removes the
 * listener.
 */
package com.meldavik.vms.util.osgi;

import com.meldavik.vms.util.MemoizingSupplier;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceTracker<T> extends DynamicReference<T> implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(ServiceTracker.class);
    private BundleContext ctx;
    private InternalListener listener;
    private MemoizingSupplier<T> lazyBind;

    public ServiceTracker(final Class<T> clazz, final Object ctx) {
        // Uses the bundle that loaded ctx's class, so ctx must be an object whose class comes from
        // an OSGi bundle.
        this(FrameworkUtil.getBundle(ctx.getClass()).getBundleContext(), clazz);
    }

    public ServiceTracker(final BundleContext ctx, final Class<T> clazz) {
        this.ctx = ctx;
        this.listener = new InternalListener();

        try {
            // OSGi filter attribute names ignore case, so "objectclass" matches the objectClass
            // property; a name that breaks filter syntax raises InvalidSyntaxException, which is
            // only logged and leaves lazyBind unset.
            this.ctx.addServiceListener(this.listener, String.format("(objectclass=%s)", clazz.getName()));

            this.lazyBind = new MemoizingSupplier<>(() -> {
                // A null reference means no such service is registered yet; null is returned so
                // get yields an empty Optional.
                ServiceReference<T> serviceReference = this.ctx.getServiceReference(clazz);
                if (serviceReference != null) {
                    T ref = this.ctx.getService(serviceReference);
                    this.bind(ref);
                    return ref;
                } else {
                    return null;
                }
            }, 1, TimeUnit.MINUTES);

        } catch (InvalidSyntaxException e) {
            LOG.warn("Caught exception:", e);
        }

    }

    public ServiceTracker(final BundleContext ctx, final String clazz) {
        this.ctx = ctx;
        this.listener = new InternalListener();

        try {
            this.ctx.addServiceListener(this.listener, String.format("(objectclass=%s)", clazz));

            this.lazyBind = new MemoizingSupplier<>(() -> {
                ServiceReference<?> serviceReference = this.ctx.getServiceReference(clazz);
                if (serviceReference != null) {
                    T ref = (T)this.ctx.getService(serviceReference);
                    this.bind(ref);
                    return ref;
                } else {
                    return null;
                }
            }, 1, TimeUnit.MINUTES);

        } catch (InvalidSyntaxException e) {
            LOG.warn("Caught exception:", e);
        }

    }

    @Override
    public void close() {
        this.ctx.removeServiceListener(this.listener);
    }

    @Override
    public Optional<T> get() {
        // An instance already bound by the listener or by an earlier lookup takes precedence over
        // the lookup.
        Optional<T> opt = super.get();

        if (opt.isPresent()) {
            return opt;
        }

        return Optional.ofNullable(this.lazyBind.get());
    }

    class InternalListener implements ServiceListener {
        public void serviceChanged(final ServiceEvent event) {
            // The service object is fetched before the switch, so an UNREGISTERING event still has
            // the instance to unbind.
            T srvc = (T)ServiceTracker.this.ctx.getService(event.getServiceReference());
            LOG.debug("Got service message type {} from {}", event.getType(), srvc);
            switch (event.getType()) {
                case ServiceEvent.UNREGISTERING:
                    ServiceTracker.this.unbind(srvc);
                    // Invalidated so a later get does not hand back the departed service from the
                    // memoized lookup.
                    ServiceTracker.this.lazyBind.invalidate();
                    break;
                default:
                    // Every other event type, such as REGISTERED or MODIFIED, binds the service.
                    ServiceTracker.this.bind(srvc);
            }
        }
    }

}
