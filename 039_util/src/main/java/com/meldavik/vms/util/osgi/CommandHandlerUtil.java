package com.meldavik.vms.util.osgi;

import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.exceptional.Suppressor;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Register a command handler using Reflection to look up the BundleContext.
 */
public abstract class CommandHandlerUtil {
    private static final Logger LOG = LoggerFactory.getLogger(CommandHandlerUtil.class);

    /**
     * Reflection avoids a compile-time dependency on the OSGi framework; the class loader must
     * expose a public getBundle(), which holds only when loaded by a bundle class loader. Any
     * failure is logged and yields a no-op resource, so callers never see an exception.
     */
    private static Resource registerViaReflection(Object obj, Dictionary<String, ?> props) {
        try {
            ClassLoader cl = obj.getClass().getClassLoader();
            Method method = cl.getClass().getMethod("getBundle");
            method.setAccessible(true);
            Object bundle = method.invoke(cl);
            method = bundle.getClass().getMethod("getBundleContext");
            method.setAccessible(true);
            Object context = method.invoke(bundle);

            Method reg = context.getClass().getMethod("registerService", String.class, Object.class, Dictionary.class);
            reg.setAccessible(true);
            Object registration = reg.invoke(context, "java.lang.Object", obj, props);
            Method unreg = registration.getClass().getMethod("unregister");
            unreg.setAccessible(true);
            // Closing the returned resource unregisters the service; exceptions from unregister
            // are suppressed rather than thrown from close.
            return () -> Suppressor.start()
                    .doSuppressed(() -> unreg.invoke(registration))
                    .finish();
        } catch (Throwable ex) {
            LOG.warn("Failed to register cmds for {}", obj, ex);
            return Resource.NO_OP;
        }
    }

    public static Resource registerHandler(Object handler, String scope, String... commands) {
        LOG.info("Registering a command handler for {}:{}", scope, Arrays.toString(commands));
        // Registered under the service name java.lang.Object with the Gogo scope and function
        // properties, so the shell exposes each listed name as scope:name.
        Dictionary<String, ?> props = new Hashtable<>(ImmutableMap.of(
                "osgi.command.function", commands,
                "osgi.command.scope", scope)
        );
        return registerViaReflection(handler, props);
    }
}
