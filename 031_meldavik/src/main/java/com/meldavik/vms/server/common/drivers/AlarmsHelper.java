/*
 * Mirrors a device driver's alarm inputs into stored AlarmInputInfo records. refreshAlarms does
 * the routine sync: it matches each driver alarm to a stored record by ddid-or-id, then either
 * updates its state and position or inserts a new record. handleDriverChangeForAlarms runs when
 * the driver is swapped. It builds fresh records from the driver list, fills in missing positional
 * indexes, and hands both sets to DriverChangeUtil, which renames stored records by position and
 * calls mergeAlarms to delete duplicates. Both paths go through getExistingAlarms, which may
 * reparent orphaned records and drop conflicting alarms from the list it is given, so callers pass
 * their own mutable copy.
 */
package com.meldavik.vms.server.common.drivers;

import com.google.common.collect.Streams;
import com.meldavik.camera.driver.api.AlarmInput;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.IODevice;
import com.meldavik.camera.driver.api.IOState;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.serenity.types.AlarmStateEnum;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.AlarmInputInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.EntityWithDdid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmsHelper {
    private static final Logger LOG = LoggerFactory.getLogger(AlarmsHelper.class);

    private DataStore dataStore;

    public AlarmsHelper(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    public List<AlarmInputInfo> getCurrentAlarms(DeviceInfo parent, List<AlarmInput> alarms) {
        // Position in the driver list becomes the positional index; for example, the third alarm
        // reported gets index 2.
        return Streams.mapWithIndex(alarms.stream(), (alarm, idx) -> buildAlarm(parent, alarm, (int) idx))
                .collect(Collectors.toList());
    }

    /**
     * Both id and ddid take the driver alarm's id, so every record built here carries a ddid,
     * which handleDriverChangeGeneric later reads with get().
     */
    private AlarmInputInfo buildAlarm(DeviceInfo parent, AlarmInput alarm, int idx) {
        return AlarmInputInfo.builder()
                .parent(parent)
                .id(alarm.getId())
                .ddid(alarm.getId())
                .positionalIndex(idx)
                .state(mapAlarmState(alarm.getState()))
                .build();
    }

    private AlarmStateEnum mapAlarmState(IOState state) {
        // Maps by constant name; Enum.valueOf throws IllegalArgumentException when AlarmStateEnum
        // has no constant with the IOState's name.
        return AlarmStateEnum.valueOf(state.name());
    }

    public void refreshAlarms(DeviceInfo device, DeviceDriver driver) {
        // Copied because getExistingAlarms may remove entries from this list, and the driver's own
        // collection must stay untouched.
        List<AlarmInput> inputsList = new ArrayList<>(driver.getAlarmInputs());
        Map<String, AlarmInputInfo> alarmsByDdid = getExistingAlarms(inputsList, device);

        // The index i is counted after conflicting alarms were removed, so positions close up: for
        // driver alarms [A, B, C] with B owned by another live device, C gets index 1.
        for (int i = 0; i < inputsList.size(); i++) {
            AlarmInput alarm = inputsList.get(i);
            AlarmInputInfo alarmInputInfo = alarmsByDdid.get(alarm.getId());
            if (alarmInputInfo == null) {
                LOG.debug("Alarm not yet in database, creating new entry");
                dataStore.insert(buildAlarm(device, alarm, i));
            } else {
                alarmInputInfo.setState(mapAlarmState(alarm.getState())).setPositionalIndex(i);
                // A record that matched only through its id gets the driver id as its ddid, so
                // later lookups match on ddid.
                if (!alarmInputInfo.getDdid().isPresent()) {
                    alarmInputInfo.setDdid(alarm.getId());
                }
                LOG.debug("Alarm already in database, updating. Updating state {}", alarmInputInfo);
            }
        }
    }

    public void handleDriverChangeForAlarms(DeviceInfo device, DeviceDriver driver) {
        List<AlarmInput> alarmInputs = new ArrayList<>(driver.getAlarmInputs());
        // Built before getExistingAlarms can prune alarmInputs, so this list reflects the driver's
        // full report.
        List<AlarmInputInfo> current = getCurrentAlarms(device, alarmInputs);
        Collection<AlarmInputInfo> existing = getExistingAlarms(alarmInputs, device).values();

        // Must run before the positional key below, because fn calls get() on the positional index
        // Optional.
        DriverChangeUtil.setPositionalIndexIfNeeded(existing, current);

        Function<AlarmInputInfo, Object> fn = ai -> ai.getPositionalIndex().get();

        DriverChangeUtil.handleDriverChangeGeneric(current, existing, fn, this::mergeAlarms);
    }

    private void mergeAlarms(List<AlarmInputInfo> current, List<AlarmInputInfo> existingWithSameKey) {
        // try to find an AlarmInputInfo in the same position as the switcher claims exists
        Set<String> currentIds = current.stream().map(AlarmInputInfo::getId).collect(Collectors.toSet());
        // Prefers a stored record whose id the driver still reports, otherwise the first one.
        // Example: stored X (id a1) and Y (id a9) both at position 0, driver ids {a1, a2}: X is
        // kept and Y is deleted.
        AlarmInputInfo pick = existingWithSameKey.stream().
                filter(ai -> currentIds.contains(ai.getId()))
                .findFirst().orElse(existingWithSameKey.get(0));

        List<AlarmInputInfo> existingToRemove = new ArrayList<>(existingWithSameKey);
        existingToRemove.remove(pick);

        // Shrinks the group list in place so the caller's later get(0) sees only the kept record,
        // then deletes the others from the store.
        existingWithSameKey.removeAll(existingToRemove);
        existingToRemove.forEach(dataStore::remove);
    }

    private Map<String, AlarmInputInfo> getExistingAlarms(List<AlarmInput> current, DeviceInfo device) {
        // Keyed by ddid when present, else by id; Collectors.toMap throws IllegalStateException if
        // two of the device's alarms share a key.
        Map<String, AlarmInputInfo> existing =
                device.getAlarmInputs().stream().collect(Collectors.toMap(EntityWithDdid::getDdidOrId, Function.identity()));

        // check the currentIds of the driver alarms = the edge representation of FC/Switcher will be the most up to date
        Set<String> currentIds = current.stream().map(IODevice::getId).collect(Collectors.toSet());

        // for the currentIds not in existing, be careful in handling those --
        //      it is possible that the parent is actually being deleted
        currentIds.removeAll(existing.keySet());

        // might not be in db yet, i.e. if subparent details not yet populated
        if (!currentIds.isEmpty()) {
            // Looks for records whose ddid matches a driver id not yet matched, or records with no
            // ddid whose id matches it.
            List<AlarmInputInfo> existingAlarmsOnOtherDevices = dataStore.readAll(AlarmInputInfo.class,
                    Query
                            .or(AlarmInputInfo.Field.DDID.isIn(currentIds),
                                    Query.and(AlarmInputInfo.Field.ID.isIn(currentIds),
                                            AlarmInputInfo.Field.DDID.doesNotExist())));
            for (AlarmInputInfo alarm: existingAlarmsOnOtherDevices) {
                // A record under a deleted device moves to this device and joins the map under the
                // same ddid-or-id key used above.
                if (alarm.getParent().isDeleted()) {
                    alarm.setParent(device);
                    existing.put(alarm.getDdid().orElse(alarm.getId()), alarm);
                } else {
                    // A record held by a live device is left alone, and the driver alarm is
                    // removed from the caller's list so it is neither inserted nor renamed here.
                    LOG.error("Found AlarmInput {} on Device {} which is also on {}",
                            alarm.getId(), device.getId(), alarm.getParent().getId());
                    // remove the alarm entirely, as I have no good way of determining the "true" parent
                    current.removeIf(curAlarm -> curAlarm.getId().equals(alarm.getId()) || curAlarm.getId().equals(alarm.getDdid().orElse("")));
                }
            }
        }

        return existing;
    }
}
