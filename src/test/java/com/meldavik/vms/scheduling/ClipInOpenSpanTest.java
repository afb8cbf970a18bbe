package com.meldavik.vms.scheduling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.util.concurrent.MoreExecutors;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.framestore.recording.FilesProxy;
import com.meldavik.vms.recorder.api.Volume;
import com.meldavik.vms.recorder.api.VolumeManager;
import com.meldavik.vms.recorder.api.VolumeSnapshot;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.DataStorageTypeEnum;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.vxs.db.types.ClipInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.FileInfo;
import com.meldavik.vms.vxs.db.types.MediaSourceEnum;
import com.meldavik.vms.vxs.db.types.SegmentInfo;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Optional;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Clips on a source whose recorder goes on writing the same file and span: an alarm clip's end, handled in
 * the event handler's transaction, leaves the rows of the files still being written open; a clip whose frames go on in
 * the open span makes the segment open-ended again until its own end.
 */
class ClipInOpenSpanTest {

    private static final DateTime T0 = new DateTime(2026, 3, 1, 8, 0);

    @TempDir
    Path dir;

    private JpaDataStoreImpl dataStore;
    private DataSourceInfo video;
    private FilesProxy files;
    private SchedulingDao dao;
    private DataStorageInfo local;
    private VolumeInfo volume;

    private void start(String databaseName) throws Exception {
        System.setProperty("config.rw", dir.toString());
        Files.writeString(dir.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"),
                "{\"databaseName\":\"" + databaseName + "\"}");
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(new HsqlSchemaProvider());
        provider.start();
        dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
        SegmentInfo segment;
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            local = dataStore.insert(DataStorageInfo.builder().id("local").local(true).type(DataStorageTypeEnum.VXS).build());
            DeviceInfo camera = dataStore.insert(DeviceInfo.builder().id("cam-1").ip(new Ip("10.0.0.5")).deleted(false).build());
            video = dataStore.insert(DataSourceInfo.builder().id("cam-1:video").parent(camera)
                    .streamType(DataSourceTypeEnum.VIDEO).build());
            volume = dataStore.insert(VolumeInfo.builder().id("vol-1").path(dir.toString()).dataStorage(local).build());
            segment = dataStore.insert(SegmentInfo.builder().dataSource(video).codecType("video/h264").trackId(1)
                    .startTime(T0).mediaSource(MediaSourceEnum.PRIMARY).build());
            tx.commit();
        }
        Volume onlyVolume = answering(Volume.class, answering(VolumeSnapshot.class, dir, volume));
        files = new FilesProxy(dataStore, answering(VolumeManager.class, Optional.of(onlyVolume)), segment, local,
                Paths.get("cam-1"), MoreExecutors.newDirectExecutorService());
        files.configure(false, false);
        dao = new SchedulingDao(dataStore, null, null, null);
    }

    @AfterEach
    void stop() {
        dataStore.stop();
    }

    @Test
    void aClipEndedInsideATransactionLeavesTheFileBeingWrittenOpen() throws Exception {
        start("clipendtx");
        ClipInfo alarm = dao.createClip(ClipInfo.builder().dataSource(video).eventType("alarm").startTime(T0).open(true).build());
        files.openFile(T0, "all").close();
        files.openMetaFile(T0);
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dao.endClip(alarm, T0.plusSeconds(10));
            tx.commit();
        }

        FileInfo file = dataStore.readAll(FileInfo.class).get(0);
        assertTrue(file.getEndTime().isEmpty());
        assertTrue(file.isOpen());
    }

    @Test
    void aClipWhoseFramesGoOnInTheOpenSpanReopensTheSegmentUntilItEnds() throws Exception {
        start("clipinspan");
        ClipInfo first = dao.createClip(ClipInfo.builder().dataSource(video).eventType("manual").startTime(T0).open(true).build());
        files.openFile(T0, "all").close();
        files.openMetaFile(T0);
        dao.endClip(first, T0.plusSeconds(10));
        // Its pre-record reaches back before the first clip's end: no new span is opened.
        ClipInfo second = dao.createClip(ClipInfo.builder().dataSource(video).eventType("manual")
                .startTime(T0.plusSeconds(5)).open(true).build());

        assertTrue(dataStore.readAll(SegmentInfo.class).get(0).getEndTime().isEmpty());
        dao.endClip(second, T0.plusSeconds(30));
        assertEquals(T0.plusSeconds(30).getMillis(), dataStore.readAll(SegmentInfo.class).get(0).getEndTime().get().getMillis());
    }

    @Test
    void aClipReopensOnlyTheSegmentsWithAFileBeingWritten() throws Exception {
        start("cliponeopen");
        files.openFile(T0, "all").close();
        SegmentInfo ended = dataStore.insertAndCommit(SegmentInfo.builder().dataSource(video).codecType("video/h264")
                .trackId(1).startTime(T0.minusHours(1)).endTime(T0.minusMinutes(30)).mediaSource(MediaSourceEnum.PRIMARY).build());
        dataStore.insertAndCommit(FileInfo.builder().fileName("old").segment(ended).volume(volume).recorder(local)
                .startTime(T0.minusHours(1)).endTime(T0.minusMinutes(30)).build());
        dao.createClip(ClipInfo.builder().dataSource(video).eventType("manual").startTime(T0).open(true).build());

        assertTrue(dataStore.readOne(SegmentInfo.class, SegmentInfo.Field.SEGMENT_ID.isEqualTo(ended.getSegmentId().get()))
                .get().getEndTime().isPresent());
    }

    @SuppressWarnings("unchecked")
    private static <T> T answering(Class<T> type, Object... answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, method, args) ->
                Arrays.stream(answers).filter(method.getReturnType()::isInstance).findFirst().orElse(null));
    }
}
