/*
 * Exposes device-to-storage assignments as a REST resource under the system assignments path,
 * available when the recorder or cluster feature is present. Listing and single reads go through
 * the datastore and the translator. Assign, unassign and patch requests are passed to the recorder
 * manager one device at a time. Each recorder answer goes through handleAssignmentResponse, which
 * adds one success or error entry to a multi-status response and tells the caller whether to
 * report an event. Events are collected during the loop and reported only after every item has
 * been handled. Static helpers build matching URIs from the current request version.
 */
package com.meldavik.vms.serenity.handler.config;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.meldavik.vms.assignment.api.AssignmentResponse;
import com.meldavik.vms.assignment.api.AssignmentResponseCode;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.ConditionUtil;
import com.meldavik.vms.recordermanager.api.RecorderManager;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.MultiStatusResponseBuilder;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.handler.paging.SerenityPagingHelper;
import com.meldavik.vms.serenity.queryfilter.enums.DeviceAssignmentQueryEnum;
import com.meldavik.vms.serenity.translator.DeviceAssignmentTranslator;
import com.meldavik.vms.serenity.types.DeviceAssignment;
import com.meldavik.vms.serenity.types.DeviceAssignments;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.NewDeviceAssignment;
import com.meldavik.vms.serenity.types.NewDeviceAssignments;
import com.meldavik.vms.serenity.types.ResourceRef;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityError;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.types.SerenityResourceRefs;
import com.meldavik.vms.serenity.util.SerenityVersion;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Path(AssignmentsHandler.PATH)
@Authorized(ResourceTypeEnum.DEVICE_ASSIGNMENT)
@SystemLink(value = SerenityRelationEnum.MELDAVIK_REL_ASSIGNMENTS, since = SerenityVersion.V4_5)
@Produces("application/vnd.meldavik.resource+json")
@Condition(target = ConditionUtil.class, method = "hasAtLeastOneFeature",
        args = { "recorder", "cluster" })
public class AssignmentsHandler implements RestSingleton {

    static final String PATH = "/system/{version}/assignments";
    private static final String DATASTORAGE_PATH = "/{data_storage_id}";
    private static final String ASSIGN_PATH = DATASTORAGE_PATH + "/assign";
    private static final String UNASSIGN_PATH = DATASTORAGE_PATH + "/unassign";
    // SINGLE_ASSIGNMENT_PATH is relative to PATH, like the other method paths, so
    // createUriForSingleAssignment appends it to PATH.
    private static final String SINGLE_ASSIGNMENT_PATH = DATASTORAGE_PATH + "/{device_id}";
    private static final Logger LOG = LoggerFactory.getLogger(AssignmentsHandler.class);

    private DeviceAssignmentTranslator translator;
    private DataStore datastore;
    private EventReporting eventReporting;
    // Bound in the constructor to DeviceAssignmentInfo rows keyed by their ID field, with
    // DeviceAssignment field names and DeviceAssignmentQueryEnum as the allowed query vocabulary.
    private SerenityPagingHelper.Factory<DeviceAssignment, DeviceAssignmentInfo> pagingFactory;
    private RecorderManager recorderManager;
    private ProductInformation productInfo;

    @Inject
    public AssignmentsHandler(DataStore datastore, DeviceAssignmentTranslator deviceAssignmentTranslator,
            RecorderManager recorderManager, EventReporting eventReporting, SerenityPagingHelper pagingHelper,
            ProductInformation productInfo) {
        this.datastore = datastore;
        this.translator = deviceAssignmentTranslator;
        this.recorderManager = recorderManager;
        this.eventReporting = eventReporting;
        this.productInfo = productInfo;
        this.pagingFactory =
                pagingHelper.newFactory(DeviceAssignmentInfo.class, DeviceAssignmentInfo.Field.ID,
                        DeviceAssignment.FieldEnum.class, DeviceAssignmentQueryEnum.class);
    }

