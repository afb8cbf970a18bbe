/*
 * Builds and publishes gap-filler events on the internal event topic. Success and failure events
 * differ only in their situation type and share one property map built from the recorder and the
 * gap. The downloader creates events inside its transaction and publishes them later through
 * logEvent, while the two logGap methods build and publish in a single call.
 */
package com.meldavik.vms.framestore.gapfill;

import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.SerenityEvent;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.GapInfo;

import java.util.EnumMap;

class GapFillUtil {
    /**
     * Private so the class cannot be instantiated; all members are static.
     */
    private GapFillUtil() {

    }

    static void logGapSuccessEvent(EventManager eventManager, DataStorageInfo recorder, GapInfo gap) {
        eventManager.addEvent(
                EventTopicEnum.INTERNAL_SERENITY,
                createSuccessEvent(recorder, gap));
    }

    static void logGapFailedEvent(EventManager eventManager, DataStorageInfo recorder, GapInfo gap) {
        eventManager.addEvent(
                EventTopicEnum.INTERNAL_SERENITY,
                createFailureEvent(recorder, gap));
    }

    /**
     * The gap must carry a data source, because get() is called on it directly. Data source and
     * recorder names are added only when present, while their ids are always added.
     */
    private static EnumMap<EventPropertyKey, Object> generatePropertyMap(DataStorageInfo recorder, GapInfo gap) {
        EnumMap<EventPropertyKey, Object> propertyMap = new EnumMap<>(EventPropertyKey.class);
        propertyMap.put(EventPropertyKey.DATA_SOURCE_ID, gap.getDataSource().get().getId());
        gap.getDataSource().get().getName().ifPresent(name -> {
            propertyMap.put(EventPropertyKey.DATA_SOURCE_NAME, name);
        });

        propertyMap.put(EventPropertyKey.DATA_STORAGE_ID, recorder.getId());
        recorder.getName().ifPresent(name -> propertyMap.put(EventPropertyKey.DATA_STORAGE_NAME, name));
        propertyMap.put(EventPropertyKey.START_TIME, gap.getStartTime());
        // An open-ended gap stores null as its end time. EnumMap allows null values, so the key is
        // still present.
        propertyMap.put(EventPropertyKey.END_TIME, gap.getEndTime().orElse(null));
        return propertyMap;
    }

    static SerenityEvent createSuccessEvent(DataStorageInfo recorder, GapInfo gap) {
        return SerenityEvent.builder()
                .situation(InternalSituationTypeEnum.SYSTEM_GAP_FILLER_SUCCESS)
                .addProperties(generatePropertyMap(recorder, gap))
                .build();
    }

    static SerenityEvent createFailureEvent(DataStorageInfo recorder, GapInfo gap) {
        return SerenityEvent.builder()
                .situation(InternalSituationTypeEnum.SYSTEM_GAP_FILLER_FAILURE)
                .addProperties(generatePropertyMap(recorder, gap))
                .build();
    }

    static void logEvent(EventManager eventManager, SerenityEvent event) {
        eventManager.addEvent(
                EventTopicEnum.INTERNAL_SERENITY,
                event);
    }
}
