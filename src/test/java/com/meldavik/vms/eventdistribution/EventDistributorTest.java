package com.meldavik.vms.eventdistribution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.vms.auth.AuthContext;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.cluster.local.LocalCluster;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.http.api.HttpContentHost;
import com.meldavik.vms.serenity.handler.events.EventCacheImpl;
import com.meldavik.vms.serenity.handler.events.EventWebSocketHandler;
import com.meldavik.vms.serenity.translator.EventTranslator;
import com.meldavik.vms.serenity.types.NotificationRequest;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.vxs.db.types.EventInfo;
import com.meldavik.vms.vxs.db.types.SituationInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.Servlet;
import javax.ws.rs.core.UriInfo;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The event web socket's sessions as EventWebSocketHandler drives them: a posted notification
 * request becomes a session for its situations once the client connects under its id, and the
 * cluster learns that this member wants those situations until the session goes; an event of
 * such a situation, posted through the event state machine, reaches the connected client.
 */
class EventDistributorTest {

    @TempDir
    static Path config;
    static JpaDataStoreImpl dataStore;
    static LocalCluster cluster;
    static UserSituationsCache cache;
    static ClusterSituationCoordinator coordinator;
    /** Lets every user see every event, and runs as any context without changing anything. */
    static final Authorization auth = (Authorization) Proxy.newProxyInstance(EventDistributorTest.class.getClassLoader(),
            new Class<?>[] {Authorization.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "isPermissible": return true;
                    case "runAs": return Resource.NO_OP;
                    default: return null;
                }
            });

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
        coordinator = new ClusterSituationCoordinator(cluster);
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
        SituationRegister register = new SituationRegister(cache, persistence, coordinator);
        EventDistributor distributor = new EventDistributor(register, auth, new EventTranslator(), Set::of);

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

    @Test
    void anEventOfARequestedSituationIsPushedToTheConnectedWebSocket() throws Exception {
        SituationInfo tamper;
        UserInfo guard;
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            tamper = dataStore.insert(SituationInfo.builder().type("system/tamper").log(true).build());
            guard = dataStore.insert(UserInfo.builder().id(UUID.randomUUID().toString()).name("guard")
                    .domain("LOCAL").upnInLowerCase("guard@local").build());
            tx.commit();
        }
        Server jetty = new Server();
        ServerConnector connector = new ServerConnector(jetty);
        connector.setHost(InetAddress.getLoopbackAddress().getHostAddress());
        jetty.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        jetty.setHandler(context);
        HttpContentHost host = (HttpContentHost) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpContentHost.class}, (proxy, method, args) -> {
                    if (method.getName().equals("addServlet")) {
                        context.addServlet(new ServletHolder((Servlet) args[1]), (String) args[0]);
                    }
                    return null;
                });
        EventTranslator translator = new EventTranslator();
        translator.bindAuth(auth);
        SituationRegister register = new SituationRegister(cache, new Persistence(dataStore), coordinator);
        EventWebSocketHandler[] handler = new EventWebSocketHandler[1];
        EventDistributor distributor = new EventDistributor(register, auth, translator, () -> Set.of(handler[0]));
        handler[0] = new EventWebSocketHandler(distributor, host);
        handler[0].start();
        jetty.start();
        WebSocketClient client = new WebSocketClient();
        client.start();
        try {
            AuthContext.register(null, guard, null);
            UriInfo uri = (UriInfo) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {UriInfo.class},
                    (proxy, method, args) -> URI.create("http://127.0.0.1/system/v1/new_web_socket"));
            URI location = handler[0].newNotificationRequest(uri,
                    NotificationRequest.builder().addSituationTypes("system/tamper").userNotification(false).build()).getLocation();
            BlockingQueue<String> received = new LinkedBlockingQueue<>();
            client.connect(new WebSocketAdapter() {
                @Override
                public void onWebSocketText(String message) {
                    received.add(message);
                }
            }, URI.create("ws://127.0.0.1:" + connector.getLocalPort() + location.getPath())).get(5, TimeUnit.SECONDS);
            assertEquals(" ", received.poll(5, TimeUnit.SECONDS), "greeting on connect");

            EventInfo event = EventInfo.builder().id(UUID.randomUUID().toString()).situation(tamper)
                    .situationType(tamper.getType()).ackTime(DateTime.now()).eventTime(DateTime.now())
                    .severity(1).sourceId("camera-1").build();
            new EventStateMachine(new EventCacheImpl(), Set.of(distributor)).process(List.of(event), tamper);

            String pushed = received.poll(5, TimeUnit.SECONDS);
            assertTrue(pushed != null && pushed.contains(event.getId()), String.valueOf(pushed));
        } finally {
            client.stop();
            handler[0].stop();
            jetty.stop();
        }
    }
}
