package com.meldavik.vms.framestore.recording;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.net.MediaType;
import com.google.common.util.concurrent.MoreExecutors;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.framestore.common.FramestoreFileReader;
import com.meldavik.vms.recorder.api.Volume;
import com.meldavik.vms.recorder.api.VolumeManager;
import com.meldavik.vms.recorder.api.VolumeSnapshot;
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

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A recording's frames reach the file writer in one burst when the recorder's delay buffer lets them go:
 * once the next buffer is not kept, the recorded span has ended and its frames can be read from the file, without
 * waiting for the next recording's frames.
 */
class SpanEndFlushTest {

    private static final DateTime T0 = new DateTime(2026, 3, 1, 8, 0);

    @TempDir
    Path dir;

    private JpaDataStoreImpl dataStore;

    @AfterEach
    void stop() {
        if (dataStore != null) {
            dataStore.stop();
        }
    }

    @Test
    void theFramesOfAnEndedSpanCanBeRead() throws Exception {
        System.setProperty("config.rw", dir.toString());
        Files.writeString(dir.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"spanend\"}");
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(new HsqlSchemaProvider());
        provider.start();
        dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
        DataStorageInfo local;
        VolumeInfo volume;
        SegmentInfo segment;
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            local = dataStore.insert(DataStorageInfo.builder().id("local").local(true).type(DataStorageTypeEnum.VXS).build());
            DeviceInfo camera = dataStore.insert(DeviceInfo.builder().id("cam-1").ip(new Ip("10.0.0.5")).deleted(false).build());
            DataSourceInfo video = dataStore.insert(DataSourceInfo.builder().id("cam-1:video").parent(camera)
                    .streamType(DataSourceTypeEnum.VIDEO).build());
            volume = dataStore.insert(VolumeInfo.builder().id("vol-1").path(dir.toString()).dataStorage(local).build());
            segment = dataStore.insert(SegmentInfo.builder().dataSource(video).codecType("video/h264").trackId(1)
                    .startTime(T0).mediaSource(MediaSourceEnum.PRIMARY).build());
            tx.commit();
        }
        Volume onlyVolume = answering(Volume.class, answering(VolumeSnapshot.class, dir, volume));
        FilesProxy files = new FilesProxy(dataStore, answering(VolumeManager.class, Optional.of(onlyVolume)), segment,
                local, Paths.get("cam-1"), MoreExecutors.newDirectExecutorService());
        FileWriterSink sink = new FileWriterSink(1 << 20, 100, files, false, false, Optional::empty);

        for (int i = 0; i <= 5; i++) {
            WrappedBuffer frame = WrappedBuffer.wrap(new byte[100 + i]);
            frame.setTimeReference(T0.plusMillis(40 * i));
            frame.setUserData(i < 5 ? FrameAction.KEEP : FrameAction.TRASH);
            sink.writeBuffer(frame);
        }

        Path file = Paths.get(dataStore.readAll(FileInfo.class).get(0).getFileName());
        try (FramestoreFileReader reader = FramestoreFileReader.open(FileAccessFactory.create(file))) {
            // The descriptor and the five kept frames.
            assertEquals(6, reader.getNumIndexes());
        }
    }

    @Test
    void aTimeJumpStartsANewFileForEveryWriter() {
        // As a video recording routes frames: index writer, exclusive I-frame writer, all-frames writer.
        RoutingSink router = new RoutingSink("cam-1:video", (from, to) -> { }, MediaType.create("video", "h264"));
        List<List<WrappedBuffer>> written = new ArrayList<>();
        boolean[][] criteria = {{true, false}, {true, true}, {true, false}};
        for (boolean[] c : criteria) {
            List<WrappedBuffer> got = new ArrayList<>();
            written.add(got);
            router.getSelectionSource(new RoutingSink.SelectionCriteria() {
                @Override
                public boolean select(WrappedBuffer buf) {
                    return c[0];
                }

                @Override
                public boolean isExclusive() {
                    return c[1];
                }
            }).setLinkOut(collecting(got));
        }

        for (DateTime time : new DateTime[] {T0, T0.plusMillis(40), T0.plusMinutes(1)}) {
            WrappedBuffer frame = WrappedBuffer.wrap(new byte[10]);
            frame.setTimeReference(time);
            frame.setIsCleanPoint(true);
            router.writeBuffer(frame);
        }

        for (List<WrappedBuffer> got : written) {
            assertTrue(got.stream().anyMatch(b -> b.getBufferForRead().equals(RoutingSink.FORCE_NEW_FILE)));
        }
    }

    @Test
    void aBufferWithoutTimeReferenceDoesNotStopTheDelayBuffer() {
        TimeBufferTransform transform = new TimeBufferTransform(10, TimeUnit.SECONDS);
        transform.keepAll();
        List<WrappedBuffer> got = new ArrayList<>();
        transform.setLinkOut(collecting(got));

        transform.writeBuffer(WrappedBuffer.wrap(new byte[10]));
        WrappedBuffer frame = WrappedBuffer.wrap(new byte[10]);
        frame.setTimeReference(T0);
        transform.writeBuffer(frame);

        assertEquals(FrameAction.KEEP, got.get(got.size() - 1).getUserData().get());
    }

    private static Sink collecting(List<WrappedBuffer> got) {
        return new Sink() {
            @Override
            public boolean writeBuffer(WrappedBuffer buf) {
                return got.add(buf);
            }

            @Override
            public void stop() {
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <T> T answering(Class<T> type, Object... answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, method, args) ->
                Arrays.stream(answers).filter(method.getReturnType()::isInstance).findFirst().orElse(null));
    }
}
