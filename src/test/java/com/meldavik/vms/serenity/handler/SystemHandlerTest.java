package com.meldavik.vms.serenity.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.business.api.LicensingGuard;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.ProductInformation.ProductType;
import com.meldavik.vms.cluster.local.LocalCluster;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.aggregation.AggregationEnabledIndicator;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.types.SystemRepresentation;
import com.meldavik.vms.serenity.util.SerenityVersion;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.ws.rs.NotAcceptableException;
import javax.ws.rs.WebApplicationException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * GET /system as the runtime wires SystemHandler: it collects the SystemLink of every bound
 * RestSingleton and shows those whose version range holds the requested version, hiding most
 * links until the cluster is configured.
 */
class SystemHandlerTest {

    @javax.ws.rs.Path("/system/{version}/cluster")
    @SystemLink(value = SerenityRelationEnum.MELDAVIK_REL_CLUSTER, hideWhenSystemUnconfigured = false,
            since = SerenityVersion.V5_3)
    static class ClusterResource implements RestSingleton {
    }

    @javax.ws.rs.Path("/system/{version}/rules")
    @SystemLink(value = SerenityRelationEnum.MELDAVIK_REL_RULES, since = SerenityVersion.V4_3)
    static class RulesResource implements RestSingleton {
    }

    @TempDir
    static Path config;
    static JpaDataStoreImpl dataStore;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"systemhandler\"}");
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(new HsqlSchemaProvider());
        provider.start();
        dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
        LicensingGuard.setProductType(ProductType.VXS);
    }

    @AfterAll
    static void stop() {
        dataStore.stop();
    }

    private static <T> T permitAll(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE : null));
    }

    @Test
    void linksFollowTheRequestedVersionAndTheClusterState() {
        // With the cluster feature the cluster must be configured first.
        System.setProperty("features", "cluster");
        SystemConfiguredCache configured = new SystemConfiguredCache(dataStore);
        ProductInformation productInfo = (ProductInformation) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ProductInformation.class},
                (proxy, method, args) -> method.getName().equals("getProductType") ? ProductType.VXS : null);
        SystemHandler handler = new SystemHandler(dataStore, new LocalCluster(), permitAll(Authorization.class),
                new AggregationEnabledIndicator(dataStore), Optional.empty(), new VersionsHandler(), configured,
                productInfo);
        handler.bindHandlers(Set.of(new ClusterResource(), new RulesResource()));

        // No cluster is stored: only links shown on an unconfigured system, at the implemented version.
        Map<SerenityRelationEnum, URI> links = handler.getSystem(null).getLinks();
        assertEquals(Map.of(SerenityRelationEnum.SELF, URI.create("/system"),
                SerenityRelationEnum.EDIT, URI.create("/system"),
                SerenityRelationEnum.MELDAVIK_REL_CLUSTER, URI.create("/system/" + SerenityVersion.IMPLEMENTED_VERSION + "/cluster")),
                links);

        // Once configured, a supported requested version fills the links and drops those newer than it.
        configured.setSystemConfigured(true);
        SystemRepresentation system = handler.getSystem("application/vnd.meldavik.resource+json;version=4.5, text/plain");
        assertEquals(URI.create("/system/4.5/rules"), system.getLinks().get(SerenityRelationEnum.MELDAVIK_REL_RULES));
        assertEquals(null, system.getLinks().get(SerenityRelationEnum.MELDAVIK_REL_CLUSTER));
        // The serenity client asks 5.5, which this server implements.
        assertEquals(URI.create("/system/5.5/rules"), handler.getSystem("application/vnd.meldavik.resource+json;version=5.5")
                .getLinks().get(SerenityRelationEnum.MELDAVIK_REL_RULES));

        assertThrows(NotAcceptableException.class, () -> handler.getSystem("application/json"));
        System.clearProperty("features");
        // A system without the cluster feature has no cluster to configure.
        assertEquals(true, new SystemConfiguredCache(dataStore).isSystemConfigured());
        assertEquals(501, assertThrows(WebApplicationException.class,
                () -> handler.getSystem("application/vnd.meldavik.resource+json;version=9.9")).getResponse().getStatus());
    }
}
