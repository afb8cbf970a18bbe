package com.meldavik.vms.serenity.handler.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.serenity.client.jaxrs2.SerenityClientBuilderProvider;
import com.meldavik.vms.serenity.types.AckStateEnum;
import com.meldavik.vms.serenity.types.NewEventSubscription;
import com.meldavik.vms.vxs.db.types.EventInfo;
import com.meldavik.vms.vxs.db.types.SituationInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

/**
 * Event subscriptions through their handler: a subscriber's endpoint is sent the events of the
 * situation types it asked for.
 */
class SubscriptionsHandlerTest {

    @Test
    void subscriberIsSentTheEventsItAskedFor() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/events", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();

        UserInfo user = UserInfo.builder().id("user-1").name("jane").domain("LOCAL").build();
        SubscriptionsHandler handler = new SubscriptionsHandler();
        handler.bindAuth((Authorization) Proxy.newProxyInstance(Authorization.class.getClassLoader(),
                new Class<?>[] {Authorization.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE
                        : method.getName().equals("getContextUser") ? Optional.of(user) : null));
        EventReporting reporting = (EventReporting) Proxy.newProxyInstance(EventReporting.class.getClassLoader(),
                new Class<?>[] {EventReporting.class}, (proxy, method, args) -> null);
        handler.bindEventReporting(() -> reporting);
        SerenityClientBuilderProvider clients = new SerenityClientBuilderProvider();
        clients.start();
        handler.bindClientBuilder(clients.get());
        handler.start();
        try {
            URI endpoint = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/events");
            URI created = handler.addSubscription(NewEventSubscription.builder().endpoint(endpoint)
                    .situationTypes(ImmutableList.of("system/alarm_active")).build()).getLocation();
            assertEquals(1, handler.getSubscriptions().getSubscriptions().size());
            assertTrue(created.getPath().startsWith("/system/subscriptions/"));

            handler.notify(event("analytic/motion"));
            handler.notify(event("system/alarm_active"));

            String posted = received.poll(10, TimeUnit.SECONDS);
            assertNotNull(posted);
            assertTrue(posted.contains("system/alarm_active"), posted);
            assertEquals(null, received.poll(500, TimeUnit.MILLISECONDS));
        } finally {
            handler.stop();
            clients.stop();
            server.stop(0);
        }
    }

    private static EventInfo event(String situationType) {
        DateTime now = DateTime.now();
        return EventInfo.builder().id(situationType + "-1").ackState(AckStateEnum.NO_ACK_NEEDED).ackTime(now)
                .eventTime(now).audibleNotify(false).severity(1).situationType(situationType)
                .situation(SituationInfo.builder().type(situationType).build()).sourceId("cam-1")
                .initial(true).lastModified(now).build();
    }
}
