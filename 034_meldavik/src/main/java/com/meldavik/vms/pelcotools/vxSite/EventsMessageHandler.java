/*
 * Turns batches of site events into queued, per-object updates of the local data store and the
 * driver layer. onEvents maps each event's situation string to a SituationTypeEnum and picks an id
 * from the event's properties according to the enum name's prefix. It hands the id and situation
 * to a ParallelKeyValueProcessor, which calls processEvent, and processEvent dispatches to one
 * handler per object kind. Each handler fetches the current object from the site through
 * SerenityClientRequestProcessor, opens a read-write transaction and merges that object into the
 * stored row. Device events also drive DriverManagerControl and DriverControlbox, but only after
 * the transaction is committed, and shutdown stops the processor.
 */
package com.meldavik.vms.pelcotools.vxSite;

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
import com.meldavik.vms.serenity.types.Event;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.Events;
import com.meldavik.vms.serenity.types.RelayOutput;
import com.meldavik.vms.util.threading.ParallelKeyValueProcessor;

import java.util.EnumSet;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves one site: every field is set in the constructor and read later from
 * processEvent when the processor calls it.
 */
public class EventsMessageHandler {
    /**
     * Situations for which the site is not expected to return the device any more, so
     * handleDeviceEvent continues even when the fetch comes back empty.
     */
    private static final EnumSet<SituationTypeEnum> DEVICE_REMOVAL_TYPES =
        EnumSet.of(SituationTypeEnum.DEVICE_REPLACED, SituationTypeEnum.DEVICE_REMOVED);
    private static final Logger LOG = LoggerFactory.getLogger(EventsMessageHandler.class);
    private String siteId;
    private DataStoreManager dataStoreManager;
    private DriverManagerControl driverCreationAsyncManager;
    private SerenityClientRequestProcessor serenityRequestProcessor;
    private DeviceMatchingService deviceMatcher;
    /**
     * Primary key of the site row, set as the site id on devices written by the modified and added
     * paths of handleDeviceEvent.
     */
    private Long sitePk;
    private DataStore dataStore;
    private DriverControlbox driverControlbox;
    /**
     * Keyed by object id, with the situation as value, and fed to processEvent.
     */
    private ParallelKeyValueProcessor<SituationTypeEnum> eventParallelizer;
    private SerenityToDbObjectConverter serenityDbObjectHelper;

    public EventsMessageHandler(String siteId,
                                Long sitePk,
                                DataStoreManager dataStoreManager,
                                DataStore dataStore,
                                DriverManagerControl driverCreationAsyncManager,
                                DriverControlbox driverControlbox,
                                SerenityClientRequestProcessor serenityRequestProcessor,
                                DeviceMatchingService deviceMatcher) {
        this.siteId = siteId;
        this.sitePk = sitePk;
        this.dataStoreManager = dataStoreManager;
        this.dataStore = dataStore;
        this.driverCreationAsyncManager = driverCreationAsyncManager;
        this.driverControlbox = driverControlbox;
        this.serenityRequestProcessor = serenityRequestProcessor;
        this.deviceMatcher = deviceMatcher;

        // The callback is processEvent, so queued ids reach the per-kind handlers from the
        // processor rather than from the caller of onEvents.
        eventParallelizer = new ParallelKeyValueProcessor<>(5, this::processEvent);
        serenityDbObjectHelper = new SerenityToDbObjectConverter(dataStoreManager);
    }

