package com.meldavik.vms.vxs.adapter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.serenity.types.AckStateEnum;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.ScheduleActionEnum;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.EventInfo;
import com.meldavik.vms.vxs.db.types.ScheduleInfo;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Deleting devices on a recorder: a camera that has recordings stays, marked deleted, while a
 * device without data sources is removed, or only marked deleted while an event names it.
 */
class LocalDeviceDeleterTest {

    @TempDir
    Path config;

    @Test
    void cameraWithDataSourcesIsOnlyMarkedDeleted() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"devicedelete\"}");
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(new HsqlSchemaProvider());
        provider.start();
        JpaDataStoreImpl dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
        try {
            DeviceInfo camera;
            DeviceInfo relayBox;
            try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                camera = dataStore.insert(DeviceInfo.builder().id("cam-1").ip(new Ip("10.0.0.5")).deleted(false).build());
                DataSourceInfo video = dataStore.insert(DataSourceInfo.builder().id("cam-1/video/1").parent(camera)
                        .streamType(DataSourceTypeEnum.VIDEO).build());
                dataStore.insert(ScheduleInfo.builder().id("s1").name("all day").action(ScheduleActionEnum.RECORD)
                        .allDataSources(false).addDataSources(video).build());
                relayBox = dataStore.insert(DeviceInfo.builder().id("io-1").ip(new Ip("10.0.0.6")).deleted(false).build());
                tx.commit();
            }
            ProductInformation vxs = (ProductInformation) Proxy.newProxyInstance(ProductInformation.class.getClassLoader(),
                    new Class<?>[] {ProductInformation.class},
                    (p, m, a) -> m.getName().equals("getProductType") ? ProductInformation.ProductType.VXS : null);
            LocalDeviceDeleter deleter = new LocalDeviceDeleter(dataStore, vxs);

            deleter.delete(camera);
            deleter.delete(relayBox);

            // a camera that never came online, named by its device_offline event
            DeviceInfo unreachable;
            try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                unreachable = dataStore.insert(DeviceInfo.builder().id("cam-2").ip(new Ip("10.0.0.9")).deleted(false).build());
                DateTime now = DateTime.now();
                dataStore.insert(EventInfo.builder().id("e2").ackState(AckStateEnum.NO_ACK_NEEDED).ackTime(now).eventTime(now)
                        .audibleNotify(false).severity(1).situationType("system/device_offline").sourceId("cam-2")
                        .sourceDevice(unreachable).initial(true).lastModified(now).build());
                tx.commit();
            }
            deleter.delete(unreachable);

            try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                assertTrue(dataStore.getById(DeviceInfo.class, "cam-1").get().isDeleted());
                assertTrue(dataStore.getById(DataSourceInfo.class, "cam-1/video/1").isPresent());
                assertTrue(dataStore.getById(ScheduleInfo.class, "s1").get().getDataSources().isEmpty());
                assertFalse(dataStore.getById(DeviceInfo.class, "io-1").isPresent());
                assertTrue(dataStore.getById(DeviceInfo.class, "cam-2").get().isDeleted());
            }
        } finally {
            dataStore.stop();
        }
    }
}
