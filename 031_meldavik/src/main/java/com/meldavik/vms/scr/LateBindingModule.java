package com.meldavik.vms.scr;

import com.google.inject.AbstractModule;
import com.google.inject.Injector;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the components once the injector is complete, so that each is created, injected and
 * activated after every binding exists.
 */
public class LateBindingModule extends AbstractModule {
    private static final Logger LOG = LoggerFactory.getLogger(LateBindingModule.class);

    private final List<Class<?>> components;

    public LateBindingModule(List<Class<?>> components) {
        this.components = new ArrayList<>(components);
    }

    @Override
    protected void configure() {
        bind(LateBindingModule.class).toInstance(this);
    }

    public void doLateBindings(Injector injector) {
        for (Class<?> component : components) {
            injector.getInstance(component);
        }
        LOG.info("Created {} components: {}", components.size(),
                components.stream().map(Class::getSimpleName).sorted().collect(Collectors.joining(", ")));
    }
}
