/*
 * Proxies operations on exports that are recorded in the local datastore but belong to remote
 * systems. Each HTTP endpoint first loads the ExportInfo together with its SystemInfo, then checks
 * authorization for one CRUD operation. It takes the target link from the stored resource and
 * forwards the call through remoteClientProvider.proxyRequest to the owning system. After a
 * successful remote call it updates the local copy: a resync, a removal or a change to the trashed
 * flag. createRemoteExport discovers the add-export link from a zero-item listing and syncs the
 * created export locally, while the static createUriFor* methods build local URIs only for link
 * relations the stored resource advertises.
 */
package com.meldavik.vms.serenity.handler.aggregation;

import static com.meldavik.vms.serenity.SerenityRelationEnum.EDIT;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_ADD_EXPORT;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_DATA;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_DELETE;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_EXPORTS;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_RESTORE;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_TRASH;
import static com.meldavik.vms.serenity.client.api.SerenityClient.IGNORED_RESOURCE;
import static com.meldavik.vms.serenity.util.SerenityMediaType.APPLICATION_VND_MELDAVIK_MKVZIP_TYPE;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.BadRequest;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.NotFound;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkIsPresent;
import static com.meldavik.vms.util.Comparables.lessThan;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;

import com.google.inject.Inject;
import com.meldavik.vms.aggregation.api.Aggregation;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.http.api.NoCompress;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityResponse;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.ui.ExportsHandler;
import com.meldavik.vms.serenity.types.Export;
import com.meldavik.vms.serenity.types.Exports;
import com.meldavik.vms.serenity.types.NewExport;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.server.common.caches.MemberInfoCache;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.vxs.db.types.ExportInfo;
import com.meldavik.vms.vxs.db.types.MemberInfo;
import com.meldavik.vms.vxs.db.types.SystemInfo;

import java.net.URI;
import java.util.Optional;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides means to manipulate Exports on Remote Systems.
 * It provides the following operations on Remote Exports:
 * GET of the data, PATCH, DELETE, TRASH, RESTORE, and POST for creating new Exports
 */
@Component
@Path(RemoteExportsHandler.PATH)
@Authorized(value = ResourceTypeEnum.EXPORT)
@Produces({ "application/vnd.meldavik.resource+json" })
public class RemoteExportsHandler implements RestSingleton {

    // URI template for this handler; the static URI builders fill its two placeholders in order,
    // version first and then the export id.
    static final String PATH = "/system/{version}/remote_exports/{id}";
    // Sub-paths appended to PATH for the data download, trash and restore endpoints.
    private static final String DATA_PATH = "/data";
    private static final String TRASH_PATH = "/trash";
    private static final String RESTORE_PATH = "/restore";

    private static final Logger LOG = LoggerFactory.getLogger(RemoteExportsHandler.class);

    // Collaborators are set once by the injected constructor and shared by all endpoints of this
    // singleton.
    private Authorization auth;
    private DataStore datastore;
    private RemoteClientProvider remoteClientProvider;
    private Aggregation aggregation;
    private MemberInfoCache memberInfoCache;

    @Inject
    public RemoteExportsHandler(Authorization auth,
                                DataStore datastore,
                                RemoteClientProvider remoteClientProvider,
                                MemberInfoCache memberInfoCache,
                                Aggregation aggregation) {
        this.auth = auth;
        this.datastore = datastore;
        this.remoteClientProvider = remoteClientProvider;
        this.memberInfoCache = memberInfoCache;
        this.aggregation = aggregation;
    }

    /**
     * Takes the Response that created a new Export and use this response's location in order to get a new
     * copy of the Export. This new Export is synced into the local DB. A new response is returned.
     *
     * @param client a client for issuing commands on the remote site
     * @param remoteResp the remote response from a create export operation
     * @param systemInfo the remote system the Export was copied from
     * @return a new local response with the remote Export's location, and the same status code from remoteResp
     */
    private Response addExportToDatastore(SerenityClient client, SerenityResponse remoteResp, SystemInfo systemInfo) {
        // The create response carries only the new export's location on the remote system, not the
        // export itself.
        String remoteUri = remoteResp.getLocation();
        // A second request to that location fetches the full Export, which is needed to sync it
        // locally.
        Export remoteExport = client.requestUri(remoteUri).get(Export.class);
        // Stores the export locally under the remote system's id so later lookups through the
        // datastore can find it.
        aggregation.syncRemoteSiteNewResourceWithLocalDb(systemInfo.getId(), remoteExport);

        // The location returned to the caller is built from the export's id, pointing into the
        // local API instead of the remote one.
        URI localUri = ExportsHandler.buildSingleExportUri(remoteExport.getId());

        // The remote status code is kept unchanged; only the location is replaced by the local
        // URI.
        return Response.status(remoteResp.getResponseCode()).location(localUri).build();
    }