    /**
     * Create a query URI for the "/assignments" path.
     * The provided DataStorage ID is queried as the DeviceAssignment's "data_storage_id" field.
     * @param dataStorageId the ID of the DataStorage to query for assignments
     * @return the populated URI
     */
    public static URI createUriForAssignmentsOfStorage(String dataStorageId) {
        // build fills only {version}; the storage ID goes into the query string, so a version of
        // v1 and ID ds1 gives /system/v1/assignments?data_storage_id=ds1.
        return UriBuilder.fromUri(PATH)
                .queryParam("data_storage_id", dataStorageId)
                .build(RequestContext.getVersion());
    }

    /**
     * Create a query URI for the "/assignments" path.
     * The provided deviceId is queried as the DeviceAssignment's "device_id" field.
     * @param deviceId the ID of the device to query for assignments
     * @return the populated URI
     */
    public static URI createUriForAssignmentsOfDevice(String deviceId) {
        // Same shape as the storage query, but filters on device_id instead.
        return UriBuilder.fromUri(PATH)
                .queryParam("device_id", deviceId)
                .build(RequestContext.getVersion());
    }

    /**
     * Create a URI for an assign request
     * @param dataStorageId the ID of the DataStorage resource to make assignments against
     * @return the populated URI
     */
    public static URI createUriForAssign(String dataStorageId) {
        // path appends ASSIGN_PATH to PATH, and build fills {version} then {data_storage_id}, so
        // v1 and ds1 give /system/v1/assignments/ds1/assign.
        return UriBuilder.fromUri(PATH).path(ASSIGN_PATH)
                .build(RequestContext.getVersion(), dataStorageId);
    }

    /**
     * Create a URI for an unassign request
     * @param dataStorageId the ID of the DataStorage resource to make unassignments against
     * @return the populated URI
     */
    public static URI createUriForUnAssign(String dataStorageId) {
        // Like createUriForAssign, but the path ends in /unassign.
        return UriBuilder.fromUri(PATH).path(UNASSIGN_PATH)
                .build(RequestContext.getVersion(), dataStorageId);
    }

    /**
     * Create a URI for a single assignment.
     * @param dataStorageId the ID of the DataStorage resource that owns the assignment
     * @param deviceId the ID of the device the assignment is associated with
     * @return the populated URI
     */
    public static URI createUriForSingleAssignment(String dataStorageId, String deviceId) {
        // Three template values are needed: v1, ds1 and cam1 give /system/v1/assignments/ds1/cam1.
        return UriBuilder.fromUri(PATH).path(SINGLE_ASSIGNMENT_PATH)
                .build(RequestContext.getVersion(), dataStorageId, deviceId);
    }

    /**
     * GET Device Assignments.
     *
     * @param requestCtx - request context carrying the paging and query params
     * @param deviceId - optional ID of a device to filter against
     * @param dataSourceId - optional ID of a data source to filter against
     * @return the device assignments might be empty
     */
    @GET
    public SerenityResource getDeviceAssignments(@Context UriInfo requestCtx,
            @QueryParam("device_id")String deviceId,
            @QueryParam("data_source_id")String dataSourceId) {
        // The pager reads paging and query parameters from the request URI and supplies both the
        // query and the collection header.
        SerenityPagingHelper.Instance<DeviceAssignment, DeviceAssignmentInfo> pager =
                pagingFactory.newInstance(requestCtx, Optional.empty());
        DeviceAssignments.Builder builder = DeviceAssignments.builder();

        // The read-only block is closed by try-with-resources on every exit, including the early
        // empty return below.
        try (Resource dbBlock = datastore.beginReadOnlyBlock()) {
            Query<DeviceAssignmentInfo> q = pager.getQuery();
            if (dataSourceId != null) {
                // restrict the query to the camera owning the data source
                Optional<DataSourceInfo> dataSource = datastore.getById(DataSourceInfo.class, dataSourceId);
                // An unknown data source, or one whose parent is not the requested device, can
                // match nothing, so an empty collection is returned without querying or adding a
                // paging header.
                if (!dataSource.isPresent() || (deviceId != null && !dataSource.get().getParent().getId().equals(
                        deviceId))) {
                    return builder.build();
                }
                // Narrows the pager's query to assignments whose camera is the data source's
                // parent device; this must happen before results are fetched.
                q.addOperation(DeviceAssignmentInfo.Field.CAMERA.isEqualTo(dataSource.get().getParent()));
            }

            // Each stored assignment row is translated into its API form and appended in the order
            // the pager returns.
            pager.getResults().stream()
                    .map(translator::translate)
                    .forEach(builder::addAssignments);

            return builder.collectionHeader(pager.buildHeader()).build();
        }
    }

