/*
 * Receives batches of site events, turns each event's situation type string into a
 * SituationTypeEnum, pulls the matching entity id from the event's properties, and queues the (id,
 * situation) pair on a ParallelKeyValueProcessor whose callback is processEvent. processEvent
 * picks a handler by situation. Each handler fetches the entity's current state from the site
 * through the request processor, then reads the cached database record in a read-write transaction
 * and merges, adds or removes it before committing. Device handlers commit and close the
 * transaction before calling the driver manager or driver controlbox. shutdown stops the processor
 * and is the only teardown the handler offers.
 */
package com.meldavik.vms.pelcotools.vxSite;

import static com.meldavik.vms.pelcotools.db.types.DeviceDbObject.Field.SITE_DEVICE_ID;
import static com.meldavik.vms.pelcotools.db.types.DeviceDbObject.Field.SITE_STATE;
import static com.meldavik.vms.pelcotools.db.types.DeviceDbObject.Field.SYSTEM_ID;
import static com.meldavik.vms.pelcotools.vxSite.SituationTypeEnum.DEVICE_REMOVED;
import static com.meldavik.vms.pelcotools.vxSite.SituationTypeEnum.DEVICE_REPLACED;
import static com.meldavik.vms.serenity.types.EventPropertyKey.ALARM_ID;
import static com.meldavik.vms.serenity.types.EventPropertyKey.ALARM_INPUT_ID;

import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.driver.management.api.DriverManagerControl;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.db.types.AccessPointDbObject;
import com.meldavik.vms.pelcotools.db.types.AlarmInputDbObject;
import com.meldavik.vms.pelcotools.db.types.DataSourceDbObject;
import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.pelcotools.db.types.RelayOutputDbObject;
import com.meldavik.vms.pelcotools.devicemanagement.DeviceMatchingService;
import com.meldavik.vms.pelcotools.devicemanagement.DriverControlbox;
import com.meldavik.vms.pelcotools.utils.SerenityToDbObjectConverter;
import com.meldavik.vms.serenity.types.AccessPoint;
import com.meldavik.vms.serenity.types.AlarmInput;
import com.meldavik.vms.serenity.types.DataSource;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.Event;
import com.meldavik.vms.serenity.types.Events;
import com.meldavik.vms.serenity.types.RelayOutput;
import com.meldavik.vms.util.threading.ParallelKeyValueProcessor;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the parsing and processing of web-socket events and uses events to keep the
 * site's cached devices, data sources, alarm inputs, relay outputs and access points up to date.
 */
public class EventsMessageHandler {

    /**
     * The only situations for which handleDeviceEvent goes on when the site no longer returns the
     * device, since a removed or replaced device may already be gone there.
     */
    private static final EnumSet<SituationTypeEnum> DEVICE_REMOVAL_TYPES = EnumSet.of(DEVICE_REPLACED, DEVICE_REMOVED);
    private static final Logger LOG = LoggerFactory.getLogger(EventsMessageHandler.class);

    private final String siteId;
    private final DataStoreManager dataStoreManager;
    private final DriverManagerControl driverCreationAsyncManager;
    private final SerenityClientRequestProcessor serenityRequestProcessor;
    private final DeviceMatchingService deviceMatcher;
    private final Long sitePk;
    private final DataStore dataStore;
    private final DriverControlbox driverControlbox;

    private final ParallelKeyValueProcessor<SituationTypeEnum> eventParallelizer;
    private final SerenityToDbObjectConverter serenityDbObjectHelper;

    public EventsMessageHandler(final String siteId, final Long sitePk, final DataStoreManager dataStoreManager,
            final DataStore dataStore,  final DriverManagerControl driverCreationAsyncManager,
            final DriverControlbox driverControlbox, final SerenityClientRequestProcessor serenityRequestProcessor,
            final DeviceMatchingService deviceMatcher) {

        this.siteId = siteId;
        this.sitePk = sitePk;
        this.dataStoreManager = dataStoreManager;
        this.dataStore = dataStore;
        this.driverCreationAsyncManager = driverCreationAsyncManager;
        this.driverControlbox = driverControlbox;
        this.serenityRequestProcessor = serenityRequestProcessor;
        this.deviceMatcher = deviceMatcher;
        // Every pair queued by onEvents is later handed to processEvent through this processor,
        // built with 5 as its first argument; shutdown() stops it.
        eventParallelizer = new ParallelKeyValueProcessor<>(5, this::processEvent);
        // Instance converter used only for mergeDevices; the other merges and createNewDevice are
        // static calls on the same class.
        serenityDbObjectHelper = new SerenityToDbObjectConverter(dataStoreManager);
    }

