package com.meldavik.vms.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.google.common.collect.ImmutableListMultimap;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.recorder.api.Volume;
import com.meldavik.vms.recorder.api.VolumeManager;
import com.meldavik.vms.recorder.api.VolumeSnapshot;
import com.meldavik.vms.serenity.types.DataStorageTypeEnum;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.RuleInfo;
import com.meldavik.vms.vxs.db.types.ScriptResponseInfo;
import com.meldavik.vms.vxs.db.types.VolumeGroupInfo;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.WebApplicationException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The playback bridge's clean-up through its handler on the embedded database: the rule responses that start
 * recordings are removed, the others stay. A forced collection that cannot go on ends with an error.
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

    @Test
    void forcedCollectionByAUserWhoMayNotUpdateVolumesEndsWithAnError() {
        DataStorageInfo local = DataStorageInfo.builder().id("local").local(true).type(DataStorageTypeEnum.VXS).build();
        VolumeInfo info = VolumeInfo.builder().id("v1").path("D:\\video").freeSpace(10.0).dataStorage(local).build();
        VolumeGroupInfo group = VolumeGroupInfo.builder().id("g1").name("recording").archive(false).build();
        VolumeSnapshot snapshot = proxy(VolumeSnapshot.class, m -> m.getName().equals("getVolumeInfo") ? info : 0.0);
        Volume volume = proxy(Volume.class, m -> snapshot);
        PlaybackBridgeConfigHandler denied = new PlaybackBridgeConfigHandler();
        denied.bindDataStore(dataStore);
        denied.setVolumeManager(proxy(VolumeManager.class, m -> ImmutableListMultimap.of(group, volume)));
        denied.bindAuthorization(proxy(Authorization.class, m -> m.getReturnType() == boolean.class ? false : null));

        assertTimeoutPreemptively(Duration.ofSeconds(20),
                () -> assertThrows(WebApplicationException.class, () -> denied.getBestPrimaryVolume("false", "10")));
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Function<Method, Object> answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> answer.apply(m));
    }
}