    @GET
    @NoCompress
    @Path(DATA_PATH)
    @Produces("application/vnd.meldavik.mkvzip")
    public Response getRemoteExportData(@PathParam("id") String exportId) {
        // The record is loaded before authorization because authorizeOnExport needs it; a missing
        // export or a missing system ends the request with NotFound.
        ExportInfo exportInfo = getExportInfoWithSystemInfoEager(exportId);

        SerenityPreconditions.checkAuthorization(
            ExportsHandler.authorizeOnExport(auth, exportInfo, CrudOperationEnum.READ));

        String remoteSystemId = SystemIdProvider.getSystemId(exportInfo);
        // The data link is read from the links stored with the local record rather than being
        // rebuilt from the id.
        String dataLink = ProxyUtils.getLink(MELDAVIK_REL_DATA, exportInfo);

        LOG.info("Get Export data {} on remote site {}", exportId, remoteSystemId);
        // proxyRequest runs the lambda with a client bound to the remote system and returns the
        // Response it produces.
        return remoteClientProvider.proxyRequest(remoteSystemId, client -> {
            SerenityResponse resp = client.requestUri(dataLink).get(APPLICATION_VND_MELDAVIK_MKVZIP_TYPE);
            // Only this binary data endpoint passes the remote response through
            // translateLargeResponse; the other endpoints use translateResponse.
            return ProxyUtils.translateLargeResponse(resp);
        });
    }

    @PATCH
    @Consumes("application/vnd.meldavik.patch+json")
    public Response patchRemoteExport(
            @PathParam("id") String exportId,
            @PatchReader.Validate(Export.FieldEnum.class) Export.Patch patch) {
        // A null patch is rejected with BadRequest before any datastore read.
        SerenityPreconditions.checkNotNull(patch, BadRequest, "Must provide a patch");
        ExportInfo exportInfo = getExportInfoWithSystemInfoEager(exportId);

        SerenityPreconditions.checkAuthorization(
            ExportsHandler.authorizeOnExport(auth, exportInfo, CrudOperationEnum.UPDATE));

        String remoteSystemId = SystemIdProvider.getSystemId(exportInfo);
        String editLink = ProxyUtils.getLink(EDIT, exportInfo);

        LOG.info("Patch Export {} on remote site {}", exportId, remoteSystemId);
        return remoteClientProvider.proxyRequest(remoteSystemId, client -> {
            // try-with-resources closes the remote response once it has been translated into the
            // local Response.
            try(SerenityResponse resp = client.requestUri(editLink).patch(patch)) {
                if (ProxyUtils.isSuccessful(resp)) {
                    LOG.info("Successfully patched remote Export {}", exportId);
                    // The local record is resynced only after a successful patch, so it reflects
                    // the remote state; on failure it is left unchanged.
                    aggregation.syncRemoteSiteResourceWithLocalDb(exportInfo);
                }
                return ProxyUtils.translateResponse(resp);
            }
        });
    }

    // Reads the export inside a read-only block and requires both the export and its system to be
    // present. It touches the system before the block closes so later code can use it outside the
    // block.
    private ExportInfo getExportInfoWithSystemInfoEager(String exportId) {
        try (Resource resource = datastore.beginReadOnlyBlock()) {
            // checkIsPresent throws with a NotFound status when the lookup returns nothing.
            ExportInfo exportInfo = checkIsPresent(datastore.getById(ExportInfo.class, exportId), NotFound);
            SystemInfo systemInfo = checkIsPresent(exportInfo.getSystem(), NotFound);
            // touch the system so it is loaded while the read block is open
            systemInfo.getName();
            return exportInfo;
        }
    }

