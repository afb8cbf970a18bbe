package com.meldavik.vms.serenity.handler.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.meldavik.camera.driver.api.DeviceDriver;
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
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.Devices;
import com.meldavik.vms.serenity.types.NewDevice;
import com.meldavik.vms.serenity.util.SerenityVersion;
import com.meldavik.vms.server.common.drivers.DeviceChangeHandlerImpl;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.expressions.LogicalTautology;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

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

    /** Permits everything, restricts nothing; answers false, empty or nothing otherwise. */
    @SuppressWarnings("unchecked")
    private static <T> T permissive(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
                method.getReturnType() == boolean.class ? (Object) method.getName().equals("isPermissible")
                        : method.getReturnType() == Optional.class ? Optional.empty()
                        : method.getReturnType() == Operation.class ? new LogicalTautology<>()
                        : method.getName().equals("getProductType") ? ProductType.VXS : null);
    }

    private static DevicesHandler handler() {
        LicensingGuard.setProductType(ProductType.VXS);
        RequestContext.getContext().setVersion(SerenityVersion.V5_0);
        Authorization auth = permissive(Authorization.class);
        EventReporting events = permissive(EventReporting.class);
        DeviceTranslator translator = new DeviceTranslator(auth, null, permissive(ProductInformation.class),
                new DeviceRefreshHandler(dataStore, auth, Optional.empty()), Optional.empty(), null);
        return new DevicesHandler(translator,
                null, events, Optional.empty(), dataStore, auth, new SerenityPagingHelper(dataStore),
                new DeviceAdditionHelper(events, Optional.empty(), auth, dataStore), Set.of(),
                permissive(ProductInformation.class), permissive(ServersManager.class), null);
    }

    @Test
    void camerasEncodersAndGenericDevicesAreAddedWithTheirEndpoints() throws Exception {
        DevicesHandler handler = handler();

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

    /** GET /system/{v}/devices?ip=..., as a recorder joining a failover group asks its peer. */
    @Test
    void devicesAreFilteredByIp() throws Exception {
        DevicesHandler handler = handler();
        for (String ip : new String[] {"10.0.4.1", "10.0.4.2"}) {
            handler.postDevice(NewDevice.builder().type(DeviceTypeEnum.CAMERA).ip(new Ip(ip)).name(ip).build());
        }

        assertEquals(List.of("10.0.4.2"), byIp(handler, "10.0.4.2"));
        assertEquals(List.of(), byIp(handler, "10.0.4.99"));
    }

    /** A camera that doesn't answer its new driver is kept offline and unauthenticated, not left as added. */
    @Test
    void deviceWhoseDriverCannotReachItIsMarkedOffline() throws Exception {
        String id = handler().postDevice(NewDevice.builder().type(DeviceTypeEnum.CAMERA).ip(new Ip("10.0.5.1"))
                .name("cam").build()).getHeaderString("X-Resource-Id");
        UUID driverId = UUID.randomUUID();
        DeviceDriver unreachable = (DeviceDriver) Proxy.newProxyInstance(DeviceDriver.class.getClassLoader(),
                new Class<?>[] {DeviceDriver.class}, (proxy, method, args) -> method.getName().equals("getDriverId") ? driverId
                        : method.getReturnType() == ImmutableSet.class ? ImmutableSet.of()
                        : method.getReturnType() == boolean.class ? (Object) false : null);

        new DeviceChangeHandlerImpl(dataStore, null).onUpdate(id, unreachable, true);

        try (Resource rx = dataStore.beginReadOnlyBlock()) {
            DeviceInfo stored = dataStore.getById(DeviceInfo.class, id).get();
            assertEquals(DeviceStateEnum.OFFLINE, stored.getState());
            assertTrue(stored.getStatus().contains(DeviceStatusEnum.UNAUTHENTICATED));
        }
    }

    private static List<String> byIp(DevicesHandler handler, String ip) {
        MultivaluedHashMap<String, String> params = new MultivaluedHashMap<>();
        params.add("ip", ip);
        UriInfo request = (UriInfo) Proxy.newProxyInstance(UriInfo.class.getClassLoader(), new Class<?>[] {UriInfo.class},
                (proxy, method, args) -> method.getName().equals("getQueryParameters") ? params
                        : method.getName().equals("getRequestUri") ? URI.create("http://10.0.4.10/system/5.0/devices?ip=" + ip)
                        : null);
        return ((Devices) handler.getDevices(request)).getDevices().stream()
                .map(device -> device.getIp().toString()).collect(Collectors.toList());
    }
}
