/*
 * Exposes REST endpoints to list, start, read, refresh and stop manual recordings. The injected
 * ManualRecordingManager does the recording work. Each request first checks per-recording or
 * per-data-source permission through Authorization. Successful creates and deletes also emit a
 * system event through EventReporting. Query-string filtering of the listing goes through an
 * UltraFilter built once per class instance and set up in start.
 */
package com.meldavik.vms.serenity.handler.ui;

import static com.meldavik.vms.serenity.CrudOperationEnum.CREATE;
import static com.meldavik.vms.serenity.CrudOperationEnum.DELETE;
import static com.meldavik.vms.serenity.CrudOperationEnum.READ;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_ADD_MANUAL_RECORDING;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCE;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_DELETE;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_MANUAL_RECORDINGS;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_REFRESH;
import static com.meldavik.vms.serenity.SerenityRelationEnum.SELF;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.MANUAL_RECORDING;
import static com.meldavik.vms.serenity.validation.ErrorResponse.buildErrorResponse;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.BadRequest;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.NotFound;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkAuthorization;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkIsPresent;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkNotNull;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.ConditionUtil;
import com.meldavik.vms.scheduling.api.ManualRecordingManager;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.handler.datasources.DataSourcesHandler;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.queryfilter.UltraFilter;
import com.meldavik.vms.serenity.queryfilter.enums.ManualRecordingQueryEnum;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.ManualRecording;
import com.meldavik.vms.serenity.types.ManualRecordings;
import com.meldavik.vms.serenity.types.NewManualRecording;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.util.SerenityVersion;
import com.meldavik.vms.util.OptionalUtil;
import com.meldavik.vms.vxs.db.types.UserUtil;

import java.net.URI;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.ServiceUnavailableException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
// Conditionally included: this class is only included if feature "recorder" is on.
@Condition(target = ConditionUtil.class, method = "hasFeature", args = {"recorder"})
// Authorized by:
// GET /system/{version}/manual_recordings - Get manual recordings: MANUAL_RECORDING READ
// POST /system/{version}/manual_recordings - Add a manual recording for a data source: MANUAL_RECORDING CREATE
// GET /system/{version}/manual_recordings/{id} - Get manual recording based on manual recording id: MANUAL_RECORDING READ
// POST /system/{version}/manual_recordings/{id} - Refresh a manual recording: MANUAL_RECORDING READ
// DELETE /system/{version}/manual_recordings/{id} - Stop a manual recording: MANUAL_RECORDING DELETE
@Authorized(MANUAL_RECORDING)
@Path(ManualRecordingHandler.PATH)
@SystemLink(value = MELDAVIK_REL_MANUAL_RECORDINGS, since = SerenityVersion.V4_4)
@Produces("application/vnd.meldavik.resource+json")
@Consumes("application/vnd.meldavik.resource+json")
public class ManualRecordingHandler implements RestSingleton {
    // The {version} placeholder is filled from RequestContext whenever links are built, so
    // generated links keep the caller's API version.
    public static final String PATH = "/system/{version}/manual_recordings";
    private static final Logger LOG = LoggerFactory.getLogger(ManualRecordingHandler.class);
    private ManualRecordingManager manager;
    private Authorization auth;
    private EventReporting eventReporter;
    // Maps the recording fields and the query enum to parse list-request parameters into filters.
    // newInstance is called per request, while this factory is shared.
    private UltraFilter<ManualRecording, ?> filterFactory = UltraFilter.create(ManualRecording.FieldEnum.class,
            ManualRecordingQueryEnum.class);

    @Inject
    public void bindManualRecordingManager(ManualRecordingManager manager) {
        this.manager = manager;
    }

    @Inject
    public void bindAuthorization(Authorization auth) {
        this.auth = auth;
    }
    
    @Inject
    public void bindEventReporter(EventReporting eventReporter) {
        this.eventReporter = eventReporter;
    }

    // Runs on activation, before any request is served. It sets the ID field as the filter's
    // unique key.
    @Activate
    public void start() {
        filterFactory.setUniq(ManualRecording.FieldEnum.ID);
    }
    
    private static URI buildCollectionLink() {
        return UriBuilder.fromPath(PATH).build(RequestContext.getVersion());
    }

    // One URI serves as self, delete and refresh link, since those operations differ only by HTTP
    // method on the same path.
    private URI buildSingleRecordingUri(String id) {
        return UriBuilder.fromPath(PATH).path("/{id}")
                .build(RequestContext.getVersion(), id);
    }

    @GET
    public SerenityResource getRecordings(@Context UriInfo uri) {
        ManualRecordings.Builder builder = ManualRecordings.builder();
        // Passes the context user to the filter instance, so user-dependent query terms are
        // resolved per request.
        final UltraFilter<ManualRecording, ?>.Instance filter = filterFactory.newInstance(uri, auth.getContextUser());
        // Permission filtering runs before the query filter. Recordings the caller may not read
        // are dropped first and never reach the request's filtering.
        filter.process(manager
                .getRecordings()
                .filter(m -> auth.isPermissible(MANUAL_RECORDING, m, m.getId(), m.getDataSourceId(), READ))
        ).forEach(builder::addManualRecordings);

        return builder
                .addLinks(MELDAVIK_REL_ADD_MANUAL_RECORDING, buildCollectionLink())
                .build();
    }

