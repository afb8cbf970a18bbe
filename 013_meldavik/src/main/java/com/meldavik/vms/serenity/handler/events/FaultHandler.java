package com.meldavik.vms.serenity.handler.events;

import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.EventType;
import com.meldavik.vms.eventing.api.FaultUtil;
import com.meldavik.vms.eventing.api.SerenityEvent;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.util.Resource;

import org.joda.time.DateTime;

/**
 * Raises the faults reported through FaultUtil as system/fault events: the fault id as the fault
 * code, its message, and the class that reported it as the fault data. The event is posted as an
 * internal serenity event, so it is reported off the thread that found the fault (a fault such as
 * "DatabaseOffline" must not wait on the database).
 */
class FaultHandler implements Resource, FaultUtil.FaultListener {
    private final EventManager eventManager;

    FaultHandler(EventReporting reporter, EventManager eventManager) {
        this.eventManager = eventManager;
        FaultUtil.addListener(this);
    }

    @Override
    public void onFault(Object reporter, String faultId, String message) {
        SerenityEvent.Builder builder = SerenityEvent.builder()
            .time(DateTime.now())
            .type(EventType.UNKNOWN)
            .situation(InternalSituationTypeEnum.SYSTEM_FAULT)
            .addProperties(EventPropertyKey.FAULT_CODE, faultId)
            .addProperties(EventPropertyKey.FAULT_DATA, reporter.getClass().getName());
        if (message != null) {
            builder.addProperties(EventPropertyKey.FAULT_MESSAGE, message);
        }
        eventManager.addEvent(EventTopicEnum.INTERNAL_SERENITY, builder.build());
    }

    @Override
    public void close() {
        FaultUtil.removeListener(this);
    }
}
