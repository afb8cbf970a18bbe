package com.meldavik.vms.scr;

import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matchers;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.BeforeShutdown;
import com.meldavik.vms.inject.Deactivate;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls the {@link Activate} methods of every object the injector creates, once it is injected,
 * and remembers the order; {@link #shutdownCleanly()} then calls the {@link BeforeShutdown}
 * methods and after them the {@link Deactivate} methods, both in reverse order of activation.
 */
public class LifecycleModule extends AbstractModule {
    private static final Logger LOG = LoggerFactory.getLogger(LifecycleModule.class);

    private final List<Object> started = Collections.synchronizedList(new ArrayList<>());

    @Override
    protected void configure() {
        bind(LifecycleModule.class).toInstance(this);
        bindListener(Matchers.any(), new TypeListener() {
            @Override
            public <I> void hear(TypeLiteral<I> type, TypeEncounter<I> encounter) {
                Class<?> raw = type.getRawType();
                if (!methods(raw, Activate.class).isEmpty() || !methods(raw, Deactivate.class).isEmpty()
                        || !methods(raw, BeforeShutdown.class).isEmpty()) {
                    encounter.register((com.google.inject.spi.InjectionListener<I>) LifecycleModule.this::activate);
                }
            }
        });
    }

    private void activate(Object instance) {
        started.add(instance);
        // A failing activation is logged; the component stays registered for its deactivation.
        invoke(instance, Activate.class);
    }

    /**
     * The methods of the class and its superclasses with the annotation, superclass ones first.
     */
    static List<Method> methods(Class<?> cls, Class<? extends Annotation> annotation) {
        List<Method> methods = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            List<Method> own = new ArrayList<>();
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(annotation) && method.getParameterCount() == 0
                        && methods.stream().noneMatch(m -> m.getName().equals(method.getName()))) {
                    own.add(method);
                }
            }
            methods.addAll(0, own);
        }
        return methods;
    }

    private static void invoke(Object instance, Class<? extends Annotation> annotation) {
        for (Method method : methods(instance.getClass(), annotation)) {
            try {
                method.setAccessible(true);
                method.invoke(instance);
            } catch (InvocationTargetException ex) {
                LOG.warn("@{} of {} failed", annotation.getSimpleName(), instance.getClass().getName(), ex.getCause());
            } catch (Exception ex) {
                LOG.warn("@{} of {} failed", annotation.getSimpleName(), instance.getClass().getName(), ex);
            }
        }
    }

    /**
     * Runs every {@link BeforeShutdown}, then every {@link Deactivate}, newest component first.
     * Components activated again later are tracked afresh.
     */
    public void shutdownCleanly() {
        List<Object> reversed;
        synchronized (started) {
            reversed = new ArrayList<>(started);
            started.clear();
        }
        Collections.reverse(reversed);
        reversed.forEach(instance -> invoke(instance, BeforeShutdown.class));
        reversed.forEach(instance -> {
            LOG.debug("Deactivating {}", instance.getClass().getName());
            invoke(instance, Deactivate.class);
        });
    }
}