    @POST
    public Response postNewManualRecording(NewManualRecording newManualRecording) {
        // Must come before the authorization check, which dereferences the body to get its data
        // source id.
        checkNotNull(newManualRecording, BadRequest, "Must provide NewManualRecording");
        checkAuthorization(auth.isPermissible(MANUAL_RECORDING, newManualRecording.getDataSourceId(), CREATE));

        // Prefers the run-as user. Otherwise it uses the context user's UPN. With neither, the
        // request fails as service unavailable rather than storing an ownerless recording.
        final String owner = OptionalUtil
                .or(auth.getRunAsUser(), auth.getContextUser().map(UserUtil::makeUpn))
                .orElseThrow(ServiceUnavailableException::new);

        // The id is made on the server as a random UUID, so clients can't choose it and repeated
        // POSTs create separate recordings.
        final String id = UUID.randomUUID().toString();
        // Creation time and last-modified share one UTC instant, so a new recording shows them as
        // equal.
        final DateTime now = DateTime.now(DateTimeZone.UTC);
        final ManualRecording manualRecording = ManualRecording.builder()
                .id(id)
                .systemId(SystemIdProvider.getSystemId())
                .dataSourceId(newManualRecording.getDataSourceId())
                .owner(owner)
                .time(now)
                .lastModified(now)
                .addLinks(SELF, buildSingleRecordingUri(id))
                .addLinks(MELDAVIK_REL_DELETE, buildSingleRecordingUri(id))
                .addLinks(MELDAVIK_REL_REFRESH, buildSingleRecordingUri(id))
                .addLinks(MELDAVIK_REL_DATA_SOURCE, DataSourcesHandler.createUriForDataSourceById(newManualRecording.getDataSourceId()))
                .build();
        // Pre- and post-record values pass straight from the request to the manager. A false
        // return is read as a conflict with an existing recording.
        if (manager.newManualRecording(manualRecording, newManualRecording.getPreRecord(), newManualRecording.getPostRecord())) {
            LOG.debug("Created new manual recording for {}", manualRecording.getDataSourceId());
            // The event is reported only after the manager accepts the recording, so failed
            // attempts produce no event.
            eventReporter.report(InternalSituationTypeEnum.SYSTEM_MANUAL_RECORDING_ADDED, ImmutableMap.of(
                    EventPropertyKey.DATA_SOURCE_ID, newManualRecording.getDataSourceId(),
                    EventPropertyKey.MANUAL_RECORDING_ID, id));
            return Response.created(buildSingleRecordingUri(id)).build();
        } else {
            return buildErrorResponse(SerenityCode.CONFLICT, "Conflicts with an existing manual recording");
        }
    }

    @GET
    @Path("/{id}")
    public ManualRecording getSingleRecording(@PathParam("id") String id) {
        // Looks the recording up before checking permission, because the check needs its data
        // source id. An unknown id therefore yields NotFound to any caller.
        final ManualRecording mr = checkIsPresent(manager.getManualRecording(id), NotFound);
        checkAuthorization(auth.isPermissible(MANUAL_RECORDING, mr, id, mr.getDataSourceId(), READ));
        return mr;
    }

    @DELETE
    @Path("/{id}")
    public Response deleteSingleRecording(@PathParam("id") String id) {
        final ManualRecording mr = checkIsPresent(manager.getManualRecording(id), NotFound);
        checkAuthorization(auth.isPermissible(MANUAL_RECORDING, mr, id, mr.getDataSourceId(), DELETE));
        // A false result, such as when the recording is gone by now, maps to 404. In that case no
        // removal event is sent.
        if (manager.deleteManualRecording(id)) {
            eventReporter.report(InternalSituationTypeEnum.SYSTEM_MANUAL_RECORDING_REMOVED, ImmutableMap.of(
                    EventPropertyKey.DATA_SOURCE_ID, mr.getDataSourceId(),
                    EventPropertyKey.MANUAL_RECORDING_ID, id));
            return Response.noContent().build();
        } else {
            return Response.status(Status.NOT_FOUND).build();
        }
    }

    // Being void, a successful refresh answers with an empty response. Like the other item
    // endpoints, it 404s on unknown ids before checking READ permission.
    @POST
    @Path("/{id}")
    public void refreshRecording(@PathParam("id") String id) {
        final ManualRecording mr = checkIsPresent(manager.getManualRecording(id), NotFound);
        checkAuthorization(auth.isPermissible(MANUAL_RECORDING, mr, id, mr.getDataSourceId(), READ));
        manager.refreshManualRecording(id);
    }

}
