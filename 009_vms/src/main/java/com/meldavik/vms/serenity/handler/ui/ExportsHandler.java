/*
 * Serves the export REST resource under /system/exports: listing, creating, reading, patching,
 * deleting, trashing and restoring exports, streaming their data and reading their passwords. Each
 * handler looks the export up through the bound ExportsManager and checks permission with
 * authorizeOnExport, which covers the export and every clip's data source. It then calls the
 * manager and, on success, reports an internal event carrying the export id and, when present, its
 * name. Requests rely on the bind methods having filled the collaborator fields first. addLinks
 * enriches responses so they expose only the follow-up links the current user may use.
 */
package com.meldavik.vms.serenity.handler.ui;

import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.LicensingGuard;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.exports.api.ExportsManager;
import com.meldavik.vms.http.api.NoCompress;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.ErrorResponse;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.common.ReversePatchBuilder;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.handler.paging.PagingHandler;
import com.meldavik.vms.serenity.handler.paging.SimplePagingSessionFactory;
import com.meldavik.vms.serenity.queryfilter.PrivateTagsFilter;
import com.meldavik.vms.serenity.queryfilter.PublicTagsFilter;
import com.meldavik.vms.serenity.queryfilter.UltraFilter;
import com.meldavik.vms.serenity.queryfilter.enums.ExportQueryEnum;
import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.Export;
import com.meldavik.vms.serenity.types.ExportFormatEnum;
import com.meldavik.vms.serenity.types.Exports;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.NewExport;
import com.meldavik.vms.serenity.types.NewExportClip;
import com.meldavik.vms.serenity.types.ResourceString;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityLinks;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.ExportClipInfo;
import com.meldavik.vms.vxs.db.types.ExportInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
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

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Authorized(ResourceTypeEnum.EXPORT)
@Path(ExportsHandler.PATH)
@SystemLink(value = SerenityRelationEnum.MELDAVIK_REL_EXPORTS, modes = ProductInformation.ProductType.VXPRO)
@Produces("application/vnd.meldavik.resource+json")
@Consumes("application/vnd.meldavik.resource+json")
@Component
public class ExportsHandler implements RestSingleton {

    public static final String PATH = "/system/exports";
    private static final Logger LOG = LoggerFactory.getLogger(ExportsHandler.class);
    private static final String DATA_PATH = "/data/{id}";
    private static final String TRASH_PATH = "/trash/{id}";
    private static final String RESTORE_PATH = "/restore/{id}";
    private static final String PASSWORD_PATH = "/password/{id}";
    /**
     * Query parameter names for the tag filters in getExports; each value selects data sources,
     * and an export must contain a clip from them.
     */
    private static final String DS_PRIVATE_TAGS = "data_source_all_private_tags";
    private static final String DS_PUBLIC_TAGS = "data_source_all_tags";

    private ExportsManager manager;
    private Authorization auth;
    private EventReporting eventReporter;
    /**
     * Created eagerly rather than bound, mapping Export fields and ExportQueryEnum names to
     * queries over ExportInfo; getExports takes a fresh instance per request.
     */
    private UltraFilter<Export, ExportInfo> filterFactory = UltraFilter.create(Export.FieldEnum.class, ExportQueryEnum.class);
    private SimplePagingSessionFactory<Export> pagingFactory;
    private DataStore dataStore;

    @Reference
    public void bindExportManager(ExportsManager manager) {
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
        // Hands finalizeCollection to the factory as the step that wraps a page of exports into an
        // Exports collection, so the add-export link logic there applies to paged results.
        pagingFactory = SimplePagingSessionFactory.<Export>builder(this::finalizeCollection)
                .withSessionManager(pagingHandler)
                .build();
    }