    @POST
    @Path(UNASSIGN_PATH)
    @Consumes("application/vnd.meldavik.resource+json")
    public Response unassignReferences(@PathParam("data_storage_id") String id,
            SerenityResourceRefs references) throws DataStoreException {
        // A missing body is rejected as a bad request before the storage lookup.
        SerenityPreconditions.checkNotNull(references, SerenityPreconditions.BadRequest,
                "Must provide ResourceRefs");
        List<Map<EventPropertyKey, Object>> events = new ArrayList<>();

        MultiStatusResponseBuilder resourceResponsesBuilder =
                new MultiStatusResponseBuilder();

        // The storage must exist, otherwise NotFound is thrown before any device is unassigned.
        DataStorageInfo recorder = SerenityPreconditions.checkIsPresent(
                datastore.getById(DataStorageInfo.class, id), SerenityPreconditions.NotFound);

        // Groups only DEVICE refs by device ID, so the loop can attach the first ref for a device
        // to its response entry.
        Map<String, List<ResourceRef>> refsById = references.getRefs().stream()
                .filter(ref -> ref.getResourceRefTypeEnum() == ResourceTypeEnum.DEVICE)
                .collect(Collectors.groupingBy(ResourceRef::getResourceRefId));

        // Duplicate device refs are not merged: each one triggers its own unassign call and its
        // own response entry.
        for (ResourceRef ref : references.getRefs()) {
            // Non-device refs are skipped silently and add no entry to the multi-status response.
            if (ref.getResourceRefTypeEnum() != ResourceTypeEnum.DEVICE) {
                continue;
            }
            String deviceId = ref.getResourceRefId();
            // On success, the recorder's response message is used as the assignment ID in the
            // event below.
            AssignmentResponse response = recorderManager.unassign(id, deviceId);
            if (handleAssignmentResponse(resourceResponsesBuilder, refsById.get(deviceId).get(0)
                    .toSerenityResourceRef(), response)) {
                events.add(ImmutableMap.of(
                        EventPropertyKey.DEVICE_ASSIGNMENT_ID, response.getMessage(),
                        EventPropertyKey.DEVICE_ID, deviceId,
                        EventPropertyKey.DATA_STORAGE_ID, recorder.getId()));
            }
        }

        // Events are reported only after every ref has been processed, one per successful
        // unassign.
        events.forEach(props -> eventReporting
                .report(InternalSituationTypeEnum.ADMIN_DEVICE_UNASSIGNED, props));

        return resourceResponsesBuilder.build();
    }

