package com.meldavik.vms.serenity.handler.datasources.media;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.ImmutableList;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.RtspConfig;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.recorder.api.Recorder;
import com.meldavik.vms.recorder.api.types.RecorderClip;
import com.meldavik.vms.recordermanager.api.RecorderManager;
import com.meldavik.vms.recordermanager.local.LocalRecorderManager;
import com.meldavik.vms.resource.management.ResourceManagerImpl;
import com.meldavik.vms.serenity.handler.common.DateTimeParam;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.types.Clip;
import com.meldavik.vms.serenity.types.Clips;
import com.meldavik.vms.serenity.types.DataInterface;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.DataStorageTypeEnum;
import com.meldavik.vms.serenity.types.RecordFramerateEnum;
import com.meldavik.vms.serenity.types.RecordType;
import com.meldavik.vms.serenity.types.RetentionPriority;
import com.meldavik.vms.serenity.types.StreamProtocolEnum;
import com.meldavik.vms.serenity.util.SerenityVersion;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.util.collections.PagedCollection;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.vxs.adapter.LocalRecordingClipsUriAdapter;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.MediaSourceEnum;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.UriInfo;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Recorded clips of a data source queried by time through the clips handler and the local
 * recorder manager, as VxS answers GET /system/{version}/clips.
 */
class ClipsHandlerTest {

    @TempDir
    static Path config;
    static JpaDataStoreImpl dataStore;
    static ClipsHandler handler;
    static LocalRecorderManager recorderManager;
    static ProductInformation product;
    static Authorization permitAll;
    static List<Optional<DateTime>> asked = new ArrayList<>();
    static List<Boolean> ascending = new ArrayList<>();
    static DateTime start = new DateTime(2026, 3, 1, 8, 0);

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, answers);
    }

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"mediaclips\"}");
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(new HsqlSchemaProvider());
        provider.start();
        dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dataStore.insert(DataStorageInfo.builder().id("local").local(true).type(DataStorageTypeEnum.VXS).build());
            DeviceInfo camera = dataStore.insert(DeviceInfo.builder().id("cam-1").ip(new Ip("10.0.0.5")).deleted(false).build());
            dataStore.insert(DataSourceInfo.builder().id("cam-1/video/1").name("door").parent(camera)
                    .streamType(DataSourceTypeEnum.VIDEO).build());
            tx.commit();
        }
        Recorder recorder = proxy(Recorder.class, (p, method, args) -> {
            asked.add((Optional<DateTime>) args[1]);
            asked.add((Optional<DateTime>) args[2]);
            ascending.add((Boolean) args[3]);
            return PagedCollection.wrap(List.of(RecorderClip.builder().startTime(start).endTime(start.plusMinutes(5))
                    .recordType(RecordType.TIMED).recordedFramerate(RecordFramerateEnum.NORMAL).mimeType("video/h264")
                    .dataEncoding(MediaSourceEnum.PRIMARY).build()));
        });
        product = proxy(ProductInformation.class, (p, method, args) ->
                method.getName().equals("getProductType") ? ProductInformation.ProductType.VXS
                        : method.getName().equals("getDeviceId") ? "vxs" : null);
        ResourceManagerImpl resources = new ResourceManagerImpl();
        resources.start();
        RtspConfig rtsp = proxy(RtspConfig.class, (p, method, args) -> 25554);
        recorderManager = new LocalRecorderManager(null, recorder, null, null, product, dataStore, resources, null, null,
                null, null, null, rtsp, null, Optional.empty(), null);
        recorderManager.start();
        permitAll = proxy(Authorization.class,
                (p, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE : null);
        handler = new ClipsHandler(dataStore, permitAll, product, recorderManager,
                new LocalRecordingClipsUriAdapter(product), null);
        RequestContext.getContext().setVersion(SerenityVersion.V5_0);
        RequestContext.getContext().setUriInfo(proxy(UriInfo.class, (p, method, args) ->
                method.getName().equals("getQueryParameters") ? new MultivaluedHashMap<String, String>()
                        : method.getName().equals("getRequestUri") ? URI.create("http://10.1.2.3/system/5.0/clips") : null));
    }

    @AfterAll
    static void stop() {
        RequestContext.clearContext();
        recorderManager.stop();
        dataStore.stop();
    }

    @Test
    void clipsInATimeRangeComeFromTheLocalRecorder() {
        Clips clips = (Clips) handler.getClips(null, null, "cam-1/video/1", null,
                new DateTimeParam(start.plusHours(1).toString()), new DateTimeParam(start.minusHours(1).toString()), null,
                null);

        assertEquals(List.of(start.minusHours(1).getMillis(), start.plusHours(1).getMillis()),
                asked.stream().map(time -> time.get().getMillis()).collect(Collectors.toList()));
        Clip clip = clips.getClips().get(0);
        assertEquals(start, clip.getStartTime());
        assertEquals(Optional.of("door"), clip.getDataSourceName());
        assertEquals(Optional.of("local"), clip.getDataStorageId());
        // The endpoint adapted to the address the client used replaces the recorder's loopback one.
        assertEquals(List.of("rtsp://10.1.2.3:25554/control/cam-1%2Fvideo%2F1/playback?start_time=" + start.toString()
                .replace(":", "%3A").replace("+", "%2B") + "&media_src=primary"),
                clip.getDataInterfaces().get().get(0).getLinks().values().stream().map(URI::toString)
                        .collect(Collectors.toList()));
    }

    @Test
    void clipsSortedByStartTimeDescendingAreAskedNewestFirst() {
        ascending.clear();
        handler.getClips(null, null, "cam-1/video/1", null, null, null, "start_time-desc", null);
        asked.clear();

        assertEquals(List.of(false), ascending);
    }

    @Test
    void aClipAVxsRecordedKeepsTheEndpointTheVxsGave() {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dataStore.insert(DataStorageInfo.builder().id("vxs-1").local(false).type(DataStorageTypeEnum.VXS).build());
            tx.commit();
        }
        URI vxsEndpoint = URI.create("rtsp://10.9.9.9:8554/control/cam-1%2Fvideo%2F1/playback?media_src=primary");
        Clip vxsClip = Clip.builder().dataSourceId("cam-1/video/1").startTime(start).endTime(start.plusMinutes(5))
                .type("video/h264").event(RecordType.TIMED).priority(RetentionPriority.LOW).dataStorageId("vxs-1")
                .dataInterfaces(ImmutableList.of(DataInterface.builder().multicast(false).protocol(StreamProtocolEnum.RTSP_RTP)
                        .addLinks(DataInterface.Rel.ENDPOINT, vxsEndpoint).build())).build();
        RecorderManager vxsRecorders = proxy(RecorderManager.class, (p, method, args) -> List.of(vxsClip));

        Clips clips = (Clips) new ClipsHandler(dataStore, permitAll, product, vxsRecorders,
                new LocalRecordingClipsUriAdapter(product), null).getClips(null, null, "cam-1/video/1", null, null, null, null, null);

        assertEquals(List.of(vxsEndpoint), List.copyOf(clips.getClips().get(0).getDataInterfaces().get().get(0).getLinks().values()));
    }
}
