/*
 * Mirrors a device driver's relay outputs into stored RelayOutputInfo records. refreshRelays
 * matches each driver relay to a stored record by ddid-or-id, then updates its state and position
 * or inserts a new record. handleDriverChangeForRelays builds fresh records, fills in missing
 * positional indexes, and lets DriverChangeUtil rename stored records by position, with
 * mergeRelays deleting duplicates that share one. Both paths share getExistingRelays, which may
 * reparent records from deleted devices and drop conflicting relays from the list passed in, so
 * callers hand it a mutable copy.
 */
package com.meldavik.vms.server.common.drivers;

import com.google.common.collect.Streams;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.IODevice;
import com.meldavik.camera.driver.api.IOState;
import com.meldavik.camera.driver.api.RelayOutput;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.serenity.types.RelayStateEnum;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.EntityWithDdid;
import com.meldavik.vms.vxs.db.types.RelayOutputInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelaysHelper {
    private static final Logger LOG = LoggerFactory.getLogger(RelaysHelper.class);

    private DataStore dataStore;

    public RelaysHelper(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    public List<RelayOutputInfo> getCurrentRelays(DeviceInfo parent, List<RelayOutput> relays) {
        // The stream index becomes the positional index, e.g. the first relay reported gets 0.
        return Streams.mapWithIndex(relays.stream(), (relay, idx) -> buildRelay(parent, relay, (int) idx))
                .collect(Collectors.toList());
    }

    private RelayOutputInfo buildRelay(DeviceInfo parent, RelayOutput relay, int idx) {
        // id and ddid both take the driver relay's id, so each built record has a ddid, which
        // handleDriverChangeGeneric reads with get().
        return RelayOutputInfo.builder()
                .parent(parent)
                .id(relay.getId())
                .ddid(relay.getId())
                .positionalIndex(idx)
                .state(mapRelayState(relay.getState()))
                .build();
    }

    private RelayStateEnum mapRelayState(IOState state) {
        // Maps by constant name; Enum.valueOf throws IllegalArgumentException if RelayStateEnum
        // lacks a constant with the IOState's name.
        return RelayStateEnum.valueOf(state.name());
    }

    public void refreshRelays(DeviceInfo device, DeviceDriver driver) {
        // Copied so removals made by getExistingRelays do not touch the driver's own collection.
        List<RelayOutput> inputsList = new ArrayList<>(driver.getRelayOutputs());
        Map<String, RelayOutputInfo> relaysByDdid = getExistingRelays(inputsList, device);

        // Positions are counted after conflicting relays were dropped: driver relays [R0, R1, R2]
        // with R0 on another live device give R1 index 0 and R2 index 1.
        for (int i = 0; i < inputsList.size(); i++) {
            RelayOutput relay = inputsList.get(i);
            RelayOutputInfo relayInputInfo = relaysByDdid.get(relay.getId());
            if (relayInputInfo == null) {
                LOG.debug("Relay not yet in database, creating new entry");
                dataStore.insert(buildRelay(device, relay, i));
            } else {
                relayInputInfo.setState(mapRelayState(relay.getState())).setPositionalIndex(i);
                // A record matched only through its id gets the driver id as its ddid, so later
                // lookups match on ddid.
                if (!relayInputInfo.getDdid().isPresent()) {
                    relayInputInfo.setDdid(relay.getId());
                }
                LOG.debug("Relay already in database, updating. Updating state {}", relayInputInfo);
            }
        }
    }

    public void handleDriverChangeForRelays(DeviceInfo device, DeviceDriver driver) {
        List<RelayOutput> relayInputs = new ArrayList<>(driver.getRelayOutputs());
        // Built before getExistingRelays can prune relayInputs, so it reflects the driver's full
        // report.
        List<RelayOutputInfo> current = getCurrentRelays(device, relayInputs);
        Collection<RelayOutputInfo> existing = getExistingRelays(relayInputs, device).values();

        // Must run first, because fn below calls get() on the positional index Optional.
        DriverChangeUtil.setPositionalIndexIfNeeded(existing, current);

        Function<RelayOutputInfo, Object> fn = ai -> ai.getPositionalIndex().get();

        DriverChangeUtil.handleDriverChangeGeneric(current, existing, fn, this::mergeRelays);
    }

    private void mergeRelays(List<RelayOutputInfo> current, List<RelayOutputInfo> existingWithSameKey) {
        // try to find an RelayOutputInfo in the same position as the switcher claims exists
        Set<String> currentIds = current.stream().map(RelayOutputInfo::getId).collect(Collectors.toSet());
        // Keeps a stored relay whose id the driver still reports, else the first of the group.
        // Example: stored P (id r3) and Q (id r7) at position 2, driver ids {r7}: Q is kept and P
        // is deleted.
        RelayOutputInfo pick = existingWithSameKey.stream().
                filter(ai -> currentIds.contains(ai.getId()))
                .findFirst().orElse(existingWithSameKey.get(0));

        List<RelayOutputInfo> existingToRemove = new ArrayList<>(existingWithSameKey);
        existingToRemove.remove(pick);

        // The group list shrinks in place so the caller's get(0) sees only the kept record; the
        // others are deleted from the store.
        existingWithSameKey.removeAll(existingToRemove);
        existingToRemove.forEach(dataStore::remove);
    }

    private Map<String, RelayOutputInfo> getExistingRelays(List<RelayOutput> current, DeviceInfo device) {
        // Keyed by ddid when present, else by id; Collectors.toMap throws IllegalStateException if
        // two of the device's relays share a key.
        Map<String, RelayOutputInfo> existing =
                device.getRelayOutputs().stream().collect(Collectors.toMap(EntityWithDdid::getDdidOrId, Function.identity()));

        // check the currentIds of the driver relays = the edge representation of FC/Switcher will be the most up to date
        Set<String> currentIds = current.stream().map(IODevice::getId).collect(Collectors.toSet());

        // for the currentIds not in existing, be careful in handling those --
        //      it is possible that the parent is actually being deleted
        currentIds.removeAll(existing.keySet());

        // might not be in db yet, i.e. if subparent details not yet populated
        if (!currentIds.isEmpty()) {
            // Looks for records whose ddid matches a driver id not yet matched, or records lacking
            // a ddid whose id matches it.
            List<RelayOutputInfo> existingRelaysOnOtherDevices = dataStore.readAll(RelayOutputInfo.class,
                    Query
                            .or(RelayOutputInfo.Field.DDID.isIn(currentIds),
                                    Query.and(RelayOutputInfo.Field.ID.isIn(currentIds),
                                            RelayOutputInfo.Field.DDID.doesNotExist())));
            for (RelayOutputInfo relay: existingRelaysOnOtherDevices) {
                // A relay under a deleted device is moved to this one and added under the same
                // ddid-or-id key as the map above.
                if (relay.getParent().isDeleted()) {
                    relay.setParent(device);
                    existing.put(relay.getDdid().orElse(relay.getId()), relay);
                } else {
                    // A relay on a live device stays there, and the driver relay is removed from
                    // the caller's list so it is neither inserted nor renamed here.
                    LOG.error("Found RelayOutput {} on Device {} which is also on {}",
                            relay.getId(), device.getId(), relay.getParent().getId());
                    // remove the relay entirely, as I have no good way of determining the "true" parent
                    current.removeIf(curRelay -> curRelay.getId().equals(relay.getId()) || curRelay.getId().equals(relay.getDdid().orElse("")));
                }
            }
        }

        return existing;
    }
}
