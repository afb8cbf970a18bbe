package com.meldavik.vms.eventdistribution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.vms.auth.AuthContext;
import com.meldavik.vms.cluster.local.LocalCluster;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.serenity.types.NotificationRequest;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.vxs.db.types.SituationInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The event web socket's sessions as EventWebSocketHandler drives them: a posted notification
 * request becomes a session for its situations once the client connects under its id, and the
 * cluster learns that this member wants those situations until the session goes.
 */
class EventDistributorTest {

    @TempDir
    static Path config;
    static JpaDataStoreImpl dataStore;
    static LocalCluster cluster;
    static UserSituationsCache cache;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"distributor\"}");
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(new HsqlSchemaProvider());
        provider.start();
        dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
        cluster = new LocalCluster();
        cluster.start();
        cache = new UserSituationsCache(cluster, new Persistence(dataStore));
        cache.activate();
    }

    @AfterAll
    static void stop() {
        AuthContext.unregister();
        cache.deactivate();
        dataStore.stop();
    }

    @Test
    void aConnectedSessionReceivesItsRequestedSituationsUntilRemoved() {
        long doorForced;
        UserInfo operator;
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            doorForced = dataStore.insert(SituationInfo.builder().type("system/door_forced").build()).getSituationId().get();
            operator = dataStore.insert(UserInfo.builder().id(UUID.randomUUID().toString()).name("operator")
                    .domain("LOCAL").upnInLowerCase("operator@local").build());
            tx.commit();
        }
        Persistence persistence = new Persistence(dataStore);
        SituationRegister register = new SituationRegister(cache, persistence, new ClusterSituationCoordinator(cluster));
        EventDistributor distributor = new EventDistributor(register);

        // posted by the operator's request
        AuthContext.register(null, operator, null);
        distributor.registerNotificationRequest("s1",
                NotificationRequest.builder().addSituationTypes("system/door_forced").userNotification(false).build());
        assertTrue(register.getSessionsAndUsersNeedingSituation(doorForced).isEmpty(), "not connected yet");
        assertThrows(IllegalStateException.class, () -> distributor.activateSession("never-posted"));

        distributor.activateSession("s1");
        assertEquals(Map.of("s1", operator.getId()), register.getSessionsAndUsersNeedingSituation(doorForced));
        assertEquals(Set.of(cluster.getLocalClusterId()), register.getNodesNeedingSituation(doorForced));
        assertEquals(operator.getId(), distributor.getSessionInfo("s1")[0]);
        // a request is used by one connection only
        assertThrows(IllegalStateException.class, () -> distributor.activateSession("s1"));

        distributor.removeSession("s1");
        assertTrue(register.getSessionsAndUsersNeedingSituation(doorForced).isEmpty());
        assertTrue(register.getNodesNeedingSituation(doorForced).isEmpty());
    }
}
