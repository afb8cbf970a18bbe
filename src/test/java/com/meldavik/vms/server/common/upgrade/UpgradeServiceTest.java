package com.meldavik.vms.server.common.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.RunOnce;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.serenity.types.Clip;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.DataStorageTypeEnum;
import com.meldavik.vms.serenity.types.RecordType;
import com.meldavik.vms.serenity.types.Resources;
import com.meldavik.vms.serenity.types.RetentionPriority;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.util.osgi.ConfigUtil;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.MetaFileInfo;
import com.meldavik.vms.vxs.db.types.SituationInfo;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import org.joda.time.DateTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * At each start the upgrade tasks run in order; a task to run once runs at the first start
 * only, one to run per start runs each time, and one that fails is tried again at the next start.
 * The situations task adds the member situations where members join.
 */
class UpgradeServiceTest {

    @TempDir
    static Path config;

    static class Task implements RunOnce {
        final String name;
        final HowOften often;
        int runs;
        int failuresLeft;

        Task(String name, HowOften often, int failures) {
            this.name = name;
            this.often = often;
            this.failuresLeft = failures;
        }

        @Override
        public void runTask(ProductInformation productInformation, DataStore dataStore) {
            runs++;
            if (failuresLeft-- > 0) {
                throw new IllegalStateException("not yet");
            }
        }

        @Override
        public String getActionName() {
            return name;
        }

        @Override
        public HowOften howOftenToRun() {
            return often;
        }
    }

    @Test
    void onceTasksRunAtTheFirstStartAndFailedOnesAgain() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"upgrade\"}");
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(new HsqlSchemaProvider());
        provider.start();
        JpaDataStoreImpl dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
        ProductInformation product = (ProductInformation) Proxy.newProxyInstance(ProductInformation.class.getClassLoader(),
                new Class<?>[] {ProductInformation.class},
                (proxy, method, args) -> method.getName().equals("getProductType") ? ProductInformation.ProductType.VXPRO : null);
        Task once = new Task("Once", RunOnce.HowOften.ONCE, 0);
        Task everyStart = new Task("EveryStart", RunOnce.HowOften.ONCE_PER_STARTUP, 0);
        Task flaky = new Task("Flaky", RunOnce.HowOften.ONCE, 1);

        for (int start = 0; start < 3; start++) {
            UpgradeService upgrades = new UpgradeService(dataStore, product, Set.of(once, everyStart, flaky));
            upgrades.start();
            upgrades.awaitStartupComplete();
        }

        assertEquals(1, once.runs);
        assertEquals(3, everyStart.runs);
        assertEquals(2, flaky.runs);
        dataStore.stop();
    }

    @Test
    void memberSituationsAreAddedWhereMembersJoin() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"situations\"}");
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(new HsqlSchemaProvider());
        provider.start();
        JpaDataStoreImpl dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
        ProductInformation product = (ProductInformation) Proxy.newProxyInstance(ProductInformation.class.getClassLoader(),
                new Class<?>[] {ProductInformation.class},
                (proxy, method, args) -> method.getName().equals("getProductType") ? ProductInformation.ProductType.VXPRO : null);
        Query<SituationInfo> memberAdded = Query.and(SituationInfo.Field.TYPE.isEqualTo("admin/member_added"));

        new SituationsMigrationTask().runTask(product, dataStore);
        assertFalse(dataStore.readOne(SituationInfo.class, memberAdded).isPresent());
        // With the cluster feature VxPro aggregates members, so their situations are added.
        System.setProperty("features", "cluster");
        try {
            new SituationsMigrationTask().runTask(product, dataStore);
        } finally {
            System.clearProperty("features");
        }
        assertTrue(dataStore.readOne(SituationInfo.class, memberAdded).isPresent());
        dataStore.stop();
    }

    @Test
    void eachPreloadedClipsMetaFilePointsAtItsOwnFile() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"preload\"}");
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(new HsqlSchemaProvider());
        provider.start();
        JpaDataStoreImpl dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DataStorageInfo local = dataStore.insert(DataStorageInfo.builder().id("local").local(true).type(DataStorageTypeEnum.VXS).build());
            DeviceInfo camera = dataStore.insert(DeviceInfo.builder().id("cam-1").ip(new Ip("10.0.0.5")).deleted(false).build());
            dataStore.insert(DataSourceInfo.builder().id("cam-1:video").parent(camera).streamType(DataSourceTypeEnum.VIDEO).build());
            dataStore.insert(VolumeInfo.builder().id("vol-1").path(config.toString()).dataStorage(local).build());
            tx.commit();
        }
        DateTime t0 = new DateTime(2026, 3, 1, 8, 0);
        Resources.Builder preload = Resources.builder();
        for (int i = 0; i < 2; i++) {
            preload.addResources(Clip.builder().dataSourceId("cam-1:video").startTime(t0.plusHours(i)).endTime(t0.plusHours(i).plusMinutes(30))
                    .event(RecordType.TIMED).priority(RetentionPriority.LOW).type("video/h264").build());
        }
        ConfigUtil.writeConfig(PreloadTask.PRELOAD_CONFIG, preload.build());
        try {
            new PreloadTask(dataStore, Optional.empty()).runTask(null, dataStore);
            try (Resource block = dataStore.beginReadOnlyBlock()) {
                List<MetaFileInfo> metaFiles = dataStore.readAll(MetaFileInfo.class);
                assertEquals(2, metaFiles.size());
                for (MetaFileInfo metaFile : metaFiles) {
                    assertEquals(metaFile.getSegment().getStartTime(), metaFile.getFile().getStartTime());
                }
            }
        } finally {
            Files.deleteIfExists(ConfigUtil.RW_CONFIG_DIRECTORY.resolve(PreloadTask.PRELOAD_CONFIG + ".json"));
            dataStore.stop();
        }
    }
}
