package com.meldavik.vms.serenity.handler.aggregation;

import static com.meldavik.vms.serenity.SerenityRelationEnum.EDIT;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_ADD_BOOKMARK;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_ADD_LOCKED_BOOKMARK;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_BOOKMARKS;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_DELETE;
import static com.meldavik.vms.serenity.SerenityRelationEnum.SELF;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.BadRequest;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.NotFound;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkIsPresent;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;

import com.google.inject.Inject;
import com.meldavik.vms.aggregation.api.Aggregation;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityResponse;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.ui.BookmarksHandler;
import com.meldavik.vms.serenity.types.Bookmark;
import com.meldavik.vms.serenity.types.BookmarkLock;
import com.meldavik.vms.serenity.types.Bookmarks;
import com.meldavik.vms.serenity.types.NewBookmark;
import com.meldavik.vms.serenity.types.NewLockedBookmark;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.vxs.db.types.BookmarkInfo;
import com.meldavik.vms.vxs.db.types.SystemInfo;

import java.net.URI;
import java.util.Optional;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bookmarks of data sources on remote systems: adding them, and PATCH (of the bookmark and of its
 * lock) and DELETE of the local copies, each passed on to the remote system that holds the
 * bookmark. The local copy is brought in step after the remote system accepted the change.
 */
@Component
@Path(RemoteBookmarksHandler.PATH)
@Authorized(value = ResourceTypeEnum.BOOKMARK)
@Produces({ "application/vnd.meldavik.resource+json" })
public class RemoteBookmarksHandler implements RestSingleton {

    // {version} and {id} are filled in this order by the createUriFor* builders. The version comes
    // from the current request.
    static final String PATH = "/system/{version}/remote_bookmarks/{id}";
    private static final String LOCK_PATH = "/lock";

    private static final Logger LOG = LoggerFactory.getLogger(RemoteBookmarksHandler.class);

    private Authorization auth;
    private DataStore datastore;
    private RemoteClientProvider remoteClientProvider;
    private Aggregation aggregation;

    @Inject
    public RemoteBookmarksHandler(Authorization auth,
                                  DataStore datastore,
                                  RemoteClientProvider remoteClientProvider,
                                  Aggregation aggregation) {
        this.auth = auth;
        this.datastore = datastore;
        this.remoteClientProvider = remoteClientProvider;
        this.aggregation = aggregation;
    }

    /**
     * Adds the bookmark on the remote system that holds its data source.
     */
    public Response addRemoteBookmark(NewBookmark newBookmark, SystemInfo remoteSystem) {
        LOG.info("Add Bookmark on remote site {}", remoteSystem.getId());
        return addToRemote(remoteSystem, MELDAVIK_REL_ADD_BOOKMARK, newBookmark);
    }

    /**
     * Adds the locked bookmark on the remote system that holds its data source.
     */
    public Response addRemoteLockedBookmark(NewLockedBookmark newLockedBookmark, SystemInfo remoteSystem) {
        LOG.info("Add locked Bookmark on remote site {}", remoteSystem.getId());
        return addToRemote(remoteSystem, MELDAVIK_REL_ADD_LOCKED_BOOKMARK, newLockedBookmark);
    }

    // Takes two round trips to the remote: first it discovers the add link on its bookmarks
    // collection, then it posts the new bookmark to it. On success the new bookmark is read back
    // and synced into the local DB, and the caller gets the local URI.
    private Response addToRemote(SystemInfo remoteSystem, SerenityRelationEnum addRel, SerenityResource newBookmark) {
        String bookmarksLink = ProxyUtils.getLink(MELDAVIK_REL_BOOKMARKS, remoteSystem);
        // Only the collection's links are read from this request.
        final URI bookmarksZeroCountLink = UriBuilder.fromUri(bookmarksLink)
                .queryParam("count", 0)
                .queryParam("qf", "")
                .build();

        return remoteClientProvider.proxyRequest(remoteSystem.getId(), client -> {
            Bookmarks remoteBookmarks = client.requestUri(bookmarksZeroCountLink).get(Bookmarks.class);
            // NotFound if the remote collection does not offer the add link, for example when the
            // remote user may not create bookmarks.
            URI addLink = checkIsPresent(remoteBookmarks.getLinkUri(addRel), NotFound);

            try (SerenityResponse resp = client.requestUri(addLink).post(newBookmark)) {
                if (ProxyUtils.isSuccessful(resp)) {
                    return addBookmarkToDatastore(client, resp, remoteSystem);
                }
                return ProxyUtils.translateResponse(resp);
            }
        });
    }

    private Response addBookmarkToDatastore(SerenityClient client, SerenityResponse remoteResp, SystemInfo systemInfo) {
        Bookmark remoteBookmark = client.requestUri(remoteResp.getLocation()).get(Bookmark.class);
        aggregation.syncRemoteSiteNewResourceWithLocalDb(systemInfo.getId(), remoteBookmark);

        // Keeps the remote status code but gives the local URI as the location.
        return Response.status(remoteResp.getResponseCode())
                .location(BookmarksHandler.createUriForBookmark(remoteBookmark.getId()))
                .build();
    }

