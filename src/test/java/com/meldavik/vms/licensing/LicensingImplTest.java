package com.meldavik.vms.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.vms.business.api.FeatureName;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.ProductInformation.ProductType;
import com.meldavik.vms.cluster.local.LocalCluster;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.LicenseSup;
import com.meldavik.vms.serenity.types.LicenseSupEvent;
import com.meldavik.vms.serenity.types.SupEventTypeEnum;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.util.DateTimeUtil;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.LicenseFeatureInfo;
import com.meldavik.vms.vxs.db.types.LicenseInfo;
import com.meldavik.vms.vxs.db.types.LicenseSupEventInfo;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The licensing of Windows hosts: it refuses to start without the Flexera library, and
 * devices are commissioned only against installed, signed features.
 */
class LicensingImplTest {

    @TempDir
    static Path config;
    static JpaDataStoreImpl dataStore;
    static LocalCluster cluster = new LocalCluster();
    static FeatureChecksumVersionHelper checksums;
    static LicensingDao dao;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"licensing\"}");
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(new HsqlSchemaProvider());
        provider.start();
        dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
        checksums = new FeatureChecksumVersionHelper(dataStore, cluster);
        dao = new LicensingDao(dataStore, "sys-1", new OwnerOracleNoOp(), LicenseableVmsType.PROFESSIONAL, checksums);
    }

    @AfterAll
    static void stop() {
        dataStore.stop();
    }

    static DeviceInfo camera(String id) {
        DeviceInfo camera = dataStore.insert(DeviceInfo.builder().id(id).ip(new Ip("10.0.0.5")).type(DeviceTypeEnum.CAMERA).deleted(false).build());
        camera.addDataSources(dataStore.insert(DataSourceInfo.builder().id(id + "/video/1").parent(camera)
                .streamType(DataSourceTypeEnum.VIDEO).enabled(true).build()));
        return camera;
    }

    @Test
    void refusesToStartWithoutTheFlexeraLibrary() {
        ProductInformation product = (ProductInformation) Proxy.newProxyInstance(ProductInformation.class.getClassLoader(),
                new Class<?>[] {ProductInformation.class},
                (proxy, method, args) -> method.getName().equals("getProductType") ? ProductType.VXPRO : null);
        LicensingImpl licensing = new LicensingImpl(dataStore, null, null, product, new OwnerOracleNoOp(), cluster,
                null, null, null, checksums);
        assertThrows(UnsatisfiedLinkError.class, licensing::start);
        assertFalse(LicensingImpl.isWindows());
    }

    @Test
    void supIsUsedUpByTheCommissionedChannelsAndAlteredEventsDoNotCount() {
        // Two channel-years of support, running two years: two channels use it up in one year.
        Instant now = Instant.now();
        SupManager sup = new SupManager(dataStore, cluster, dao, new SupAnalyzer(), null);
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dao.installLicense(new LicenseImpl("lic-sup", "ACT-SUP", false, null, null,
                    Set.of(new FeatureImpl("f-sup", 2, now, now.plus(730, ChronoUnit.DAYS), FeatureName.P2_1C_SUP1.toString(), 0, null, "1.0")), 2));
            sup.recordSupEvent(2, SupEventTypeEnum.COMMISSIONED);
            tx.commit();
        }
        LicenseSup state = sup.getLicenseSup(e -> new LicenseSupEvent(e.getTime(), e.getType(), e.getValue(),
                e.getCurrentBalance().orElse(null), e.getExpiration().orElse(null), e.getTotalCommissioned().orElse(null)));
        assertEquals(2.0, state.getCurrentBalance().get(), 0.01);
        assertEquals(365, ChronoUnit.DAYS.between(now, DateTimeUtil.toJava8Instant(state.getExpiration().get())), 1);
        assertEquals(0, state.getCatchUpCount().get());
        assertEquals(1, state.getEvents().get().size());

        // An event whose total was raised in the store, not through the program, is not counted.
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dataStore.readAll(LicenseSupEventInfo.class).forEach(e -> e.setTotalCommissioned(200));
            tx.commit();
        }
        assertTrue(sup.getLicenseSup(e -> null).getEvents().get().isEmpty());
        assertEquals(2.0, sup.getLicenseSup(e -> null).getCurrentBalance().get(), 0.01);
    }

    @Test
    void commissionsOnlyAgainstSignedInstalledFeatures() throws Exception {
        // Nothing installed: no feature may license the camera.
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DeviceInfo cam1 = camera("cam-1");
            tx.commit();
            assertThrows(NoEligibleFeatureException.class, () -> dao.commissionDevice(cam1));
        }

        // A licence with four channels, signed as it is installed, licenses its channel.
        Instant now = Instant.now();
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dao.installLicense(new LicenseImpl("lic-1", "ACT-1", false, new byte[] {1, 2}, null,
                    Set.of(new FeatureImpl("f-1", 4, now, now.plus(365, ChronoUnit.DAYS), FeatureName.P2_1C_ADD.toString(), 0, null, "1.0")), 4));
            tx.commit();
        }
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            assertEquals(Pair.of(true, 1), dao.commissionDevice(dataStore.getById(DeviceInfo.class, "cam-1").get()));
            tx.commit();
        }
        assertEquals(1, dataStore.getById(LicenseFeatureInfo.class, "f-1").get().getUsed());
        assertEquals(2, dataStore.getById(LicenseInfo.class, "lic-1").get().getCapabilityRequest().get().length);

        // The count raised in the store, not through the program: the feature no longer counts.
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dataStore.getById(LicenseFeatureInfo.class, "f-1").get().setCount(100);
            tx.commit();
        }
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DeviceInfo cam2 = camera("cam-2");
            assertThrows(NoEligibleFeatureException.class, () -> dao.commissionDevice(cam2));
        }
    }

    @Test
    void linuxUnlinkReportsOnlyTheDevicesItDecommissioned() {
        ProductInformation product = (ProductInformation) Proxy.newProxyInstance(ProductInformation.class.getClassLoader(),
                new Class<?>[] {ProductInformation.class},
                (proxy, method, args) -> method.getName().equals("getDeviceId") ? "local-1" : null);
        LinuxLicensingImpl linux = new LinuxLicensingImpl();
        linux.bindDataStore(dataStore);
        linux.bindProductInformation(product);
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dataStore.insert(DeviceInfo.builder().id("local-1").ip(new Ip("10.0.0.1")).commissioned(true).build());
            camera("cam-linux").setCommissioned(true);
            tx.commit();
        }
        // The local device is refused and an unknown id is not found: only the camera is reported.
        assertEquals(java.util.List.of("cam-linux"), linux.decommission(java.util.List.of("local-1", "cam-linux", "no-such")));
        assertTrue(linux.isSystemLicensed());
        assertFalse(dataStore.getById(DeviceInfo.class, "cam-linux").get().isCommissioned());
    }
}