    @POST
    @Path(ASSIGN_PATH)
    @Consumes("application/vnd.meldavik.resource+json")
    public Response assignDevices(@PathParam("data_storage_id") String id,
            NewDeviceAssignments newAssignments) throws DataStoreException {
        SerenityPreconditions.checkNotNull(newAssignments, SerenityPreconditions.BadRequest,
                "Must provide a NewDeviceAssignments");

        LOG.debug("Got assignment for deviceAssignment: {}", newAssignments);
        MultiStatusResponseBuilder resourceResponsesBuilder = new MultiStatusResponseBuilder();
        List<Map<EventPropertyKey, Object>> events = new ArrayList<>();

        // Each new assignment is handled on its own, so one failure does not stop the others; each
        // still gets a success or error entry.
        for (NewDeviceAssignment assignment : newAssignments.getAssignments()) {
            // A missing device becomes null here, and the validation below turns null into a
            // BAD_DEVICE response.
            DeviceInfo device =
                    datastore.getById(DeviceInfo.class, assignment.getDeviceId()).orElse(null);
            AssignmentResponse assignmentResponse =
                    validateExistsAndIsAssignable(device).orElse(null);

            // The recorder is called only when validation found no problem, so device is non-null
            // and has a driver; the driver UUID is passed as a string.
            if (assignmentResponse == null) {
                assignmentResponse = recorderManager.assign(id, assignment.getDeviceId(),
                        assignment.getDataSourceIds(), device.getDriver().map(UUID::toString),
                        assignment.getVolumeGroupId());
            }

            // The request item itself is attached to any error entry so the client can tell which
            // item failed.
            if (handleAssignmentResponse(resourceResponsesBuilder, assignment, assignmentResponse)) {
                events.add(ImmutableMap.of(
                        EventPropertyKey.DEVICE_ID, assignment.getDeviceId(),
                        EventPropertyKey.DEVICE_ASSIGNMENT_ID, assignmentResponse.getMessage(),
                        EventPropertyKey.DATA_STORAGE_ID, id));
            }
        }

        events.forEach(props -> eventReporting
                .report(InternalSituationTypeEnum.ADMIN_DEVICE_ASSIGNED, props));

        return resourceResponsesBuilder.build();
    }

    // Returns true and records a success for any code not listed below, including codes with no
    // error mapping. Otherwise it maps the code to a Serenity error and records that against the
    // given resource, which may be null. For example, BAD_VOLUME becomes INVALID_VALUE on field
    // volume_group_id.
    private boolean handleAssignmentResponse(MultiStatusResponseBuilder resourceResponsesBuilder,
            SerenityResource assignment, AssignmentResponse response) {
        // The recorder's message becomes the error message for every mapped failure code.
        final SerenityError.Builder error = SerenityError.builder()
                .message(response.getMessage());

        switch (response.getCode()) {
            case RECORDER_REJECTION:
            case ILLEGAL_STATE:
            case BAD_DEVICE:
                // These three codes all blame the device_id field.
                error.code(SerenityCode.INVALID_VALUE).field("device_id");
                break;
            case BAD_DRIVER:
                error.code(SerenityCode.INVALID_VALUE).field("driver_type");
                break;
            case BAD_VOLUME:
                error.code(SerenityCode.INVALID_VALUE).field("volume_group_id");
                break;
            case OVER_BITRATE:
            case OVER_COUNT:
                // Capacity codes carry no field, because no single input field is at fault.
                error.code(SerenityCode.INSUFFICIENT_RESOURCES);
                break;
            case COMMUNICATION_FAILURE:
                error.code(SerenityCode.STORAGE_UNAVAILABLE);
                break;
            // Any unlisted code counts as success; DEVICE_NOT_ASSIGNED also lands here, and
            // callers check for it separately.
            default:
                resourceResponsesBuilder.addSuccess();
                return true;
        }

        error.resource(assignment);
        resourceResponsesBuilder.addErrorResponse(error.build());
        return false;
    }

