package com.meldavik.vms.vxs.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.vms.eventing.api.Event;
import com.meldavik.vms.eventing.api.EventConsumer;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.SerenityEvent;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/**
 * Error-log events: with sendEventOnError, a logged ERROR becomes a system fault event
 * whose properties are plain text, as the event store and the REST API write them.
 */
class LogOutputConnectorTest {

    @Test
    void loggedErrorRaisesSystemFaultEvent() throws Exception {
        BlockingQueue<Event> events = new LinkedBlockingQueue<>();
        LogOutputConnector connector = new LogOutputConnector();
        connector.bindSerenityEventReporting(new EventManager() {
            @Override
            public void addEvent(EventTopicEnum topic, Event event) {
                events.add(event);
            }

            @Override
            public String register(EventTopicEnum topic, EventConsumer consumer, Predicate<Event> filter) {
                return "none";
            }

            @Override
            public void unregister(String subscriptionId) {
            }

            @Override
            public void clearEventCache() {
            }

            @Override
            public Stream<Event> getCachedEvents(EventTopicEnum topic, Predicate<Event> filter) {
                return Stream.empty();
            }
        });
        System.setProperty("sendEventOnError", "true");
        try {
            connector.start();
            LoggerFactory.getLogger("errorlog.test").warn("only a warning");
            LoggerFactory.getLogger("errorlog.test").error("disk {} failed", "D1");
            SerenityEvent event = (SerenityEvent) events.poll(5, TimeUnit.SECONDS);
            assertEquals(InternalSituationTypeEnum.SYSTEM_FAULT, event.getSituation());
            assertEquals("ERROR", event.getProperties().get(EventPropertyKey.FAULT_CODE));
            assertTrue(((String) event.getProperties().get(EventPropertyKey.FAULT_DATA)).endsWith(" ERROR errorlog.test - disk D1 failed"));
            assertNull(events.poll(200, TimeUnit.MILLISECONDS));
        } finally {
            connector.stop();
            System.clearProperty("sendEventOnError");
        }
    }
}
