package com.meldavik.vms.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.stargate.media.pipeline.util.SharedBandwidthPool;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.recorder.api.Volume;
import com.meldavik.vms.recorder.api.VolumeManager;
import com.meldavik.vms.recorder.api.VolumeSnapshot;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.DataStorageTypeEnum;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.vxs.db.types.BookmarkInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.FileInfo;
import com.meldavik.vms.vxs.db.types.MediaSourceEnum;
import com.meldavik.vms.vxs.db.types.MetaFileInfo;
import com.meldavik.vms.vxs.db.types.SegmentInfo;
import com.meldavik.vms.vxs.db.types.VolumeGroupInfo;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A collection cycle of a volume group on the embedded database: the oldest closed files
 * go first, from the volume and from the database together with their meta files; newer and open
 * files stay.
 */
class VolumeGroupGarbageCollectorTest {

    @TempDir
    static Path config;
    @TempDir
    static Path volumeDir;
    static JpaDataStoreImpl dataStore;
    static DateTime t0 = new DateTime(2026, 3, 1, 8, 0);

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"gc\"}");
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

    @Test
    void oldestClosedFilesAreCollectedWithTheirMetaFiles() throws Exception {
        VolumeGroupInfo group;
        VolumeInfo volume;
        List<String> names = new ArrayList<>();
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DataStorageInfo local = dataStore.insert(DataStorageInfo.builder().id("local").local(true)
                    .type(DataStorageTypeEnum.VXS).build());
            DeviceInfo camera = dataStore.insert(DeviceInfo.builder().id("cam-1").ip(new Ip("10.0.0.5")).deleted(false).build());
            DataSourceInfo video = dataStore.insert(DataSourceInfo.builder().id("cam-1/video/1").parent(camera)
                    .streamType(DataSourceTypeEnum.VIDEO).build());
            volume = dataStore.insert(VolumeInfo.builder().id("vol-1").path(volumeDir.toString()).dataStorage(local).build());
            group = dataStore.insert(VolumeGroupInfo.builder().id("group-1").name("recording").addVolumes(volume).build());
            SegmentInfo segment = dataStore.insert(SegmentInfo.builder().dataSource(video).codecType("video/h264")
                    .trackId(1).startTime(t0).mediaSource(MediaSourceEnum.PRIMARY).build());
            // Three closed files, the oldest first, and one still being written.
            for (int i = 0; i < 4; i++) {
                Path file = Files.writeString(volumeDir.resolve(i + ".all"), "frames " + i);
                names.add(file.toString());
                FileInfo info = dataStore.insert(FileInfo.builder().fileName(file.toString()).startTime(t0.plusMinutes(i))
                        .endTime(i < 3 ? t0.plusMinutes(i + 1) : null).open(i == 3).indexedFramesOnly(false)
                        .pFramesOnly(false).segment(segment).volume(volume).recorder(local).build());
                dataStore.insert(MetaFileInfo.builder().file(info).segment(segment).startTime(t0.plusMinutes(i)).build());
            }
            tx.commit();
        }

        VolumeInfo volumeInfo = volume;
        VolumeSnapshot snapshot = proxy(VolumeSnapshot.class, name -> name.equals("isAvailable") ? Boolean.TRUE
                : name.equals("getVolumeInfo") ? volumeInfo : null);
        Volume groupVolume = proxy(Volume.class, name -> name.equals("getSnapshot") ? snapshot : null);
        VolumeManager volumeManager = proxy(VolumeManager.class,
                name -> name.equals("getArchiveVolume") ? Optional.empty() : null);
        ExecutorService executor = Executors.newFixedThreadPool(2);
        try {
            VolumeGroupGarbageCollector collector = new VolumeGroupGarbageCollector(group,
                    GcConfig.builder().filesToDeletePerCycle(2).build(), dataStore, volumeManager,
                    () -> new SharedBandwidthPool(100_000_000L, 10_000_000L), executor);
            collector.refresh(group, List.of(groupVolume));
            collector.forceCollectionCycle();
            collector.runTask();
        } finally {
            executor.shutdownNow();
        }

        assertFalse(Files.exists(Path.of(names.get(0))));
        assertFalse(Files.exists(Path.of(names.get(1))));
        assertTrue(Files.exists(Path.of(names.get(2))));
        assertTrue(Files.exists(Path.of(names.get(3))));
        assertEquals(names.subList(2, 4), dataStore.readAll(FileInfo.class).stream().map(FileInfo::getFileName)
                .sorted().collect(Collectors.toList()));
        assertEquals(2, dataStore.readAll(MetaFileInfo.class).size());
    }

    @Test
    void fileLockedBetweenCyclesIsKept() throws Exception {
        Path dir = Files.createDirectories(volumeDir.resolve("locked"));
        VolumeGroupInfo group;
        VolumeInfo volume;
        DataSourceInfo video;
        List<FileInfo> files = new ArrayList<>();
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DataStorageInfo storage = dataStore.insert(DataStorageInfo.builder().id("storage-2").local(false)
                    .type(DataStorageTypeEnum.VXS).build());
            DeviceInfo camera = dataStore.insert(DeviceInfo.builder().id("cam-2").ip(new Ip("10.0.0.6")).deleted(false).build());
            video = dataStore.insert(DataSourceInfo.builder().id("cam-2/video/1").parent(camera)
                    .streamType(DataSourceTypeEnum.VIDEO).build());
            volume = dataStore.insert(VolumeInfo.builder().id("vol-2").path(dir.toString()).dataStorage(storage).build());
            group = dataStore.insert(VolumeGroupInfo.builder().id("group-2").name("locked").addVolumes(volume).build());
            SegmentInfo segment = dataStore.insert(SegmentInfo.builder().dataSource(video).codecType("video/h264")
                    .trackId(1).startTime(t0).mediaSource(MediaSourceEnum.PRIMARY).build());
            for (int i = 0; i < 6; i++) {
                Path file = Files.writeString(dir.resolve(i + ".all"), "frames " + i);
                files.add(dataStore.insert(FileInfo.builder().fileName(file.toString()).startTime(t0.plusMinutes(i))
                        .endTime(t0.plusMinutes(i + 1)).open(false).indexedFramesOnly(false)
                        .pFramesOnly(false).segment(segment).volume(volume).recorder(storage).build()));
            }
            tx.commit();
        }

        VolumeInfo volumeInfo = volume;
        VolumeSnapshot snapshot = proxy(VolumeSnapshot.class, name -> name.equals("isAvailable") ? Boolean.TRUE
                : name.equals("getVolumeInfo") ? volumeInfo : null);
        Volume groupVolume = proxy(Volume.class, name -> name.equals("getSnapshot") ? snapshot : null);
        VolumeManager volumeManager = proxy(VolumeManager.class,
                name -> name.equals("getArchiveVolume") ? Optional.empty() : null);
        ExecutorService executor = Executors.newFixedThreadPool(2);
        BookmarkInfo lock = null;
        try {
            VolumeGroupGarbageCollector collector = new VolumeGroupGarbageCollector(group,
                    GcConfig.builder().filesToDeletePerCycle(2).build(), dataStore, volumeManager,
                    () -> new SharedBandwidthPool(100_000_000L, 10_000_000L), executor);
            collector.refresh(group, List.of(groupVolume));
            collector.forceCollectionCycle();
            collector.runTask();
            // The next oldest file is locked by a bookmark before the next cycle.
            try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                lock = dataStore.insert(BookmarkInfo.builder().id("lock-gc").lock(true).dataSource(video).time(t0)
                        .startTime(t0).endTime(t0.plusMinutes(6)).addFiles(files.get(2)).build());
                tx.commit();
            }
            collector.forceCollectionCycle();
            collector.runTask();

            assertTrue(Files.exists(Path.of(files.get(2).getFileName())));
            assertFalse(Files.exists(Path.of(files.get(3).getFileName())));
        } finally {
            executor.shutdownNow();
            // The other case counts every file row, so this one leaves none behind.
            try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                if (lock != null) {
                    dataStore.remove(lock);
                }
                for (FileInfo file : dataStore.readAll(FileInfo.class, FileInfo.Field.VOLUME.isEqualTo(volumeInfo))) {
                    dataStore.remove(file);
                }
                tx.commit();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.util.function.Function<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object answer = answers.apply(method.getName());
            return answer == null && method.getReturnType() == boolean.class ? Boolean.FALSE : answer;
        });
    }
}
