package com.meldavik.vms.scr;

import com.google.inject.AbstractModule;
import com.google.inject.matcher.Matchers;
import com.google.inject.spi.ProvisionListener;
import com.meldavik.vms.inject.Component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Indexes every component the injector creates by the simple names of its class and of the types
 * it serves, for browsing from the shell.
 */
public class IndexerModule extends AbstractModule {
    private final Map<String, Object> index = new ConcurrentHashMap<>();

    @Override
    protected void configure() {
        bind(IndexerModule.class).toInstance(this);
        bindListener(Matchers.any(), new ProvisionListener() {
            @Override
            public <T> void onProvision(ProvisionInvocation<T> provision) {
                T instance = provision.provision();
                if (instance != null && instance.getClass().isAnnotationPresent(Component.class)) {
                    index.put(instance.getClass().getSimpleName(), instance);
                    AutoBindingsModule.serviceTypes(instance.getClass())
                            .forEach(type -> index.putIfAbsent(type.getRawType().getSimpleName(), instance));
                }
            }
        });
    }

    public Map<String, Object> getIndex() {
        return index;
    }
}
