package com.meldavik.vms.vxs.db.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.serenity.types.Upn;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The stored types on the embedded database as VxS runs them: the HSQL provider creates the schema from
 * META-INF/hsql/hsql_schema.sql (the "hsql" schema provider) and the data store opens unit vxs-hsql on it. Hibernate
 * validates every mapping against the created tables, so a stored type whose columns the schema lacks stops the
 * data store from starting.
 */
class StoredTypesDataStoreTest {

    @TempDir
    static Path config;
    static JpaDataStoreImpl dataStore;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"storedtypes\"}");
        System.setProperty("hibernate.hbm2ddl.auto", "validate");
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(new HsqlSchemaProvider());
        provider.start();
        dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
    }

    @AfterAll
    static void stop() {
        dataStore.stop();
    }

    @Test
    void storesUsersWithTheirRolesAndReportsTheFieldsAnUpdateChanged() {
        assertTrue(dataStore.isAvailable(), "the mappings must match the schema");
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            RoleInfo role = dataStore.insert(RoleInfo.builder().id(UUID.randomUUID().toString()).name("operators").build());
            dataStore.insert(UserInfo.builder().id(UUID.randomUUID().toString()).name("Jane").domain("LOCAL")
                    .upnInLowerCase("jane@local").firstName("Jane").addRoles(role).build());
            tx.commit();
        }

        // Found by its UPN whatever the case of the name, with its role.
        UserInfo jane = dataStore.readOne(UserInfo.class, UserUtil.queryByUpn(new Upn("JANE", "LOCAL"))).get();
        assertEquals(List.of("operators"), jane.getRoles().stream().map(RoleInfo::getName).collect(Collectors.toList()));
        assertTrue(jane.isEnabled());
        // And by its name in lower case, which the users filter and sort by name ask for.
        assertEquals(jane.getId(), dataStore.readOne(UserInfo.class, UserInfo.Field.NAME_LOWER.isEqualTo("jane")).get().getId());

        // What the hook sees: was enabled before, is enabled after, enabled changed, first name changed.
        List<List<Boolean>> updates = new ArrayList<>();
        DbHook<UserInfo> hook = new DbHook<UserInfo>() {
            @Override
            public void postUpdate(UserInfo original, UserInfo modified) {
                updates.add(List.of(original.isEnabled(), modified.isEnabled(),
                        modified.hasModifiedFields(UserInfo.Field.ENABLED), modified.hasModifiedFields(UserInfo.Field.FIRST_NAME)));
            }
        };
        dataStore.registerDbHook(UserInfo.class, hook);
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            UserInfo user = dataStore.getById(UserInfo.class, jane.getId()).get();
            user.setFirstName("Jane").setEnabled(false);
            tx.commit();
        } finally {
            dataStore.unregisterDbHook(UserInfo.class, hook);
        }

        // Setting the first name it already had changes nothing.
        assertEquals(List.of(List.of(true, false, true, false)), updates);
        assertFalse(dataStore.getById(UserInfo.class, jane.getId()).get().isEnabled());
    }
}
