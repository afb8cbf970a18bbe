package com.meldavik.vms.recordermanager.vxs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;
import com.meldavik.vms.assignment.api.AssignmentResponseCode;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.http.client.HttpClientBuilder;
import com.meldavik.vms.recordermanager.RecorderManagerConfig;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.DataStorage;
import com.meldavik.vms.serenity.types.DataStorageTypeEnum;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.Devices;
import com.meldavik.vms.serenity.types.SystemRepresentation;
import com.meldavik.vms.serenity.types.TimeTable;
import com.meldavik.vms.serenity.types.TimeTables;
import com.meldavik.vms.serenity.types.Versions;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;
import com.meldavik.vms.vxs.db.types.DataSourceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.client.Client;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A camera unassigned through VxPro from a VxS recorder, played by a local HTTP server
 * speaking the serenity API on the recorders' plain-HTTP port. Once the VxS has dropped the camera,
 * VxPro's assignment goes too, with its data source assignments. A time table deleted on
 * VxPro deletes only its copy on the VxS.
 */
class VxsRecorderManagerUtilTest {

    private static final String BASE = "http://127.0.0.2:9091";

    @TempDir
    static Path config;
    static JpaDataStoreImpl dataStore;
    static HttpServer vxs;
    static Client client;
    static List<String> unassigned = new ArrayList<>();
    static List<String> deleted = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        vxs = HttpServer.create(new InetSocketAddress("127.0.0.2", 9091), 0);
        ObjectMapper mapper = ObjectMapperFactory.createDefaultMapper();
        vxs.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Object body = null;
            if (path.equals("/system/versions")) {
                body = Versions.builder().currentVersion("5.0").addSupportedVersions("5.0").build();
            } else if (path.equals("/system")) {
                body = SystemRepresentation.builder().id("vxs-system")
                        .addLinks(SerenityRelationEnum.MELDAVIK_REL_DEVICES, URI.create(BASE + "/system/devices"))
                        .addLinks(SerenityRelationEnum.MELDAVIK_REL_TIME_TABLES, URI.create(BASE + "/system/timetables"))
                        .build();
            } else if (path.equals("/system/timetables")) {
                // Like the VxS, it answers all of its tables whatever the id asked.
                TimeTables.Builder tables = TimeTables.builder();
                for (String id : List.of("its-own", "from-vxpro")) {
                    tables.addTimetables(TimeTable.builder().id(id).name(id)
                            .addLinks(SerenityRelationEnum.MELDAVIK_REL_DELETE, URI.create(BASE + path + "/" + id)).build());
                }
                body = tables.build();
            } else if (path.startsWith("/system/timetables/")) {
                deleted.add(path);
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
                return;
            } else if (path.equals("/system/devices")) {
                body = Devices.builder().addDevices(Device.builder().id("rec-1").ip(new Ip("127.0.0.2"))
                        .commissioned(true).state(DeviceStateEnum.ONLINE).type(DeviceTypeEnum.RECORDER)
                        .addLinks(SerenityRelationEnum.MELDAVIK_REL_DATA_STORAGE, URI.create(BASE + "/system/storage"))
                        .build()).build();
            } else if (path.equals("/system/storage")) {
                body = DataStorage.builder().id("vxs-1").type(DataStorageTypeEnum.VXS)
                        .addLinks(SerenityRelationEnum.MELDAVIK_REL_UNASSIGN, URI.create(BASE + "/system/unassign"))
                        .build();
            } else if (path.equals("/system/unassign")) {
                unassigned.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
                return;
            }
            byte[] bytes = body == null ? new byte[0] : mapper.writeValueAsBytes(body);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                exchange.getResponseBody().write(bytes);
            }
            exchange.close();
        });
        vxs.start();
        client = new HttpClientBuilder().withSslSupport().withXmlSupport(new JacksonXmlModule()).build();

        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"vxsunassign\"}");
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(new HsqlSchemaProvider());
        provider.start();
        dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DataStorageInfo storage = dataStore.insert(DataStorageInfo.builder().id("vxs-1").local(false)
                    .type(DataStorageTypeEnum.VXS).build());
            dataStore.insert(DeviceInfo.builder().id("rec-1").ip(new Ip("127.0.0.2")).port(9091)
                    .type(DeviceTypeEnum.RECORDER).commissioned(true).deleted(false).state(DeviceStateEnum.ONLINE)
                    .dataStorage(storage).build());
            DeviceInfo camera = dataStore.insert(DeviceInfo.builder().id("cam-1").ip(new Ip("10.0.0.5")).deleted(false).build());
            DeviceAssignmentInfo assignment = dataStore.insert(DeviceAssignmentInfo.builder().id("assignment-1")
                    .dataStorage(storage).camera(camera).build());
            for (DataSourceTypeEnum type : List.of(DataSourceTypeEnum.VIDEO, DataSourceTypeEnum.AUDIO)) {
                DataSourceInfo dataSource = dataStore.insert(DataSourceInfo.builder().id("cam-1/" + type).parent(camera)
                        .streamType(type).build());
                dataStore.insert(DataSourceAssignmentInfo.builder().dataSource(dataSource).parent(assignment)
                        .recording(false).capturing(false).build());
            }
            tx.commit();
        }
    }

    @AfterAll
    static void stop() {
        client.close();
        dataStore.stop();
        vxs.stop(0);
    }

    @Test
    void anUnassignedCameraLeavesWithItsDataSourceAssignments() {
        DataStorageInfo storage;
        DeviceInfo camera;
        DeviceAssignmentInfo assignment;
        // Read as the recorder manager reads them before it asks the VxS.
        try (Resource r = dataStore.beginReadOnlyBlock()) {
            storage = dataStore.getById(DataStorageInfo.class, "vxs-1").get();
            storage.getDevices().size();
            camera = dataStore.getById(DeviceInfo.class, "cam-1").get();
            assignment = dataStore.getById(DeviceAssignmentInfo.class, "assignment-1").get();
            assignment.getDataSourceAssignments().forEach(a -> a.getDataSource().getId());
        }
        VxsRecorderManagerUtil util = new VxsRecorderManagerUtil(dataStore, RecorderManagerConfig.builder().build(), null,
                null, client);

        assertEquals(AssignmentResponseCode.OK, util.unssign(storage, camera, assignment).getCode());

        assertTrue(unassigned.get(0).contains("cam-1"), unassigned.get(0));
        try (Resource r = dataStore.beginReadOnlyBlock()) {
            assertEquals(List.of(), dataStore.readAll(DeviceAssignmentInfo.class));
            assertEquals(List.of(), dataStore.readAll(DataSourceAssignmentInfo.class));
        }
    }

    @Test
    void aTimeTableDeletedOnVxProDeletesOnlyItsCopyOnTheVxs() {
        DeviceInfo recorder;
        try (Resource r = dataStore.beginReadOnlyBlock()) {
            recorder = dataStore.getById(DeviceInfo.class, "rec-1").get();
        }
        new VxsRecorderManagerUtil(dataStore, RecorderManagerConfig.builder().build(), null, null, client)
                .deleteTimeTable(recorder, "from-vxpro");

        assertEquals(List.of("/system/timetables/from-vxpro"), deleted);
    }
}