    /**
     * Never processes an event inline: each event is only classified and queued, so the caller
     * returns once the queuing is logged. An event whose situation string maps to no enum constant
     * is logged and skipped without affecting the rest of the batch.
     */
    public void onEvents(Events events) {
        events.getEvents().forEach(event -> {
            // Queue up for processing.
            Optional<SituationTypeEnum> situationType = SituationTypeEnum.fromString(event.getSituationType());

            if (!situationType.isPresent()) {
                LOG.info("Invalid event obtained {}", event.getSituationType());
                return;
            }

            final SituationTypeEnum situationTypeEnum = situationType.get();
            String id = null;
            // The prefix of the enum name picks the id extractor. For example, DEVICE_REPLACED
            // starts with DEVICE_, so the id comes from device_id or else from the source device
            // id. A constant that matches none of these prefixes leaves id null and ends in the
            // warning below.
            if (situationTypeEnum.name().startsWith("DEVICE_")) {
                id = getDeviceId(event);
            } else if (situationTypeEnum.name().startsWith("MEMBER_")) {
                // getMemberId returns an Optional, and it is unwrapped to null here so that the
                // same null check covers it.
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

            if (id != null) {
                int pending;
                // Priority situations go through submit and all others through submitIfAbsent; the
                // count that either returns is used only in the log line.
                if (situationTypeEnum.isPrioritySituation()) {
                    pending = eventParallelizer.submit(id, situationTypeEnum);
                } else {
                    pending = eventParallelizer.submitIfAbsent(id, situationTypeEnum);
                }

                LOG.info("Queuing event {} - {} for processing ({} pending):\n {}", situationTypeEnum, id, pending,
                    events);
            } else {
                LOG.warn("No id: {}", events);
            }

        });
    }

    /**
     * Called by the processor with one id and its situation. Constants not listed here fall to
     * default and are dropped without a log line.
     */
    private void processEvent(String id, SituationTypeEnum situation) {
        switch (situation) {
            case ACCESSPOINT_MODIFIED:
                // For now, just refresh all relevant details in db regardless of event situation sub-type.
            case ACCESSPOINT_DOOR_CLOSED:
            case ACCESSPOINT_DOOR_FAULTED:
            case ACCESSPOINT_DOOR_FORCED:
            case ACCESSPOINT_DOOR_LOCKED:
            case ACCESSPOINT_DOOR_OPENED:
            case ACCESSPOINT_DOOR_PROPPED:
            case ACCESSPOINT_DOOR_UNKNOWN:
            case ACCESSPOINT_DOOR_UNLOCKED:
                handleAccessPointModifiedEvent(id);
                break;
            case ALARMINPUT_ACTIVE:
            case ALARMINPUT_INACTIVE:
            case ALARMINPUT_FAULTED:
            case ALARMINPUT_UNKNOWN:
            case ALARMINPUT_MODIFIED:
                // For now, just refresh all relevant details in db regardless of event situation sub-type.
                handleAlarmInputEvent(id, situation);
                break;
            case DATASOURCE_MODIFIED:
                handleDataSourceEvent(id, situation);
                break;
            // All six device situations share one handler, which branches on the situation again.
            case DEVICE_ADDED:
            case DEVICE_MODIFIED:
            case DEVICE_REMOVED:
            case DEVICE_COMMISSIONED:
            case DEVICE_DECOMMISSIONED:
            case DEVICE_REPLACED:
                handleDeviceEvent(id, situation);
                break;
            case MEMBER_REMOVED:
                handleMemberEvent(id, situation);
                break;
            case RELAYOUTPUT_ACTIVE:
            case RELAYOUTPUT_INACTIVE:
            case RELAYOUTPUT_MODIFIED:
                // For now, just refresh all relevant details in db regardless of event situation sub-type.
                handleRelayOutputEvent(id, situation);
                break;
            default:
                break;
        }

    }


    /**
     * Handles a device event.
     *
     * @param coreDeviceID the id of the device the event is about
     * @param situationTypeEnum type of the event, such as {@link SituationTypeEnum#DEVICE_MODIFIED}
     */
    private void handleDeviceEvent(String coreDeviceID, SituationTypeEnum situationTypeEnum) {
        // First, let's try to get the serenity version of the device, it should exist in any case other than removal.
        Optional<Device> serenityDevice = serenityRequestProcessor.getSerenityDevice(coreDeviceID);
        // For any situation other than removal or replacement, the device must be retrievable;
        // this check guarantees that serenityDevice.get() in the modified and added paths below
        // never meets an empty Optional.
        if (!serenityDevice.isPresent() && !DEVICE_REMOVAL_TYPES.contains(situationTypeEnum)) {
            LOG.warn("Unable to fetch the serenity device ");
            return;
        }

        // All store reads and writes for one event share this transaction; paths that never call
        // commitAndClose leave it to the close at the end of the try-with-resources block.
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            // Then let's check whether we know about the device already
            Optional<DeviceDbObject> siteDevice = dataStore.readOne(DeviceDbObject.class,
                DeviceDbObject.Field.SITE_DEVICE_ID.isEqualTo(coreDeviceID));

            switch (situationTypeEnum) {
                case DEVICE_REMOVED:
                case DEVICE_REPLACED:
                    // the device must exist for it to be removed.
                    if (siteDevice.isPresent()) {
                        final boolean isReplacement = situationTypeEnum == SituationTypeEnum.DEVICE_REPLACED;
                        LOG.info("Received a removed event for device at ip {}", siteDevice.get().getIp());
                        dataStoreManager.removeDevice(siteDevice.get(), isReplacement);
                        // The store change is committed before the driver manager is called, so
                        // driver work starts only after the removal is committed.
                        tx.commitAndClose();

                        // A replacement drops the managed device; a plain removal only asks for a
                        // refresh of that device id.
                        if (isReplacement) {
                            driverCreationAsyncManager.removeManagedDevice(siteDevice.get().getId());
                        } else {
                            driverCreationAsyncManager.refreshDevice(siteDevice.get().getId());
                        }
                    } else {
                        LOG.warn("Invalid device obtained for Removed event");
                    }
                    break;

                case DEVICE_MODIFIED:
                case DEVICE_COMMISSIONED:
                case DEVICE_DECOMMISSIONED:
                    // the device must exist for it to be modified.
                    if (siteDevice.isPresent()) {
                        LOG.info("Received a modified event for device at ip {}", siteDevice.get().getIp());

                        // The merged object's hasModifiedFields is read next, so the merge must
                        // leave its changed fields marked on the result.
                        DeviceDbObject updatedDev = serenityDbObjectHelper.mergeDevices(siteDevice.get(),
                            serenityDevice.get()).setSiteId(sitePk);

                        // A driver refresh is needed only when the merge changed STATE and the new
                        // state reports available. For example, a change to an available state
                        // triggers a refresh; a change to an unavailable state, or a merge that
                        // leaves STATE alone, does not.
                        boolean needsRefresh = updatedDev.hasModifiedFields(DeviceDbObject.Field.STATE)
                            && updatedDev.getState().isAvailable();
                        tx.commitAndClose();

                        if (needsRefresh) {
                            driverCreationAsyncManager.refreshDevice(siteDevice.get().getId());
                        }
                        break;
                    }
                    // There is no break here: control falls through into DEVICE_ADDED, so a
                    // modified, commissioned or decommissioned device that is not stored yet is
                    // matched or inserted like a new one.
                    LOG.warn("Modified device not in cache");
                    // an unknown modified device is handled like an added one

                case DEVICE_ADDED:
                    // look for a stored device that matches
                    Optional<DeviceDbObject> matchingDevice =
                        deviceMatcher.findMatchingDeviceForSite(serenityDevice.get(), sitePk);

                    DeviceDbObject newDeviceObject = null;

                    if (matchingDevice.isPresent()) {
                        // the device object in store was indeed replaced for any reason, however in order to have
                        // seamless transition we preserve the Id and some other properties.
                        LOG.info("Received an added event for existing device {} at ip {}", coreDeviceID,
                            serenityDevice.get().getIp());
                        newDeviceObject = serenityDbObjectHelper.mergeDevices(matchingDevice.get(), serenityDevice.get());
                        // The site primary key is used here, as in the modified path.
                        newDeviceObject.setSiteId(sitePk);
                    } else {
                        // Ok, easy case, this is new device, persist already.
                        LOG.info("Received an added event for new device {} at ip {}", coreDeviceID, serenityDevice
                            .get().getIp());
                        // Only this branch calls insert.
                        newDeviceObject = SerenityToDbObjectConverter.createNewDevice(serenityDevice.get());
                        dataStore.insert(newDeviceObject.setSiteId(sitePk));
                    }

                    tx.commitAndClose();

                    // Driver management is started only for devices that were not matched and
                    // whose site-reported type is in DRIVER_DEVICE_TYPES.
                    if (!matchingDevice.isPresent() && DriverManager.DRIVER_DEVICE_TYPES.contains(serenityDevice
                                                                                                       .get()
                                                                                                       .getType())) {
                        driverControlbox.manageDevice(newDeviceObject);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Deletes every stored device whose SYSTEM_ID equals the member id, as plain removals rather
     * than replacements, in one transaction committed after the loop. A member with no stored
     * devices commits a transaction that wrote nothing.
     */
    private void handleMemberEvent(String memberId, SituationTypeEnum situationTypeEnum) {
        switch (situationTypeEnum) {
            case MEMBER_REMOVED:
                // remove every device of the removed member
                {
                    try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                        dataStore.readAll(DeviceDbObject.class, DeviceDbObject.Field.SYSTEM_ID.isEqualTo(memberId))
                            .forEach(siteDevice -> dataStoreManager.removeDevice(siteDevice, false));
                        tx.commit();
                    }
                }

            // The member case reaches here without its own break, and default only breaks, so the
            // fall-through changes nothing.
            default:
                break;
        }
    }

    /**
     * The site copy is fetched before the transaction opens and the stored row is read by the same
     * id. Only when both exist is the site copy merged in and committed; if either is missing, a
     * warning is logged and nothing is written.
     */
    private void handleDataSourceEvent(String dataSourceId, SituationTypeEnum situationTypeEnum) {
        Optional<DataSource> modifiedDataSource = serenityRequestProcessor.getSerenityDataSource(dataSourceId);

        // Then let's check whether we know about the data source already
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            Optional<DataSourceDbObject> siteDataSource = dataStore.getById(DataSourceDbObject.class, dataSourceId);

            switch (situationTypeEnum) {
                case DATASOURCE_MODIFIED:
                    // the datasource must exist for it to be modified.
                    if (siteDataSource.isPresent() && modifiedDataSource.isPresent()) {
                        SerenityToDbObjectConverter.mergeDataSource(siteDataSource.get(), modifiedDataSource.get());
                        tx.commit();
                        LOG.info("Received an modified event for datasource at ip {}", siteDataSource.get().getIp());
                        break;
                    } else {
                        LOG.warn("Modified datasource not in cache or unretrievable from site");
                        break;
                    }

                default:
                    break;
            }
        }
    }

    /**
     * Has the same shape as handleDataSourceEvent: every alarm input situation, whether a state
     * change or a modification, reloads the whole object from the site and merges it into the
     * stored row.
     */
    private void handleAlarmInputEvent(String alarmInputId, SituationTypeEnum situationTypeEnum) {
        Optional<AlarmInput> modifiedAlarmInput = serenityRequestProcessor.getSerenityAlarmInput(alarmInputId);

        // Then let's check whether we know about the alarm input already
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            Optional<AlarmInputDbObject> siteAlarmInput = dataStore.getById(AlarmInputDbObject.class, alarmInputId);

            switch (situationTypeEnum) {
                case ALARMINPUT_ACTIVE:
                case ALARMINPUT_INACTIVE:
                case ALARMINPUT_FAULTED:
                case ALARMINPUT_UNKNOWN:
                case ALARMINPUT_MODIFIED:
                    // the alarm input must exist for it to be modified.
                    if (siteAlarmInput.isPresent() && modifiedAlarmInput.isPresent()) {
                        SerenityToDbObjectConverter.mergeAlarmInput(siteAlarmInput.get(), modifiedAlarmInput.get());
                        tx.commit();
                        LOG.info("Received an modified event for alarminput id {}", siteAlarmInput.get().getId());
                        break;
                    } else {
                        LOG.warn("Modified alarminput not in cache or unretrievable from site");
                        break;
                    }

                default:
                    break;
            }
        }
    }

    /**
     * Has the same shape as handleAlarmInputEvent: active, inactive and modified situations all
     * reload and merge the whole relay output.
     */
    private void handleRelayOutputEvent(String relayOutputId, SituationTypeEnum situationTypeEnum) {
        Optional<RelayOutput> modifiedRelayOutput = serenityRequestProcessor.getSerenityRelayOutput(relayOutputId);

        // Then let's check whether we know about the relay output already
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            Optional<RelayOutputDbObject> siteRelayOutput = dataStore.getById(RelayOutputDbObject.class, relayOutputId);

            switch (situationTypeEnum) {
                case RELAYOUTPUT_ACTIVE:
                case RELAYOUTPUT_INACTIVE:
                case RELAYOUTPUT_MODIFIED:
                    // the relay output must exist for it to be modified.
                    if (siteRelayOutput.isPresent() && modifiedRelayOutput.isPresent()) {
                        SerenityToDbObjectConverter.mergeRelayOutput(siteRelayOutput.get(), modifiedRelayOutput.get());
                        tx.commit();
                        LOG.info("Received an modified event for relayoutput id {}", siteRelayOutput.get().getId());
                        break;
                    } else {
                        LOG.warn("Modified relayoutput not in cache or unretrievable from site");
                        break;
                    }

                default:
                    break;
            }
        }
    }

