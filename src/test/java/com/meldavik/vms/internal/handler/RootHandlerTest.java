package com.meldavik.vms.internal.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.scr.AutoBindingsModule;
import com.meldavik.vms.scr.LifecycleModule;
import com.meldavik.vms.vxs.config.JudiConfigurationImpl;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * GET / as the runtime wires RootHandler: the server configuration (JudiConfigurationImpl) is its
 * JudiConfiguration, and its operating mode picks where the root redirects to.
 */
class RootHandlerTest {

    @TempDir
    static Path config;

    @BeforeAll
    static void configure() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve(JudiConfigurationImpl.class.getName() + ".json"), "{\"mode\": \"vxpro\"}");
    }

    @Test
    void redirectsTheRootToThePortalOfVxPro() {
        AutoBindingsModule bindings = new AutoBindingsModule(List.of(JudiConfigurationImpl.class, RootHandler.class),
                Set.of(), Set.of());
        assertTrue(bindings.isSatisfied(RootHandler.class));
        DataStore noStorages = (DataStore) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {DataStore.class},
                (proxy, method, args) -> method.getReturnType() == Optional.class ? Optional.empty() : null);
        Injector injector = Guice.createInjector(bindings, new LifecycleModule(), new AbstractModule() {
            @Override
            protected void configure() {
                bind(DataStore.class).toInstance(noStorages);
            }
        });

        Response response = injector.getInstance(RootHandler.class).getHttpRoot();
        assertEquals(303, response.getStatus());
        assertEquals(URI.create(RootHandler.PORTAL_PATH), response.getLocation());
    }
}
