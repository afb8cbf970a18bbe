package com.meldavik.camera.driver.onvif.eventing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.camera.driver.onvif.OnvifDriverConfiguration;
import com.meldavik.camera.driver.onvif.OnvifDriverFactory;
import com.meldavik.camera.driver.onvif.eventing.PullPointStateMachine.EventState;
import com.meldavik.camera.driver.util.http.HttpClientUtil;
import com.meldavik.camera.onvif.soap.OnvifCapabilities;
import com.meldavik.camera.onvif.soap.OnvifHandshakeHelper;
import com.meldavik.stubs.camera.CameraStandIn;
import com.meldavik.vms.util.network.Host;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.client.Client;
import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;

/**
 * The ONVIF driver's pull-point subscription on the camera stand-in: a pull that starts late in the
 * subscription's life (as one does after an event ended the pull before it) keeps the subscription
 * alive, so the renew after it is not refused.
 */
class PullPointKeepAliveTest {

    @Test
    void aLatePullKeepsTheSubscription() throws Exception {
        CameraStandIn camera = new CameraStandIn(Map.of("address", "127.0.0.1", "http", "0", "rtsp", "0", "discovery", "0",
                "dir", System.getProperty("java.io.tmpdir") + "/camera-standin-test"));
        camera.start();
        Client client = HttpClientUtil.newBuilder().withHttpAuthentication().builder().build();
        try {
            Optional<Credentials> credentials = Optional.of(new Credentials("admin", "admin"));
            Host host = new Host("127.0.0.1");
            OnvifCapabilities capabilities = new OnvifCapabilities(OnvifHandshakeHelper.performHandshake(credentials,
                    OnvifHandshakeHelper.getDefaultEndpoint(host, camera.httpPort()), client));
            // motion only: no initial-state messages, so each pull waits its full time
            LinkedHashMap<List<QName>, TopicConfig> motion = new LinkedHashMap<>();
            new OnvifDriverConfiguration(OnvifDriverFactory.readConfig()).getEventTopics().forEach((path, topic) -> {
                if (topic.getType() == TopicConfig.Type.MOTION && motion.isEmpty()) {
                    motion.put(path, topic);
                }
            });
            PullPointStateMachine machine = new PullPointStateMachine(EventingContext.builder()
                    .withEventingService(capabilities.getEventingService())
                    .withDriverContext(new DriverContext(host, Optional.of(camera.httpPort()), credentials))
                    .withKnownTopics(motion).build());
            assertEquals(EventState.SUBSCRIBE, machine.doDiscover());
            assertEquals(EventState.PULL, machine.doSubscribe());
            // the driver renews for a 2 s life, which then sets its pull timeout (1.6 s asked)
            machine.subscriptionTimeoutMsec = 2000;
            assertEquals(EventState.PULL, machine.doRenew());

            Thread.sleep(1000);
            EventState next = machine.doPull();
            if (next == EventState.RENEW) {
                next = machine.doRenew();
            }
            assertEquals(EventState.PULL, next, "the subscription is still there after a late pull");
        } finally {
            client.close();
            camera.stop();
        }
    }
}
