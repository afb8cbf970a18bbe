package com.meldavik.vms.serenity.handler.datasources;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.net.MediaType;
import com.meldavik.camera.driver.api.DataSource;
import com.meldavik.camera.driver.api.DataSourceType;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.EdgeStorage;
import com.meldavik.camera.driver.api.Recording;
import com.meldavik.camera.driver.api.RecordingQueryOptions;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.serenity.types.Clip;
import com.meldavik.vms.serenity.types.Clips;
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
import java.util.List;
import java.util.Optional;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The clips on a camera's own storage listed through the edge storage handler: asked of
 * the camera's driver for the search range, each named with the camera's edge storage.
 */
class EdgeStorageHandlerTest {

    @TempDir
    static Path config;
    static JpaDataStoreImpl dataStore;
    static EdgeStorageHandler handler = new EdgeStorageHandler();
    static List<RecordingQueryOptions> asked = new ArrayList<>();
    static DateTime start = new DateTime(2026, 3, 1, 8, 0);

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, java.util.function.Function<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            if (type == EdgeStorage.class) {
                asked.add((RecordingQueryOptions) args[0]);
            }
            return answers.apply(method.getName());
        });
    }

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"edgeclips\"}");
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(new HsqlSchemaProvider());
        provider.start();
        dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DataStorageInfo edge = dataStore.insert(DataStorageInfo.builder().id("Edge@cam-1").local(false)
                    .type(DataStorageTypeEnum.EDGE).build());
            DeviceInfo camera = dataStore.insert(DeviceInfo.builder().id("cam-1").ip(new Ip("10.0.0.5")).deleted(false)
                    .dataStorage(edge).build());
            dataStore.insert(DataSourceInfo.builder().id("cam-1/video/1").parent(camera).streamType(DataSourceTypeEnum.VIDEO)
                    .build());
            tx.commit();
        }
        EdgeStorage storage = proxy(EdgeStorage.class, name -> List.of(Recording.builder().startTime(start)
                .endTime(start.plusMinutes(10)).mimeType(MediaType.create("video", "h264")).build()));
        DeviceDriver driver = proxy(DeviceDriver.class, name -> Optional.of(storage));
        DataSource video = proxy(DataSource.class, name -> name.equals("getId") ? "cam-1/video/1/driver" : DataSourceType.VIDEO);
        handler.bindDataStore(dataStore);
        handler.setDriverManager(proxy(DriverManager.class, name -> name.equals("getDriverFromDeviceId")
                ? Optional.of(driver) : List.of(video)));
    }

    @AfterAll
    static void stop() {
        dataStore.stop();
    }

    @Test
    void edgeClipsNameTheCamerasStorage() throws Exception {
        Clips clips = handler.getClips(null, null, null, "cam-1/video/1", null, null, null, null);

        assertEquals("cam-1/video/1/driver", asked.get(0).getSourceId());
        Clip clip = clips.getClips().get(0);
        assertEquals(start.plusMinutes(10), clip.getEndTime());
        assertEquals(Optional.of("Edge@cam-1"), clip.getDataStorageId());
        assertEquals(Optional.of("Edge@cam-1"), clip.getSourceDataStorageId());
    }
}
