package com.meldavik.vms.framestore.recovery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.framestore.common.FileMediaDescriptor;
import com.meldavik.vms.framestore.common.FramestoreFileWriter;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.DataStorageTypeEnum;
import com.meldavik.vms.serenity.types.FileRecoveryStatusEnum;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.util.io.FileAccessFactory;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;
import com.meldavik.vms.vxs.db.types.ClipInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.FileInfo;
import com.meldavik.vms.vxs.db.types.MediaSourceEnum;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Archive recovery on the embedded database: a recording file on a volume whose records
 * are gone gets its file row, a segment and a clip back, timed from the frames it holds.
 */
class FileRecovererImplTest {

    private static final long T0 = new DateTime(2026, 3, 1, 8, 0).getMillis();

    @TempDir
    static Path config;
    @TempDir
    static Path volumeDir;
    static JpaDataStoreImpl dataStore;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"recovery\"}");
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
    void anOrphanedRecordingGetsItsRecordsBack() throws Exception {
        VolumeInfo volume;
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DataStorageInfo local = dataStore.insert(DataStorageInfo.builder().id("local").local(true)
                    .type(DataStorageTypeEnum.VXS).build());
            DeviceInfo camera = dataStore.insert(DeviceInfo.builder().id("cam-1").ip(new Ip("10.0.0.5")).deleted(false).build());
            dataStore.insert(DataSourceInfo.builder().id("cam-1/video/1").parent(camera).streamType(DataSourceTypeEnum.VIDEO)
                    .build());
            volume = dataStore.insert(VolumeInfo.builder().id("vol-1").path(volumeDir.toString()).dataStorage(local).build());
            tx.commit();
        }
        // A file as the recorder writes it: its media descriptor first, then the frames.
        Path file = Files.createDirectories(volumeDir.resolve("cam-1/1/2026-03-01T8AM")).resolve("1.all.1");
        byte[] descriptor = ObjectMapperFactory.createDefaultMapper().writeValueAsBytes(FileMediaDescriptor.builder()
                .deviceId("cam-1").driverType("42b0fb4f-9e34-4cbb-be5a-bbf417deb3f3").deviceHost(new Host("10.0.0.5"))
                .dataSourceId("cam-1/video/1").track(1).codecType("video/h264").mediaSource(MediaSourceEnum.PRIMARY)
                .indexedFramesOnly(false).pFramesOnly(false).build());
        try (FramestoreFileWriter writer = new FramestoreFileWriter(FileAccessFactory.create(file), 1 << 20, 100)) {
            writer.append(Unpooled.wrappedBuffer(descriptor), T0, 2);
            for (int i = 0; i < 25; i++) {
                writer.append(Unpooled.copiedBuffer("frame " + i, StandardCharsets.UTF_8), T0 + i * 40L, i == 0 ? 1 : 0);
            }
        }

        FileRecovererImpl recoverer = new FileRecovererImpl(dataStore);
        recoverer.recoverOrphanedFiles(Optional.empty(), Optional.empty(), Optional.of(volume));

        assertEquals(Optional.of(FileRecoveryStatusEnum.SUCCESS), recoverer.getStatus().getStatus());
        assertEquals(Optional.of(1), recoverer.getStatus().getFilesRecovered());
        FileInfo recovered = dataStore.readOne(FileInfo.class, FileInfo.Field.FILENAME.isEqualTo(file.toString())).get();
        assertEquals(T0, recovered.getStartTime().getMillis());
        assertEquals(T0 + 24 * 40L, recovered.getEndTime().get().getMillis());
        ClipInfo clip = dataStore.readOne(ClipInfo.class).get();
        assertEquals(T0, clip.getStartTime().getMillis());
        assertEquals(T0 + 24 * 40L, clip.getEndTime().get().getMillis());
    }
}
