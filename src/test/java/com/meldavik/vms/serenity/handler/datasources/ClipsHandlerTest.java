package com.meldavik.vms.serenity.handler.datasources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.recorder.api.Recorder;
import com.meldavik.vms.recorder.api.RecorderException;
import com.meldavik.vms.recorder.api.types.RecorderClip;
import com.meldavik.vms.resource.management.ResourceManagerImpl;
import com.meldavik.vms.serenity.handler.common.DateTimeParam;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.handler.paging.PagingHandler;
import com.meldavik.vms.serenity.types.Clip;
import com.meldavik.vms.serenity.types.Clips;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.DataStorageTypeEnum;
import com.meldavik.vms.serenity.types.RecordFramerateEnum;
import com.meldavik.vms.serenity.types.RecordType;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.util.collections.PagedCollection;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.io.FileAccessParameters;
import com.meldavik.vms.util.io.FileAccessUtil;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.util.smb.LocalOrRemoteFile;
import com.meldavik.vms.vxs.db.types.DataSourceAssociationInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.FileInfo;
import com.meldavik.vms.vxs.db.types.MediaSourceEnum;
import com.meldavik.vms.vxs.db.types.PropertyInfo;
import com.meldavik.vms.vxs.db.types.SegmentInfo;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.UriInfo;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Recorded clips listed through the clips handler from what the local recorder reports.
 */
class ClipsHandlerTest {

