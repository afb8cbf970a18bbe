package com.meldavik.vms.serenity.handler.devices;

import com.google.inject.Inject;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes a device by removing its record; the records that belong to it (data sources, alarm
 * inputs, relay outputs, assignments, schedules) go with it. A server that keeps recordings of its
 * own devices replaces this with a deleter that only marks such devices deleted.
 */
@Component
public class NormalDeviceDeleter implements DevicesHandler.DeviceDeleter {

    private static final Logger LOG = LoggerFactory.getLogger(NormalDeviceDeleter.class);

    private final DataStore dataStore;

    @Inject
    public NormalDeviceDeleter(final DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Override
    public void delete(final DeviceInfo device) {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            // An unknown device identity throws IllegalArgumentException before anything is
            // changed.
            DeviceInfo deviceInfo = dataStore
                    .readOne(DeviceInfo.class, device.identity())
                    .orElseThrow(IllegalArgumentException::new);

            LOG.debug("Deleting device {}", deviceInfo);
            dataStore.remove(deviceInfo);
            tx.commitAndClose();
        }
    }
}
