package com.meldavik.vms.serenity.handler.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.serenity.handler.paging.SerenityPagingHelper;
import com.meldavik.vms.serenity.types.NewNotification;
import com.meldavik.vms.serenity.types.ResourceString;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.vxs.db.types.NotificationInfo;
import com.meldavik.vms.vxs.db.types.SituationInfo;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Notifications of a situation through their handler on the embedded database.
 */
class NotificationsHandlerTest {

    @TempDir
    Path config;

    @Test
    void aNotificationOfASituationIsDeleted() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"notif\"}");
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(new HsqlSchemaProvider());
        provider.start();
        JpaDataStoreImpl dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
        try {
            try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                dataStore.insert(SituationInfo.builder().type("external/test/door_open").ackNeeded(false)
                        .audibleLoopDelay(0).audibleNotify(false).audiblePlayCount(1).autoAck(-1).expandBanner(true)
                        .log(true).notify(true).popupBanner(true).severity(3).build());
                tx.commit();
            }
            NotificationsHandler handler = new NotificationsHandler();
            handler.bindDataStore(dataStore);
            handler.bindAuthorization((Authorization) Proxy.newProxyInstance(Authorization.class.getClassLoader(),
                    new Class<?>[] {Authorization.class}, (proxy, method, args) -> Boolean.TRUE));
            handler.bindEventReporting((EventReporting) Proxy.newProxyInstance(EventReporting.class.getClassLoader(),
                    new Class<?>[] {EventReporting.class}, (proxy, method, args) -> null));

            String id = handler.addNotificationToSituation("external/test/door_open", null,
                    NewNotification.builder().build()).getId();
            handler.deleteNotification(id);

            try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                assertFalse(dataStore.getById(NotificationInfo.class, id).isPresent());
                SituationInfo situation = dataStore.readOne(SituationInfo.class,
                        SituationInfo.Field.TYPE.isEqualTo("external/test/door_open")).get();
                assertTrue(situation.getNotifications().isEmpty());
                assertEquals(3, situation.getSeverity());
            }
        } finally {
            dataStore.stop();
        }
    }

    @Test
    void removingANotificationFromOneSituationKeepsItForTheOthers() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"unlink\"}");
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(new HsqlSchemaProvider());
        provider.start();
        JpaDataStoreImpl dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
        try {
            try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                for (String type : new String[] {"external/test/door_open", "external/test/door_held"}) {
                    dataStore.insert(SituationInfo.builder().type(type).ackNeeded(false).audibleLoopDelay(0)
                            .audibleNotify(false).audiblePlayCount(1).autoAck(-1).expandBanner(true).log(true)
                            .notify(true).popupBanner(true).severity(3).build());
                }
                tx.commit();
            }
            Authorization auth = (Authorization) Proxy.newProxyInstance(Authorization.class.getClassLoader(),
                    new Class<?>[] {Authorization.class}, (proxy, method, args) -> Boolean.TRUE);
            EventReporting events = (EventReporting) Proxy.newProxyInstance(EventReporting.class.getClassLoader(),
                    new Class<?>[] {EventReporting.class}, (proxy, method, args) -> null);
            NotificationsHandler notifications = new NotificationsHandler();
            notifications.bindDataStore(dataStore);
            notifications.bindAuthorization(auth);
            notifications.bindEventReporting(events);
            SituationsHandler situations = new SituationsHandler(auth, dataStore, null, null, null, events,
                    new SerenityPagingHelper(dataStore), null);

            String id = notifications.addNotificationToSituation("external/test/door_open", null,
                    NewNotification.builder().build()).getId();
            ResourceString ref = ResourceString.builder().value(id).build();
            situations.addNotification("external/test/door_held", null, ref);
            situations.removeNotification("external/test/door_open", null, ref);

            try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                assertTrue(dataStore.getById(NotificationInfo.class, id).isPresent());
                assertTrue(dataStore.readOne(SituationInfo.class, SituationInfo.Field.TYPE.isEqualTo("external/test/door_open"))
                        .get().getNotifications().isEmpty());
                assertEquals(1, dataStore.readOne(SituationInfo.class, SituationInfo.Field.TYPE.isEqualTo("external/test/door_held"))
                        .get().getNotifications().size());
            }
        } finally {
            dataStore.stop();
        }
    }
}
