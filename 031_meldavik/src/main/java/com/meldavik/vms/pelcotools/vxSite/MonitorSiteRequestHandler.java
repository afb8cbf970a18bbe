/*
 * Synchronizes one site's devices from its remote system into the local data store for a streaming
 * gRPC call, then reports success or an error on the response observer. The handler starts from a
 * snapshot of the devices already stored for the site. It pages through the remote devices, and a
 * thread pool merges or inserts each one, removing each matched device from the snapshot; whatever
 * is still in the snapshot at the end is deleted. `monitor` runs on the thread recorded in
 * `runner`, while `abort` raises the flag, interrupts that thread and waits for `monitor` to clear
 * `runner`. Abort checks throw `IllegalStateException`, which is reported as CANCELLED.
 */
package com.meldavik.vms.pelcotools.vxSite;

import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.api.EventsSubscriptionManager;
import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.pelcotools.db.types.SiteDbObject;
import com.meldavik.vms.pelcotools.devicemanagement.DeviceMatchingService;
import com.meldavik.vms.pelcotools.grpc.MonitorSiteResponse;
import com.meldavik.vms.pelcotools.utils.SerenityToDbObjectConverter;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.util.SleepUtil;
import com.meldavik.vms.util.threading.RunnableWithCatch;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements the request handler for the monitorSiteRequest call.
 */
public class MonitorSiteRequestHandler {

    private static final Logger LOG = LoggerFactory.getLogger(MonitorSiteRequestHandler.class);

    private DataStoreManager dataStoreMgr;
    private String siteID;
    private StreamObserver<MonitorSiteResponse> responseObserver;
    private EventsSubscriptionManager eventsSubscriptionManager;
    private DeviceMatchingService deviceMatcher;
    private SerenityClientBuilder clientBuilder;
    private DataStore dataStore;
    private SerenityToDbObjectConverter serenityDbObjectHelper;
    /**
     * Holds the thread that `abort` interrupts; it is non-null from construction until `monitor`
     * finishes, and `abort` spins while it is non-null.
     */
    private AtomicReference<Thread> runner = new AtomicReference<>();
    /**
     * Shared by the calling thread and every pool task; once set it is never reset, so a handler
     * cannot be reused after an abort.
     */
    private AtomicBoolean abort = new AtomicBoolean(false);

    public MonitorSiteRequestHandler(SerenityClientBuilder clientBuilder, DataStoreManager dataStoreMgr,
                                     DataStore dataStore, EventsSubscriptionManager eventsSubscriptionManager,
                                     String siteID, StreamObserver<MonitorSiteResponse> responseObserver,
                                     DeviceMatchingService deviceMatcher) {
        this.clientBuilder = clientBuilder;
        this.dataStoreMgr = dataStoreMgr;
        this.dataStore = dataStore;
        this.eventsSubscriptionManager = eventsSubscriptionManager;
        this.siteID = siteID;
        this.responseObserver = responseObserver;
        this.deviceMatcher = deviceMatcher;
        this.serenityDbObjectHelper = new SerenityToDbObjectConverter(dataStoreMgr);

        // The constructing thread is recorded as the one to interrupt, so `monitor` is expected to
        // run on the same thread that built the handler.
        this.runner.set(Thread.currentThread());
    }

    public void monitor() {

        try {
            if (abort.get()) {
                LOG.warn("Aborted monitor before it even began");
                return;
            }
            monitorInternal();
            // Reached after `monitorInternal` has already sent its own result to the observer;
            // this throws the abort out to the caller of `monitor` as an `IllegalStateException`.
            Preconditions.checkState(!abort.get(), "Request has been aborted");
        } finally {
            // Clearing `runner` in `finally` is what ends the polling loop in `abort`, including
            // when `monitorInternal` throws.
            this.runner.set(null);
        }
    }

