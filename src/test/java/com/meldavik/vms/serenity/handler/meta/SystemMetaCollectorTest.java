package com.meldavik.vms.serenity.handler.meta;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.EventConfigInfo;
import com.meldavik.vms.vxs.db.types.RuleInfo;
import com.meldavik.vms.vxs.db.types.ScriptResponseInfo;
import com.meldavik.vms.vxs.db.types.SystemInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The system metadata dump (shell generateSystemMeta) on the embedded database: the event limits and the kinds of
 * rule responses are written with the rest.
 */
class SystemMetaCollectorTest {

    @TempDir
    static Path config;
    static JpaDataStoreImpl dataStore;
    static SystemInfo member;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"systemmeta\"}");
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(new HsqlSchemaProvider());
        provider.start();
        dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
        // A member system is added (stored first) beside this one.
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            member = dataStore.insert(SystemInfo.builder().id("member-system").local(false).build());
            dataStore.insert(SystemInfo.builder().id("local-system").local(true).build());
            tx.commit();
        }
    }

    @AfterAll
    static void stop() {
        dataStore.stop();
    }

    @Test
    void eventLimitsAndRuleResponsesAreWritten() throws Exception {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dataStore.insert(EventConfigInfo.builder().maxEvents(5000).localEventLimit(30).aggregatedEventLimit(7).build());
            RuleInfo rule = dataStore.insert(RuleInfo.builder().id(UUID.randomUUID().toString()).name("doors").build());
            dataStore.insert(ScriptResponseInfo.builder().parent(rule).type("script").script("{\"action\":\"relay\"}").build());
            tx.commit();
        }
        Path out = config.resolve("meta.json");

        new SystemMetaCollector(null, dataStore, null, null).generateSystemMeta(out.toString());

        JsonNode meta = new ObjectMapper().readTree(out.toFile());
        assertEquals("local-system", meta.get("id").asText());
        assertEquals(5000, meta.get("events").get("max_events").asInt());
        assertEquals(7, meta.get("events").get("aggregated_event_limit").asInt());
        assertEquals("script", meta.get("rules").get(0).get("responses").get(0).asText());
    }

    @Test
    void theDumpIsOfThisSystemAndLeavesOutAMembersCopiedRecorder() throws Exception {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dataStore.insert(DeviceInfo.builder().id("member-vxs").ip(new Ip("10.0.0.9")).deleted(false)
                    .type(DeviceTypeEnum.RECORDER).system(member).build());
            tx.commit();
        }
        Path out = config.resolve("member-meta.json");

        new SystemMetaCollector(null, dataStore, null, null).generateSystemMeta(out.toString());

        JsonNode meta = new ObjectMapper().readTree(out.toFile());
        assertEquals("local-system", meta.get("id").asText());
        assertEquals(0, meta.get("recorder_configuration").get("recorders").size());
    }
}
