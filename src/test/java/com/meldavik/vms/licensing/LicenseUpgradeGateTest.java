package com.meldavik.vms.licensing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.vms.business.api.FeatureName;
import com.meldavik.vms.cluster.local.LocalCluster;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.serenity.types.SupEventTypeEnum;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.vxpro.licensing.LicenseUpgradeGateHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Set;

import javax.ws.rs.ServiceUnavailableException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The major-upgrade gate (/vx/internal/licensing/gate): one answer a minute; Linux hosts
 * pass it, and on Windows the active SUP must cover the most channels ever commissioned.
 */
class LicenseUpgradeGateTest {

    @TempDir
    Path config;

    @Test
    void gateAnswersOnceAMinute() {
        LicenseUpgradeGateHandler gate = new LicenseUpgradeGateHandler();
        gate.bindLicensing(new LinuxLicensingImpl());
        assertTrue(gate.allowMajorUpgrade());
        assertThrows(ServiceUnavailableException.class, gate::allowMajorUpgrade);
    }

    @Test
    void supMustCoverTheMostChannelsEverCommissioned() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"gate\"}");
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(new HsqlSchemaProvider());
        provider.start();
        JpaDataStoreImpl dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
        LocalCluster cluster = new LocalCluster();
        LicensingDao dao = new LicensingDao(dataStore, "sys-1", new OwnerOracleNoOp(), LicenseableVmsType.PROFESSIONAL,
                new FeatureChecksumVersionHelper(dataStore, cluster));
        SupManager sup = new SupManager(dataStore, cluster, dao, new SupAnalyzer(), null);
        Instant now = Instant.now();
        try {
            // A SUP of 2 and an expired one of 5 cover two channels.
            try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                sup.recordSupEvent(2, SupEventTypeEnum.COMMISSIONED);
                dao.installLicense(new LicenseImpl("lic-1", "ACT-1", false, null, null, Set.of(
                        new FeatureImpl("f-1", 2, now, now.plus(365, ChronoUnit.DAYS), FeatureName.P2_1C_SUP1.toString(), 0, null, "1.0"),
                        new FeatureImpl("f-old", 5, now.minus(800, ChronoUnit.DAYS), now.minus(1, ChronoUnit.DAYS), FeatureName.P2_1C_SUP3.toString(), 0, null, "1.0")), 2));
                tx.commit();
            }
            assertTrue(sup.isMajorUpgradeOk());

            // Three channels at the peak: back to two, the SUP still falls short.
            try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                sup.recordSupEvent(1, SupEventTypeEnum.COMMISSIONED);
                sup.recordSupEvent(1, SupEventTypeEnum.DECOMMISSIONED);
                tx.commit();
            }
            assertFalse(sup.isMajorUpgradeOk());
        } finally {
            dataStore.stop();
        }
    }
}