    @GET
    @Path(SINGLE_ASSIGNMENT_PATH)
    public DeviceAssignment getAssignment(
            @PathParam("data_storage_id") String id,
            @PathParam("device_id") String deviceId, @Context UriInfo uri) {
        // The lookup requires both joins to match at once; the ID field is compared with the
        // storage ID on one side and the device ID on the other.
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            Operation<DeviceInfo> dq = DeviceInfo.Field.ID.isEqualTo(deviceId);
            Operation<DeviceInfo> rq = DeviceInfo.Field.ID.isEqualTo(id);
            Optional<DeviceAssignmentInfo> assignments = datastore
                    .readOne(DeviceAssignmentInfo.class, Query.and(
                            DeviceAssignmentInfo.Field.DATA_STORAGE.join(rq),
                            DeviceAssignmentInfo.Field.CAMERA.join(dq)));

            // No matching row means this storage and device pair has no assignment, so NotFound is
            // thrown.
            SerenityPreconditions.checkCondition(assignments.isPresent(), SerenityPreconditions.NotFound,
                    "No such assignment");
            DeviceAssignmentInfo assignment = assignments.get();
            return translator.translate(assignment);
        }
    }

    @PATCH
    @Path(SINGLE_ASSIGNMENT_PATH)
    @Consumes("application/vnd.meldavik.patch+json")
    public Response updateAssignment(
            @PathParam("data_storage_id") String id,
            @PathParam("device_id") String deviceId,
            @PatchReader.Validate(DeviceAssignment.FieldEnum.class) DeviceAssignment.Patch patch)
            throws DataStoreException {
        // A null patch is rejected before any recorder call.
        SerenityPreconditions.checkNotNull(patch, SerenityPreconditions.BadRequest, "Must provide a patch");
        MultiStatusResponseBuilder responses = new MultiStatusResponseBuilder();

        AssignmentResponse assignmentResponse;

        // data_source_ids given explicitly as empty (or as a set null, which orElseGet turns into
        // an empty list) means unassign. For example, {"data_source_ids": []} removes the
        // assignment instead of updating it.
        if (patch.getDataSourceIds().isSet()
                && patch.getDataSourceIds().orElseGet(ImmutableList::of).isEmpty()) {
            assignmentResponse = recorderManager.unassign(id, deviceId);
            // No request resource exists for a path-addressed patch, so null is passed as the
            // error resource.
            if (handleAssignmentResponse(responses, null, assignmentResponse)) {
                eventReporting.report(InternalSituationTypeEnum.ADMIN_DEVICE_UNASSIGNED,
                        ImmutableMap.of(
                                EventPropertyKey.DEVICE_ASSIGNMENT_ID,
                                assignmentResponse.getMessage(),
                                EventPropertyKey.DEVICE_ID, deviceId,
                                EventPropertyKey.DATA_STORAGE_ID, id));
            }
        } else {
            // Updates go through the same existence, commissioning, initializing and driver checks
            // as new assignments.
            DeviceInfo device = datastore.getById(DeviceInfo.class, deviceId).orElse(null);
            assignmentResponse = validateExistsAndIsAssignable(device).orElse(null);

            if (assignmentResponse == null) {
                // If data_source_ids was not set, asOptional gives the recorder an empty optional.
                assignmentResponse = recorderManager.updateAssignment(id, deviceId,
                        patch.getDataSourceIds().asOptional(), patch.getVolumeGroupId());
            }

            // Updates only record the response; unlike unassign, no event is reported.
            handleAssignmentResponse(responses, null, assignmentResponse);
        }

        // Runs after either branch, so a recorder answer of DEVICE_NOT_ASSIGNED becomes a 404 even
        // though handleAssignmentResponse already recorded it as a success.
        SerenityPreconditions.checkCondition(assignmentResponse.getCode() !=
                AssignmentResponseCode.DEVICE_NOT_ASSIGNED, SerenityPreconditions.NotFound, "No such assignment");

        return responses.build();
    }

    // Returns empty when the device may be assigned, or the first failing reason as a response.
    // Checks run in order: existence, commissioning, initializing state, then driver. The null
    // check comes first so the later checks can dereference device.
    private Optional<AssignmentResponse> validateExistsAndIsAssignable(DeviceInfo device) {
        AssignmentResponse assignmentResponse = null;
        if (device == null) {
            assignmentResponse = new AssignmentResponse(AssignmentResponseCode.BAD_DEVICE, "Device does not exist");
        } else if (productInfo.getProductType() != ProductInformation.ProductType.VXS && !device.isCommissioned()) {
            assignmentResponse = new AssignmentResponse(AssignmentResponseCode.BAD_DEVICE,
                    "Cannot assign Device that is not commissioned");
        } else if (!recorderManager.canAssignInitializingDevice() && device.getStatus().contains(
                DeviceStatusEnum.INITIALIZING)) {
            assignmentResponse = new AssignmentResponse(AssignmentResponseCode.ILLEGAL_STATE,
                    "Device is initializing");
        } else if (!device.getDriver().isPresent()) {
            assignmentResponse = new AssignmentResponse(AssignmentResponseCode.BAD_DEVICE,
                    "Device doesn't have a driver");
        }
        return Optional.ofNullable(assignmentResponse);
    }

}