    @DELETE
    public Response deleteSingleRemoteExport(@PathParam("id") String exportId) {
        ExportInfo exportInfo = getExportInfoWithSystemInfoEager(exportId);

        SerenityPreconditions.checkAuthorization(
            ExportsHandler.authorizeOnExport(auth, exportInfo, CrudOperationEnum.DELETE));

        String remoteSystemId = SystemIdProvider.getSystemId(exportInfo);
        String deleteLink = ProxyUtils.getLink(MELDAVIK_REL_DELETE, exportInfo);

        LOG.info("Delete Export {} on remote site {}", exportId, remoteSystemId);
        return remoteClientProvider.proxyRequest(remoteSystemId, client -> {
            try(SerenityResponse resp = client.requestUri(deleteLink).delete()) {
                // A remote NOT_FOUND counts as already deleted, so the local record is removed as
                // well instead of being left behind.
                if (ProxyUtils.isSuccessful(resp) || resp.getResponseCode() == NOT_FOUND.getStatusCode()) {
                    // The local removal happens only after the remote response is known. Any other
                    // failure keeps the local record.
                    datastore.remove(exportInfo);
                }
                return ProxyUtils.translateResponse(resp);
            }
        });
    }

    @DELETE
    @Path(TRASH_PATH)
    public Response trashSingleRemoteExport(@PathParam("id") String exportId) {
        ExportInfo exportInfo = getExportInfoWithSystemInfoEager(exportId);

        SerenityPreconditions.checkAuthorization(
            ExportsHandler.authorizeOnExport(auth, exportInfo, CrudOperationEnum.DELETE));

        String remoteSystemId = SystemIdProvider.getSystemId(exportInfo);
        String trashLink = ProxyUtils.getLink(MELDAVIK_REL_TRASH, exportInfo);

        LOG.info("Trash Export {} on remote site {}", exportId, remoteSystemId);
        return remoteClientProvider.proxyRequest(remoteSystemId, client -> {
            try(SerenityResponse resp = client.requestUri(trashLink).delete()) {
                if (ProxyUtils.isSuccessful(resp)) {
                    // Trash does not remove the record. It sets TRASHED to true on every
                    // ExportInfo row with the same export id, and it needs getExportId() to hold a
                    // value, since get() throws otherwise.
                    datastore.update(
                        ExportInfo.class,
                        ExportInfo.Field.EXPORT_ID.isEqualTo(exportInfo.getExportId().get()),
                        ExportInfo.Field.TRASHED.set(Boolean.TRUE));
                }
                return ProxyUtils.translateResponse(resp);
            }
        });
    }

    @POST
    @Path(RESTORE_PATH)
    @Consumes("application/vnd.meldavik.resource+json")
    public Response restoreTrashedRemoteExport(@PathParam("id") String exportId) {
        ExportInfo exportInfo = getExportInfoWithSystemInfoEager(exportId);

        SerenityPreconditions.checkAuthorization(
            ExportsHandler.authorizeOnExport(auth, exportInfo, CrudOperationEnum.UPDATE));

        String remoteSystemId = SystemIdProvider.getSystemId(exportInfo);
        String restoreLink = ProxyUtils.getLink(MELDAVIK_REL_RESTORE, exportInfo);

        LOG.info("Restore Export {} on remote site {}", exportId, remoteSystemId);
        return remoteClientProvider.proxyRequest(remoteSystemId, client -> {
            // Restore is a POST whose body is the client's IGNORED_RESOURCE constant.
            try (SerenityResponse resp = client.requestUri(restoreLink).post(IGNORED_RESOURCE)) {
                if (ProxyUtils.isSuccessful(resp)) {
                    // Mirrors the trash update by resetting TRASHED to false on rows matching the
                    // export id, again only after a successful remote response.
                    datastore.update(
                        ExportInfo.class,
                        ExportInfo.Field.EXPORT_ID.isEqualTo(exportInfo.getExportId().get()),
                        ExportInfo.Field.TRASHED.set(Boolean.FALSE));
                }
                return ProxyUtils.translateResponse(resp);
            }
        });
    }

