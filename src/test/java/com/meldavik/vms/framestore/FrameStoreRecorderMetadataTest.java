package com.meldavik.vms.framestore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.framestore.common.FramestoreFileWriter;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.DataStorageTypeEnum;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.util.io.FileAccessFactory;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.FileInfo;
import com.meldavik.vms.vxs.db.types.MediaSourceEnum;
import com.meldavik.vms.vxs.db.types.SegmentInfo;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The recorded metadata at a time (metadata snapshots) is the document recorded at or before it, never the
 * descriptor that heads each recording file.
 */
class FrameStoreRecorderMetadataTest {

    @TempDir
    Path dir;

    @Test
    void metadataAtAFilesStartIsItsFirstDocument() throws Exception {
        System.setProperty("config.rw", dir.toString());
        Files.writeString(dir.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"md\"}");
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(new HsqlSchemaProvider());
        provider.start();
        JpaDataStoreImpl dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
        DateTime t0 = new DateTime(2026, 3, 1, 8, 0);
        Path file = dir.resolve("1.all");
        try (FramestoreFileWriter writer = new FramestoreFileWriter(FileAccessFactory.create(file), 1 << 20, 100)) {
            writer.append(Unpooled.copiedBuffer("{\"descriptor\":1}", StandardCharsets.UTF_8), t0.getMillis(), 0x2);
            writer.append(Unpooled.copiedBuffer("<tt:MetadataStream/>", StandardCharsets.UTF_8), t0.getMillis(), 0);
            writer.append(Unpooled.copiedBuffer("<tt:MetadataStream></tt:MetadataStream>", StandardCharsets.UTF_8),
                    t0.getMillis() + 1000, 0);
        }
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DataStorageInfo local = dataStore.insert(DataStorageInfo.builder().id("local").local(true)
                    .type(DataStorageTypeEnum.VXS).build());
            DeviceInfo camera = dataStore.insert(DeviceInfo.builder().id("cam-1").ip(new Ip("10.0.0.5")).deleted(false).build());
            DataSourceInfo metadata = dataStore.insert(DataSourceInfo.builder().id("cam-1:metadata").parent(camera)
                    .streamType(DataSourceTypeEnum.METADATA).build());
            VolumeInfo volume = dataStore.insert(VolumeInfo.builder().id("vol-1").path(dir.toString()).dataStorage(local).build());
            SegmentInfo segment = dataStore.insert(SegmentInfo.builder().dataSource(metadata)
                    .codecType("application/vnd.onvif.metadata").trackId(1).startTime(t0).mediaSource(MediaSourceEnum.PRIMARY).build());
            dataStore.insert(FileInfo.builder().fileName(file.toString()).startTime(t0).open(true).indexedFramesOnly(false)
                    .pFramesOnly(false).segment(segment).volume(volume).recorder(local).build());
            tx.commit();
        }
        try {
            FrameStoreRecorder recorder = new FrameStoreRecorder(null, dataStore, null, null, null);

            assertEquals("<tt:MetadataStream/>", recorder.getMetadata("cam-1:metadata", t0).get().getBufferForRead()
                    .toString(StandardCharsets.UTF_8));
        } finally {
            dataStore.stop();
        }
    }
}
