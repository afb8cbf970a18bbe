/*
 * Runs two recurring background passes over device records that have no system set: a reverse pass
 * that fills in a missing hostname from the device's host, and a forward pass that lets DeviceUtil
 * bring a device's address in line with its existing hostname. start registers both with the
 * cluster. Each pass then reads matching devices page by page, with each page in its own
 * read-write transaction that is committed before a five-second pause. Changed records are counted
 * through isDirty and reported in a closing log line next to the number of records read.
 */
package com.meldavik.vms.server.common;

import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.meldavik.vms.business.api.ServersManager;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.api.PagingHelper;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.util.SleepUtil;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.DeviceUtil;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class HostnameLookupService {
    private static final Logger LOG = LoggerFactory.getLogger(HostnameLookupService.class);

    /**
     * Server types left out of the reverse pass; the forward pass instead excludes every type the
     * driver manager lists as a driver device type.
     */
    private static final Set<DeviceTypeEnum> DEVICE_TYPES_TO_NOT_REVERSE_LOOKUP =
            ImmutableSet.of(DeviceTypeEnum.ACCESORY_SERVER, DeviceTypeEnum.CORE_SERVER, DeviceTypeEnum.MG_SERVER);

    private static final Set<DeviceTypeEnum> DEVICE_TYPES_TO_NOT_FORWARD_LOOKUP = DriverManager.DRIVER_DEVICE_TYPES;

    private DataStore dataStore;
    private ServersManager serversManager;
    private Cluster cluster;

    @Inject
    public HostnameLookupService(DataStore dataStore, ServersManager serversManager, Cluster cluster) {
        this.dataStore = dataStore;
        this.serversManager = serversManager;
        this.cluster = cluster;
    }

    @Activate
    public void start() {
        // Both passes are handed to the cluster by name with a 15-minute period; the forward pass
        // runs unconditionally, while the reverse one checks its setting on each run.
        cluster.scheduleLeaderTask("ForwardLookups", this::performForwardLookups, 15, TimeUnit.MINUTES);
        cluster.scheduleLeaderTask("ReverseLookups", this::performReverseLookupsIfEnabled, 15, TimeUnit.MINUTES);
    }

    private void performReverseLookupsIfEnabled() {
        if (serversManager.isReverseDnsLookupEnabled()) {
            LOG.info("Performing automatic reverse lookup");
            // Reverse lookup all devices that have no system and no hostname
            PagingHelper<DeviceInfo> pager = new PagingHelper<DeviceInfo>(DeviceInfo.Field.ID,
                    Query.and(DeviceInfo.Field.SYSTEM.doesNotExist(), 
                          DeviceInfo.Field.HOSTNAME.doesNotExist(),
                          DeviceInfo.Field.TYPE.isNotIn(DEVICE_TYPES_TO_NOT_REVERSE_LOOKUP)));
            int count = 0;
            int updated = 0;
            List<DeviceInfo> page;
            // The setting is checked again after each page, so turning reverse lookup off stops a
            // running pass at the next page boundary rather than at the end.
            do {
                try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                    // Pages hold up to 555 records; the pager, which is given each finished page
                    // below, builds the query for the next one.
                    page = dataStore.readAll(DeviceInfo.class, pager.nextPageQuery(555));
                    for (DeviceInfo dev : page) {
                        // A host that yields no hostname stores null, so the device still matches
                        // the filter and is tried again on a later run.
                        dev.setHostname(dev.getHost().toHostname(true).orElse(null));
                        if (dev.isDirty()) {
                            updated++;
                        }
                    }
                    pager.update(page);
                    count += page.size();
                    tx.commit();
                }
                // The pause follows every page, including the final empty one, so a run always
                // takes at least five seconds.
                SleepUtil.sleepForSeconds(5);
            } while (!page.isEmpty() && serversManager.isReverseDnsLookupEnabled());

            LOG.info("Completed reverse lookups -- {} out of {} Devices without hostnames updated", updated, count);
        }
    }

    private void performForwardLookups() {
        LOG.info("Performing periodic forward lookup");
        // Forward lookup all devices that have a hostname and no system
        PagingHelper<DeviceInfo> pager = new PagingHelper<DeviceInfo>(DeviceInfo.Field.ID,
                Query.and(DeviceInfo.Field.SYSTEM.doesNotExist(),
                          DeviceInfo.Field.HOSTNAME.exists(),
                          DeviceInfo.Field.TYPE.isNotIn(DEVICE_TYPES_TO_NOT_FORWARD_LOOKUP)));
        int count = 0;
        int updated = 0;
        List<DeviceInfo> page;
        // Unlike the reverse pass, this loop ends only when a page comes back empty.
        do {
            try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                page = dataStore.readAll(DeviceInfo.class, pager.nextPageQuery(555));
                for (DeviceInfo dev : page) {
                    // The helper may change the device; isDirty afterwards decides whether it
                    // counts as updated, and the commit below persists it.
                    DeviceUtil.updateIpToMatchHostnameIfNeeded(dev);
                    if (dev.isDirty()) {
                        updated++;
                    }
                }
                pager.update(page);
                count += page.size();
                tx.commit();
            }
            SleepUtil.sleepForSeconds(5);
        } while (!page.isEmpty());

        LOG.info("Completed forward lookups -- {} out of {} Devices with hostnames updated", updated, count);
    }
}
