package com.meldavik.vms.vxs.db.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.serenity.types.DataStorageTypeEnum;
import com.meldavik.vms.serenity.types.ScheduleActionEnum;
import com.meldavik.vms.serenity.types.StreamSourceEnum;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.server.common.upgrade.AddDefaultSchedule;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The recording settings the recorder reads from the embedded database: the schedules its scheduled
 * recording manager runs, and the pruning thresholds and stream sources its garbage collector and
 * frame store recorder select by.
 */
class RecordingSettingsStoreTest {

    @TempDir
    static Path config;
    static JpaDataStoreImpl dataStore;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"recordingsettings\"}");
        System.setProperty("hibernate.hbm2ddl.auto", "validate");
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

    private static ProductInformation product(ProductInformation.ProductType type) {
        return new ProductInformation() {
            public String getModelName() { return "model"; }
            public String getName() { return "name"; }
            public ProductInformation.ProductType getProductType() { return type; }
            public String getVersion() { return "1"; }
            public String getDeviceId() { return "device"; }
        };
    }

    @Test
    void theDefaultScheduleIsALocalAllDayRecordingWithAnEventThatCanEndIt() throws Exception {
        new AddDefaultSchedule().runTask(product(ProductInformation.ProductType.VXPRO), dataStore);

        ScheduleInfo schedule = dataStore.getById(ScheduleInfo.class, "24-7").get();
        // No recorder device: a schedule of this recorder's own, not one kept for a monitored one.
        assertFalse(schedule.getRecorderDevice().isPresent());
        ScheduleTriggerInfo trigger = dataStore.getById(ScheduleTriggerInfo.class, "24-7-trigger").get();
        assertEquals(ScheduleActionEnum.RECORD, trigger.getAction());
        assertEquals(Optional.empty(), trigger.getEventInactive());

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dataStore.getById(ScheduleTriggerInfo.class, "24-7-trigger").get().setEvent("alarm").setEventInactive("alarm_inactive");
            tx.commit();
        }
        assertEquals(Optional.of("alarm_inactive"),
                dataStore.readOne(ScheduleTriggerInfo.class, ScheduleTriggerInfo.Field.ACTIVE_EVENT.isEqualTo("alarm")).get().getEventInactive());
    }

    @Test
    void recordersWithAPruningThresholdAreTheOnesTheCollectorPrunes() throws Exception {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dataStore.insert(DataStorageInfo.builder().id("pruned").local(true).type(DataStorageTypeEnum.VXS)
                    .pruningThreshold(48).videoStreamSource2(StreamSourceEnum.SECONDARY).build());
            dataStore.insert(DataStorageInfo.builder().id("kept").local(false).type(DataStorageTypeEnum.VXS).build());
            tx.commit();
        }

        List<String> pruned = dataStore.readAll(DataStorageInfo.class, DataStorageInfo.Field.PRUNING_THRESHOLD.greaterThan(0))
                .stream().map(DataStorageInfo::getId).collect(Collectors.toList());
        assertEquals(List.of("pruned"), pruned);
        assertEquals(Optional.of(StreamSourceEnum.SECONDARY), dataStore.getById(DataStorageInfo.class, "pruned").get().getVideoStreamSource2());
        assertEquals(Optional.empty(), dataStore.getById(DataStorageInfo.class, "kept").get().getVideoStreamSource2());
    }
}