    public void onEvents(final Events events) {
        events.getEvents().forEach(event -> {
            // Unknown situation strings give an empty Optional, so the event is logged and skipped
            // without stopping the rest of the batch.
            Optional<SituationTypeEnum> situationType = SituationTypeEnum.fromString(event.getSituationType());
            if (situationType.isEmpty()) {
                LOG.info("Invalid event obtained {}", event.getSituationType());
                return;
            }
            SituationTypeEnum situationTypeEnum = situationType.get();
            String id = null;

            // The id extractor is chosen by the enum name's prefix, with LICENSE_MODIFIED grouped
            // with devices so it reads device_id; for example DEVICE_REPLACED matches "DEVICE_"
            // and uses getDeviceId, while a type matching no prefix leaves id null.
            if (situationTypeEnum.name().startsWith("DEVICE_")
                    || situationTypeEnum == SituationTypeEnum.LICENSE_MODIFIED) {
                id = getDeviceId(event);

            }   else if (situationTypeEnum.name().startsWith("MEMBER_")) {
                // getMemberId returns an Optional; it is unwrapped to null so the single null
                // check below covers every entity type.
                id = getMemberId(event).orElse(null);

            } else if (situationTypeEnum.name().startsWith("DATASOURCE_")) {
                id = getDataSourceId(event);

            } else if (situationTypeEnum.name().startsWith("ALARMINPUT_")) {
                id = getAlarmInputId(event);

            } else if (situationTypeEnum.name().startsWith("RELAYOUTPUT_")) {
                id = getRelayOutputId(event);

            } else if (situationTypeEnum.name().startsWith("ACCESSPOINT_")) {
                id = getAccessPointId(event);
            }

            // Events are queued per id; a null id means the event carried none of the property
            // keys its extractor looks for.
            if (id != null) {
                // always queue priority situations for processing
                int pending;
                if (situationTypeEnum.isPrioritySituation()) {
                    pending = eventParallelizer.submit(id, situationTypeEnum);
                } else {
                    pending = eventParallelizer.submitIfAbsent(id, situationTypeEnum);
                }
                // The whole batch is logged, not the single event, so a batch of several events
                // repeats in the log once per queued event.
                LOG.info("Queuing event {} - {} for processing ({} pending):\n {}",
                        situationTypeEnum, id, pending, events);
            } else {
                LOG.warn("No id: {}", events);
            }
        });
    }

    /**
     * Dispatches a queued pair to its handler; situations not listed reach the default and are
     * dropped. Every access point situation goes to the same handler, which is not told which
     * situation arrived.
     */
    private void processEvent(String id, SituationTypeEnum situation) {
        switch (situation) {
            case ACCESSPOINT_DOOR_CLOSED           :
            case ACCESSPOINT_DOOR_FAULTED          :
            case ACCESSPOINT_DOOR_FORCED           :
            case ACCESSPOINT_DOOR_LOCKED           :
            case ACCESSPOINT_DOOR_OPENED           :
            case ACCESSPOINT_DOOR_PROPPED          :
            case ACCESSPOINT_DOOR_UNKNOWN          :
            case ACCESSPOINT_DOOR_UNLOCKED         :                
            case ACCESSPOINT_MODIFIED              :
                handleAccessPointModifiedEvent(id);
            break;
            case ALARMINPUT_ACTIVE                 :
            case ALARMINPUT_INACTIVE               :
            case ALARMINPUT_FAULTED                :
            case ALARMINPUT_UNKNOWN                :            
            case ALARMINPUT_MODIFIED               :
                handleAlarmInputEvent(id, situation);
                break;
            case DATASOURCE_MODIFIED               :
                handleDataSourceEvent(id, situation);
                break;                
            case DEVICE_ADDED                      :
            case DEVICE_DECOMMISSIONED             :
            case DEVICE_COMMISSIONED               :            
            case DEVICE_REMOVED                    :
            case DEVICE_REPLACED                   :
            case DEVICE_MODIFIED                   :
            case LICENSE_MODIFIED                  :
                handleDeviceEvent(id, situation);
                break;
            case MEMBER_REMOVED                    :
                handleMemberEvent(id, situation);
                break;
            case RELAYOUTPUT_ACTIVE                :
            case RELAYOUTPUT_INACTIVE              :
            case RELAYOUTPUT_MODIFIED              :
                handleRelayOutputEvent(id, situation);
                break;
            default:
                break;
        }
    }