    /**
     * Prefers the data_source_id property and falls back to the event's source device id. For
     * example, properties {data_source_id: 7} give "7" through toString even when the value is
     * numeric.
     */
    private String getDataSourceId(Event event) {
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
     * Keys are the toString values of the EventPropertyKey constants, tried in the order
     * ALARM_INPUT_ID then ALARM_ID. It returns null when neither is set, which onEvents reports as
     * having no id.
     */
    private String getAlarmInputId(Event event) {
        Object alarmInputId = event.getProperties().get(EventPropertyKey.ALARM_INPUT_ID.toString());
        if (alarmInputId != null) {
            return alarmInputId.toString();
        }

        // Fall back to the "alarm_id" property.
        alarmInputId = event.getProperties().get(EventPropertyKey.ALARM_ID.toString());
        if (alarmInputId != null) {
            return alarmInputId.toString();
        }

        return null;
    }

    /**
     * Tries relay_output_id first and then relay_id; it returns null when both are absent.
     */
    private String getRelayOutputId(Event event) {
        Object relayOutputId = event.getProperties().get("relay_output_id");
        if (relayOutputId != null) {
            return relayOutputId.toString();
        }

        // Fall back to the "relay_id" property.
        relayOutputId = event.getProperties().get("relay_id");
        if (relayOutputId != null) {
            return relayOutputId.toString();
        }

        return null;
    }

    /**
     * Uses the same fallback as getDataSourceId: the device_id property first, then the event's
     * source device id.
     */
    private String getDeviceId(Event event) {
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
     * Unlike the other extractors, it returns an Optional and has no fallback property.
     */
    private Optional<String> getMemberId(Event event) {
        Object memberId = event.getProperties().get("member_id");
        if (memberId != null) {
            return Optional.of(memberId.toString());
        }

        return Optional.empty();
    }

    /**
     * Stops the processor; EventsSubscriptionService calls it once the reconnect loop for this
     * handler's site ends.
     */
    public void shutdown() {
        eventParallelizer.shutdown();
    }

    /**
     * Reads access_point_id only, with no fallback, and returns null when it is absent.
     */
    private String getAccessPointId(Event event) {
        Object accessPointId = event.getProperties().get("access_point_id");
        if (accessPointId != null) {
            return accessPointId.toString();
        }

        return null;
    }

    /**
     * Takes no situation, because every access point situation reloads the whole object. The merge
     * runs only when both the site and the store have the access point.
     */
    private void handleAccessPointModifiedEvent(String accessPointId) {
        Optional<AccessPoint> modifiedAccessPoint = serenityRequestProcessor.getSerenityAccessPoint(accessPointId);

        // Then let's check whether we know about the access point already
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            Optional<AccessPointDbObject> siteAccessPoint = dataStore.getById(AccessPointDbObject.class, accessPointId);
            if (siteAccessPoint.isPresent() && modifiedAccessPoint.isPresent()) {
                SerenityToDbObjectConverter.mergeAccessPoint(siteAccessPoint.get(), modifiedAccessPoint.get());
                tx.commit();
                LOG.info("Received an modified event for access point id {}", accessPointId);
            } else {
                LOG.warn("Modified access point not in cache or unretrievable from site");
            }
        }
    }
}
