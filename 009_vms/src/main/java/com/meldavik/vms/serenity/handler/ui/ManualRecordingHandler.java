/*
 * Serves manual recordings over REST: clients can list, create, read, delete and refresh them, and
 * every recording is held by the injected ManualRecordingManager. Before the manager is touched,
 * each request is checked with the Authorization service, against either the recording and its
 * data source or the data source alone. Creation and deletion report an event through
 * EventReporting only when the manager reports success. The list is built by filtering the
 * manager's stream and handing the result to a paging factory, whose finalizer wraps each page
 * with the collection header, an add link and the system id. All bind methods must run before
 * requests arrive, and bindPagingHandler also configures the filter.
 */
package com.meldavik.vms.serenity.handler.ui;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.scheduling.api.ManualRecordingManager;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.ErrorResponse;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.handler.datasources.DataSourcesHandler;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.handler.paging.PagingHandler;
import com.meldavik.vms.serenity.handler.paging.SimplePagingSessionFactory;
import com.meldavik.vms.serenity.queryfilter.UltraFilter;
import com.meldavik.vms.serenity.queryfilter.enums.ManualRecordingQueryEnum;
import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.ManualRecording;
import com.meldavik.vms.serenity.types.ManualRecordings;
import com.meldavik.vms.serenity.types.NewManualRecording;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.util.OptionalUtil;
import com.meldavik.vms.vxs.db.types.UserUtil;

import java.net.URI;
import java.util.List;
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
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rest handler and component for creating, listing, refreshing and
 * deleting manual recordings
 */
@Authorized(ResourceTypeEnum.MANUAL_RECORDING)
@Path(ManualRecordingHandler.PATH)
@SystemLink(SerenityRelationEnum.MELDAVIK_REL_MANUAL_RECORDINGS)
@Produces("application/vnd.meldavik.resource+json")
@Consumes("application/vnd.meldavik.resource+json")
@Component
public class ManualRecordingHandler implements RestSingleton {

    public static final String PATH = "/system/manual_recordings";
    private static final Logger LOG = LoggerFactory.getLogger(ManualRecordingHandler.class);

    private ManualRecordingManager manager;
    private Authorization auth;
    private EventReporting eventReporter;
    /**
     * Built at construction from the recording field enum and the query enum; the ID field is only
     * marked as unique later, in bindPagingHandler.
     */
    private UltraFilter<ManualRecording, ?> filterFactory = UltraFilter.create(ManualRecording.FieldEnum.class, ManualRecordingQueryEnum.class);
    /**
     * Stays null until bindPagingHandler runs, and getRecordings dereferences it on every list
     * request.
     */
    private SimplePagingSessionFactory<ManualRecording> pagingFactory;

    @Reference
    public void bindManualRecordingManager(ManualRecordingManager manager) {
        this.manager = manager;
    }

    @Reference
    public void bindAuthorization(Authorization auth) {
        this.auth = auth;
    }

    @Reference
    public void bindEventReporter(EventReporting eventReporter) {
        this.eventReporter = eventReporter;
    }

    @Reference
    public void bindPagingHandler(PagingHandler pagingHandler) {
        // Every page the factory produces is passed through finalizeCollection, so each page
        // carries the same links and system id regardless of page number.
        this.pagingFactory = SimplePagingSessionFactory
                .<ManualRecording>builder(this::finalizeCollection)
                .withSessionManager(pagingHandler)
                .build();

        // Marks ID as the filter's unique field; this runs each time a PagingHandler is bound.
        this.filterFactory.setUniq(ManualRecording.FieldEnum.ID);
    }

