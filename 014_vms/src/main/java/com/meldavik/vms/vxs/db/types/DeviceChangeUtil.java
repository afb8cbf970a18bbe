/*
 * Detects changes to a device's state, status and version by comparing a fresh property map with
 * an earlier one. When any of them differ, it builds an admin device-modified event holding the
 * device id, the changed values, their earlier values, the IP and, if present, the name.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.meldavik.vms.eventing.api.SerenityEvent;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceChangeUtil {
    
    private static final Logger LOG = LoggerFactory.getLogger(DeviceChangeUtil.class);

    private DeviceChangeUtil() {
    }

    public static Optional<SerenityEvent> buildDeviceModifiedEventIfNeeded(DeviceInfo device, Map<String, Object> original) {
        Map<String, Object> updated = buildDeviceProperties(device);

        // Keeps entries whose key is absent from original or whose value differs; keys found only
        // in original are ignored. Example: original state=A, version=1 against updated state=B,
        // version=1 gives modChanges {state=B} and modOriginal {state=A}.
        Map<String, Object> modChanges = Maps.filterEntries(updated, e -> !original.entrySet().contains(e));
        if (!modChanges.isEmpty()) {
            Map<String, Object> modOriginal = Maps.asMap(modChanges.keySet(), original::get);
            SerenityEvent.Builder builder = SerenityEvent.builder()
                    .situation(InternalSituationTypeEnum.ADMIN_DEVICE_MODIFIED)
                    .addProperties(EventPropertyKey.DEVICE_ID, device.getId())
                    .addProperties(EventPropertyKey.MOD_CHANGES, ImmutableMap.copyOf(modChanges))
                    .addProperties(EventPropertyKey.MOD_ORIGINAL, ImmutableMap.copyOf(modOriginal));

            builder.addProperties(EventPropertyKey.DEVICE_IP, device.getIp());
            device.getName().ifPresent(name -> builder.addProperties(EventPropertyKey.DEVICE_NAME, name));
            
            LOG.debug("device_modified event needed for {}", device.getIp());
            return Optional.of(builder.build());
        }
        
        LOG.trace("No device_modified event needed for {}", device.getIp());
        return Optional.empty();
    }
    
    public static Map<String, Object> buildDeviceProperties(DeviceInfo device) {
        Map<String, Object> updated = new HashMap<>();
        updated.put("state", device.getState());
        // Copied into a list so it compares by list equality against the status held in an earlier
        // map.
        updated.put("status", ImmutableList.copyOf(device.getStatus()));
        updated.put("version", device.getVersion());
        return updated;
    }
}
