package com.meldavik.vms.eventdistribution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.cluster.local.LocalCluster;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.vxs.db.types.NotificationInfo;
import com.meldavik.vms.vxs.db.types.RoleInfo;
import com.meldavik.vms.vxs.db.types.SituationInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Which situations a user is notified of, read from the embedded database by the cache the
 * events handler asks.
 */
class UserSituationsCacheTest {

    @TempDir
    static Path config;
    static JpaDataStoreImpl dataStore;
    static LocalCluster cluster;
    static UserSituationsCache cache;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"situations\"}");
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(new HsqlSchemaProvider());
        provider.start();
        dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
        cluster = new LocalCluster();
        cluster.start();
        cache = new UserSituationsCache(cluster, new Persistence(dataStore));
    }

    @AfterAll
    static void stop() {
        cache.deactivate();
        dataStore.stop();
    }

    @Test
    void usersGetTheLoggedAndNotifiedSituationsOfTheirRoles() {
        long notified;
        long silent;
        UserInfo operator;
        UserInfo disabled;
        UserInfo other;
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            RoleInfo role = dataStore.insert(RoleInfo.builder().id(UUID.randomUUID().toString()).name("operators").build());
            NotificationInfo notification = dataStore.insert(NotificationInfo.builder().id(UUID.randomUUID().toString())
                    .addRoles(role).build());
            notified = dataStore.insert(SituationInfo.builder().type("system/door_forced").notify(true)
                    .addNotifications(notification).build()).getSituationId().get();
            silent = dataStore.insert(SituationInfo.builder().type("system/door_opened").notify(false)
                    .addNotifications(notification).build()).getSituationId().get();
            operator = dataStore.insert(user("operator").addRoles(role).build());
            disabled = dataStore.insert(user("disabled").addRoles(role).enabled(false).build());
            other = dataStore.insert(user("other").build());
            tx.commit();
        }

        cache.activate();

        assertEquals(ImmutableSet.of(notified), cache.getSituationIdsForUser(operator.getId()));
        assertTrue(cache.getSituationIdsForUser(disabled.getId()).isEmpty());
        assertTrue(cache.getSituationIdsForUser(other.getId()).isEmpty());
        assertEquals(ImmutableSet.of(operator.getId()), cache.getUserIdsForSituation(notified));
        assertTrue(cache.getUserIdsForSituation(silent).isEmpty());
    }

    private static UserInfo.Builder user(String name) {
        return UserInfo.builder().id(UUID.randomUUID().toString()).name(name).domain("LOCAL")
                .upnInLowerCase(name + "@local");
    }
}