    @Reference
    public void bindDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    /**
     * The list holds exports, despite the parameter name. Only callers with EXPORT CREATE
     * permission get the add-export link, which matches the first check in postNewExport.
     */
    private Exports finalizeCollection(List<Export> users, CollectionHeader header) {
        Exports.Builder builder = Exports.builder()
                .addExports(users)
                .collectionHeader(header);

        if (auth.isPermissible(ResourceTypeEnum.EXPORT, CrudOperationEnum.CREATE)) {
            builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_ADD_EXPORT, buildCollectionLink());
        }

        return builder.build();
    }

    private static URI buildCollectionLink() {
        return UriBuilder.fromPath(PATH).build();
    }

    /**
     * Yields PATH plus the id, for example /system/exports/abc for id abc; it serves as the SELF,
     * EDIT and DELETE link and as the Location of a created export.
     */
    private URI buildSingleExportUri(String id) {
        return UriBuilder.fromPath(PATH).path("/{id}").build(id);
    }

    private URI buildExportPasswordUri(String id) {
        return UriBuilder.fromPath(ExportsHandler.PATH).path(PASSWORD_PATH).build(id);
    }

    private URI buildExportTrashUri(String id) {
        return UriBuilder.fromPath(ExportsHandler.PATH).path(TRASH_PATH).build(id);
    }

    private URI buildExportRestoreUri(String id) {
        return UriBuilder.fromPath(ExportsHandler.PATH).path(RESTORE_PATH).build(id);
    }

    private URI buildSingleExportDataUri(String id) {
        return UriBuilder.fromPath(PATH).path(DATA_PATH).build(id);
    }

    /**
     * Both levels must pass: first the export itself, checked against its id and owner, then every
     * clip, checked against its data source for the same operation. allMatch is true for an empty
     * clip list, so an export without clips depends on the export-level check alone.
     */
    private boolean authorizeOnExport(Export x, CrudOperationEnum op) {
        boolean ret = auth.isPermissible(ResourceTypeEnum.EXPORT,
                x,
                x.getId(),
                x.getOwner(),
                op);
        if (ret) {
            ret &= x.getExportClips().stream()
                    .allMatch(c -> auth.isPermissible(ResourceTypeEnum.EXPORT_CLIP, c, c.getDataSourceId(), op));
        }
        return ret;
    }

    @GET
    public SerenityResource getExports(@Context UriInfo uri,
            @QueryParam("_trash") Boolean trash,
            @QueryParam(DS_PUBLIC_TAGS) String allPublicTags,
            @QueryParam(DS_PRIVATE_TAGS) String allPrivateTags) {
        UltraFilter<Export, ExportInfo>.Instance filter = filterFactory.newInstance(uri, auth.getContextUser());
        Query<ExportInfo> query = filter.getQuery();
        // When _trash is absent, only untrashed exports are selected; if it is given, with any
        // value, this code adds no trash condition.
        if (trash == null) {
            query.addOperation(ExportInfo.Field.TRASHED.isEqualTo(false));
        }
        // Private tags are resolved against the context user; the matching data sources restrict
        // exports to those with at least one clip from them. If both tag parameters are given,
        // both semi-joins apply, so an export needs a clip from each set.
        if (allPrivateTags != null) {
            Query<DataSourceInfo> dsQ = PrivateTagsFilter.buildQuery(allPrivateTags, DataSourceInfo.Field.TAGS, auth.getContextUser().get());
            List<DataSourceInfo> dataSources = dataStore.readAll(DataSourceInfo.class, dsQ);
            query.addOperation(ExportInfo.Field.CLIPS.semiJoin(ExportClipInfo.Field.DATASOURCE.isIn(dataSources)));
        }
        if (allPublicTags != null) {
            Query<DataSourceInfo> dsQ = PublicTagsFilter.buildQuery(allPublicTags, DataSourceInfo.Field.TAGS);
            List<DataSourceInfo> dataSources = dataStore.readAll(DataSourceInfo.class, dsQ);
            query.addOperation(ExportInfo.Field.CLIPS.semiJoin(ExportClipInfo.Field.DATASOURCE.isIn(dataSources)));
        }
        // The limit is cleared so the manager returns every match; the per-export READ check below
        // drops entries afterwards, and a limit applied first could leave a page short.
        query.limit(null);

        // Unreadable exports are removed before filter.process sees the stream, and each remaining
        // export gets its links; the filter's count then feeds the first page.
        List<Export> exports = filter.process(manager.getExports(query).filter(x -> authorizeOnExport(x, CrudOperationEnum.READ)))
                .map(this::addLinks)
                .collect(Collectors.toList());

        return pagingFactory.getFirstPage(filter.getCount(), exports);
    }

    @POST
    public Response postNewExport(NewExport newExport) {
        // Checks run in this order: create permission, clips present, license, create permission
        // on each clip's data source, name length up to 255, then format, where only MkvZip is
        // accepted. Clip presence must be confirmed before the loop, because the loop calls get()
        // on the optional.
        Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.EXPORT, CrudOperationEnum.CREATE));
        Preconditions.checkCondition(newExport.getExportClips().isPresent(), Preconditions.BadRequest, "Export must have clips");
        Preconditions.checkLicense(LicensingGuard.check(ProductInformation.ProductType.VXPRO));
        for (NewExportClip clip : newExport.getExportClips().get()) {
            Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.EXPORT_CLIP, clip.getDataSourceId(), CrudOperationEnum.CREATE));
        }
        Preconditions.checkLength(newExport.getName().orElse(null), 255, "name");
        Preconditions.checkValid(newExport.getFormat() == ExportFormatEnum.MkvZip, "format", "Unsupported format");

        // An IllegalArgumentException from the manager is answered as an invalid data_source_id
        // value, with no event, because reporting happens only after a successful create.
        try {
            Export export = manager.createNewExport(newExport, auth.getContextUser(), auth.getRunAsUser());
            LOG.debug("Created new export {}", export);

            Map<EventPropertyKey, Object> props = new HashMap<>();
            props.put(EventPropertyKey.EXPORT_ID, export.getId());
            newExport.getName().ifPresent(name -> props.put(EventPropertyKey.EXPORT_NAME, name));
            eventReporter.report(InternalSituationTypeEnum.SYSTEM_EXPORT_STARTED, props);

            // Answers 201 Created with the new export's URI as Location.
            return Response.created(buildSingleExportUri(export.getId())).build();
        } catch (IllegalArgumentException ex) {
            return ErrorResponse.buildErrorResponse(SerenityCode.INVALID_VALUE, "Invalid data source id", "data_source_id");
        }
    }

    @GET
    @Path("/{id}")
    public Export getSingleExport(@PathParam("id") String id) {
        // The export must exist before READ is checked on it and its clips; links are added only
        // after both pass.
        Export export = Preconditions.checkIsPresent(manager.getExport(id), Preconditions.NotFound);
        Preconditions.checkAuthorization(authorizeOnExport(export, CrudOperationEnum.READ));

        return addLinks(export);
    }

    @DELETE
    @Path("/{id}")
    public Response deleteSingleExport(@PathParam("id") String id) {
        Export export = Preconditions.checkIsPresent(manager.getExport(id), Preconditions.NotFound);
        Preconditions.checkAuthorization(authorizeOnExport(export, CrudOperationEnum.DELETE));

        // A false result from the manager yields 404 and no event. The event name comes from the
        // export read before deletion.
        if (manager.deleteExport(id)) {
            Map<EventPropertyKey, Object> props = new HashMap<>();
            props.put(EventPropertyKey.EXPORT_ID, export.getId());
            if (export.getName().isPresent()) {
                props.put(EventPropertyKey.EXPORT_NAME, export.getName().get());
            }
            eventReporter.report(InternalSituationTypeEnum.SYSTEM_EXPORT_DELETED, props);

            return Response.noContent().build();
        }
        return Response.status(Response.Status.NOT_FOUND)
                .build();
    }

    @DELETE
    @Path(ExportsHandler.TRASH_PATH)
    public Response trashSingleExport(@PathParam("id") String id) {
        Export export = Preconditions.checkIsPresent(manager.getExport(id), Preconditions.NotFound);
        // Trashing needs DELETE permission, the same as permanent deletion; restoring below does
        // too.
        Preconditions.checkAuthorization(authorizeOnExport(export, CrudOperationEnum.DELETE));

        if (manager.trashExport(id)) {
            Map<EventPropertyKey, Object> props = new HashMap<>();
            props.put(EventPropertyKey.EXPORT_ID, export.getId());
            if (export.getName().isPresent()) {
                props.put(EventPropertyKey.EXPORT_NAME, export.getName().get());
            }
            eventReporter.report(InternalSituationTypeEnum.SYSTEM_EXPORT_TRASHED, props);
            return Response.noContent()
                    .build();
        }
        return Response.status(Response.Status.NOT_FOUND)
                .build();
    }

    @POST
    @Path(ExportsHandler.RESTORE_PATH)
    public Response restoreTrashedExport(@PathParam("id") String id) {
        Export export = Preconditions.checkIsPresent(manager.getExport(id), Preconditions.NotFound);
        Preconditions.checkAuthorization(authorizeOnExport(export, CrudOperationEnum.DELETE));

        // Mirrors trashSingleExport: 404 without an event when the manager reports false,
        // otherwise a RESTORED event.
        if (manager.restoreExport(id)) {
            Map<EventPropertyKey, Object> props = new HashMap<>();
            props.put(EventPropertyKey.EXPORT_ID, export.getId());
            if (export.getName().isPresent()) {
                props.put(EventPropertyKey.EXPORT_NAME, export.getName().get());
            }
            eventReporter.report(InternalSituationTypeEnum.SYSTEM_EXPORT_RESTORED, props);
            return Response.noContent()
                    .build();
        }
        return Response.status(Response.Status.NOT_FOUND)
                .build();
    }

    @PATCH
    @Path("/{id}")
    @Consumes("application/vnd.meldavik.patch+json")
    public Response patchExport(@PathParam("id") String id, @PatchReader.Validate(Export.FieldEnum.class) Export.Patch patch) {
        // The name length is checked before the lookup, so an over-long name is rejected even for
        // an unknown id.
        Preconditions.checkLength(patch.getName().orElseNull(), 255, "name");

        Export ex = Preconditions.checkIsPresent(manager.getExport(id), Preconditions.NotFound);
        Preconditions.checkAuthorization(authorizeOnExport(ex, CrudOperationEnum.UPDATE));

        // ex was read before the update, so the event's name and MOD_ORIGINAL come from pre-patch
        // values, while MOD_CHANGES holds the patch itself; for example, renaming a to b records b
        // in the changes and a in the reverse patch.
        if (manager.updateExport(id, patch)) {
            Map<EventPropertyKey, Object> props = new HashMap<>();

            props.put(EventPropertyKey.EXPORT_ID, id);

            ex.getName().ifPresent(exportName -> props.put(EventPropertyKey.EXPORT_NAME, exportName));

            props.put(EventPropertyKey.MOD_CHANGES, patch.toMap());

            ReversePatchBuilder<Export, Export> rpb = ReversePatchBuilder.create(Export.FieldEnum.class, Optional::of);
            props.put(EventPropertyKey.MOD_ORIGINAL, rpb.buildReversePatch(ex, patch));

            eventReporter.report(InternalSituationTypeEnum.SYSTEM_EXPORT_MODIFIED, props);

            return Response.noContent().build();
        }
        return Response.status(Response.Status.NOT_FOUND)
                .build();
    }

    @GET
    @NoCompress
    @Path(ExportsHandler.DATA_PATH)
    @Produces("application/vnd.meldavik.mkvzip")
    public Response getExportData(@PathParam("id") String id) throws IOException {
        // Existence and READ permission are checked before the data stream is requested, and a
        // missing stream also answers 404.
        Export ex = Preconditions.checkIsPresent(manager.getExport(id), Preconditions.NotFound);
        Preconditions.checkAuthorization(authorizeOnExport(ex, CrudOperationEnum.READ));
        InputStream is = Preconditions.checkIsPresent(manager.getExportData(id), Preconditions.NotFound);

        Map<EventPropertyKey, Object> props = new HashMap<>();

        props.put(EventPropertyKey.EXPORT_ID, id);

        ex.getName().ifPresent(exportName -> props.put(EventPropertyKey.EXPORT_NAME, exportName));

        // The download event is reported once the stream is obtained, before any bytes go to the
        // client.
        eventReporter.report(InternalSituationTypeEnum.SYSTEM_EXPORT_DOWNLOADED, props);

        // The open stream becomes the response entity, and the JAX-RS runtime writes it out.
        return Response.ok().entity(is).build();
    }

    @GET
    @Path(ExportsHandler.PASSWORD_PATH)
    public ResourceString getExportPassword(@PathParam("id") String id) {
        // Only the password permission is checked here, before the lookup; an absent password
        // answers 404.
        Preconditions.checkAuthorization(isUserAuthorizedToReadPasswords());
        String password = Preconditions.checkIsPresent(manager.getExportPassword(id), Preconditions.NotFound);
        return ResourceString.builder()
                .value(password)
                .build();
    }

    /**
     * Builds a new Export from ex with its links and the system id attached.
     */
    private Export addLinks(Export ex) {
        return Export.builder(ex)
                .addLinks(buildLinks(ex))
                .systemId(SystemIdProvider.getSystemId())
                .build();
    }

    /**
     * SELF and EDIT share the single-export URI, and the data link is always present. The delete
     * link, plus either restore or trash, appears only with DELETE permission: restore when the
     * export is trashed, trash otherwise. An unset trash flag counts as untrashed.
     */
    private Map<SerenityRelationEnum, URI> buildLinks(Export ex) {
        ImmutableMap.Builder<SerenityRelationEnum, URI> builder = SerenityLinks.<SerenityRelationEnum>builder()
                .put(SerenityRelationEnum.SELF, buildSingleExportUri(ex.getId()))
                .put(SerenityRelationEnum.EDIT, buildSingleExportUri(ex.getId()))
                .put(SerenityRelationEnum.MELDAVIK_REL_DATA, buildSingleExportDataUri(ex.getId()));
        if (authorizeOnExport(ex, CrudOperationEnum.DELETE)) {
            builder.put(SerenityRelationEnum.MELDAVIK_REL_DELETE, buildSingleExportUri(ex.getId()));
            if (ex.isTrash().orElse(false)) {
                builder.put(SerenityRelationEnum.MELDAVIK_REL_RESTORE, buildExportRestoreUri(ex.getId()));
            } else {
                builder.put(SerenityRelationEnum.MELDAVIK_REL_TRASH, buildExportTrashUri(ex.getId()));
            }
        }
        // The password link needs both a protected export, where an unset flag counts as not
        // protected, and the password permission.
        if (ex.isProtectd().orElse(false) && isUserAuthorizedToReadPasswords()) {
            builder.put(SerenityRelationEnum.MELDAVIK_REL_PASSWORD, buildExportPasswordUri(ex.getId()));
        }
        return builder.build();
    }

    /**
     * Reading passwords is tied to DELETE permission on the SYSTEM resource; getExportPassword and
     * buildLinks share this check, so the link is shown only to users the endpoint would
     * authorize.
     */
    private boolean isUserAuthorizedToReadPasswords() {
        return auth.isPermissible(ResourceTypeEnum.SYSTEM, CrudOperationEnum.DELETE);
    }
}
