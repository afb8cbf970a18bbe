package com.meldavik.vms.imports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.camera.driver.api.DataSourceType;
import com.meldavik.camera.driver.api.EdgeStorage;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.driver.management.MediaDataManagerImpl;
import com.meldavik.vms.recorder.api.ClipImportResult;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.DataStorageTypeEnum;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Edge clip import: ClipsImportImpl asks the camera's edge storage, through the
 * MediaDataManager, for a replay of the requested range.
 */
class ClipsImportImplTest {
    @TempDir
    static Path config;
    static JpaDataStoreImpl dataStore;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"clipsimport\"}");
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(new HsqlSchemaProvider());
        provider.start();
        dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dataStore.insert(DataStorageInfo.builder().id("local").local(true).type(DataStorageTypeEnum.VXS).build());
            tx.commit();
        }
    }

    @AfterAll
    static void stop() {
        dataStore.stop();
    }

    @Test
    void edgeImportAsksTheStorageForTheRangeAndReportsAnEmptyStorageAsReached() throws Exception {
        List<Object[]> asked = new ArrayList<>();
        EdgeStorage edge = (EdgeStorage) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {EdgeStorage.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getReplayControl") && args.length == 4) {
                        asked.add(args);
                        return Optional.empty();
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
        ClipsImportImpl importer = new ClipsImportImpl(new MediaDataManagerImpl(null, null, null), null, dataStore, null, null);
        DateTime start = new DateTime(2026, 1, 1, 10, 0);
        DateTime end = start.plusMinutes(5);

        ClipImportResult result = importer.addClip(edge,
                DataSourceInfo.builder().id("cam1-audio").parent(DeviceInfo.builder().id("cam1").ip(new Ip("10.0.0.5")).build()).streamType(DataSourceTypeEnum.AUDIO).build(), start, end);

        assertEquals(1, asked.size());
        assertEquals(Arrays.asList("cam1-audio", DataSourceType.AUDIO, start, Optional.of(end)), Arrays.asList(asked.get(0)));
        assertTrue(result.isSuccessfulCommunication());
        assertTrue(result.getSegmentList().isEmpty());
    }
}
