package com.meldavik.vms.serenity.handler.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.meldavik.vms.assignment.api.AssignmentResponse;
import com.meldavik.vms.assignment.api.AssignmentResponseCode;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.business.api.LicensingGuard;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.ProductInformation.ProductType;
import com.meldavik.vms.business.api.ServersManager;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.recordermanager.api.RecorderManager;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.EmbedUtil;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.handler.paging.SerenityPagingHelper;
import com.meldavik.vms.serenity.translator.DeviceAssignmentTranslator;
import com.meldavik.vms.serenity.translator.DeviceTranslator;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.types.DataStorageTypeEnum;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.NewDevice;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.util.SerenityVersion;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 46 and 23: recorders and cameras posted to a storage server's devices resource, on the
 * embedded database. A recorder is stored with the data storage its recorder manager finds (as a
 * failover server adds the VxS it monitors); a camera posted with a driver, as VxPro posts it, keeps
 * the driver and is assigned to the local recorder. An assignment read with its camera embedded for a
 * failover takeover carries the camera's password only for a caller that may delete the system.
 */
class RecorderDeviceAdditionTest {

    @TempDir
    static Path config;
    static JpaDataStoreImpl dataStore;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"recorders\"}");
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(new HsqlSchemaProvider());
        provider.start();
        dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
        LicensingGuard.setProductType(ProductType.VXS);
        RequestContext.getContext().setVersion(SerenityVersion.V5_0);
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

    /** A recorder manager that finds the given recorder and records the assignments asked of it. */
    private static RecorderManager recorderManager(Optional<DataStorageInfo> found, List<Object[]> assigned) {
        return (RecorderManager) Proxy.newProxyInstance(RecorderManager.class.getClassLoader(),
                new Class<?>[] {RecorderManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("discoverRecorder")) {
                        return found;
                    }
                    assigned.add(args);
                    return new AssignmentResponse(AssignmentResponseCode.OK, "assigned");
                });
    }

    private static DevicesHandler handler(RecorderManager recorders) {
        Authorization auth = permissive(Authorization.class);
        EventReporting events = permissive(EventReporting.class);
        DeviceAdditionHelper helper = new DeviceAdditionHelper(events, Optional.empty(), auth, dataStore);
        return new DevicesHandler(new DeviceTranslator(null, null, null, null, Optional.empty(), null),
                null, events, Optional.empty(), dataStore, auth, new SerenityPagingHelper(dataStore), helper,
                Set.of(new RecorderDeviceAdditionHandler(dataStore, helper, recorders)),
                permissive(ProductInformation.class), permissive(ServersManager.class), recorders);
    }

    @Test
    void aRecorderIsStoredWithTheDataStorageItsRecorderManagerFinds() throws Exception {
        DeviceInfo probed = DeviceInfo.builder().id(UUID.randomUUID().toString()).ip(new Ip("10.0.9.2"))
                .type(DeviceTypeEnum.RECORDER).model("VideoXpert Storage").vendor("Meldavik").username("admin")
                .build();
        DataStorageInfo storage = DataStorageInfo.builder().id(UUID.randomUUID().toString()).local(false)
                .type(DataStorageTypeEnum.VXS).addDevices(probed).build();
        probed.setDataStorage(storage);
        NewDevice post = NewDevice.builder().type(DeviceTypeEnum.RECORDER).ip(new Ip("10.0.9.2")).username("admin")
                .password("secret").build();

        Response added = handler(recorderManager(Optional.of(storage), new ArrayList<>())).postDevice(post);
        assertEquals(201, added.getStatus());
        assertEquals(probed.getId(), added.getHeaderString("X-Resource-Id"));
        try (Resource rx = dataStore.beginReadOnlyBlock()) {
            DeviceInfo stored = dataStore.getById(DeviceInfo.class, probed.getId()).get();
            assertEquals(storage.getId(), stored.getDataStorage().get().getId());
        }

        // The same recorder again is a conflict; one the recorder manager can't reach, a bad ip.
        assertThrows(WebApplicationException.class,
                () -> handler(recorderManager(Optional.of(storage), new ArrayList<>())).postDevice(post));
        WebApplicationException unreachable = assertThrows(WebApplicationException.class,
                () -> handler(recorderManager(Optional.empty(), new ArrayList<>())).postDevice(post));
        assertEquals(403, unreachable.getResponse().getStatus());
    }

    @Test
    void aCameraPostedWithItsDriverKeepsItAndIsAssignedToTheLocalRecorder() throws Exception {
        String driver = UUID.randomUUID().toString();
        List<Object[]> assigned = new ArrayList<>();
        Response added = handler(recorderManager(Optional.empty(), assigned)).postDevice(NewDevice.builder()
                .type(DeviceTypeEnum.CAMERA).ip(new Ip("10.0.9.11")).driverType(driver).volumeGroupId("group")
                .build());

        assertEquals(201, added.getStatus());
        String id = added.getHeaderString("X-Resource-Id");
        try (Resource rx = dataStore.beginReadOnlyBlock()) {
            assertEquals(driver, dataStore.getById(DeviceInfo.class, id).get().getDriver().get().toString());
        }
        assertEquals(1, assigned.size());
        assertEquals(id, assigned.get(0)[1]);
        assertEquals(Optional.of(driver), assigned.get(0)[3]);
        assertEquals(Optional.of("group"), assigned.get(0)[4]);
    }

    @Test
    void anAssignmentCarriesTheCameraPasswordOnlyForACallerThatMayDeleteTheSystem() {
        DeviceInfo camera = DeviceInfo.builder().id(UUID.randomUUID().toString()).ip(new Ip("10.0.9.21"))
                .type(DeviceTypeEnum.CAMERA).username("admin").password(CryptoUtil.encryptString("campw")).build();
        DeviceAssignmentInfo assignment = DeviceAssignmentInfo.builder().id(UUID.randomUUID().toString()).camera(camera)
                .dataStorage(DataStorageInfo.builder().id(UUID.randomUUID().toString()).type(DataStorageTypeEnum.VXS).build())
                .build();
        MultivaluedHashMap<String, String> query = new MultivaluedHashMap<>();
        query.add("embed", "{\"/meldavik/rel/device\":{\"theHaxxAreInsane\":\"true\"}}");
        EmbedUtil.parseAndStoreRequestEmbedParameter((UriInfo) Proxy.newProxyInstance(UriInfo.class.getClassLoader(),
                new Class<?>[] {UriInfo.class}, (proxy, method, args) -> query));
        Authorization operator = (Authorization) Proxy.newProxyInstance(Authorization.class.getClassLoader(),
                new Class<?>[] {Authorization.class}, (proxy, method, args) -> method.getName().equals("isPermissible")
                        ? !(args[0] == ResourceTypeEnum.SYSTEM && Arrays.asList(args).contains(CrudOperationEnum.DELETE))
                        : Optional.empty());
        try {
            for (Authorization auth : List.of(permissive(Authorization.class), operator)) {
                DeviceTranslator devices = new DeviceTranslator(auth, null, permissive(ProductInformation.class),
                        new DeviceRefreshHandler(dataStore, auth, Optional.empty()), Optional.empty(), null);
                Device embedded = (Device) new DeviceAssignmentTranslator(auth, null, devices).translate(assignment)
                        .getEmbedded().get(SerenityRelationEnum.MELDAVIK_REL_DEVICE);
                assertEquals(auth == operator ? Optional.empty() : Optional.of("campw"), embedded.getPassword());
            }
        } finally {
            EmbedUtil.clearRequestEmbedParameter();
        }
    }
}
