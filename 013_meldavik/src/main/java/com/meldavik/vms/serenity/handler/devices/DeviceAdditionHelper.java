/*
 * Shared steps for the device addition handlers: a duplicate check to run before a new device is
 * inserted, and follow-up work to run after it is stored. The duplicate check counts devices that
 * are not deleted and not system devices, have an equivalent type and share the same address, and
 * it fails with a conflict if any exist. The follow-up step refreshes authorization restrictions
 * and reports a device-added event. When asked and licensing is available, it also commissions the
 * device and logs the outcome.
 */
package com.meldavik.vms.serenity.handler.devices;

import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.business.api.CommissionResponseEnum;
import com.meldavik.vms.business.api.Licensing;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.log.AlwaysLogger;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class DeviceAdditionHelper {
    private static final Logger LOG = LoggerFactory.getLogger(DeviceAdditionHelper.class);

    private Authorization auth;
    /**
     * Licensing may be absent, and auto-commission is then skipped without any log or event.
     */
    private Optional<Licensing> licensingRef;
    private EventReporting eventReporting;
    private DataStore dataStore;

    @Inject
    public DeviceAdditionHelper(EventReporting eventReporting, Optional<Licensing> licensingRef, Authorization auth,
            DataStore dataStore) {
        this.eventReporting = eventReporting;
        this.licensingRef = licensingRef;
        this.auth = auth;
        this.dataStore = dataStore;
    }

    public void checkDeviceUniqueness(DeviceInfo device) {
        // All driver-backed types count as one type for duplicates, so two different driver types
        // at the same address clash; any other type only clashes with its own type.
        Set<DeviceTypeEnum> equivalentTypes = DriverManager.DRIVER_DEVICE_TYPES.contains(device.getType())
                ? DriverManager.DRIVER_DEVICE_TYPES
                : Collections.singleton(device.getType());
        Query<DeviceInfo> hostOrIpPart = Query.or(DeviceInfo.Field.IP.isEqualTo(device.getIp()));
        device.getHostname().ifPresent(host ->
                hostOrIpPart.addOperation(DeviceInfo.Field.HOSTNAME.isEqualTo(host)));
        // System devices, deleted devices and the device itself (same id) never count, so checking
        // an already stored device does not clash with itself.
        Query<DeviceInfo> uniquenessQuery = Query.and(
                DeviceInfo.Field.TYPE.isIn(equivalentTypes),
                DeviceInfo.Field.SYSTEM.doesNotExist(),
                DeviceInfo.Field.DELETED.isEqualTo(false),
                DeviceInfo.Field.ID.notEqualTo(device.getId()),
                hostOrIpPart);
        // The port narrows the match only when it is present; without one, a device at the same
        // address on any port counts as a duplicate.
        device.getPort().ifPresent(port ->
                uniquenessQuery.addOperation(DeviceInfo.Field.PORT.isEqualTo(port)));
        // An empty count result is treated as zero matches.
        long matchingDevices = dataStore.select(DeviceInfo.Field.ID.count(),
                uniquenessQuery).orElse(0L);
        SerenityPreconditions.checkCondition(matchingDevices == 0,
                SerenityPreconditions.serenityErrorThrower(SerenityCode.CONFLICT),
                "Device with that IP, port, and type already exists");
    }

    public void afterDeviceAddition(boolean autoCommission, DeviceInfo ret) {
        LOG.debug("Added device {}", ret);
        // Authorization restrictions for the new device are refreshed before the added event is
        // reported.
        auth.updateRestrictions(ResourceTypeEnum.DEVICE, ret);
        Map<EventPropertyKey, Object> eventProps = new HashMap<>();
        eventProps.put(EventPropertyKey.DEVICE_ID, ret.getId());
        eventProps.put(EventPropertyKey.DEVICE_IP, ret.getIp());
        ret.getHostname().ifPresent(hostname ->
                eventProps.put(EventPropertyKey.DEVICE_HOSTNAME, hostname));
        ret.getName().ifPresent(name -> eventProps.put(EventPropertyKey.DEVICE_NAME, name));
        eventReporting.report(InternalSituationTypeEnum.ADMIN_DEVICE_ADDED, eventProps);

        // A failed commission is only logged; the device stays added and nothing is thrown to the
        // caller.
        if (autoCommission) {
            licensingRef.ifPresent(licensing -> {
                CommissionResponseEnum commissionResponse = licensing.commission(ret.getId());
                if (commissionResponse == CommissionResponseEnum.OK) {
                    // The commissioned event reuses the same property map built for the added
                    // event.
                    AlwaysLogger.log("Auto-commissioned device {}", eventProps);
                    eventReporting.report(InternalSituationTypeEnum.ADMIN_DEVICE_COMMISSIONED, eventProps);
                } else {
                    AlwaysLogger.log("Failed to auto-commission device {} ({})",
                            eventProps, commissionResponse);
                }
            });
        }
    }
}