    private void monitorInternal() {
        Optional<SiteDbObject> siteDbObject = getSiteObject(siteID);

        if (siteDbObject.isPresent()) {
            try {

                LOG.info("Monitor site request received for site at ip {}", siteDbObject.get().getHost());

                // Cache devices currently in the datastore
                final Long sitePk = siteDbObject.get().getSiteId().get();
                // Keyed by device id and built as a concurrent map because pool threads remove
                // entries from it in parallel.
                Map<String, DeviceDbObject> previouslyCachedDevices =
                        dataStore.readAll(DeviceDbObject.class, DeviceDbObject.Field.SITE_ID.isEqualTo(sitePk))
                                .stream().collect(Collectors.toConcurrentMap(DeviceDbObject::getId, Function.identity()));

                SiteDbObject siteDbobject = siteDbObject.get();
                // Every existing event subscription is dropped before the remote system is
                // contacted; the new subscription at `subscribe` happens only after the connection
                // and system id checks succeed.
                eventsSubscriptionManager.unSubscribeAll();

                SerenityClientRequestProcessor serenityRequestProcessor =
                        new SerenityClientRequestProcessor(this.clientBuilder, siteDbobject);

                if (serenityRequestProcessor.isInitialized()) {

                    String sysId = serenityRequestProcessor.getSystemId();
                    removeDuplicateSites(siteDbobject, sysId);

                    Preconditions.checkState(!abort.get(), "Monitor site request cancelled");

                    eventsSubscriptionManager.subscribe(siteID);

                    // A non-numeric siteID throws `NumberFormatException` here, which falls to the
                    // generic catch and is reported as ABORTED.
                    Long siteIDLong = Long.valueOf(siteID);
                    // Take advantage of the availableProcessors function to decide how big of a fixed-size pool to create
                    ExecutorService processingPool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

                    // Devices belonging to systems in the REMOVING member state are skipped.
                    final Set<String> deletePendingSystems = serenityRequestProcessor.getDeletePendingSystemIds();
                    try {
                        // The page handler runs once per page on this thread, so an abort is
                        // noticed between pages. Submitting a task does not block, so later pages
                        // are fetched while earlier devices are still syncing.
                        serenityRequestProcessor.getSerenityDevices(devices -> {
                            Preconditions.checkState(!abort.get(), "Monitor site request cancelled");
                            LOG.info("Retrieved {} devices from the Vx site", devices.size());
                            devices.stream()
                                    .filter(d -> !deletePendingSystems.contains(d.getSystemId().orElse("")))
                                    .forEach(d -> processingPool.submit((RunnableWithCatch) () -> {
                                        syncDeviceFromSite(previouslyCachedDevices, siteIDLong, d);
                                    }));
                        });
                    } finally {
                        // Shutting down in `finally` lets the pool threads exit even when paging
                        // throws. In that case the wait and the deletion below are skipped.
                        processingPool.shutdown();
                    }
                    // Wait for all Futures to complete
                    processingPool.awaitTermination(5, TimeUnit.HOURS);

                    // Aborted tasks return without syncing, which leaves their devices in the
                    // snapshot; this check stops those devices from being deleted as if they were
                    // gone from the site.
                    Preconditions.checkState(!abort.get(), "Monitor site request cancelled");

                    // If previouslyCachedDevices is not empty, delete them
                    LOG.info("Removing {} cached devices", previouslyCachedDevices.size());
                    try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                        // Only ids still in the snapshot are deleted. For example, with {A, B}
                        // stored and A and C returned by the site, A is merged, C is inserted and
                        // B is removed here.
                        dataStore.readAll(DeviceDbObject.class,
                                DeviceDbObject.Field.ID.isIn(previouslyCachedDevices.keySet()))
                                .forEach(dev -> dataStoreMgr.removeDevice(dev, false));
                        tx.commit();
                    }

                    // Success sends exactly one default response and then completes the stream.
                    responseObserver.onNext(MonitorSiteResponse.getDefaultInstance());
                    responseObserver.onCompleted();
                } else {
                    responseObserver.onError(Status.ABORTED.withDescription(
                            "Error when making the system serenity call").asException());
                }

            } catch(IllegalStateException ex) {
                // Besides abort checks, any other `IllegalStateException` also lands here and is
                // reported as CANCELLED, such as the missing-devices-link check in
                // `getSerenityDevices`.
                LOG.warn("Monitor site request canceled for site {}", siteID, ex);
                responseObserver.onError(Status.CANCELLED.withDescription("Monitor site request cancelled").asException());
            } catch (Exception ex) {
                LOG.warn("Exception occurred while monitoring site {}", siteID, ex);
                responseObserver.onError(Status.ABORTED.withDescription(ex.getMessage()).asException());
            }

        } else {
            responseObserver.onError(Status.ABORTED.withDescription("SiteID is Invalid").asException());
        }
    }

    /**
     * Runs on a pool thread with its own read-write transaction per device, so a failure in one
     * device leaves the others unaffected. `RunnableWithCatch` wraps the call.
     */
    private void syncDeviceFromSite(Map<String, DeviceDbObject> previouslyCachedDevices, Long siteIDLong, Device d) {
        if (abort.get()) {
            return;
        }

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            Optional<DeviceDbObject> matchingDevice = deviceMatcher.findMatchingDeviceForSite(d, siteIDLong);
            DeviceDbObject newDeviceObject = null;
            if (matchingDevice.isPresent()) {
                // If a match is found, update the device in the Db and mark the DbObject as not to be deleted
                LOG.info("Found matching device for {}", d.getIp());
                newDeviceObject = serenityDbObjectHelper.mergeDevices(matchingDevice.get(), d);
                newDeviceObject.setSiteId(siteIDLong);

                // Removing the match from the shared snapshot is what keeps that stored device
                // from being deleted after all tasks finish.
                previouslyCachedDevices.remove(matchingDevice.get().getId());

            } else { // Add device otherwise
                LOG.info("Adding new device {}", d.getIp());

                newDeviceObject = SerenityToDbObjectConverter.createNewDevice(d);
                // New devices are inserted first with the site id set, and then each of their
                // child collections is inserted in the same transaction.
                this.dataStore.insert(newDeviceObject.setSiteId(siteIDLong));
                newDeviceObject.getAccessPoints().forEach(this.dataStore::insert);
                newDeviceObject.getAlarmInputs().forEach(this.dataStore::insert);
                newDeviceObject.getDataSources().forEach(this.dataStore::insert);
                newDeviceObject.getRelayOutputs().forEach(this.dataStore::insert);
            }
            tx.commit();
        }
    }

    /**
     * Does nothing when the system id is null or empty. Otherwise it has the manager remove other
     * sites with the same system id, then stores the id on this site and refreshes the site cache.
     */
    private void removeDuplicateSites(SiteDbObject siteDbobject, String systemId) {
        if (systemId != null && !systemId.isEmpty()) {
            dataStoreMgr.removeDuplicateSites(systemId, siteDbobject);

            siteDbobject.setSystemId(systemId);
            dataStoreMgr.updateSiteInfoCache(siteDbobject);
        }
    }

    private Optional<SiteDbObject> getSiteObject(String siteID) {
        return dataStoreMgr.getSite(siteID);
    }

    /**
     * The flag is set before the interrupt so that any check woken by the interrupt sees it. The
     * method then polls every 50 ms and returns only after `monitor` has cleared `runner`.
     */
    public void abort() {
        abort.set(true);
        Optional.ofNullable(this.runner.get()).ifPresent(Thread::interrupt);
        while (this.runner.get() != null) {
            SleepUtil.sleepForMillis(50L);
        }
    }
}
