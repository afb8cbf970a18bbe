package com.meldavik.vms.serenity.handler.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.media.access.api.MediaClientSession;
import com.meldavik.vms.serenity.handler.user.UserTranslator;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.session.management.api.SessionManager;
import com.meldavik.vms.vxs.adapter.LocalMultiviewProvider;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Who is watching a data source, as the multiview handler reports it from this server's media
 * sessions.
 */
class MultiviewHandlerTest {

    @TempDir
    static Path config;
    static JpaDataStoreImpl dataStore;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"multiview\"}");
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(new HsqlSchemaProvider());
        provider.start();
        dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dataStore.insert(UserInfo.builder().id("user-1").name("jane").domain("LOCAL").build());
            dataStore.insert(UserInfo.builder().id("user-2").name("joe").domain("LOCAL").build());
            tx.commit();
        }
    }

    @AfterAll
    static void stop() {
        dataStore.stop();
    }

    @Test
    void viewersOfADataSourceAreTheUsersOfItsMediaSessions() {
        List<MediaClientSession> sessions = List.of(session("jane@LOCAL", "cam-1/video/1"), session("joe@LOCAL", "cam-2/video/1"));
        SessionManager sessionManager = (SessionManager) Proxy.newProxyInstance(SessionManager.class.getClassLoader(),
                new Class<?>[] {SessionManager.class},
                (p, m, a) -> m.getName().equals("getSessionsOfType") && a[0] == MediaClientSession.class ? sessions : List.of());
        Authorization permitAll = (Authorization) Proxy.newProxyInstance(Authorization.class.getClassLoader(),
                new Class<?>[] {Authorization.class},
                (p, m, a) -> m.getReturnType() == boolean.class ? Boolean.TRUE : null);

        MultiviewHandler handler = new MultiviewHandler();
        handler.bindMultiviewProvider(new LocalMultiviewProvider(sessionManager));
        handler.bindDataStore(dataStore);
        handler.bindAuthorization(permitAll);
        handler.bindUserTranslator(new UserTranslator(permitAll, null, null, dataStore));

        assertEquals(List.of("jane"), handler.get("cam-1/video/1").getUserInfo().get().stream()
                .map(info -> info.getName()).collect(Collectors.toList()));
    }

    private static MediaClientSession session(String user, String dataSourceId) {
        return (MediaClientSession) Proxy.newProxyInstance(MediaClientSession.class.getClassLoader(),
                new Class<?>[] {MediaClientSession.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "getUser":
                            return Optional.of(user);
                        case "getRunAsUser":
                        case "getRemoteSystemId":
                            return Optional.empty();
                        case "getDataSourceId":
                            return dataSourceId;
                        default:
                            return null;
                    }
                });
    }
}
