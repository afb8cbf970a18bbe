/*
 * Mirrors device status events from the INTERNAL_DIAGNOSTIC topic into DeviceInfo records, and
 * reacts to newly added data sources. start first clears UNAUTHENTICATED from every stored device,
 * then registers handleEvent; stop closes the licensing tracker and unregisters. For a device
 * event, handleEvent updates state and status flags in one transaction and raises situations
 * through sendEvent. After the commit, an online device also triggers a licensing refresh and
 * assignment cache invalidation. Added data sources invalidate the assignment cache and notify
 * licensing asynchronously.
 */
package com.meldavik.vms.vxs.business;

import static com.meldavik.vms.serenity.types.DeviceStatusEnum.INITIALIZING;
import static com.meldavik.vms.serenity.types.DeviceStatusEnum.UNAUTHENTICATED;
import static com.meldavik.vms.vxs.db.types.DeviceInfo.Field.STATUS;

import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.assignment.api.AssignmentController;
import com.meldavik.vms.business.api.Licensing;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreTransactionRollbackException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.eventing.api.Event;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.EventType;
import com.meldavik.vms.eventing.api.SerenityEvent;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.util.osgi.ServiceTracker;
import com.meldavik.vms.vxs.api.event.StatusEvent;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.util.EnumSet;
import java.util.Map;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies the status of the devices (online, offline, unauthenticated) from the event bus
 * to the data store.
 * 
 */
@Component
public class DeviceStatePersister {

    private static final Logger LOG = LoggerFactory.getLogger(DeviceStatePersister.class);
    /**
     * These are the device statuses handleEvent acts on; any other status for a device is ignored.
     */
    private static final EnumSet<StatusEvent.Status> statusToHandle = EnumSet.of(StatusEvent.Status.ONLINE,
            StatusEvent.Status.OFFLINE, StatusEvent.Status.UNAUTHENTICATED);
    private AssignmentController assignmentController;
    private DataStore dataStore;
    private EventManager eventManager;
    private ServiceTracker<Licensing> licensingRef = new ServiceTracker<>(Licensing.class, this);

    private String registrationId;

    @Reference
    public void bindAssignmentController(AssignmentController assignmentController) {
        this.assignmentController = assignmentController;
    }

    @Reference
    public void bindDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Reference
    public void bindEventManager(EventManager eventManager) {
        this.eventManager = eventManager;
    }
    
    @Activate
    public void start() {
        // The cleanup runs before the listener is registered, so the handler cannot see a device
        // whose flag this loop is about to clear.
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dataStore.readAll(DeviceInfo.class,
                    STATUS.contains(UNAUTHENTICATED))
                    .forEach(dev -> dev.removeStatus(UNAUTHENTICATED));
            tx.commit();
        }
        registrationId = eventManager.register(EventTopicEnum.INTERNAL_DIAGNOSTIC,
                this::handleEvent,
                event -> true);
    }
    
    @Deactivate
    public void stop() {
    	licensingRef.close();
        eventManager.unregister(registrationId);
    }

    private void handleEvent(EventTopicEnum topic, Event event) {
        // Every event delivered on this topic must be a StatusEvent, or this cast throws
        // ClassCastException.
        StatusEvent statusEvent = (StatusEvent) event;
        StatusEvent.Status status = statusEvent.getStatus();
        StatusEvent.Scope scope = statusEvent.getScope();

        if (scope == StatusEvent.Scope.DEVICE && statusToHandle.contains(status)) {
            // A device went online/offline or became (un)authenticated
            // Update the DB
            try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                // Both OFFLINE and UNAUTHENTICATED map to OFFLINE here; an UNAUTHENTICATED device
                // is stored as ONLINE below.
                DeviceStateEnum state = status == StatusEvent.Status.ONLINE
                        ? DeviceStateEnum.ONLINE
                        : DeviceStateEnum.OFFLINE;
                // An unknown device ID changes nothing, but the commit and the online branch below
                // still run.
                dataStore.getById(DeviceInfo.class, statusEvent.getId()).ifPresent(dev -> {
                    dev.setState(status == StatusEvent.Status.UNAUTHENTICATED ? DeviceStateEnum.ONLINE : state);
                    // INITIALIZING is cleared by the first handled device event of any of the
                    // three statuses, and the initialized situation is raised at that moment.
                    if (dev.getStatus().contains(INITIALIZING)) {
                        dev.removeStatus(INITIALIZING);
                        sendEvent(InternalSituationTypeEnum.SYSTEM_DEVICE_STATUS_INITIALIZED,
                                ImmutableMap.of(
                                        EventPropertyKey.DEVICE_ID, statusEvent.getId()));
                    }
                    // Only entering UNAUTHENTICATED clears the other flags and raises the
                    // situation, and a repeated UNAUTHENTICATED event changes nothing more. ONLINE
                    // and OFFLINE events never remove this flag; only start does.
                    if (status == StatusEvent.Status.UNAUTHENTICATED
                            && !dev.getStatus().contains(UNAUTHENTICATED)) {
                        dev.setState(DeviceStateEnum.ONLINE)
                                .clearStatus()
                                .addStatus(UNAUTHENTICATED);
                        sendEvent(InternalSituationTypeEnum.SYSTEM_DEVICE_STATUS_UNAUTHENTICATED,
                                ImmutableMap.of(
                                        EventPropertyKey.DEVICE_ID, statusEvent.getId()));
                    }
                });
                // The licensing refresh and cache invalidation below run only after this commit
                // succeeds, and a rollback exception skips them.
                tx.commitAndClose();

                // Validate the license
                if (state == DeviceStateEnum.ONLINE) {
                	licensingRef.doIfPresent(lic -> lic.refreshDevice(statusEvent.getId()));
                	assignmentController.invalidateAssignmentCache();
                }
            } catch (DataStoreTransactionRollbackException ex) {
                // A rolled-back transaction is only logged at debug level, and the event is not
                // retried.
                LOG.debug("Transaction failed:", ex);
            }
        } else if (event.getType() != EventType.FAILOVER
                && scope == StatusEvent.Scope.DATA_SOURCE
                && status == StatusEvent.Status.ADDED) {
            // This branch is reached for data-source ADDED events whose type is not FAILOVER;
            // events with any other scope or status are ignored.
            LOG.debug("New data source: {} {}", statusEvent.getId(), statusEvent.getAffectedResource().orElse(null));
            // The cache is invalidated synchronously before licensing is told, and licensing is
            // told asynchronously.
            assignmentController.invalidateAssignmentCache();
            
            // Let licensing know about the new data source
            licensingRef.doIfPresentAsync(impl -> impl.onDataSourceAdded(statusEvent.getId()));
        }
    }

    private void sendEvent(InternalSituationTypeEnum sitType, Map<EventPropertyKey, Object> properties) {
        // handleEvent calls this inside its open transaction, so addEvent runs before the commit
        // and a later rollback does not withdraw the event.
        SerenityEvent serEv = SerenityEvent.builder()
                .situation(sitType)
                .addProperties(properties)
                .build();
        eventManager.addEvent(EventTopicEnum.INTERNAL_SERENITY, serEv);
    }
}
