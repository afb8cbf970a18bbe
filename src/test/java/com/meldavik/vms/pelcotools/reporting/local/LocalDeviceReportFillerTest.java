package com.meldavik.vms.pelcotools.reporting.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.pelcotools.db.HsqlSchemaProvider;
import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.reporting.BaseReport;
import com.meldavik.vms.reporting.BaseReportField;
import com.meldavik.vms.reporting.api.Report;
import com.meldavik.vms.reporting.api.ReportField;
import com.meldavik.vms.reporting.api.ReportWriter;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Toolbox's own embedded database (its schema provider replaces the VxS one) and a device
 * report filled from it locally: Hibernate validates the Toolbox mappings against the created
 * tables, and only the local devices become rows.
 */
class LocalDeviceReportFillerTest {

    @TempDir
    static Path config;
    static JpaDataStoreImpl dataStore;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"toolboxreport\"}");
        System.setProperty("hibernate.hbm2ddl.auto", "validate");
        HsqlSchemaProvider schema = new HsqlSchemaProvider();
        schema.start();
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(schema);
        provider.start();
        dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
    }

    @AfterAll
    static void stop() {
        dataStore.stop();
    }

    @Test
    void onlyLocalDevicesAreReported() throws Exception {
        assertTrue(dataStore.isAvailable(), "the Toolbox mappings must match its schema");
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dataStore.insert(DeviceDbObject.builder().id("local-1").name("Lobby")
                    .ip(InetAddress.getByName("10.0.0.5")).build());
            dataStore.insert(DeviceDbObject.builder().id("site-1").name("Remote")
                    .ip(InetAddress.getByName("10.0.0.6")).local(false).build());
            tx.commit();
        }
        List<List<Object>> rows = new ArrayList<>();
        ReportWriter writer = new ReportWriter() {
            @Override
            public void writeRow(Object... values) {
                rows.add(Arrays.asList(values));
            }

            @Override
            public void close() {
            }
        };
        Report report = new BaseReport(Report.Type.DEVICE, "devices", "tester", null, null, Collections.emptyList(),
                ImmutableList.of(new BaseReportField(ReportField.Type.DEVICE_NAME, "name"),
                        new BaseReportField(ReportField.Type.DEVICE_IP, "ip")));

        new LocalDeviceReportFiller(writer, dataStore).fill(report);

        assertEquals(List.of(List.of("Lobby", "10.0.0.5")), rows);
    }
}
