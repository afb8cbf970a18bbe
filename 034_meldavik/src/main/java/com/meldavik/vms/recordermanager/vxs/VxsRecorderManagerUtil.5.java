package com.meldavik.vms.recordermanager.vxs;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.SelectOperation;
import com.meldavik.vms.discovery.ssdp.DdfRootDevice;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.SerenityEvent;
import com.meldavik.vms.recordermanager.RecorderManagerConfig;
import com.meldavik.vms.recordermanager.RecorderManagerUtil;
import com.meldavik.vms.scheduling.api.ScheduledRecordingManager;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityResponse;
import com.meldavik.vms.serenity.types.DataSource;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.NewDevice;
import com.meldavik.vms.serenity.types.NewScheduleTrigger;
import com.meldavik.vms.serenity.types.RecordFramerateEnum;
import com.meldavik.vms.serenity.types.ResourceRef;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.Resources;
import com.meldavik.vms.serenity.types.Schedule;
import com.meldavik.vms.serenity.types.ScheduleActionEnum;
import com.meldavik.vms.serenity.types.ScheduleTrigger;
import com.meldavik.vms.serenity.types.SerenityPatch;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.types.SerenityResourceRefs;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.vxs.db.types.DataSourceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.ScheduleInfo;
import com.meldavik.vms.vxs.db.types.ScheduleTriggerInfo;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import javax.ws.rs.client.Client;
import javax.ws.rs.core.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VxsRecorderManagerUtil {

    /**
     * This selects only the ID column of data sources, for use in set comparisons.
     */
    public static final SelectOperation<DataSourceInfo, String> SELECT_DATA_SOURCE_IDS =
            new SelectOperation<>(DataSourceInfo.Field.ID, String.class, SelectOperation.SelectOp.COLUMN);
    private static final Logger LOG = LoggerFactory.getLogger(VxsRecorderManagerUtil.class);
    private final DataStore datastore;
    private final RecorderManagerConfig config;
    private final Client jaxRsClient;
    private EventManager eventManager;

    private boolean doesScheduleApplyToVxStorageDevice(DataStorageInfo dataStorage,
                                                       ScheduleInfo schedule,
                                                       Set<String> dataSourceIdsInSchedule,
                                                       Set<String> dataSourceIdsInScheduleAndAssignedToVxStorage) {

        // A schedule that covers all data sources applies to every storage device, and the output
        // set is left untouched in that case.
        boolean applyToAllDataSources = schedule.isAllDataSources();
        if (applyToAllDataSources) {
            return true;
        }


        // This selects data source assignments whose parent device assignment points at this data
        // storage.
        Operation<DataSourceAssignmentInfo> assignedToDataStorage =
                DataSourceAssignmentInfo.Field.PARENT.join(DeviceAssignmentInfo.Field.DATA_STORAGE.isEqualTo(dataStorage));

        //1. Figure out the intersecting data sources that are in the schedule and linked to the VxStorage device
        Set<String> idsAssignedToVxs = ImmutableSet.copyOf(datastore.selectAll(SELECT_DATA_SOURCE_IDS, DataSourceInfo.Field.ASSIGNMENTS.semiJoin(assignedToDataStorage)));

        // This adds to the caller's set rather than replacing it, so the caller must pass an empty
        // set if it wants only this storage device's intersection. The caller reads this set back
        // as the desired assignment list for the recorder.
        dataSourceIdsInScheduleAndAssignedToVxStorage.addAll(Sets.intersection(idsAssignedToVxs, dataSourceIdsInSchedule));

        //2. Make sure at least 1 data source is linked to the schedule.
        // If none are in the schedule, then that means there is no link

        return !dataSourceIdsInScheduleAndAssignedToVxStorage.isEmpty();
    }

    private void checkScheduleAssignmentsOnRecorder(DeviceInfo recorderDevice,
                                                    VxStorageClient vxStorageClient,
                                                    Schedule scheduleOnRecorder,
                                                    ScheduleInfo schedule,
                                                    Set<String> dataSourceIdsInScheduleAndAssignedToVxStorage) {
        boolean applyToAllDataSources = schedule.isAllDataSources();

        // The recorder schedule applies to all sources, so there are no per-source links to
        // reconcile.
        if (applyToAllDataSources) {
            //Nothing to compare
            return;
        }

        // The recorder may return the linked resources embedded in the schedule or only as a link.
        // If they are not embedded, they are fetched through the link.
        Resources resources = (Resources) scheduleOnRecorder.getEmbedded().get(SerenityRelationEnum.MELDAVIK_REL_RESOURCES);
        List<SerenityResource> resourcesList;
        if (resources == null) {
            resourcesList = vxStorageClient.getResources(scheduleOnRecorder.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_RESOURCES).get(),
                    Collections.emptyMap());
        } else {
            resourcesList = vxStorageClient.getResourcesFromEmbedded(resources);
        }

        Set<String> recorderAssignedIds = new HashSet<>();

        for (SerenityResource serenityResource : resourcesList) {
            // Resources that are not data sources are ignored, so they are never unlinked here.
            if (serenityResource instanceof DataSource) {
                recorderAssignedIds.add(((DataSource) serenityResource).getId());
            }
        }

        //Calculate data sources that needs to be added to schedule on recorder

        Set<String> needsToBeAddedToRecorder = new HashSet<>(dataSourceIdsInScheduleAndAssignedToVxStorage);
        // Links are added before unlinks. Both diffs come from the same snapshot, so a source
        // cannot appear in both sets.
        needsToBeAddedToRecorder.removeAll(recorderAssignedIds);

        assignDataSourceToScheduleOnVxs(recorderDevice, vxStorageClient, needsToBeAddedToRecorder, scheduleOnRecorder);

        //Calculate the set of data source the need to be removed
        Set<String> needsToBeRemovedFromRecorder = new HashSet<>(recorderAssignedIds);
        needsToBeRemovedFromRecorder.removeAll(dataSourceIdsInScheduleAndAssignedToVxStorage);

        unassignDataSourceFromScheduleOnVxs(recorderDevice, vxStorageClient, needsToBeRemovedFromRecorder, scheduleOnRecorder);
    }

    private void unassignDataSourceFromScheduleOnVxs(DeviceInfo recorderDevice, VxStorageClient vxStorageClient, Set<String> needsToBeRemovedFromRecorder, Schedule scheduleOnRecorder) {
        // An empty set sends no request, so nothing is posted with an empty ref list.
        if (needsToBeRemovedFromRecorder.isEmpty()) {
            return;
        }

        ImmutableList.Builder<ResourceRef> resourceUnLinkListBuilder = ImmutableList.builder();

        for (String dataSourceId : needsToBeRemovedFromRecorder) {
            ResourceRef resourceRef = new ResourceRef(dataSourceId, ResourceTypeEnum.DATA_SOURCE);

            resourceUnLinkListBuilder.add(resourceRef);
        }

        ImmutableList<ResourceRef> resourceUnLinkList = resourceUnLinkListBuilder.build();

        SerenityResourceRefs resourceRefs = SerenityResourceRefs.builder().addRefs(resourceUnLinkList).build();

        LOG.debug("UnLinking {}", resourceUnLinkList);

        // The response is only closed and its status is not checked, so a failed unlink goes
        // unnoticed here.
        vxStorageClient.postResourceToUri(scheduleOnRecorder.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_UNLINK).get(), resourceRefs).close();
    }

    private void assignDataSourceToScheduleOnVxs(DeviceInfo recorderDevice,
                                                 VxStorageClient vxStorageClient,
                                                 Set<String> needsToBeAddedToRecorder,
                                                 Schedule scheduleOnRecorder) {
        if (needsToBeAddedToRecorder.isEmpty()) {
            return;
        }


        ImmutableList.Builder<ResourceRef> resourceLinkListBuilder = ImmutableList.builder();

        for (String dataSourceId : needsToBeAddedToRecorder) {
            ResourceRef resourceRef = new ResourceRef(dataSourceId, ResourceTypeEnum.DATA_SOURCE);

            resourceLinkListBuilder.add(resourceRef);
        }

        SerenityResourceRefs resourceRefs = SerenityResourceRefs.builder().addRefs(resourceLinkListBuilder.build()).build();

        // As with unlinking, the response status is not inspected.
        vxStorageClient.postResourceToUri(scheduleOnRecorder.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_LINK).get(), resourceRefs).close();
    }

    private void checkScheduleTriggersOnRecorder(DeviceInfo recorderDevice,
                                                 VxStorageClient vxStorageClient,
                                                 ScheduleInfo schedule,
                                                 Schedule scheduleOnRecorder,
                                                 boolean supportsExternalEventTriggers) {

        HashMap<String, ScheduleTrigger> scheduleTriggersOnRecorderMap = new HashMap<>();

        for (ScheduleTrigger scheduleTrigger : scheduleOnRecorder.getScheduleTriggers()) {
            scheduleTriggersOnRecorderMap.put(scheduleTrigger.getId(), scheduleTrigger);
        }

        for (ScheduleTriggerInfo scheduleTrigger : schedule.getScheduleTriggers()) {
            // Triggers that use event attributes a recorder without external-event support cannot
            // honour are still sent, but stripped down to a perpetual trigger, and a system fault
            // event with code 5001 is raised so the downgrade is visible.
            final boolean forcePerpetual = triggerNotSupportedByOlderVxs(supportsExternalEventTriggers, scheduleTrigger);
            if (forcePerpetual) {
                String message = String.format("The trigger [%s] is using serenity 5.5 attributes, but the vxs [%s] is at an older version." +
                        " Setting trigger to be perpetual.", scheduleTrigger, recorderDevice.getHost());
                eventManager.addEvent(EventTopicEnum.INTERNAL_SERENITY,
                        SerenityEvent.builder()
                                .situation(InternalSituationTypeEnum.SYSTEM_FAULT)
                                .addProperties(EventPropertyKey.FAULT_CODE, "5001")
                                .addProperties(EventPropertyKey.FAULT_DATA, "An older VxStorage does not support newer trigger configurations")
                                .addProperties(EventPropertyKey.FAULT_MESSAGE, message)
                                .addProperties(EventPropertyKey.SOFTWARE_ID, "com.meldavik.vms.core")
                                .build());
                LOG.error(message);
            }

            // Removing matched triggers from the map leaves only the recorder triggers with no
            // counterpart in the database, and the loop after this one deletes them.
            ScheduleTrigger scheduleTriggerOnRecorder = scheduleTriggersOnRecorderMap.remove(scheduleTrigger.getId());

            if (scheduleTriggerOnRecorder == null) {
                NewScheduleTrigger newScheduleTrigger = ScheduleTriggerTranslator.getNewScheduleTrigger(scheduleTrigger, supportsExternalEventTriggers);
                if (forcePerpetual) {
                    // The same attributes are cleared here as in the patch branch below, so new
                    // and existing triggers end up in the same perpetual shape.
                    newScheduleTrigger = NewScheduleTrigger.builder(newScheduleTrigger)
                            .event(null).timetableId(null).eventInactive(null)
                            .timeout(0)
                            .framerate(RecordFramerateEnum.NORMAL)
                            .build();
                }
                try (SerenityResponse resp = vxStorageClient.postResourceToUri(scheduleOnRecorder.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_ADD_SCHEDULE_TRIGGER).get(), newScheduleTrigger)) {
                    // A conflict means the recorder already holds this trigger, so it is skipped
                    // rather than treated as a failure. Any other unsuccessful status throws and
                    // stops the remaining triggers from being reconciled.
                    if (ResponseUtil.isConflict(resp)) {
                        //Skip this one and go to next trigger
                        continue;
                    }
                    ResponseUtil.throwIfNotSuccessful(resp, "Failed to add trigger %s to existing schedule %s on recorder %s",
                            scheduleTrigger.getId(), schedule.getId(), recorderDevice.getHost());
                }
                continue;
            }

            ScheduleTrigger.Patch scheduleTriggerPatch = ScheduleTriggerTranslator.getScheduleTriggerPatch(
                    scheduleTrigger, scheduleTriggerOnRecorder, vxStorageClient.supportsTimeTables(), supportsExternalEventTriggers);

            if (forcePerpetual) {
                //Reset the newer trigger attributes so the trigger becomes perpetual
                scheduleTriggerPatch = ScheduleTrigger.Patch.builder(scheduleTriggerPatch)
                        .event(null).eventInactive(null)
                        .timetableId(null)
                        .framerate(RecordFramerateEnum.NORMAL)
                        .timeout(0)
                        .build();
            }
            // An empty patch means the recorder trigger already matches, so no request is sent.
            if (!scheduleTriggerPatch.getPatchKeys().isEmpty()) {

                final String scheduleId = schedule.getId();
                final String scheduleTriggerId = scheduleTrigger.getId();
                LOG.info("Attempting to update Schedule ID {} with Schedule Trigger ID {} on VxS {} ({})",
                        scheduleId,
                        scheduleTriggerId,
                        recorderDevice.getHost(),
                        scheduleTriggerPatch);

                try (SerenityResponse resp = vxStorageClient.patchResourceWithUri(scheduleTriggerOnRecorder.getLinkUri(SerenityRelationEnum.EDIT).get(), scheduleTriggerPatch)) {
                    ResponseUtil.throwIfNotSuccessful(resp, "Failed to patch trigger %s on schedule %s on recorder %s",
                            scheduleTrigger.getId(), schedule.getId(), recorderDevice.getHost());
                }

                LOG.info("Successfully updated Schedule ID {} with Schedule Trigger ID {} on VxStorage device ID {}",
                        scheduleId,
                        scheduleTriggerId,
                        recorderDevice.getHost());
            }

        }

        //delete remaining triggers
        for (Map.Entry<String, ScheduleTrigger> entry : scheduleTriggersOnRecorderMap.entrySet()) {
            // A failed delete is only logged. It does not abort reconciliation, unlike failures to
            // add or patch.
            URI deleteUri = entry.getValue().getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DELETE).get();
            if (deleteResourceWithUri(deleteUri, vxStorageClient)) {
                LOG.info("Delete schedule trigger {} from VxS {}", entry.getKey(), recorderDevice.getHost());
            } else {
                LOG.warn("Could not delete schedule trigger {} from VxS {}", entry.getKey(), recorderDevice.getHost());
            }
        }
    }

    /**
     * Determine if this given trigger is only supported by newer versions of serenity. If so, we need to skip or default this one.
     *
     * @param supportsExternalEventTriggers Whether the Vxs recorder supports serenity 5.5
     * @param scheduleTrigger               The trigger in question
     * @return whether or not to skip
     */
    private boolean triggerNotSupportedByOlderVxs(boolean supportsExternalEventTriggers, ScheduleTriggerInfo scheduleTrigger) {
        // When the recorder supports external event triggers, or the trigger has no event, this
        // always returns false.
        boolean shouldSkip = false;
        if (!supportsExternalEventTriggers && scheduleTrigger.getEvent().isPresent()) {
            // Only an event-source-record action whose event is in the pre-5.5 list can be kept as
            // is, and only if it ends by exactly one of a timeout or a recognised inactive event.
            // For example, a timeout of 30 with no inactive event is kept, while a timeout of 30
            // plus any inactive event is forced to perpetual.
            if (scheduleTrigger.getAction() == ScheduleActionEnum.EVENT_SOURCE_RECORD &&
                    ScheduledRecordingManager.availableEventsBefore55.contains(scheduleTrigger.getEvent().get())) {
                //Check whether or not it has a timeout or inactive event, and check that event.
                boolean hasTimeout = scheduleTrigger.getTimeout().orElse(0) > 0;
                boolean hasDeactivatingEvent = scheduleTrigger.getEventInactive().isPresent();
                // An absent inactive event is looked up as the empty string. hasDeactivatingEvent,
                // not this value, decides whether the timeout-based path is allowed.
                boolean hasValidDeactivatingEvent = ScheduledRecordingManager.getInactiveEventForOlderSerenity(scheduleTrigger.getEventInactive().orElse("")).isPresent();
                boolean willBeEventBased = hasValidDeactivatingEvent && !hasTimeout;
                boolean willBeTimeoutBased = !hasDeactivatingEvent && hasTimeout;
                shouldSkip = !willBeEventBased && !willBeTimeoutBased;
            } else {
                shouldSkip = true;
            }
        }
        return shouldSkip;
    }

    private boolean patchResourceWithUri(URI editUri, SerenityPatch patch, VxStorageClient vxStorageClient) {
        try (SerenityResponse vxsResponse = vxStorageClient.patchResourceWithUri(editUri, patch)) {
            // Any 2xx status counts as success. The response is closed by try-with-resources.
            return Response.Status.fromStatusCode(vxsResponse.getResponseCode()).getFamily() == Response.Status.Family.SUCCESSFUL;
        }
    }

    private boolean deleteResourceWithUri(URI deleteUri, VxStorageClient vxStorageClient) {
        try (SerenityResponse vxsResponse = vxStorageClient.deleteResourceWithUri(deleteUri)) {
            return Response.Status.fromStatusCode(vxsResponse.getResponseCode()).getFamily() == Response.Status.Family.SUCCESSFUL;
        }
    }

    public void deleteDeviceFromVxStorage(DeviceInfo recorderDevice, String deviceId) {
        VxStorageClient vxStorageClient = getVxStorageClient(recorderDevice);

        // A device the recorder does not know is treated as already removed, so nothing happens.
        Device vxsDevice = vxStorageClient.getDevice(deviceId).orElse(null);

        if (vxsDevice != null) {
            LOG.info("Removing deleted device {} from VxS {}", deviceId, recorderDevice.getId());
            vxStorageClient.deleteResourceWithUri(vxsDevice.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DELETE).get()).close();
        }
    }


    public Optional<DataStorageInfo> discoverRecorder(NewDevice newDevice) {

        // The host name is preferred and the IP is the fallback. If neither is present, host is
        // null.
        Host host = newDevice.getHost().orElse(newDevice.getIp().map(Ip::toHost).orElse(null));

        URI ddfUri = RecorderManagerUtil.getDdfUri(host, config.getRecorderDiscoveryTimeoutSecs(), TimeUnit.SECONDS).orElse(null);
        // If SSDP lookup of the device description URI fails or times out, a default URI built
        // from the host is tried instead.
        if (ddfUri == null) {
            ddfUri = buildDefaultDdfUri(host);
        }

        DdfRootDevice ddfRootDevice;
        try {
            // The same discovery timeout in seconds is used for both the connect and read phases
            // of fetching the description.
            ddfRootDevice = RecorderManagerUtil.getDeviceDescription(
                    ddfUri,
                    config.getRecorderDiscoveryTimeoutSecs(),
                    config.getRecorderDiscoveryTimeoutSecs(),
                    TimeUnit.SECONDS,
                    jaxRsClient);

        } catch (Exception ex) {
            return Optional.empty();
        }

        // The credentials come from the new device. The Optional.empty() argument passes no value
        // for that parameter.
        return discoverRecorder(host,
                ddfUri,
                ddfRootDevice,
                newDevice.getUsername(),
                newDevice.getPassword(),
                Optional.empty(),
                newDevice.getName(),
                config.getConnectTimeoutMs(),
                config.getReadTimeoutMs(),
                config.isForceHttp(),
                jaxRsClient);
    }

}
