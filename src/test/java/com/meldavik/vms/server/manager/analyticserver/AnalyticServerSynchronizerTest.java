package com.meldavik.vms.server.manager.analyticserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.stubs.analytic.AnalyticServerStandIn;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.serenity.handler.datasources.DataInterfaceAdapter;
import com.meldavik.vms.serenity.translator.AnalyticBehaviorTranslator;
import com.meldavik.vms.serenity.translator.AnalyticSessionTranslator;
import com.meldavik.vms.serenity.types.AnalyticBehavior;
import com.meldavik.vms.serenity.types.AnalyticBehaviorTypeEnum;
import com.meldavik.vms.serenity.types.AnalyticObjectTypeEnum;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.server.api.DeviceRefreshService;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.vxs.db.types.AnalyticBehaviorInfo;
import com.meldavik.vms.vxs.db.types.AnalyticSessionInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A session with a behaviour made on VxPro is posted to the analytic server (here its
 * stand-in) at the first sync, and a behaviour changed afterwards reaches it at the next
 * incremental one.
 */
class AnalyticServerSynchronizerTest {

    @TempDir
    static Path config;

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Object answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, method, args) ->
                method.getReturnType() == Resource.class ? Resource.NO_OP
                        : method.getReturnType().isInstance(answer) ? answer : null);
    }

    @Test
    void sessionsMadeOnVxProArePostedAndChangesFollow() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        int standInPort = port;
        Thread standIn = new Thread(() -> {
            try {
                AnalyticServerStandIn.main(new String[] {"address=127.0.0.1", "port=" + standInPort});
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        standIn.setDaemon(true);
        standIn.start();
        for (int i = 0; i < 100 && !listening(port); i++) {
            Thread.sleep(100);
        }

        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"analytics\"}");
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(new HsqlSchemaProvider());
        provider.start();
        JpaDataStoreImpl dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
        AnalyticBehaviorInfo behavior;
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DeviceInfo server = dataStore.insert(DeviceInfo.builder().id("as").ip(new Ip("127.0.0.1")).port(port)
                    .type(DeviceTypeEnum.ANALYTIC_SERVER).state(DeviceStateEnum.ONLINE).commissioned(true).deleted(false)
                    .username("admin").password(CryptoUtil.encryptString("admin")).build());
            DeviceInfo camera = dataStore.insert(DeviceInfo.builder().id("cam").ip(new Ip("127.0.0.2"))
                    .type(DeviceTypeEnum.CAMERA).commissioned(true).deleted(false).build());
            DataSourceInfo video = dataStore.insert(DataSourceInfo.builder().id("cam:video").parent(camera)
                    .streamType(DataSourceTypeEnum.VIDEO).build());
            AnalyticSessionInfo session = dataStore.insert(AnalyticSessionInfo.builder().id("s1").analyticDevice(server)
                    .dataSource(video).source(URI.create("rtsp://127.0.0.1:5544/live?data_source_id=cam:video")).build());
            behavior = dataStore.insert(AnalyticBehaviorInfo.builder().id("b1").behaviorType(AnalyticBehaviorTypeEnum.OBJECT_IN_ZONE)
                    .objectType(AnalyticObjectTypeEnum.PERSON).sensitivity(50).enabled(true).analyticSession(session).build());
            tx.commit();
        }

        ProductInformation product = proxy(ProductInformation.class, ProductInformation.ProductType.VXPRO);
        Authorization auth = proxy(Authorization.class, null);
        AnalyticServerSynchronizer synchronizer = new AnalyticServerSynchronizer(dataStore, proxy(EventManager.class, null),
                new AnalyticSessionTranslator(auth, product), new AnalyticBehaviorTranslator(auth),
                proxy(DataInterfaceAdapter.class, List.of()), null, product, auth,
                proxy(DeviceRefreshService.class, null));

        SyncTaskData done = synchronizer.sync("as", new SyncTaskData(new DateTime(0L), new DateTime(0L))).orElseThrow();
        String sessions = sessions(port);
        assertTrue(sessions.contains("\"id\" : \"s1\"") && sessions.contains("\"id\" : \"b1\""), sessions);

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            new AnalyticBehaviorTranslator(auth).patch(AnalyticBehavior.Patch.builder().sensitivity(80).build(),
                    dataStore.getById(AnalyticBehaviorInfo.class, behavior.getId()).get());
            tx.commit();
        }
        synchronizer.sync("as", new SyncTaskData(done.getLastCompletedSyncTime(), DateTime.now().plusMinutes(5)));
        assertTrue(sessions(port).contains("\"sensitivity\" : 80"), sessions(port));
        dataStore.stop();
    }

    @Test
    void aRemoteBehaviorWithoutEnabledIsPatchedWithIt() {
        DeviceInfo server = DeviceInfo.builder().id("as").ip(new Ip("127.0.0.1")).type(DeviceTypeEnum.ANALYTIC_SERVER).build();
        AnalyticBehaviorInfo local = AnalyticBehaviorInfo.builder().id("b1").behaviorType(AnalyticBehaviorTypeEnum.OBJECT_IN_ZONE)
                .objectType(AnalyticObjectTypeEnum.PERSON).sensitivity(50).enabled(true)
                .analyticSession(AnalyticSessionInfo.builder().id("s1").analyticDevice(server).build()).build();
        AnalyticBehavior remote = AnalyticBehavior.builder().id("b1").behaviorType(AnalyticBehaviorTypeEnum.OBJECT_IN_ZONE)
                .objectType(AnalyticObjectTypeEnum.PERSON).sensitivity(50).build();

        AnalyticBehavior.Patch patch = new AnalyticBehaviorTranslator(proxy(Authorization.class, null))
                .translateForPatch(local, remote, true).orElseThrow();
        assertTrue(patch.isEnabledSet());
        assertEquals(Boolean.TRUE, patch.isEnabled().get());
    }

    private static boolean listening(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String sessions(int port) throws Exception {
        String admin = Base64.getEncoder().encodeToString("admin".getBytes());
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port
                + "/system/analytic_sessions?embed=%7B%22%2Fmeldavik%2Frel%2Fanalytic_behaviors%22%3A%7B%7D%7D"))
                .header("X-Serenity-User", admin).header("X-Serenity-Password", admin).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }
}