    // Not mapped to an HTTP method. Callers pass the SystemInfo of the target system directly, and
    // no authorization check happens in this method.
    public Response createRemoteExport(SystemInfo remoteSystem, NewExport newExport) {
        String exportsLink = ProxyUtils.getLink(MELDAVIK_REL_EXPORTS, remoteSystem);
        // count=0 and an empty qf ask the remote system for an export listing with no items. The
        // request serves only to read the listing's links.
        final URI exportsZeroCountLink = UriBuilder.fromUri(exportsLink)
                .queryParam("count", 0)
                .queryParam("qf", "")
                .build();

        return remoteClientProvider.proxyRequest(remoteSystem.getId(), client -> {
            Exports remoteExports = client.requestUri(exportsZeroCountLink).get(Exports.class);
            // If the remote listing does not advertise the add-export relation, the request ends
            // with NotFound and nothing is posted.
            URI addExportLink = checkIsPresent(
                    remoteExports.getLinkUri(MELDAVIK_REL_ADD_EXPORT), NotFound);

            try (SerenityResponse resp = client.requestUri(addExportLink).post(newExport)) {
                // On success the created export is fetched and synced while the create response is
                // still open. On failure the remote response is translated unchanged and nothing
                // is stored locally.
                if (ProxyUtils.isSuccessful(resp)) {
                    return addExportToDatastore(client, resp, remoteSystem);
                }

                return ProxyUtils.translateResponse(resp);
            }
        });
    }

    /**
     * Indicates whether the Export has to be made on the remote site.
     *
     * @param systemId the member to check
     * @return true if the member is known, reports no RTSP capability and runs a Serenity version below 5.5
     */
    public boolean mustExportOnRemoteSite(String systemId) {
        // An unknown system id yields null here, which makes the method return false.
        MemberInfo member = memberInfoCache.getMemberBySystemId(systemId).orElse(null);

        // All three conditions must hold. For example, a known member with an empty RTSP
        // capability and version "5.4" gives true, while the same member at "5.5" gives false.
        return member != null
                && member.getRtspCapabilityEnum().isEmpty()
                && lessThan(member.getSerenityVersion(), "5.5");
    }

    // Builds the local data URI, for example /system/{version}/remote_exports/{id}/data filled
    // with the current request's version and the record's id. The result is empty when the stored
    // resource lacks the data relation.
    public static Optional<URI> createUriForGetData(ExportInfo exportInfo) {
        URI uri = null;
        if (ProxyUtils.resourceHasLinkRel(exportInfo, MELDAVIK_REL_DATA)) {
            uri = UriBuilder.fromPath(PATH)
                    .path(DATA_PATH)
                    .build(RequestContext.getVersion(), exportInfo.getId());
        }
        return Optional.ofNullable(uri);
    }

    // PATCH and DELETE share the bare PATH URI because the two endpoints differ only by HTTP
    // method. This one is present only when the record has the edit relation.
    public static Optional<URI> createUriForPatch(ExportInfo exportInfo) {
        URI uri = null;
        if (ProxyUtils.resourceHasLinkRel(exportInfo, EDIT)) {
            uri = UriBuilder.fromPath(PATH)
                    .build(RequestContext.getVersion(), exportInfo.getId());
        }
        return Optional.ofNullable(uri);
    }

    // Same URI as the patch builder, gated on the delete relation instead.
    public static Optional<URI> createUriForDelete(ExportInfo exportInfo) {
        URI uri = null;
        if (ProxyUtils.resourceHasLinkRel(exportInfo, MELDAVIK_REL_DELETE)) {
            uri = UriBuilder.fromPath(PATH)
                    .build(RequestContext.getVersion(), exportInfo.getId());
        }
        return Optional.ofNullable(uri);
    }

    // Appends the trash sub-path; the result is empty unless the stored resource has the trash
    // relation.
    public static Optional<URI> createUriForTrash(ExportInfo exportInfo) {
        URI uri = null;
        if (ProxyUtils.resourceHasLinkRel(exportInfo, MELDAVIK_REL_TRASH)) {
            uri = UriBuilder.fromPath(PATH)
                    .path(TRASH_PATH)
                    .build(RequestContext.getVersion(), exportInfo.getId());
        }
        return Optional.ofNullable(uri);
    }

    // Appends the restore sub-path; the result is empty unless the stored resource has the restore
    // relation.
    public static Optional<URI> createUriForRestore(ExportInfo exportInfo) {
        URI uri = null;
        if (ProxyUtils.resourceHasLinkRel(exportInfo, MELDAVIK_REL_RESTORE)) {
            uri = UriBuilder.fromPath(PATH)
                    .path(RESTORE_PATH)
                    .build(RequestContext.getVersion(), exportInfo.getId());
        }
        return Optional.ofNullable(uri);
    }
}
