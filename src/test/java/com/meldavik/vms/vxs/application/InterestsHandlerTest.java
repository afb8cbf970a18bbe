package com.meldavik.vms.vxs.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.vms.http.api.HttpContentHost;
import com.meldavik.vms.scheduling.SituationInterestTracker;
import com.meldavik.vms.serenity.handler.wss.WssSerenityHandler;
import com.meldavik.vms.serenity.types.Interests;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.server.api.SerenityWssEndpoint;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.api.RemoteEndpoint;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.UpgradeRequest;
import org.junit.jupiter.api.Test;

/**
 * The situation interests of this recorder, read over REST and pushed to a WebSocket subscriber.
 */
class InterestsHandlerTest {

    @Test
    void subscriberIsSentTheInterestSetAsItChanges() throws Exception {
        SituationInterestTracker tracker = new SituationInterestTracker();
        tracker.start();
        InterestsHandler handler = new InterestsHandler(tracker);
        WssSerenityHandler wss = new WssSerenityHandler((HttpContentHost) Proxy.newProxyInstance(
                HttpContentHost.class.getClassLoader(), new Class<?>[] {HttpContentHost.class}, (p, m, a) -> null),
                Set.<SerenityWssEndpoint>of(tracker, handler));
        wss.start();
        try {
            Interests interests = handler.getInterestSet();
            URI subscription = interests.getLinks().get(SerenityResource.BaseRel.SUBSCRIBE);
            assertEquals(URI.create("/wss/interests"), subscription);
            assertEquals(WssSerenityHandler.buildSubscriptionUri(ResourceTypeEnum.INTERESTS), subscription);

            BlockingQueue<String> sent = new LinkedBlockingQueue<>();
            Session socket = socket(URI.create("ws://127.0.0.1" + subscription), sent);
            wss.onMessage(socket, "{\"_type\":\"subscriptionrequest\",\"sync\":true}");
            String current = sent.poll(5, TimeUnit.SECONDS);
            assertTrue(current.replaceAll("\\s", "").contains("\"situation_types\":[]"), current);

            tracker.register("client-1", "system/alarm_active", Optional.empty());
            String pushed = sent.poll(5, TimeUnit.SECONDS);
            assertNotNull(pushed);
            assertTrue(pushed.contains("system/alarm_active"), pushed);

            // Once the socket closes, changes are no longer pushed to it.
            wss.onClose(socket, 1000, "done");
            tracker.unregister("client-1");
            assertEquals(null, sent.poll(500, TimeUnit.MILLISECONDS));
        } finally {
            wss.stop();
            tracker.stop();
        }
    }

    private static Session socket(URI uri, BlockingQueue<String> sent) {
        UpgradeRequest upgrade = (UpgradeRequest) Proxy.newProxyInstance(UpgradeRequest.class.getClassLoader(),
                new Class<?>[] {UpgradeRequest.class}, (p, m, a) -> m.getName().equals("getRequestURI") ? uri : null);
        RemoteEndpoint remote = (RemoteEndpoint) Proxy.newProxyInstance(RemoteEndpoint.class.getClassLoader(),
                new Class<?>[] {RemoteEndpoint.class}, (p, m, a) -> {
                    if (m.getName().equals("sendStringByFuture")) {
                        sent.add((String) a[0]);
                    }
                    return null;
                });
        return (Session) Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[] {Session.class},
                (p, m, a) -> {
                    switch (m.getName()) {
                        case "getUpgradeRequest":
                            return upgrade;
                        case "getRemote":
                            return remote;
                        case "isOpen":
                            return true;
                        case "hashCode":
                            return System.identityHashCode(p);
                        case "equals":
                            return p == a[0];
                        default:
                            return null;
                    }
                });
    }
}