    /**
     * Fetches the device from the site before opening the transaction. A missing site device ends
     * the call unless the situation is a removal, which means every later serenityDevice.get()
     * runs only when the device is present, because the removal branch never reads it.
     */
    private void handleDeviceEvent(String coreDeviceID, SituationTypeEnum situationTypeEnum) {
    	Optional<Device> serenityDevice = serenityRequestProcessor.getSerenityDevice(coreDeviceID);
        if (serenityDevice.isEmpty() && !DEVICE_REMOVAL_TYPES.contains(situationTypeEnum)) {
            LOG.warn("Unable to fetch the serenity device ");
            return;
        }
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
        	// Default behavior is to retrieve device from cache to assess merge
        	// or add vs possible removal.
        	Optional<DeviceDbObject> siteDevice = dataStore.readOne(DeviceDbObject.class, SITE_DEVICE_ID.isEqualTo(coreDeviceID));

        	// Modified-style situations merge into a cached record and return; removals always
        	// return; DEVICE_ADDED, and modified-style situations with no cached record, break out
        	// to the add-or-match path below.
        	switch (situationTypeEnum) {
            case LICENSE_MODIFIED:
            case DEVICE_COMMISSIONED:
            case DEVICE_DECOMMISSIONED:  
            case DEVICE_MODIFIED:
                // Cached record found by SITE_DEVICE_ID: the site's state is merged into it and it
                // is tied to this site's key.
                if (siteDevice.isPresent()) {
                    LOG.info("Received a modified event for device at ip {}", siteDevice.get().getIp());
                    DeviceDbObject updatedDev =
                            serenityDbObjectHelper.mergeDevices(siteDevice.get(), serenityDevice.get()).setSiteId(sitePk);
                    // The transaction is closed before the driver manager is asked to refresh the device.
                    boolean needsRefresh = updatedDev.hasModifiedFields(SITE_STATE) && updatedDev.getSiteState().isAvailable();
                    tx.commitAndClose();
                    if (needsRefresh) {
                        driverCreationAsyncManager.refreshDevice(siteDevice.get().getId());
                    }
                    return;
                } else {
                    // With no cached record the switch breaks, so the device goes through matching
                    // or creation instead.
                    LOG.warn("Modified device not in cache");
                }
                break;
            case DEVICE_REPLACED:
            case DEVICE_REMOVED:
                if (siteDevice.isPresent()) {

                    // The flag is passed to removeDevice and also chooses the driver action: a
                    // replaced device is dropped from management, a removed one is refreshed.
                    boolean isReplacement = situationTypeEnum == SituationTypeEnum.DEVICE_REPLACED;

                    LOG.info("Received a removed event for device at ip {}", siteDevice.get().getIp());
                    dataStoreManager.removeDevice(siteDevice.get(), isReplacement);
                    // The transaction is closed before the driver manager is notified.
                    tx.commitAndClose();
                    // For non-replacement (i.e. removal), just refresh device
                    if (isReplacement) {
                        driverCreationAsyncManager.removeManagedDevice(siteDevice.get().getId());
                    } else {
                        driverCreationAsyncManager.refreshDevice(siteDevice.get().getId());
                    }
                    return;
                } else {
                    LOG.warn("Invalid device obtained for Removed event");
                }
                // A removal for a device that isn't cached ends here without touching the store.
                return;
            default:
                break;
        	}
            // Fall through for DEVICE_ADDED events, and for modified, commissioned,
            // decommissioned and license events whose device is not yet in the cache:
            // the device is merged into a matching device or added as a new one.
            Optional<DeviceDbObject> matchingDevice = deviceMatcher.findMatchingDeviceForSite(serenityDevice.get(), sitePk);
        	// Set in both branches below, then the status and driver steps act on it.
        	DeviceDbObject newDeviceObject = null;

            // A device matched for this site is merged with the site's data and linked to the
            // site; unlike the new-device branch, no insert call is made here.
            if (matchingDevice.isPresent()) {
                LOG.info("Received an added event for existing device {} at ip {}",
                        coreDeviceID, serenityDevice.get().getIp());
                newDeviceObject = serenityDbObjectHelper.mergeDevices(matchingDevice.get(), serenityDevice.get());
                // link the matched device to this site
                newDeviceObject.setSiteId(sitePk);
            } else {
                LOG.info("Received an added event for new device {} at ip {}",
                        coreDeviceID, serenityDevice.get().getIp());
                newDeviceObject = SerenityToDbObjectConverter.createNewDevice(serenityDevice.get());
                // The site key is set before insert so the stored row is linked to this site.
                dataStore.insert(newDeviceObject.setSiteId(sitePk));
            }
            // An UNKNOWN-type device whose status set includes UNAUTHENTICATED is marked with the
            // grpc UNAUTHENTICATED status; a missing status Optional counts as false.
            if (serenityDevice.get().getType() == DeviceTypeEnum.UNKNOWN
                    && serenityDevice.get().getStatus()
                            .map(s -> s.contains(DeviceStatusEnum.UNAUTHENTICATED))
                            .orElse(false)) {
                newDeviceObject.setStatus(Set.of(com.meldavik.vms.pelcotools.grpc.Device.Status.UNAUTHENTICATED));
            }
            // The status change above happens inside the still-open transaction, so it is part of
            // this commit.
            tx.commitAndClose();
            // Only newly created devices of a driver-managed type are handed to the driver
            // controlbox; matched devices are not.
            if (matchingDevice.isEmpty()
                    && DriverManager.DRIVER_DEVICE_TYPES .contains(serenityDevice.get().getType())) {
                driverControlbox.manageDevice(newDeviceObject);
            }
        } 

    }

    /**
     * Removes every cached device whose SYSTEM_ID equals the member id, as non-replacements, in
     * one transaction; unlike device removal, the driver manager is not notified here.
     */
    private void handleMemberEvent(String memberId, SituationTypeEnum situationTypeEnum) {
        switch (situationTypeEnum) {
            case MEMBER_REMOVED:
                try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                    dataStore.readAll(DeviceDbObject.class, SYSTEM_ID.isEqualTo(memberId))
                            .forEach(siteDevice -> dataStoreManager.removeDevice(siteDevice, false));
                    // commit, not commitAndClose; the try-with-resources block closes the
                    // transaction.
                    tx.commit();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The site lookup runs outside the transaction. The merge and commit happen only when both the
     * cached record and the site's copy exist; otherwise nothing is written and the transaction is
     * closed uncommitted.
     */
    private void handleDataSourceEvent(String dataSourceId, SituationTypeEnum situationTypeEnum) {
        Optional<DataSource> modifiedDataSource = serenityRequestProcessor.getSerenityDataSource(dataSourceId);
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            Optional<DataSourceDbObject> siteDataSource = dataStore.getById(DataSourceDbObject.class, dataSourceId);
            switch (situationTypeEnum) {
                case DATASOURCE_MODIFIED:
                    if (siteDataSource.isPresent() && modifiedDataSource.isPresent()) {

                        SerenityToDbObjectConverter.mergeDataSource(siteDataSource.get(), modifiedDataSource.get());
                        tx.commit();
                        LOG.info("Received an modified event for datasource at ip {}", siteDataSource.get().getIp());
                    } else {
                        LOG.warn("Modified datasource not in cache or unretrievable from site");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Active, inactive, faulted, unknown and modified situations are all handled the same way: the
     * cached alarm input is merged with the site's current copy, so the new state comes from that
     * fetch, not from the event.
     */
    private void handleAlarmInputEvent(String alarmInputId, SituationTypeEnum situationTypeEnum) {
        Optional<AlarmInput> modifiedAlarmInput = serenityRequestProcessor.getSerenityAlarmInput(alarmInputId);
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            Optional<AlarmInputDbObject> siteAlarmInput = dataStore.getById(AlarmInputDbObject.class, alarmInputId);
            switch (situationTypeEnum) {
                case ALARMINPUT_ACTIVE:
                case ALARMINPUT_INACTIVE:
                case ALARMINPUT_FAULTED:
                case ALARMINPUT_UNKNOWN:
                case ALARMINPUT_MODIFIED:
                    if (siteAlarmInput.isPresent() && modifiedAlarmInput.isPresent()) {
                        SerenityToDbObjectConverter.mergeAlarmInput(siteAlarmInput.get(), modifiedAlarmInput.get());
                        tx.commit();
                        LOG.info("Received an modified event for alarminput id {}",
                                siteAlarmInput.get().getId());
                    } else {
                        LOG.warn("Modified alarminput not in cache or unretrievable from site");
                    }
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Same pattern as alarm inputs: active, inactive and modified all refetch the relay output and
     * merge it only when both copies exist.
     */
    private void handleRelayOutputEvent(String relayOutputId, SituationTypeEnum situationTypeEnum) {
        Optional<RelayOutput> modifiedRelayOutput = serenityRequestProcessor.getSerenityRelayOutput(relayOutputId);
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            Optional<RelayOutputDbObject> siteRelayOutput = dataStore.getById(RelayOutputDbObject.class, relayOutputId);
            switch (situationTypeEnum) {
                case RELAYOUTPUT_ACTIVE:
                case RELAYOUTPUT_INACTIVE:
                case RELAYOUTPUT_MODIFIED:
                    if (siteRelayOutput.isPresent() && modifiedRelayOutput.isPresent()) {
                        SerenityToDbObjectConverter.mergeRelayOutput(siteRelayOutput.get(), modifiedRelayOutput.get());
                        tx.commit();
                        LOG.info("Received an modified event for relayoutput id {}",
                                siteRelayOutput.get().getId());
                    } else {
                        LOG.warn("Modified relayoutput not in cache or unretrievable from site");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Prefers the data_source_id property and falls back to the event's source device id; for
     * example, an event with no data_source_id but source device id "7" is queued under "7".
     */
    private String getDataSourceId(final Event event) {
        Object dataSourceId = event.getProperties().get("data_source_id");
        if (dataSourceId != null) {
            return dataSourceId.toString();
        }
        if (event.getSourceDeviceId() != null) {
            return event.getSourceDeviceId();
        }
        return null;
    }

    /**
     * Uses the string forms of the ALARM_INPUT_ID and ALARM_ID keys as property names, trying the
     * first before the second.
     */
    private String getAlarmInputId(final Event event) {
        Object alarmInputId = event.getProperties().get(ALARM_INPUT_ID.toString());
        if (alarmInputId != null) {
            return alarmInputId.toString();
        }
        alarmInputId = event.getProperties().get(ALARM_ID.toString());
        if (alarmInputId != null) {
            return alarmInputId.toString();
        }
        return null;
    }
    
    /**
     * relay_output_id takes precedence over relay_id; null when neither is present.
     */
    private String getRelayOutputId(final Event event) {
        Object relayOutputId = event.getProperties().get("relay_output_id");
        if (relayOutputId != null) {
            return relayOutputId.toString();
        }
        relayOutputId = event.getProperties().get("relay_id");
        if (relayOutputId != null) {
            return relayOutputId.toString();
        }
        return null;
    }
    
    /**
     * device_id takes precedence over the event's source device id, the same fallback that data
     * sources use.
     */
    private String getDeviceId(final Event event) {
        Object deviceID = event.getProperties().get("device_id");
        if (deviceID != null) {
            return deviceID.toString();
        }
        if (event.getSourceDeviceId() != null) {
            return event.getSourceDeviceId();
        }
        return null;
    }

    /**
     * Only member_id is checked; there is no source-device fallback.
     */
    private Optional<String> getMemberId(final Event event) {
        Object memberId = event.getProperties().get("member_id");
        if (memberId != null) {
            return Optional.of(memberId.toString());
        }
        return Optional.empty();
    }

    /**
     * Called by the subscription service's reconnect task once the site is no longer subscribed.
     */
    public void shutdown() {
        eventParallelizer.shutdown();
    }
    
    /**
     * Only access_point_id is read; null makes onEvents log a warning instead of queueing.
     */
    private String getAccessPointId(final Event event) {
        Object accessPointId = event.getProperties().get("access_point_id");
        if (accessPointId != null) {
            return accessPointId.toString();
        }        
        return null;
    }
    
    /**
     * Handles every access point situation the same way: the site's current copy is merged into
     * the cached record, and the transaction is committed only when both exist.
     */
    private void handleAccessPointModifiedEvent(String accessPointId) {
        Optional<AccessPoint> modifiedAccessPoint = serenityRequestProcessor.getSerenityAccessPoint(accessPointId);
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            Optional<AccessPointDbObject> siteAccessPoint = dataStore.getById(AccessPointDbObject.class, accessPointId);
            if (siteAccessPoint.isPresent() && modifiedAccessPoint.isPresent()) {

                SerenityToDbObjectConverter.mergeAccessPoint(siteAccessPoint.get(), modifiedAccessPoint.get());
                tx.commit();
                LOG.info("Received an modified event for access point id {}",accessPointId);
            } else {
                LOG.warn("Modified access point not in cache or unretrievable from site");
            }
        }
    }
}