    @PATCH
    @Consumes("application/vnd.meldavik.patch+json")
    public Response patchRemoteBookmark(
            @PathParam("id") String bookmarkId,
            @PatchReader.Validate(Bookmark.FieldEnum.class) Bookmark.Patch patch) {
        SerenityPreconditions.checkNotNull(patch, BadRequest, "Must provide a patch");
        BookmarkInfo bookmark = getBookmarkWithSystemEager(bookmarkId);
        SerenityPreconditions.checkAuthorization(
                auth.isPermissible(ResourceTypeEnum.BOOKMARK, bookmarkId, bookmark.getDataSource().getId(),
                        CrudOperationEnum.UPDATE));

        String remoteSystemId = SystemIdProvider.getSystemId(bookmark);
        String editLink = ProxyUtils.getLink(EDIT, bookmark);

        LOG.info("Patch Bookmark {} on remote site {}", bookmarkId, remoteSystemId);
        return remoteClientProvider.proxyRequest(remoteSystemId, client -> {
            try (SerenityResponse resp = client.requestUri(editLink).patch(patch)) {
                if (ProxyUtils.isSuccessful(resp)) {
                    aggregation.syncRemoteSiteResourceWithLocalDb(bookmark);
                }
                return ProxyUtils.translateResponse(resp);
            }
        });
    }

    @PATCH
    @Path(LOCK_PATH)
    @Consumes("application/vnd.meldavik.patch+json")
    public Response patchRemoteBookmarkLock(
            @PathParam("id") String bookmarkId,
            @PatchReader.Validate(BookmarkLock.FieldEnum.class) BookmarkLock.Patch patch) {
        SerenityPreconditions.checkNotNull(patch, BadRequest, "Must provide a patch");
        BookmarkInfo bookmark = getBookmarkWithSystemEager(bookmarkId);
        SerenityPreconditions.checkAuthorization(
                auth.isPermissible(ResourceTypeEnum.BOOKMARK_LOCK, BookmarksHandler.createBookmarkLockId(bookmarkId),
                        bookmark.getDataSource().getId(), CrudOperationEnum.UPDATE));

        String remoteSystemId = SystemIdProvider.getSystemId(bookmark);
        String selfLink = ProxyUtils.getLink(SELF, bookmark);

        LOG.info("Patch Bookmark lock {} on remote site {}", bookmarkId, remoteSystemId);
        return remoteClientProvider.proxyRequest(remoteSystemId, client -> {
            // The lock's edit link is the one the remote system gives on the bookmark's lock.
            Bookmark remoteBookmark = client.requestUri(selfLink).get(Bookmark.class);
            URI lockEditLink = checkIsPresent(remoteBookmark.getLock().flatMap(lock -> lock.getLinkUri(EDIT)), NotFound);
            try (SerenityResponse resp = client.requestUri(lockEditLink).patch(patch)) {
                if (ProxyUtils.isSuccessful(resp)) {
                    aggregation.syncRemoteSiteResourceWithLocalDb(bookmark);
                }
                return ProxyUtils.translateResponse(resp);
            }
        });
    }

    @DELETE
    public Response deleteRemoteBookmark(@PathParam("id") String bookmarkId) {
        BookmarkInfo bookmark = getBookmarkWithSystemEager(bookmarkId);
        SerenityPreconditions.checkAuthorization(
                auth.isPermissible(ResourceTypeEnum.BOOKMARK, bookmarkId, bookmark.getDataSource().getId(),
                        CrudOperationEnum.DELETE));

        String remoteSystemId = SystemIdProvider.getSystemId(bookmark);
        String deleteLink = ProxyUtils.getLink(MELDAVIK_REL_DELETE, bookmark);

        LOG.info("Delete Bookmark {} on remote site {}", bookmarkId, remoteSystemId);
        return remoteClientProvider.proxyRequest(remoteSystemId, client -> {
            try (SerenityResponse resp = client.requestUri(deleteLink).delete()) {
                // A NOT_FOUND from the remote means the bookmark is already gone there, so the
                // local copy is removed too. The remote 404 is still passed back to the caller.
                if (ProxyUtils.isSuccessful(resp) || resp.getResponseCode() == NOT_FOUND.getStatusCode()) {
                    datastore.remove(bookmark);
                }
                return ProxyUtils.translateResponse(resp);
            }
        });
    }

    // Loads the bookmark with its system and data source inside one read-only block; a missing
    // bookmark or system gives NotFound.
    private BookmarkInfo getBookmarkWithSystemEager(String bookmarkId) {
        try (Resource resource = datastore.beginReadOnlyBlock()) {
            BookmarkInfo bookmark = checkIsPresent(datastore.getById(BookmarkInfo.class, bookmarkId), NotFound);
            SystemInfo systemInfo = checkIsPresent(bookmark.getSystem(), NotFound);
            // touch the system and data source so they are loaded while the read block is open
            systemInfo.getName();
            bookmark.getDataSource().getId();
            return bookmark;
        }
    }

    /**
     * Empty when the remote bookmark can't be edited (its member gave no edit link).
     */
    public static Optional<URI> createUriForEdit(BookmarkInfo bookmark) {
        URI uri = null;
        if (ProxyUtils.resourceHasLinkRel(bookmark, EDIT)) {
            uri = UriBuilder.fromPath(PATH).build(RequestContext.getVersion(), bookmark.getId());
        }
        return Optional.ofNullable(uri);
    }

    /**
     * Patch and delete share the base PATH and differ only by HTTP method.
     */
    public static Optional<URI> createUriForDelete(BookmarkInfo bookmark) {
        URI uri = null;
        if (ProxyUtils.resourceHasLinkRel(bookmark, MELDAVIK_REL_DELETE)) {
            uri = UriBuilder.fromPath(PATH).build(RequestContext.getVersion(), bookmark.getId());
        }
        return Optional.ofNullable(uri);
    }

    /**
     * The lock is edited through the remote bookmark, so its edit link is offered where the
     * bookmark itself is editable.
     */
    public static Optional<URI> createUriForEditLock(BookmarkInfo bookmark) {
        URI uri = null;
        if (ProxyUtils.resourceHasLinkRel(bookmark, EDIT)) {
            uri = UriBuilder.fromPath(PATH).path(LOCK_PATH).build(RequestContext.getVersion(), bookmark.getId());
        }
        return Optional.ofNullable(uri);
    }
}
