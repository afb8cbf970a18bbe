/*
 * Turns changes to stored device records into reported situations. start registers this object as
 * the DeviceInfo hook and creates the worker executor. If a SYSTEM_DEVICE_ONLINE situation record
 * exists, start also reports this server itself as online. postUpdate filters updates on the
 * writing thread and queues the old-versus-new comparison on the executor. The queued task reports
 * status transitions, online and offline changes, and any modified fields.
 */
package com.meldavik.vms.serenity.handler.events;

import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.DeviceUtil;
import com.meldavik.vms.vxs.db.types.SituationInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class DeviceChangeEventHandler implements DbHook<DeviceInfo> {
    private static final Logger LOG = LoggerFactory.getLogger(DeviceChangeEventHandler.class);

    /**
     * Shared with the queued tasks, which use it only to send reports.
     */
    private DataStore dataStore;
    private EventReporting reporter;
    private Authorization auth;
    /**
     * Null until start runs; postUpdate submits work to it, so start must come before any update
     * is handled.
     */
    private ExecutorService executor;
    private ProductInformation prodInfo;

    @Inject
    public DeviceChangeEventHandler(DataStore dataStore, EventReporting reporter, Authorization auth, ProductInformation prodInfo) {
        this.dataStore = dataStore;
        this.reporter = reporter;
        this.auth = auth;
        this.prodInfo = prodInfo;
    }

    @Activate
    public void start() {
        dataStore.registerDbHook(DeviceInfo.class, this);
        // A single worker runs the queued comparisons one at a time, in the order postUpdate
        // submitted them.
        executor = Executors.newSingleThreadExecutor();

        // Only report if a SYSTEM_DEVICE_* situation exists in db
        if (dataStore.readOne(SituationInfo.class, SituationInfo.Field.TYPE.isEqualTo(InternalSituationTypeEnum.SYSTEM_DEVICE_ONLINE.getType())).isPresent()) {
            // Report system device online situation
            if (prodInfo.getProductType() == ProductInformation.ProductType.VXCORE
                    || prodInfo.getProductType() == ProductInformation.ProductType.VXPRO
                    || prodInfo.getProductType() == ProductInformation.ProductType.VXS) {
                // Only VXCORE, VXPRO and VXS report here; any other product type reports nothing
                // even when the situation exists. The generic online report is followed by a
                // role-specific one: server for VXCORE and VXPRO, recorder for VXS.
                reporter.report(InternalSituationTypeEnum.SYSTEM_DEVICE_ONLINE, prodInfo.getDeviceId());

                if (prodInfo.getProductType() == ProductInformation.ProductType.VXCORE
                        || prodInfo.getProductType() == ProductInformation.ProductType.VXPRO) {
                    reporter.report(InternalSituationTypeEnum.SYSTEM_VX_SERVER_ONLINE, prodInfo.getDeviceId());
                } else if (prodInfo.getProductType() == ProductInformation.ProductType.VXS) {
                    reporter.report(InternalSituationTypeEnum.SYSTEM_VX_RECORDER_ONLINE, prodInfo.getDeviceId());
                }
            }
        }
    }

    @Deactivate
    public void stop() {
        // The executor is shut down without waiting, so updates already queued still run and report
        // after deactivation.
        dataStore.unregisterDbHook(DeviceInfo.class, this);
        executor.shutdown();
    }

    /**
     * dev is the record before the write and modified the one after; every check below reads the
     * old value from dev and the new one from modified. The two early returns run on the writing
     * thread, so the user context seen is the caller's.
     */
    @Override
    public void postUpdate(DeviceInfo dev, DeviceInfo modified) {
        // Only report on originating server
        if (modified.isAggregated()) return;

        // Ignore User driven modifications
        if (auth.getContextUser().isPresent()) return;

        executor.execute(() -> {
            LOG.debug("Handling update event for {}", modified);

            // One map serves the initialized, unauthenticated and modified reports, while online
            // and offline reports carry only the device id. Hostname and name keys appear only
            // when those values are present.
            Map<EventPropertyKey, Object> props = new HashMap<>();
            props.put(EventPropertyKey.DEVICE_ID, modified.getId());
            props.put(EventPropertyKey.DEVICE_IP, modified.getIp());
            modified.getHostname().ifPresent(hostname -> props.put(EventPropertyKey.DEVICE_HOSTNAME, hostname));
            modified.getName().ifPresent(name -> props.put(EventPropertyKey.DEVICE_NAME, name));

            // Fires only when INITIALIZING is cleared, not while it stays set or when it first
            // appears.
            if (DeviceUtil.hasStatus(dev, DeviceStatusEnum.INITIALIZING) &&
                    !DeviceUtil.hasStatus(modified, DeviceStatusEnum.INITIALIZING)) {
                reporter.report(InternalSituationTypeEnum.SYSTEM_DEVICE_STATUS_INITIALIZED, props);
            }

            if (DeviceUtil.isAuthenticated(dev) && !DeviceUtil.isAuthenticated(modified)) {
                reporter.report(InternalSituationTypeEnum.SYSTEM_DEVICE_STATUS_UNAUTHENTICATED, props);
            }

            // Check for Online/Offline States
            if (dev.getState() != modified.getState()) {
                // Any new state other than ONLINE counts as offline. For example, an ONLINE
                // RECORDER that changes state reports SYSTEM_DEVICE_OFFLINE, then
                // SYSTEM_VX_RECORDER_OFFLINE. The role is read from the old record, and a type not
                // named below gets only the first report.
                reporter.report(modified.getState() == DeviceStateEnum.ONLINE? InternalSituationTypeEnum.SYSTEM_DEVICE_ONLINE : InternalSituationTypeEnum.SYSTEM_DEVICE_OFFLINE, modified.getId());
                if (dev.getType() == DeviceTypeEnum.ALL_IN_ONE || dev.getType() == DeviceTypeEnum.CORE_SERVER) {
                    reporter.report(modified.getState() == DeviceStateEnum.ONLINE? InternalSituationTypeEnum.SYSTEM_VX_SERVER_ONLINE : InternalSituationTypeEnum.SYSTEM_VX_SERVER_OFFLINE, modified.getId());
                } else if (dev.getType() == DeviceTypeEnum.RECORDER) {
                    reporter.report(modified.getState() == DeviceStateEnum.ONLINE? InternalSituationTypeEnum.SYSTEM_VX_RECORDER_ONLINE : InternalSituationTypeEnum.SYSTEM_VX_RECORDER_OFFLINE, modified.getId());
                }
            }

            Map<String, Object> original = DeviceUtil.buildDeviceProperties(dev);
            // The new record is compared against the property map of the old one; an empty result
            // means nothing tracked changed, so no ADMIN_DEVICE_MODIFIED report is made.
            Map<String, Object> modChanges = DeviceUtil.buildModChanges(modified, original);

            if (!modChanges.isEmpty()) {
                Map<String, Object> modOriginal = DeviceUtil.buildModOriginal(modChanges, original);

                props.put(EventPropertyKey.MOD_CHANGES, modChanges);
                props.put(EventPropertyKey.MOD_ORIGINAL, modOriginal);

                reporter.report(InternalSituationTypeEnum.ADMIN_DEVICE_MODIFIED, props);
            }
        });
    }

}
