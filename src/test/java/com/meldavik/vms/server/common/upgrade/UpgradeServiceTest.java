package com.meldavik.vms.server.common.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.RunOnce;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.SituationInfo;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 49: at each start the upgrade tasks run in order; a task to run once runs at the first start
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
}
