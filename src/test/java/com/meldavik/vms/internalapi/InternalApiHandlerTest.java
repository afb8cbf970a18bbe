package com.meldavik.vms.internalapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.vms.common.datamodel.serenity.SituationType;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.internalapi.types.InternalDevicePatchV1;
import com.meldavik.vms.internalapi.types.InternalDeviceV1;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.ws.rs.WebApplicationException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * On the Core: the media gateway finds its device by ip and type, updates it and reads
 * whether it is commissioned; media permissions answer 404 for an unknown data source and 403
 * NoSuchUser for an unknown user; the events the gateway posts are situations the Core knows.
 */
class InternalApiHandlerTest {

    @TempDir
    static Path config;
    static JpaDataStoreImpl dataStore;
    static InternalApiHandler handler;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"internalapi\"}");
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(new HsqlSchemaProvider());
        provider.start();
        dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
        DeviceInfo gateway = dataStore.insert(DeviceInfo.builder().id("mg1").ip(new Ip("192.0.2.9")).model("unknown")
                .vendor("unknown").version("1.0").type(DeviceTypeEnum.MG_SERVER).state(DeviceStateEnum.ONLINE)
                .commissioned(true).build());
        dataStore.insert(DataSourceInfo.builder().id("ds1").parent(gateway).streamType(DataSourceTypeEnum.VIDEO).build());
        handler = new InternalApiHandler(dataStore, null, null, null, null);
    }

    @AfterAll
    static void stop() {
        dataStore.stop();
    }

    @Test
    void gatewayFindsUpdatesAndReadsItsDevice() {
        List<InternalDeviceV1> found = handler.getDevices("192.0.2.9", "mg", "localSite");
        assertEquals(1, found.size());
        assertEquals("mg1", found.get(0).getId());
        assertTrue(handler.getDevices("192.0.2.9", "recorder", "localSite").isEmpty());
        assertEquals(400, assertThrows(WebApplicationException.class,
                () -> handler.getDevices(null, "bogus", "localSite")).getResponse().getStatus());

        assertEquals(204, handler.updateDevice("mg1", new InternalDevicePatchV1(null, "1.3")).getStatus());
        InternalDeviceV1 device = handler.getDevice("mg1");
        assertEquals("1.3", device.getVersion());
        assertTrue(device.isCommissioned());
        assertEquals(404, assertThrows(WebApplicationException.class,
                () -> handler.updateDevice("mg2", new InternalDevicePatchV1(null, "1.3"))).getResponse().getStatus());
    }

    @Test
    void mediaPermissionsOfUnknownDataSourceOrUserAreRefused() {
        assertEquals(404, assertThrows(WebApplicationException.class,
                () -> handler.getMediaPermissions("nods", "live", "admin")).getResponse().getStatus());
        assertEquals("NoSuchUser", handler.getMediaPermissions("ds1", "live,playback", "nobody").getEntity());
        assertEquals(403, handler.getMediaPermissions("ds1", "live,playback", "nobody").getStatus());
    }

    @Test
    void gatewayEventsAreSituationsTheCoreKnows() {
        for (com.meldavik.vms.common.datamodel.serenity.InternalSituationTypeEnum type
                : com.meldavik.vms.common.datamodel.serenity.InternalSituationTypeEnum.values()) {
            assertTrue(InternalSituationTypeEnum.fromString(new SituationType(type).getType()).isPresent(), type.getType());
        }
    }
}
