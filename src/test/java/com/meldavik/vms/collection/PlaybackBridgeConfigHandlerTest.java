package com.meldavik.vms.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.vxs.db.types.RuleInfo;
import com.meldavik.vms.vxs.db.types.ScriptResponseInfo;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The playback bridge's clean-up through its handler on the embedded database: the rule responses that start
 * recordings are removed, the others stay.
 */
class PlaybackBridgeConfigHandlerTest {

    @TempDir
    static Path config;
    static JpaDataStoreImpl dataStore;
    static PlaybackBridgeConfigHandler handler;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"playbackbridge\"}");
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(new HsqlSchemaProvider());
        provider.start();
        dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
        handler = new PlaybackBridgeConfigHandler();
        handler.bindDataStore(dataStore);
        handler.bindAuthorization((Authorization) Proxy.newProxyInstance(Authorization.class.getClassLoader(),
                new Class<?>[] {Authorization.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE : null));
    }

    @AfterAll
    static void stop() {
        dataStore.stop();
    }

    @Test
    void recordingResponsesOfRulesAreRemoved() {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            RuleInfo rule = dataStore.insert(RuleInfo.builder().id(UUID.randomUUID().toString()).name("doors").build());
            dataStore.insert(ScriptResponseInfo.builder().parent(rule).type("script")
                    .script("{\"action\":\"record\",\"start_recording_type\":1,\"duration\":30}").build());
            dataStore.insert(ScriptResponseInfo.builder().parent(rule).type("script")
                    .script("{\"action\":\"relay\",\"relay_state\":1}").build());
            tx.commit();
        }

        assertEquals(204, handler.removeRecordingRuleResponses().getStatus());

        try (Resource rx = dataStore.beginReadOnlyBlock()) {
            List<String> left = dataStore.readAll(RuleInfo.class).get(0).getResponses().stream()
                    .map(ScriptResponseInfo::getScript).collect(Collectors.toList());
            assertEquals(List.of("{\"action\":\"relay\",\"relay_state\":1}"), left);
        }
    }
}
