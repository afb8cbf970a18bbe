package com.meldavik.vms.serenity.handler.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.notification.api.TwilioSmsManager;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.types.ConfigTwilio;
import com.meldavik.vms.serenity.util.SerenityVersion;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.server.common.upgrade.AddTwilioConfig;
import com.meldavik.vms.vxs.db.types.TwilioConfigInfo;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SMS configuration on the embedded database: the start-up task creates it, disabled,
 * once, and the handler reads and changes it.
 */
class ConfigTwilioHandlerTest {

    @TempDir
    static Path config;
    static JpaDataStoreImpl dataStore;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"twilio\"}");
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(new HsqlSchemaProvider());
        provider.start();
        dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
        RequestContext.getContext().setVersion(SerenityVersion.V5_0);
    }

    @AfterAll
    static void stop() {
        RequestContext.clearContext();
        dataStore.stop();
    }

    @Test
    void smsConfigurationIsCreatedOnceThenReadAndChanged() throws Exception {
        new AddTwilioConfig().runTask(null, dataStore);
        new AddTwilioConfig().runTask(null, dataStore);
        assertEquals(1, dataStore.readAll(TwilioConfigInfo.class).size());

        Authorization permitAll = (Authorization) Proxy.newProxyInstance(Authorization.class.getClassLoader(),
                new Class<?>[] {Authorization.class}, (proxy, method, args) -> Boolean.TRUE);
        ConfigTwilioHandler handler = new ConfigTwilioHandler(dataStore, new TwilioSmsManager(dataStore), permitAll);
        assertFalse(handler.getConfigTwilio().isEnabled());

        handler.modifyConfigTwilio(ConfigTwilio.Patch.builder().enabled(true).accountSid("AC1").from("+15550001111").build());
        ConfigTwilio changed = handler.getConfigTwilio();
        assertEquals(true, changed.isEnabled());
        assertEquals("+15550001111", changed.getFrom().get());
    }
}
