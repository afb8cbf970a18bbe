package com.meldavik.vms.scr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;
import com.meldavik.stargate.media.rtsp.server.SelectiveRtspHandler;
import com.meldavik.vms.actionEngine.impl.ActionEngineThreadPoolDefinition;
import com.meldavik.vms.business.api.InterfaceConfig;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.RtspConfig;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.rulesEngineImpl.ActionEngineThreadPoolDefinitionProvider;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.server.common.LoadConfigurationFromDb;
import com.meldavik.vms.vxpro.exports.ProExportStreamUriBuilder;
import com.meldavik.vms.vxs.rtsp.server.RtspService;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The RTSP port the programs hand out in stream URIs: LoadConfigurationFromDb serves RtspConfig
 * with the stored ports, and in VxS the RTSP server (RtspService) serves it too; the server, which
 * names RtspConfig as its service, is the one bound, so the URIs carry the port it listens on.
 */
class AutoBindingsModuleTest {

    private static <T> T inert(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> method.getReturnType() == Optional.class ? Optional.empty() : null));
    }

    private static Injector inject(AutoBindingsModule bindings) {
        return Guice.createInjector(bindings, new AbstractModule() {
            @Override
            protected void configure() {
                bind(ProductInformation.class).toInstance(inert(ProductInformation.class));
                bind(DataStore.class).toInstance(inert(DataStore.class));
                bind(Cluster.class).toInstance(inert(Cluster.class));
                bind(InterfaceConfig.class).toInstance(inert(InterfaceConfig.class));
                Multibinder.newSetBinder(binder(), SelectiveRtspHandler.class);
            }
        });
    }

    @Test
    void theRtspServerIsTheRtspConfigBesideTheStoredPorts() {
        AutoBindingsModule bindings = new AutoBindingsModule(
                List.of(LoadConfigurationFromDb.class, RtspService.class, ProExportStreamUriBuilder.class), Set.of(), Set.of());
        assertTrue(bindings.isSatisfied(ProExportStreamUriBuilder.class));

        Injector injector = inject(bindings);
        RtspService server = injector.getInstance(RtspService.class);
        assertSame(server, injector.getInstance(RtspConfig.class));
        assertEquals(2, injector.getInstance(Key.get(new TypeLiteral<Set<RtspConfig>>() {})).size());
        assertEquals(server.getRtspPort(), injector.getInstance(ProExportStreamUriBuilder.class)
                .buildStreamUri("export-1", 0, DataSourceTypeEnum.VIDEO, Optional.empty()).getPort());
    }

    @Test
    void withoutTheRtspServerTheStoredPortsAreTheRtspConfig() {
        AutoBindingsModule bindings = new AutoBindingsModule(
                List.of(LoadConfigurationFromDb.class, ProExportStreamUriBuilder.class), Set.of(), Set.of());
        assertTrue(bindings.isSatisfied(ProExportStreamUriBuilder.class));
        Injector injector = inject(bindings);
        assertSame(injector.getInstance(LoadConfigurationFromDb.class), injector.getInstance(RtspConfig.class));
    }

    @Test
    void aProviderComponentSuppliesOneInstanceToItsTypeAndItsSet() {
        Injector injector = Guice.createInjector(new AutoBindingsModule(
                List.of(ActionEngineThreadPoolDefinitionProvider.class), Set.of(), Set.of()));
        assertSame(injector.getInstance(ActionEngineThreadPoolDefinition.class),
                injector.getInstance(Key.get(new TypeLiteral<Set<ActionEngineThreadPoolDefinition>>() {})).iterator().next());
    }
}
