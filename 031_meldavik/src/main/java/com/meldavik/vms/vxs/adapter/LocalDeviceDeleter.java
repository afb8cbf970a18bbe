/*
 * Deletes a device within one read-write transaction, replacing the normal deleter. It re-reads
 * the device by identity and detaches its data storage from every failover monitor. Outside VXS,
 * it removes that storage when this device is the storage's only device. A device that still has
 * data sources is only marked deleted: records that depend on it are removed and its sources are
 * reset. A device with no data sources is removed outright. Nothing is persisted unless
 * commitAndClose is reached.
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
import com.meldavik.vms.vxs.db.types.RelayOutputInfo;
import com.meldavik.vms.vxs.db.types.ScheduleInfo;

import java.util.Collections;
import java.util.Set;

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
            // The device is re-read inside the transaction so that the edits below apply to the
            // transaction's copy. A device that cannot be found throws IllegalArgumentException.
            final DeviceInfo deviceInfo = dataStore.readOne(DeviceInfo.class, device.identity()).orElseThrow(IllegalArgumentException::new);
            deviceInfo.getDataStorage().ifPresent(ds -> {
                // Each monitor drops this storage as a subject before the storage's own monitor
                // list is cleared, so the link is broken on both sides.
                ds.getFailoverMonitors().forEach(failover -> failover.removeSubjects(ds));
                ds.clearFailoverMonitors();
                // Storage is removed only when its device set equals exactly this one device.
                // Storage shared with any other device is kept, and so is any storage on VXS.
                if ((productInfo.getProductType() != ProductInformation.ProductType.VXS) && ds.getDevices().equals(Collections.singleton(deviceInfo))) {
                    dataStore.remove(ds);
                    deviceInfo.setDataStorage(null);
                }
            });

            // This is a soft delete: the device and its data sources stay in the store, and only
            // tags, alarm inputs, relay outputs and camera assignments for the device are removed.
            if (!deviceInfo.getDataSources().isEmpty()) {
                deviceInfo.clearTags();
                dataStore.removeAll(AlarmInputInfo.class, AlarmInputInfo.Field.PARENT.isEqualTo(deviceInfo));
                dataStore.removeAll(RelayOutputInfo.class, RelayOutputInfo.Field.PARENT.isEqualTo(deviceInfo));
                dataStore.removeAll(DeviceAssignmentInfo.class, DeviceAssignmentInfo.Field.CAMERA.isEqualTo(deviceInfo));
                deviceInfo.setDeleted(true);
                final Set<DataSourceInfo> datasources = deviceInfo.getDataSources();
                // Bookmarks, associations in which a source is either the video or the target, and
                // analytics configs are removed for all of the device's sources.
                dataStore.removeAll(BookmarkInfo.class, BookmarkInfo.Field.DATA_SOURCE.isIn(datasources));
                dataStore.removeAll(DataSourceAssociationInfo.class,
                        Query.or(DataSourceAssociationInfo.Field.VIDEO.isIn(datasources), DataSourceAssociationInfo.Field.TARGET.isIn(datasources)));
                dataStore.removeAll(AnalyticsConfigInfo.class, AnalyticsConfigInfo.Field.DATA_SOURCE.isIn(datasources));
                // Every schedule in the store is loaded and stripped of each of this device's
                // sources.
                for (final ScheduleInfo sch : dataStore.readAll(ScheduleInfo.class)) {
                    datasources.forEach(sch::removeDataSources);
                }
                // Each source is left enabled, with both manual association flags cleared and no
                // tags.
                datasources.forEach(ds -> ds.setAudioAssociationManuallySet(false).setMetadataAssociationManuallySet(false).setEnabled(true).clearTags());
            } else {
                LOG.debug("Actually deleting device {}", deviceInfo);
                dataStore.remove(deviceInfo);
            }
            tx.commitAndClose();
        }

    }

}