    @TempDir
    static Path config;
    static JpaDataStoreImpl dataStore;
    static ClipsHandler handler = new ClipsHandler();
    static UriInfo uri = (UriInfo) Proxy.newProxyInstance(UriInfo.class.getClassLoader(), new Class<?>[] {UriInfo.class},
            (proxy, method, args) -> method.getName().equals("getQueryParameters") ? new MultivaluedHashMap<String, String>()
                    : method.getName().equals("getRequestUri") ? URI.create("http://10.1.2.3/system/clips") : null);
    static DateTime start = new DateTime(2026, 3, 1, 8, 0);

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"clips\"}");
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(new HsqlSchemaProvider());
        provider.start();
        dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dataStore.insert(DataStorageInfo.builder().id("local").local(true).type(DataStorageTypeEnum.VXS).build());
            DeviceInfo camera = dataStore.insert(DeviceInfo.builder().id("cam-1").ip(new Ip("10.0.0.5")).deleted(false).build());
            dataStore.insert(DataSourceInfo.builder().id("cam-1/video/1").parent(camera).streamType(DataSourceTypeEnum.VIDEO).build());
            tx.commit();
        }
        // One clip recorded here on motion, one copied from the camera's own storage.
        List<RecorderClip> recorded = List.of(
                RecorderClip.builder().startTime(start).endTime(start.plusMinutes(5)).recordType(RecordType.MOTION)
                        .recordedFramerate(RecordFramerateEnum.NORMAL).mimeType("video/h264")
                        .dataEncoding(MediaSourceEnum.PRIMARY).build(),
                RecorderClip.builder().startTime(start.plusHours(1)).endTime(start.plusHours(2)).recordType(RecordType.TIMED)
                        .recordedFramerate(RecordFramerateEnum.NORMAL).mimeType("video/h264")
                        .dataEncoding(MediaSourceEnum.EDGE).build());
        Recorder recorder = (Recorder) Proxy.newProxyInstance(Recorder.class.getClassLoader(), new Class<?>[] {Recorder.class},
                (proxy, method, args) -> {
                    if (!"cam-1/video/1".equals(args[0])) {
                        throw new RecorderException("Not recorded here: " + args[0]);
                    }
                    return method.getName().equals("getClips") ? PagedCollection.wrap(recorded) : null;
                });
        ResourceManagerImpl resources = new ResourceManagerImpl();
        resources.start();
        handler.bindDataStore(dataStore);
        handler.injectRecorder(recorder);
        handler.bindResourceManager(resources);
        handler.bindPagingHandler(new PagingHandler());
        handler.bindAuthorization((Authorization) Proxy.newProxyInstance(Authorization.class.getClassLoader(),
                new Class<?>[] {Authorization.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE
                        : method.getReturnType() == java.util.Optional.class ? java.util.Optional.empty() : null));
        handler.start();
        RequestContext.getContext().setUriInfo(uri);
    }

    @AfterAll
    static void stop() {
        RequestContext.clearContext();
        dataStore.stop();
    }

    @Test
    void clipsOfADataSourceNameTheStorageTheyCameFrom() {
        Clips clips = (Clips) handler.getClips(uri, null, null, "cam-1/video/1", null, null, null, null, null);

        assertEquals(List.of(RecordType.MOTION, RecordType.TIMED),
                clips.getClips().stream().map(Clip::getEvent).collect(Collectors.toList()));
        Clip local = clips.getClips().get(0);
        assertEquals("cam-1/video/1", local.getDataSourceId());
        assertEquals(java.util.Optional.of("local"), local.getDataStorageId());
        assertEquals(java.util.Optional.of("local"), local.getSourceDataStorageId());
        // The playback address is on the host the client reached.
        assertTrue(local.getDataInterfaces().get().get(0).getEndpoint()
                .startsWith("rtsp://10.1.2.3:5544/control/cam-1%2Fvideo%2F1/playback?"));
        // A clip from the camera's storage names the camera's edge storage as its source.
        assertEquals(java.util.Optional.of("Edge@cam-1"), clips.getClips().get(1).getSourceDataStorageId());

        // Without a data source every data source of a present device is listed.
        assertEquals(2, ((Clips) handler.getClips(uri, null, null, null, null, null, null, null, null)).getClips().size());
    }

    @Test
    void relFromAnAudioSourceToItsLinkedVideoReadsLinked() throws Exception {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DataSourceInfo video = dataStore.getById(DataSourceInfo.class, "cam-1/video/1").get();
            DataSourceInfo audio = dataStore.insert(DataSourceInfo.builder().id("cam-1/audio/1").parent(video.getParent())
                    .streamType(DataSourceTypeEnum.AUDIO).build());
            dataStore.insert(DataSourceAssociationInfo.builder().video(video).target(audio).build());
            tx.commit();
        }
        DataSourceRelsHandler rels = new DataSourceRelsHandler();
        rels.setDataStore(dataStore);
        rels.bindAuthorization((Authorization) Proxy.newProxyInstance(Authorization.class.getClassLoader(),
                new Class<?>[] {Authorization.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE : null));

        // The audio source's video-rels listing links to /rel/{audio}/{video}.
        assertTrue(rels.getResourceRel("cam-1/audio/1", "cam-1/video/1").isLinked());
    }

    /**
     * Needs the SMB share of VMS_TEST_SMB_SHARE (user VMS_TEST_SMB_USER, password VMS_TEST_SMB_PASSWORD).
     */
    @Test
    void deletedVideoIsRemovedFromItsSmbVolume() throws Exception {
        String share = System.getenv("VMS_TEST_SMB_SHARE");
        assumeTrue(share != null, "VMS_TEST_SMB_SHARE not set");
        String dir = share + "\\vms-test-" + UUID.randomUUID();
        String user = System.getenv("VMS_TEST_SMB_USER");
        String password = System.getenv("VMS_TEST_SMB_PASSWORD");
        FileAccessParameters params = FileAccessParameters.builder().path(dir).username(user).password(password).timeout(10).build();
        try (LocalOrRemoteFile volumeDir = FileAccessUtil.probeAccess(params).getReference();
                LocalOrRemoteFile clip = volumeDir.newRelativeInstance("1.all");
                OutputStream out = clip.getOutputStream(false)) {
            out.write(1);
        }
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DataStorageInfo local = dataStore.getById(DataStorageInfo.class, "local").get();
            VolumeInfo volume = dataStore.insert(VolumeInfo.builder().id("smb").path(dir).username(user)
                    .password(CryptoUtil.encryptString(password)).dataStorage(local).build());
            SegmentInfo segment = dataStore.insert(SegmentInfo.builder().dataSource(dataStore.getById(DataSourceInfo.class,
                    "cam-1/video/1").get()).codecType("video/h264").trackId(1).startTime(start).mediaSource(MediaSourceEnum.PRIMARY).build());
            dataStore.insert(FileInfo.builder().fileName(dir + "\\1.all").startTime(start).endTime(start.plusMinutes(1))
                    .open(false).indexedFramesOnly(false).pFramesOnly(false).segment(segment).volume(volume).recorder(local).build());
            dataStore.insert(new PropertyInfo("DELETE_ENABLED", "true"));
            tx.commit();
        }
        DeleteVideoHandler deleter = new DeleteVideoHandler();
        deleter.bindDataStore(dataStore);
        deleter.bindEventReporting((EventReporting) Proxy.newProxyInstance(EventReporting.class.getClassLoader(),
                new Class<?>[] {EventReporting.class}, (proxy, method, args) -> null));
        deleter.bindAuth((Authorization) Proxy.newProxyInstance(Authorization.class.getClassLoader(),
                new Class<?>[] {Authorization.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE : null));

        deleter.deleteClip("cam-1/video/1", new DateTimeParam(start.plusMinutes(1).toString()), new DateTimeParam(start.toString()));

        try (LocalOrRemoteFile volumeDir = FileAccessUtil.probeAccess(params).getReference()) {
            assertEquals(List.of(), volumeDir.list());
            volumeDir.delete();
        }
    }
}
