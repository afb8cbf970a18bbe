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
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A second manual recording on a source whose recorder goes on writing the same file: its new recorded span
 * makes the segment that the first clip's end ended open-ended again, so it is listed and played while it runs, and its
 * own end ends the segment again.
 */
class SecondClipSegmentTest {

    @TempDir
    Path dir;

    @Test
    void aNewSpanInTheOpenFileReopensTheSegmentUntilItsClipEnds() throws Exception {
        System.setProperty("config.rw", dir.toString());
        Files.writeString(dir.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"secondclip\"}");
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(new HsqlSchemaProvider());
        provider.start();
        JpaDataStoreImpl dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
        DateTime t0 = new DateTime(2026, 3, 1, 8, 0);
        DataStorageInfo local;
        DataSourceInfo video;
        VolumeInfo volume;
        SegmentInfo segment;
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            local = dataStore.insert(DataStorageInfo.builder().id("local").local(true).type(DataStorageTypeEnum.VXS).build());
            DeviceInfo camera = dataStore.insert(DeviceInfo.builder().id("cam-1").ip(new Ip("10.0.0.5")).deleted(false).build());
            video = dataStore.insert(DataSourceInfo.builder().id("cam-1:video").parent(camera)
                    .streamType(DataSourceTypeEnum.VIDEO).build());
            volume = dataStore.insert(VolumeInfo.builder().id("vol-1").path(dir.toString()).dataStorage(local).build());
            segment = dataStore.insert(SegmentInfo.builder().dataSource(video).codecType("video/h264").trackId(1)
                    .startTime(t0).mediaSource(MediaSourceEnum.PRIMARY).build());
            tx.commit();
        }
        try {
            VolumeSnapshot snapshot = answering(VolumeSnapshot.class, dir, volume);
            Volume onlyVolume = answering(Volume.class, snapshot);
            FilesProxy files = new FilesProxy(dataStore, answering(VolumeManager.class, Optional.of(onlyVolume)), segment,
                    local, Paths.get("cam-1"), MoreExecutors.newDirectExecutorService());
            files.configure(false, false);
            SchedulingDao dao = new SchedulingDao(dataStore, null, null, null);

            ClipInfo first = dao.createClip(ClipInfo.builder().dataSource(video).eventType("manual").startTime(t0).open(true).build());
            files.openFile(t0, "all").close();
            files.openMetaFile(t0);
            files.closeMetaFile(t0.plusSeconds(10));
            dao.endClip(first, t0.plusSeconds(10));
            ClipInfo second = dao.createClip(ClipInfo.builder().dataSource(video).eventType("manual")
                    .startTime(t0.plusSeconds(20)).open(true).build());
            files.openMetaFile(t0.plusSeconds(20));

            assertTrue(dataStore.readAll(SegmentInfo.class, SegmentInfo.Field.DATA_SOURCE.isEqualTo(video)).get(0)
                    .getEndTime().isEmpty());
            dao.endClip(second, t0.plusSeconds(30));
            assertEquals(t0.plusSeconds(30).getMillis(), dataStore.readAll(SegmentInfo.class,
                    SegmentInfo.Field.DATA_SOURCE.isEqualTo(video)).get(0).getEndTime().get().getMillis());
        } finally {
            dataStore.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T answering(Class<T> type, Object... answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, method, args) ->
                Arrays.stream(answers).filter(method.getReturnType()::isInstance).findFirst().orElse(null));
    }
}