    /**
     * Invoked by the paging factory with one page of recordings and its header; the add link
     * points at the collection path itself, which is the URI that accepts the POST creating a
     * recording.
     */
    private ManualRecordings finalizeCollection(List<ManualRecording> recordings, CollectionHeader header) {
        return ManualRecordings.builder()
                .addManualRecordings(recordings)
                .collectionHeader(header)
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_ADD_MANUAL_RECORDING, buildCollectionLink())
                .systemId(SystemIdProvider.getSystemId())
                .build();
    }

    private static URI buildCollectionLink() {
        return UriBuilder.fromPath(PATH).build();
    }

    private URI buildSingleRecordingUri(String id) {
        // For example, id "abc" yields /system/manual_recordings/abc; this one URI is used for the
        // self, delete and refresh links, which differ only by HTTP method.
        return UriBuilder.fromPath(PATH).path("/{id}").build(id);
    }

    @GET
    public SerenityResource getRecordings(@Context UriInfo uri) {
        ImmutableList.Builder<ManualRecording> builder = ImmutableList.builder();
        // The filter instance is tied to this request's query parameters and the calling user from
        // the authorization context.
        UltraFilter<ManualRecording, ?>.Instance filter = filterFactory.newInstance(uri, auth.getContextUser());
        // Per-recording READ permission is applied before the query filter, so the filter's count
        // covers only recordings the caller may read.
        filter.process(manager.getRecordings()
                              .filter(m -> auth.isPermissible(ResourceTypeEnum.MANUAL_RECORDING, m, m.getId(),
                                                              m.getDataSourceId(), CrudOperationEnum.READ)))
              .forEach(builder::add);
        // The full filtered list and its count go to the paging factory, which returns the first
        // page as the response.
        return pagingFactory.getFirstPage(filter.getCount(), builder.build());
    }

    @POST
    public Response postNewManualRecording(NewManualRecording newManualRecording) {
        // A missing body is rejected as a bad request before any authorization work.
        Preconditions.checkNotNull(newManualRecording, Preconditions.BadRequest, "Must provide NewManualRecording");

        // CREATE permission is checked against the data source id alone, because no recording
        // object exists yet.
        Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.MANUAL_RECORDING,
                                                            newManualRecording.getDataSourceId(),
                                                            CrudOperationEnum.CREATE));

        // The run-as user wins if present; otherwise the context user's UPN is used; if neither
        // exists the request fails with ServiceUnavailableException (HTTP 503).
        String owner = OptionalUtil.or(auth.getRunAsUser(), auth.getContextUser().map(UserUtil::makeUpn))
                                   .orElseThrow(ServiceUnavailableException::new);

        // The id is generated server-side as a random UUID, and time and lastModified share one
        // UTC instant taken here.
        String id = UUID.randomUUID().toString();
        DateTime now = DateTime.now(DateTimeZone.UTC);

        ManualRecording manualRecording = ManualRecording.builder()
                                                         .id(id)
                                                         .systemId(SystemIdProvider.getSystemId())
                                                         .dataSourceId(newManualRecording.getDataSourceId())
                                                         .owner(owner)
                                                         .time(now)
                                                         .lastModified(now)
                                                         .addLinks(SerenityRelationEnum.SELF, buildSingleRecordingUri(id))
                                                         .addLinks(SerenityRelationEnum.MELDAVIK_REL_DELETE, buildSingleRecordingUri(id))
                                                         .addLinks(SerenityRelationEnum.MELDAVIK_REL_REFRESH, buildSingleRecordingUri(id))
                                                         .addLinks(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCE,
                                                                   DataSourcesHandler.createUriForDataSourceById(newManualRecording.getDataSourceId()))
                                                         .build();
        // The pre- and post-record values pass straight from the request to the manager; a false
        // return is treated as a conflict with an existing recording, and in that case no event is
        // reported.
        if (manager.newManualRecording(manualRecording, newManualRecording.getPreRecord(),
                                       newManualRecording.getPostRecord())) {
            LOG.debug("Created new manual recording for {}", manualRecording.getDataSourceId());
            eventReporter.report(InternalSituationTypeEnum.SYSTEM_MANUAL_RECORDING_ADDED,
                                 ImmutableMap.of(EventPropertyKey.DATA_SOURCE_ID, newManualRecording.getDataSourceId(),
                                                 EventPropertyKey.MANUAL_RECORDING_ID, id));
            // Responds 201 Created with Location set to the new recording's URI.
            return Response.created(buildSingleRecordingUri(id)).build();
        } else {
            return ErrorResponse.buildErrorResponse(SerenityCode.CONFLICT, "Conflicts with an existing manual recording");
        }
    }

    @GET
    @Path("/{id}")
    public ManualRecording getSingleRecording(@PathParam("id") String id) {
        // An unknown id fails with NotFound first, because the permission check needs the
        // recording and its data source id.
        ManualRecording mr = Preconditions.checkIsPresent(manager.getManualRecording(id), Preconditions.NotFound);
        Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.MANUAL_RECORDING, mr, id,
                                                            mr.getDataSourceId(), CrudOperationEnum.READ));
        return mr;
    }

    @DELETE
    @Path("/{id}")
    public Response deleteSingleRecording(@PathParam("id") String id) {
        ManualRecording mr = Preconditions.checkIsPresent(manager.getManualRecording(id), Preconditions.NotFound);
        // DELETE permission is evaluated against the stored recording, not just the id.
        Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.MANUAL_RECORDING, mr, id,
                                                            mr.getDataSourceId(), CrudOperationEnum.DELETE));

        // A true result gives 204 No Content plus a removal event; a false result gives 404 and
        // reports nothing.
        if (manager.deleteManualRecording(id)) {
            // The data source id comes from the recording read before deletion, since it cannot be
            // read from the manager afterwards.
            eventReporter.report(InternalSituationTypeEnum.SYSTEM_MANUAL_RECORDING_REMOVED,
                                 ImmutableMap.of(EventPropertyKey.DATA_SOURCE_ID, mr.getDataSourceId(),
                                                 EventPropertyKey.MANUAL_RECORDING_ID, id));
            return Response.noContent().build();
        } else {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    @POST
    @Path("/{id}")
    public void refreshRecording(@PathParam("id") String id) {
        ManualRecording mr = Preconditions.checkIsPresent(manager.getManualRecording(id), Preconditions.NotFound);
        // Refreshing requires only READ permission; the method returns void, so JAX-RS answers 204
        // No Content on success.
        Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.MANUAL_RECORDING, mr, id,
                                                            mr.getDataSourceId(), CrudOperationEnum.READ));
        manager.refreshManualRecording(id);
    }

}
