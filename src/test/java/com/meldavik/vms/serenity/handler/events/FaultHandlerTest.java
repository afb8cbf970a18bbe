package com.meldavik.vms.serenity.handler.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.meldavik.vms.eventing.EventManagerImpl;
import com.meldavik.vms.eventing.api.Event;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.FaultUtil;
import com.meldavik.vms.eventing.api.SerenityEvent;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Faults reported through FaultUtil reach the events handler as system/fault events on the
 * internal serenity topic, while its fault handler is open.
 */
class FaultHandlerTest {

    @Test
    void reportedFaultBecomesSystemFaultEventUntilClosed() throws Exception {
        EventManagerImpl manager = new EventManagerImpl();
        BlockingQueue<Event> serenity = new LinkedBlockingQueue<>();
        manager.register(EventTopicEnum.INTERNAL_SERENITY, (topic, e) -> serenity.add(e), e -> e instanceof SerenityEvent);

        FaultHandler handler = new FaultHandler(null, manager);
        FaultUtil.reportFault(this, "DatabaseOffline", "Failed to connect to postgresql");

        SerenityEvent event = (SerenityEvent) serenity.poll(5, TimeUnit.SECONDS);
        assertEquals(InternalSituationTypeEnum.SYSTEM_FAULT, event.getSituation());
        assertEquals("DatabaseOffline", event.getProperties().get(EventPropertyKey.FAULT_CODE));
        assertEquals("Failed to connect to postgresql", event.getProperties().get(EventPropertyKey.FAULT_MESSAGE));
        assertEquals(FaultHandlerTest.class.getName(), event.getProperties().get(EventPropertyKey.FAULT_DATA));

        handler.close();
        FaultUtil.reportFault(this, "DatabaseOffline", "again");
        assertNull(serenity.poll(300, TimeUnit.MILLISECONDS));
    }
}
