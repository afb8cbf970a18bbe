package com.meldavik.vms.serenity.handler.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.ImmutableList;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.business.api.LicensingGuard;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.ProductInformation.ProductType;
import com.meldavik.vms.business.api.ServersManager;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.handler.paging.SerenityPagingHelper;
import com.meldavik.vms.serenity.translator.DeviceTranslator;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.NewDevice;
import com.meldavik.vms.serenity.util.SerenityVersion;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Devices added through the devices resource of a storage server, on the embedded database.
 */
class DevicesHandlerTest {

    @TempDir
    static Path config;
    static JpaDataStoreImpl dataStore;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"devices\"}");
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(new HsqlSchemaProvider());
        provider.start();
        dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
    }

    @AfterAll
    static void stop() {
        dataStore.stop();
    }

    /** Permits everything; answers false, empty or nothing otherwise. */
    @SuppressWarnings("unchecked")
    private static <T> T permissive(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
                method.getReturnType() == boolean.class ? (Object) method.getName().equals("isPermissible")
                        : method.getReturnType() == Optional.class ? Optional.empty()
                        : method.getName().equals("getProductType") ? ProductType.VXS : null);
    }

    @Test
    void camerasEncodersAndGenericDevicesAreAddedWithTheirEndpoints() throws Exception {
        LicensingGuard.setProductType(ProductType.VXS);
        RequestContext.getContext().setVersion(SerenityVersion.V5_0);
        Authorization auth = permissive(Authorization.class);
        EventReporting events = permissive(EventReporting.class);
        DevicesHandler handler = new DevicesHandler(new DeviceTranslator(null, null, null, null, Optional.empty(), null),
                null, events, Optional.empty(), dataStore, auth, new SerenityPagingHelper(dataStore),
                new DeviceAdditionHelper(events, Optional.empty(), auth, dataStore), Set.of(),
                permissive(ProductInformation.class), permissive(ServersManager.class), null);

        int host = 1;
        for (DeviceTypeEnum type : new DeviceTypeEnum[] {DeviceTypeEnum.CAMERA, DeviceTypeEnum.ENCODER, DeviceTypeEnum.GENERIC}) {
            URI endpoint = URI.create("rtsp://10.0.3." + host + "/live");
            Response added = handler.postDevice(NewDevice.builder().type(type).ip(new Ip("10.0.3." + host++))
                    .name(type.toString()).endpoints(ImmutableList.of(endpoint)).build());
            assertEquals(201, added.getStatus());
            try (Resource rx = dataStore.beginReadOnlyBlock()) {
                DeviceInfo stored = dataStore.getById(DeviceInfo.class, added.getHeaderString("X-Resource-Id")).get();
                assertEquals(type, stored.getType());
                // the generic URI driver streams from them
                assertEquals(Set.of(endpoint), stored.getEndpoints());
            }
        }
    }
}
