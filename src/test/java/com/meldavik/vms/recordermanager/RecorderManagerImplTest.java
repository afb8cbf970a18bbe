package com.meldavik.vms.recordermanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;
import com.google.common.collect.Range;
import com.google.common.collect.ImmutableList;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.vms.assignment.api.AssignmentController;
import com.meldavik.vms.assignment.api.AssignmentResponse;
import com.meldavik.vms.assignment.api.AssignmentResponseCode;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.RtspConfig;
import com.meldavik.vms.cluster.local.LocalCluster;
import com.meldavik.vms.configuration.ConfigStoreImpl;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.hardware.SuperMicroVxHardware;
import com.meldavik.vms.http.client.HttpClientBuilder;
import com.meldavik.vms.recorder.api.Recorder;
import com.meldavik.vms.recorder.api.RecorderException;
import com.meldavik.vms.recorder.api.types.RecorderClip;
import com.meldavik.vms.recordermanager.api.RecorderManager.ClipSortAttributeEnum;
import com.meldavik.vms.recordermanager.nsm.GenaEventHandler;
import com.meldavik.vms.resource.management.ResourceManagerImpl;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.types.Clip;
import com.meldavik.vms.serenity.types.Clips;
import com.meldavik.vms.serenity.types.DataSource;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.DataSources;
import com.meldavik.vms.serenity.types.DataStorageTypeEnum;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.Diagnostic;
import com.meldavik.vms.serenity.types.Gap;
import com.meldavik.vms.serenity.types.RecordFramerateEnum;
import com.meldavik.vms.serenity.types.RecordType;
import com.meldavik.vms.serenity.types.RetentionPriority;
import com.meldavik.vms.serenity.types.SystemRepresentation;
import com.meldavik.vms.serenity.types.Versions;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.collections.PagingCollection;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;
import com.meldavik.vms.vxs.db.types.BookmarkInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.FileInfo;
import com.meldavik.vms.vxs.db.types.MediaSourceEnum;
import com.meldavik.vms.vxs.db.types.SegmentInfo;
import com.meldavik.vms.vxs.db.types.VolumeInfo;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Client;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The VxPro recorder manager as the program creates it, with one VxS recorder played by a local
 * HTTP server speaking the serenity API (port 9091, the recorders' plain-HTTP port). A recorder
 * added to the database is queried for a data source's clips, and once it has answered with clips
 * it is known as a storage holding clips of that data source, until a full resync says otherwise.
 */
class RecorderManagerImplTest {

    private static final String BASE = "http://127.0.0.1:9091";
    private static final DateTime START = new DateTime(2026, 3, 1, 8, 0, DateTimeZone.UTC);

    @TempDir
    static Path config;
    static JpaDataStoreImpl dataStore;
    static LocalCluster cluster;
    static RecorderManagerImpl manager;
    static HttpServer vxs;
    static DataSourceInfo dataSource;

    @BeforeAll
    static void start() throws Exception {
        vxs = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9091), 0);
        ObjectMapper mapper = ObjectMapperFactory.createDefaultMapper();
        vxs.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Object body = null;
            if (path.equals("/system/versions")) {
                body = Versions.builder().currentVersion("5.0").addSupportedVersions("5.0").build();
            } else if (path.equals("/system")) {
                body = SystemRepresentation.builder().id("vxs-system")
                        .addLinks(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES, URI.create(BASE + "/system/data_sources"))
                        .build();
            } else if (path.equals("/system/data_sources")) {
                body = DataSources.builder().addDataSources(DataSource.builder().id("cam-1/video/1").ip(new Ip("10.0.0.5"))
                        .live(true).recorded(true).state(DeviceStateEnum.ONLINE).type(DataSourceTypeEnum.VIDEO)
                        .addLinks(SerenityRelationEnum.MELDAVIK_REL_CLIPS, URI.create(BASE + "/system/clips"))
                        .build()).build();
            } else if (path.equals("/system/clips")) {
                body = Clips.builder().addClips(Clip.builder().dataSourceId("cam-1/video/1").startTime(START)
                        .endTime(START.plusMinutes(5)).event(RecordType.MOTION).priority(RetentionPriority.LOW)
                        .type("video/h264").build()).build();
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

        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"recmgr\"}");
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(new HsqlSchemaProvider());
        provider.start();
        dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
        cluster = new LocalCluster();
        cluster.start();
        // The local recording's assignments: 4 Mbit/s from 2 data sources; a device it is given is
        // assigned.
        AssignmentController assignments = (AssignmentController) Proxy.newProxyInstance(
                AssignmentController.class.getClassLoader(), new Class<?>[] {AssignmentController.class},
                (proxy, method, args) -> method.getName().equals("getAssignedBitrate") ? 4_000_000
                        : method.getName().equals("assignDevice") ? new AssignmentResponse(AssignmentResponseCode.OK, "local") : 2);
        // This server's own storage and device; its recorder holds a clip and a thumbnail of cam-3
        // only, and a gap.
        dataStore.insert(DataStorageInfo.builder().id("own").local(true).type(DataStorageTypeEnum.VXS).build());
        ProductInformation product = (ProductInformation) Proxy.newProxyInstance(ProductInformation.class.getClassLoader(),
                new Class<?>[] {ProductInformation.class},
                (proxy, method, args) -> method.getName().equals("getDeviceId") ? "own-device" : null);
        Recorder recorder = (Recorder) Proxy.newProxyInstance(Recorder.class.getClassLoader(), new Class<?>[] {Recorder.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getGaps")) {
                        return List.of(Gap.builder().startTime(START).endTime(START.plusSeconds(41)).build());
                    } else if (args == null || !args[0].equals("cam-3/video/1")) {
                        throw new RecorderException();
                    }
                    return method.getName().equals("getThumbnails") ? ImmutableList.of(WrappedBuffer.wrap(new byte[0]))
                            : Proxy.newProxyInstance(PagingCollection.class.getClassLoader(), new Class<?>[] {PagingCollection.class},
                                    (p, m, a) -> List.of(new RecorderClip(START, START.plusMinutes(1), RecordType.TIMED,
                                            RecordFramerateEnum.NORMAL, "video/h264", MediaSourceEnum.PRIMARY, null, null, null)));
                });
        RtspConfig rtsp = (RtspConfig) Proxy.newProxyInstance(RtspConfig.class.getClassLoader(), new Class<?>[] {RtspConfig.class},
                (proxy, method, args) -> 5544);
        ResourceManagerImpl resources = new ResourceManagerImpl();
        resources.start();
        manager = new RecorderManagerImpl(dataStore, cluster, null, new GenaEventHandler(), null, null, new ConfigStoreImpl(),
                assignments, product, new SuperMicroVxHardware(), Optional.empty(), recorder, resources, null, rtsp, null);
        manager.start();

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DeviceInfo camera = dataStore.insert(DeviceInfo.builder().id("cam-1").ip(new Ip("10.0.0.5")).deleted(false).build());
            dataSource = dataStore.insert(DataSourceInfo.builder().id("cam-1/video/1").name("Front door").parent(camera)
                    .streamType(DataSourceTypeEnum.VIDEO).build());
            DataStorageInfo storage = dataStore.insert(DataStorageInfo.builder().id("vxs-1").local(true)
                    .type(DataStorageTypeEnum.VXS).build());
            dataStore.insert(DeviceInfo.builder().id("rec-1").ip(new Ip("127.0.0.1")).port(9091)
                    .type(DeviceTypeEnum.RECORDER).commissioned(true).deleted(false).state(DeviceStateEnum.ONLINE)
                    .dataStorage(storage).build());
            tx.commit();
        }
    }

    @AfterAll
    static void stop() {
        manager.stop();
        dataStore.stop();
        vxs.stop(0);
    }

    @Test
    void addedRecorderIsQueriedForClipsAndThenKnownToHoldThem() throws Exception {
        List<Clip> clips = Collections.emptyList();
        // The recorder is taken in by the device hook on the manager's own threads.
        for (int i = 0; i < 100 && clips.isEmpty(); i++) {
            Thread.sleep(100);
            clips = manager.getClips(dataSource, Range.closed(START.minusHours(1), START.plusHours(1)), Optional.empty(),
                    ClipSortAttributeEnum.START_TIME, true, Optional.empty(), false);
        }

        assertEquals(1, clips.size());
        assertEquals("Front door", clips.get(0).getDataSourceName().orElse(null));
        assertTrue(clips.get(0).getDataInterfaces().map(l -> !l.isEmpty()).orElse(false), "legacy playback interface");
        assertEquals(Collections.singleton("vxs-1"), manager.getDataStoragesWithClips(dataSource));

        // A full clips resync in which the recorder reports no data sources takes it off them.
        manager.updateDataSourceIdsForRecorder("rec-1", new Host("127.0.0.1"), Collections.emptySet(), true);
        assertEquals(Collections.emptySet(), manager.getDataStoragesWithClips(dataSource));
    }

    @Test
    void ownStorageDiagnosticIsComputedHere() {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DataStorageInfo own = dataStore.insert(DataStorageInfo.builder().id("own-storage").local(true)
                    .type(DataStorageTypeEnum.VXS).build());
            dataStore.insert(DeviceInfo.builder().id("own-1").ip(new Ip("127.0.0.1")).type(DeviceTypeEnum.ALL_IN_ONE)
                    .commissioned(true).deleted(false).state(DeviceStateEnum.ONLINE).dataStorage(own).build());
            VolumeInfo volume = dataStore.insert(VolumeInfo.builder().id("own-volume").path("/video").dataStorage(own).build());
            DateTime start = DateTime.now().minusHours(5).minusMinutes(1);
            SegmentInfo segment = dataStore.insert(SegmentInfo.builder().dataSource(dataSource).codecType("video/h264")
                    .trackId(1).startTime(start).mediaSource(MediaSourceEnum.PRIMARY).build());
            dataStore.insert(FileInfo.builder().fileName("1.all").startTime(start).endTime(start.plusMinutes(1)).open(false)
                    .indexedFramesOnly(false).pFramesOnly(false).segment(segment).volume(volume).recorder(own).build());
            tx.commit();
        }

        // Asked of this server itself, not over HTTPS of its own address.
        Diagnostic diagnostic = manager.getDiagnostic("own-1");

        assertEquals(5, diagnostic.getRetention().get().getRetention().orElse(null));
        assertEquals(4_000_000.0, diagnostic.getAssignments().get().getBitrate().orElse(null));
    }

    @Test
    void diagnosticAskedInsideAReadBlockLeavesThatBlockOpen() {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DataStorageInfo storage = dataStore.insert(DataStorageInfo.builder().id("ds-1").local(false)
                    .type(DataStorageTypeEnum.DS).build());
            dataStore.insert(DeviceInfo.builder().id("ds-rec").ip(new Ip("10.0.0.9")).type(DeviceTypeEnum.RECORDER)
                    .commissioned(false).deleted(false).dataStorage(storage).build());
            tx.commit();
        }

        // As generateSystemMeta asks for each recorder's diagnostic inside its own read block.
        try (Resource r = dataStore.beginReadOnlyBlock()) {
            DeviceInfo camera = dataStore.getById(DeviceInfo.class, "cam-1").get();
            manager.getDiagnostic("ds-rec");
            assertEquals(1, camera.getDataSources().size());
        }
    }

    @Test
    void aCameraAssignedToTheOwnStorageGoesToTheOwnRecorder() {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DeviceInfo camera = dataStore.insert(DeviceInfo.builder().id("cam-2").ip(new Ip("10.0.0.6")).commissioned(true)
                    .deleted(false).build());
            dataStore.insert(DataSourceInfo.builder().id("cam-2/video/1").parent(camera).streamType(DataSourceTypeEnum.VIDEO)
                    .build());
            tx.commit();
        }

        // The own recorder takes it, not a request over HTTPS to this server's own address.
        AssignmentResponse response = manager.assign("own", "cam-2", Optional.empty(), Optional.empty(), Optional.empty());

        assertEquals(AssignmentResponseCode.OK, response.getCode());
        assertEquals("local", response.getMessage());
    }

    @Test
    void theOwnStoragesThumbnailsGapsAndLocksAreTheOwnRecorders() {
        DataSourceInfo ownSource;
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DeviceInfo camera = dataStore.insert(DeviceInfo.builder().id("cam-3").ip(new Ip("10.0.0.7")).deleted(false).build());
            ownSource = dataStore.insert(DataSourceInfo.builder().id("cam-3/video/1").parent(camera)
                    .streamType(DataSourceTypeEnum.VIDEO).build());
            tx.commit();
        }
        Range<DateTime> range = Range.closed(START, START.plusMinutes(1));

        // Asked of the own recorder, not over HTTPS of this server's own address, and asked too
        // when no storage is named.
        assertEquals(1, manager.getClipJpegImageData("own", ownSource, "primary", range, Optional.empty(), Optional.empty())
                .size());
        assertEquals(1, manager.getGaps(Optional.empty(), ownSource, range).size());
        manager.createLockedBookmark(BookmarkInfo.builder().id("lock-1").lock(true).dataSource(ownSource).time(START)
                .startTime(START).endTime(START.plusSeconds(30)).build());

        BookmarkInfo locked;
        try (Resource r = dataStore.beginReadOnlyBlock()) {
            locked = dataStore.getById(BookmarkInfo.class, "lock-1").get();
            assertTrue(locked.getDataStorageBookmarks().stream().anyMatch(
                    lock -> lock.getDataStorage().getId().equals("own") && lock.getDataStorageSpecificId().equals("lock-1")));
        }

        // Removed with its storage rows.
        manager.deleteLockedBookmark(locked);
        assertTrue(dataStore.getById(BookmarkInfo.class, "lock-1").isEmpty());
    }

    @Test
    void readingARecorderDescriptionLeavesTheClientUsable() throws Exception {
        byte[] ddf = ("<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device><UDN>rec-2</UDN>"
                + "<friendlyName>Storage</friendlyName><deviceType>urn:schemas-meldavik-com:device:VxStorage:1"
                + "</deviceType></device></root>").getBytes(StandardCharsets.UTF_8);
        HttpServer recorder = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        recorder.createContext("/ddf", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/xml");
            exchange.sendResponseHeaders(200, ddf.length);
            exchange.getResponseBody().write(ddf);
            exchange.close();
        });
        recorder.start();
        // The recorder manager's client: one connection pool for all its requests.
        Client client = new HttpClientBuilder().withSslSupport().withXmlSupport(new JacksonXmlModule()).build();
        try {
            URI uri = URI.create("http://127.0.0.1:" + recorder.getAddress().getPort() + "/ddf");
            assertEquals("Storage", RecorderManagerUtil.getDeviceDescription(uri, 5, 5, TimeUnit.SECONDS, client)
                    .getDevice().getFriendlyName());
            // What the read left behind is collected, as it is in a running server.
            for (int i = 0; i < 3; i++) {
                System.gc();
                System.runFinalization();
                Thread.sleep(100);
            }
            assertEquals(200, client.target(uri).request().get().getStatus());
        } finally {
            client.close();
            recorder.stop(0);
        }
    }
}
