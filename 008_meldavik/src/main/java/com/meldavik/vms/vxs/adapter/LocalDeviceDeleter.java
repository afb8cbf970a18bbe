/*
 * Deletes a device inside one read-write transaction that it commits only after every step
 * succeeds. It re-reads the device, unlinks its data storage from failover monitors and may remove
 * that storage. A device that still has data sources is then only flagged deleted, and its records
 * that reference it or its sources are removed or reset. A device without data sources loses its
 * assignments and is either flagged deleted or removed, depending on whether events still name it.
 */
package com.meldavik.vms.vxs.adapter;

import com.google.inject.Inject;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.handler.devices.DevicesHandler;
import com.meldavik.vms.serenity.handler.devices.NormalDeviceDeleter;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.AlarmInputInfo;
import com.meldavik.vms.vxs.db.types.AnalyticsConfigInfo;
import com.meldavik.vms.vxs.db.types.BookmarkInfo;
import com.meldavik.vms.vxs.db.types.DataSourceAssociationInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.EventInfo;
import com.meldavik.vms.vxs.db.types.MarkerInfo;
import com.meldavik.vms.vxs.db.types.RelayOutputInfo;
import com.meldavik.vms.vxs.db.types.ResourceRefInfo;
import com.meldavik.vms.vxs.db.types.ScheduleInfo;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(overrides = NormalDeviceDeleter.class)
public class LocalDeviceDeleter implements DevicesHandler.DeviceDeleter {

    private static final Logger LOG = LoggerFactory.getLogger(LocalDeviceDeleter.class);

    private DataStore dataStore;

    private ProductInformation productInfo;

    @Inject
    public LocalDeviceDeleter(final DataStore dataStore, final ProductInformation productInfo) {
        this.dataStore = dataStore;
        this.productInfo = productInfo;
    }

    @Override
    public void delete(final DeviceInfo device) {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {

            // Re-reading inside the transaction works on the stored state, not the caller's copy;
            // an unknown device throws IllegalArgumentException with no message.
            DeviceInfo deviceInfo = dataStore
                    .readOne(DeviceInfo.class, device.identity())
                    .orElseThrow(IllegalArgumentException::new);

            // Every failover monitor drops this storage as a subject before the list is cleared.
            // The storage itself is removed only outside VXS and only when this device is its sole
            // user.
            deviceInfo.getDataStorage().ifPresent(ds -> {
                ds.getFailoverMonitors().forEach(f -> f.removeSubjects(ds));
                ds.clearFailoverMonitors();
                if (productInfo.getProductType() != ProductInformation.ProductType.VXS && ds.getDevices().equals(Collections.singleton(deviceInfo))) {
                    dataStore.remove(ds);
                    deviceInfo.setDataStorage(null);
                }
            });

            if (!deviceInfo.getDataSources().isEmpty()) {
                // device with data sources is only marked deleted; its references are cleaned up
                deviceInfo.clearTags();

                dataStore.removeAll(
                        AlarmInputInfo.class,
                        AlarmInputInfo.Field.PARENT.isEqualTo(deviceInfo));

                dataStore.removeAll(
                        RelayOutputInfo.class,
                        RelayOutputInfo.Field.PARENT.isEqualTo(deviceInfo));

                dataStore.removeAll(
                        DeviceAssignmentInfo.class,
                        DeviceAssignmentInfo.Field.CAMERA.isEqualTo(deviceInfo));
                
                // The device row is kept, flagged deleted, so its data sources stay readable.
                deviceInfo.setDeleted(true);
                Set<DataSourceInfo> datasources = deviceInfo.getDataSources();
                dataStore.removeAll(
                        BookmarkInfo.class,
                        BookmarkInfo.Field.DATA_SOURCE.isIn(datasources));

                dataStore.removeAll(
                        DataSourceAssociationInfo.class,
                        Query.or(
                                DataSourceAssociationInfo.Field.VIDEO.isIn(datasources),
                                DataSourceAssociationInfo.Field.TARGET.isIn(datasources)));

                dataStore.removeAll(
                        AnalyticsConfigInfo.class,
                        AnalyticsConfigInfo.Field.DATA_SOURCE.isIn(datasources));

                // Every schedule is read and each of this device's data sources is removed from
                // it, whether or not the schedule held it.
                for (ScheduleInfo sch : dataStore.readAll(ScheduleInfo.class)) {
                    datasources.forEach(sch::removeDataSources);
                }

                // Data sources are reset to enabled, untagged and with automatic audio and
                // metadata association.
                datasources.forEach(ds -> ds
                        .setAudioAssociationManuallySet(false)
                        .setMetadataAssociationManuallySet(false)
                        .setEnabled(true)
                        .clearTags());

                // Markers are matched through resource refs for each data source id plus the
                // device id. Sources a and b on device d give refs for {a, b, d}.
                Set<String> ids = datasources
                        .stream()
                        .map(DataSourceInfo::getId)
                        .collect(Collectors.toSet());

                ids.add(device.getId());
                List<ResourceRefInfo> refs = dataStore.readAll(
                        ResourceRefInfo.class,
                        ResourceRefInfo.Field.ID.isIn(ids));

                dataStore.removeAll(
                        MarkerInfo.class,
                        MarkerInfo.Field.REFERENCE.isIn(refs));
            } else {
                // Only a device with no data sources is physically removed, after its assignment;
                // one that events still name (its device_offline) is only marked deleted.
                dataStore.removeAll(
                        DeviceAssignmentInfo.class,
                        DeviceAssignmentInfo.Field.CAMERA.isEqualTo(deviceInfo));
                // A match on either the source device or the generator device is enough to keep
                // the row.
                if (dataStore.readOne(EventInfo.class, Query.or(EventInfo.Field.SOURCEDEVICE.isEqualTo(deviceInfo),
                        EventInfo.Field.GENERATORDEVICE.isEqualTo(deviceInfo))).isPresent()) {
                    deviceInfo.setDeleted(true);
                } else {
                    LOG.debug("Actually deleting device {}", deviceInfo);
                    dataStore.remove(deviceInfo);
                }
            }
            // Committing last means any exception above leaves this method without a commit call.
            tx.commitAndClose();
        }
    }
}
