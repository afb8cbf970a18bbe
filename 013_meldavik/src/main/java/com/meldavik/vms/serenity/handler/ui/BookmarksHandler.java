/*
 * Serves a versioned REST resource for bookmarks on data sources: a paged listing, creation of
 * plain and locked bookmarks, reads, deletes and patches. Each handler looks up the target
 * bookmark or data source, asks Authorization for permission on the matching resource type, then
 * writes either to the DataStore (plain bookmarks) or through RecorderManager (locked ones), and
 * finally reports a situation event through sendBookmarkEvent. When creating on a data source
 * marked aggregated, the request goes to RemoteBookmarksHandler with the remote SystemInfo and
 * nothing is stored locally. A lock view of a bookmark is addressed by appending "-lock" to its id
 * in the path.
 */
package com.meldavik.vms.serenity.handler.ui;

import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.recordermanager.api.RecorderManager;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.filters.PatchReader.Validate;
import com.meldavik.vms.serenity.handler.aggregation.RemoteBookmarksHandler;
import com.meldavik.vms.serenity.handler.common.ModPropertiesUtil;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.handler.paging.SerenityPagingHelper;
import com.meldavik.vms.serenity.queryfilter.enums.BookmarkQueryEnum;
import com.meldavik.vms.serenity.translator.BookmarkTranslator;
import com.meldavik.vms.serenity.types.Bookmark;
import com.meldavik.vms.serenity.types.Bookmark.Patch;
import com.meldavik.vms.serenity.types.BookmarkLock;
import com.meldavik.vms.serenity.types.Bookmarks;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.NewBookmark;
import com.meldavik.vms.serenity.types.NewLockedBookmark;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.util.Comparables;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.vxs.db.types.BookmarkInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.SystemInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;
import com.meldavik.vms.vxs.db.types.UserUtil;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.meldavik.vms.serenity.CrudOperationEnum.UPDATE;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_ADD_BOOKMARK;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_ADD_LOCKED_BOOKMARK;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_BOOKMARKS;
import static com.meldavik.vms.serenity.types.EventPropertyKey.BOOKMARK_ID;
import static com.meldavik.vms.serenity.types.EventPropertyKey.BOOKMARK_NAME;
import static com.meldavik.vms.serenity.types.EventPropertyKey.DATA_SOURCE_ID;
import static com.meldavik.vms.serenity.types.EventPropertyKey.DATA_SOURCE_NAME;
import static com.meldavik.vms.serenity.types.EventPropertyKey.END_TIME;
import static com.meldavik.vms.serenity.types.EventPropertyKey.MOD_CHANGES;
import static com.meldavik.vms.serenity.types.EventPropertyKey.MOD_ORIGINAL;
import static com.meldavik.vms.serenity.types.EventPropertyKey.START_TIME;
import static com.meldavik.vms.serenity.types.EventPropertyKey.TIME;
import static com.meldavik.vms.serenity.types.InternalSituationTypeEnum.SYSTEM_BOOKMARK_LOCK_DISABLED;
import static com.meldavik.vms.serenity.types.InternalSituationTypeEnum.SYSTEM_BOOKMARK_LOCK_ENABLED;
import static com.meldavik.vms.serenity.types.InternalSituationTypeEnum.SYSTEM_BOOKMARK_LOCK_MODIFIED;
import static com.meldavik.vms.serenity.types.InternalSituationTypeEnum.SYSTEM_BOOKMARK_MODIFIED;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.BOOKMARK;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.BOOKMARKS;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.BOOKMARK_LOCKED;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.BadRequest;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.NotFound;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkAuthorization;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkCondition;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkIsPresent;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkNotNull;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkValid;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.serenityErrorThrower;

@Component
@Path(BookmarksHandler.PATH)
@Authorized({BOOKMARK, BOOKMARKS})
@SystemLink(MELDAVIK_REL_BOOKMARKS)
public class BookmarksHandler implements RestSingleton {
    // The {version} variable in this template is filled from RequestContext.getVersion() each time
    // a URI is built below.
    public static final String PATH = "/system/{version}/bookmarks";

    private static final Logger LOG = LoggerFactory.getLogger(BookmarksHandler.class);
    // Sub-paths of the two create endpoints; the same constants build the create links offered in
    // the listing, so the links and routes stay in step.
    private static final String ADD_BOOKMARK = "add_bookmark";
    private static final String ADD_LOCKED_BOOKMARK = "add_locked_bookmark";
    // Shared by BOOKMARK_LOCK_TEMPLATE and createBookmarkLockId, so a path such as /abc-lock
    // addresses the lock view of bookmark abc.
    private static final String LOCK_ID_SUFFIX = "-lock";
    private static final String BOOKMARK_LOCK_TEMPLATE = "/{bookmark_id}" + LOCK_ID_SUFFIX;

    private final DataStore datastore;
    private final Authorization auth;
    private final EventReporting eventReporting;
    private final BookmarkTranslator bookmarksTranslator;
    private final RecorderManager recorderManager;
    private final RemoteBookmarksHandler remoteBookmarksHandler;

    // Built once in the constructor; newInstance is then called per request to get a pager bound
    // to that request's query parameters and user.
    private SerenityPagingHelper.Factory<Bookmark, BookmarkInfo> pagingFactory;
    // Both utilities produce reverse patches (the stored values a patch would overwrite) for
    // MOD_ORIGINAL in events; the bookmark one is created without an auth check, the lock one
    // through translateIntoLock.
    private ModPropertiesUtil<BookmarkInfo, Bookmark> modUtil;
    private ModPropertiesUtil<BookmarkInfo, BookmarkLock> lockModUtil;

    @Inject
    public BookmarksHandler(Authorization auth, DataStore datastore, BookmarkTranslator translator,
                            EventReporting eventReporting, SerenityPagingHelper pagingHelper,
                            RecorderManager recorderManager, RemoteBookmarksHandler remoteBookmarksHandler) {

        this.auth = auth;
        this.datastore = datastore;
        bookmarksTranslator = translator;
        this.eventReporting = eventReporting;
        this.recorderManager = recorderManager;
        this.remoteBookmarksHandler = remoteBookmarksHandler;

        // Pages are keyed on BookmarkInfo.Field.ID, and query parameters are checked against the
        // bookmark field and query enums.
        pagingFactory = pagingHelper.newFactory(
            BookmarkInfo.class, BookmarkInfo.Field.ID,
            Bookmark.FieldEnum.class,
            BookmarkQueryEnum.class
        );

        modUtil = ModPropertiesUtil.createWithNoAuthCheck(Bookmark.FieldEnum.class, bookmarksTranslator::translate);
        lockModUtil = ModPropertiesUtil.create(BookmarkLock.FieldEnum.class, bookmarksTranslator::translateIntoLock);
    }

    @GET
    @Produces("application/vnd.meldavik.resource+json")
    public SerenityResource getAllBookmarks(@Context final UriInfo requestCtx) {
        // The pager reads paging and filter parameters from the request URI and is tied to the
        // current context user.
        SerenityPagingHelper.Instance<Bookmark, BookmarkInfo> pager = pagingFactory.newInstance(requestCtx, auth.getContextUser());
        Bookmarks.Builder builder = Bookmarks.builder();

        // Create links are added only when the caller may create that resource type, so a client
        // can read its rights from the links present.
        if (auth.isPermissible(ResourceTypeEnum.BOOKMARK, CrudOperationEnum.CREATE)) {
            builder.addLinks(MELDAVIK_REL_ADD_BOOKMARK, createUriForBookmark());
        }

        if (auth.isPermissible(ResourceTypeEnum.BOOKMARK_LOCKED, CrudOperationEnum.CREATE)) {
            builder.addLinks(MELDAVIK_REL_ADD_LOCKED_BOOKMARK, createUriForBookmarkLock());
        }

        // When Authorization returns bookmark restrictions, they are added as an operation on the
        // pager's query before results are fetched, so they shape which rows come back.
        auth.getBookmarkRestrictions().ifPresent(pager.getQuery()::addOperation);

        // The read-only block stays open while results are fetched, translated and the paging
        // header is built.
        try (Resource res = datastore.beginReadOnlyBlock()) {
            pager.getResults().stream()
                .map(bookmarksTranslator::translate)
                .forEach(builder::addBookmarks)
            ;

            return builder.collectionHeader(pager.buildHeader()).build();
        }
    }

    @POST
    @Path(ADD_BOOKMARK)
    @Consumes("application/vnd.meldavik.resource+json")
    public Response addBookmark(NewBookmark newBookmark) {
        // The null check has to run first, because validate would otherwise be called on a missing
        // body.
        SerenityPreconditions.checkNotNull(newBookmark, SerenityPreconditions.BadRequest,
            "Must provide a NewBookmark");

        newBookmark.validate();

        // An unknown data source id ends the request with NotFound before any permission check.
        DataSourceInfo dataSource = checkIsPresent(
            datastore.getById(DataSourceInfo.class, newBookmark.getDataSourceId()),
            SerenityPreconditions.NotFound
        );

        // Create permission is checked against the data source id, not against a bookmark.
        checkAuthorization(auth.isPermissible(BOOKMARK, dataSource.getId(), CrudOperationEnum.CREATE));

        // Aggregated data sources belong to another system; the remote handler's response is
        // returned to the client unchanged.
        if (dataSource.isAggregated()) {
            Optional<SystemInfo> systemInfo = datastore.getById(SystemInfo.class, SystemIdProvider.getSystemId(dataSource));
            SystemInfo remoteSystem = systemInfo.get();

            return remoteBookmarksHandler.addRemoteBookmark(newBookmark, remoteSystem);
        } else {
            // createBasicBookmark gives the bookmark a window from 30 seconds before to 30 seconds
            // after its time.
            BookmarkInfo bookmarkToAdd = createBasicBookmark(
                newBookmark.getDescription(), dataSource, newBookmark.getTime(), newBookmark.getName(), newBookmark.getGroupId()
            );

            // The insert is committed before the event is sent, so listeners are told only about a
            // stored bookmark.
            try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
                datastore.insert(bookmarkToAdd);
                LOG.debug("Added bookmark {}", bookmarkToAdd);
                tx.commit();
            }

            sendBookmarkEvent(bookmarkToAdd, InternalSituationTypeEnum.SYSTEM_BOOKMARK_ADDED);

            // Answers 201 Created with a Location URI built from the generated id.
            return Response.created(createUriForBookmark(bookmarkToAdd.getId())).build();
        }
    }

    @POST
    @Path(ADD_LOCKED_BOOKMARK)
    @Consumes("application/vnd.meldavik.resource+json")
    public Response addBookmarkLock(NewLockedBookmark newLockedBookmark) {
        // Logged before the null check, so a missing body is logged as null before being rejected.
        LOG.info("Attempting to create LOCKED Bookmark [{}] for requesting user [{}]", newLockedBookmark, getRequestingUserUpn());

        checkNotNull(newLockedBookmark, BadRequest, "Must provide a NewLockedBookmark");

        // validateForCreate performs the lookup, the permission check and the time-range checks,
        // in that order.
        DataSourceInfo dataSourceInfo = validateForCreate(newLockedBookmark);

        if (dataSourceInfo.isAggregated()) {
            Optional<SystemInfo> systemInfo = datastore.getById(SystemInfo.class, SystemIdProvider.getSystemId(dataSourceInfo));
            SystemInfo remoteSystem = systemInfo.get();

            return remoteBookmarksHandler.addRemoteLockedBookmark(newLockedBookmark, remoteSystem);
        } else {
            // Locked bookmarks are not inserted here; the record is built with lock set and the
            // caller's start and end times and then handed to RecorderManager.
            BookmarkInfo bookmarkInfo = BookmarkInfo.builder()
                .id(UUID.randomUUID().toString())
                .lock(true)
                .description(newLockedBookmark.getDescription().orElse(null))
                .dataSource(dataSourceInfo)
                .groupId(newLockedBookmark.getGroupId().orElse(null))
                .name(newLockedBookmark.getName().orElse(null))
                .time(newLockedBookmark.getTime())
                .startTime(newLockedBookmark.getStartTime())
                .endTime(newLockedBookmark.getEndTime())
                .build();

            recorderManager.createLockedBookmark(bookmarkInfo);
            LOG.info("Sucessfully created LOCKED Bookmark [{}] for requesting user [{}]", newLockedBookmark, getRequestingUserUpn());

            // Two events in a fixed order: the addition carries the bookmark time, the
            // lock-enabled event carries the start and end times.
            sendBookmarkEvent(bookmarkInfo, InternalSituationTypeEnum.SYSTEM_BOOKMARK_ADDED);
            sendBookmarkEvent(bookmarkInfo, InternalSituationTypeEnum.SYSTEM_BOOKMARK_LOCK_ENABLED);

            return Response.created(createUriForBookmark(bookmarkInfo.getId())).build();
        }
    }

    @GET
    @Path("/{bookmark_id}")
    @Produces("application/vnd.meldavik.resource+json")
    public Bookmark getThisBookmark(@Context final UriInfo requestCtx,
                                    @PathParam("bookmark_id") final String bookmarkId) {
        BookmarkInfo bookmarkInfo = checkIsPresent(datastore.getById(BookmarkInfo.class, bookmarkId), NotFound);
        // Read permission takes the record itself plus its id and data source id.
        checkAuthorization(auth.isPermissible(BOOKMARK, bookmarkInfo, bookmarkInfo.getId(), bookmarkInfo.getDataSource().getId(), CrudOperationEnum.READ));
        return bookmarksTranslator.translate(bookmarkInfo);
    }

    @GET
    @Path(BOOKMARK_LOCK_TEMPLATE)
    @Produces("application/vnd.meldavik.resource+json")
    public BookmarkLock getThisBookmarkLock(
        @Context final UriInfo requestCtx,
        @PathParam("bookmark_id") final String bookmarkId
    ) {
        BookmarkInfo bookmarkInfo = checkIsPresent(datastore.getById(BookmarkInfo.class, bookmarkId), NotFound);
        // translateIntoLock gives an Optional; when it is empty the request fails with
        // UNAUTHORIZED rather than NotFound.
        return checkIsPresent(bookmarksTranslator.translateIntoLock(bookmarkInfo), serenityErrorThrower(SerenityCode.UNAUTHORIZED));
    }

    @DELETE
    @Path("/{bookmark_id}")
    public Response deleteBookmark(@PathParam("bookmark_id") final String bookmarkId) {
        // The lookup runs before the log line, so an unknown id fails with NotFound without being
        // logged.
        BookmarkInfo bookmarkInfo = checkIsPresent(datastore.getById(BookmarkInfo.class, bookmarkId), NotFound);
        LOG.info("Attempting to delete Bookmark ID [{}] for requesting user [{}]", bookmarkId, getRequestingUserUpn());
        DataSourceInfo dataSource = bookmarkInfo.getDataSource();
        final boolean lockEnabled = bookmarkInfo.isLock();
        // Deleting a locked bookmark requires BOOKMARK_LOCKED delete permission; a plain one
        // requires BOOKMARK.
        final ResourceTypeEnum resourceTypeEnum = lockEnabled ? ResourceTypeEnum.BOOKMARK_LOCKED : ResourceTypeEnum.BOOKMARK;
        boolean authorized = auth.isPermissible(resourceTypeEnum, bookmarkInfo, bookmarkInfo.getId(), dataSource.getId(), CrudOperationEnum.DELETE);

        checkAuthorization(authorized);

        // Locked bookmarks are removed through RecorderManager, plain ones straight from the
        // DataStore.
        if (lockEnabled) {
            recorderManager.deleteLockedBookmark(bookmarkInfo);
        } else {
            datastore.remove(bookmarkInfo);
        }

        LOG.info("Successfully deleted Bookmark ID [{}] for requesting user [{}]", bookmarkId, getRequestingUserUpn());

        // For a locked bookmark the lock-disabled event is sent before the removal event.
        if (lockEnabled) {
            sendBookmarkEvent(bookmarkInfo, InternalSituationTypeEnum.SYSTEM_BOOKMARK_LOCK_DISABLED);
        }

        sendBookmarkEvent(bookmarkInfo, InternalSituationTypeEnum.SYSTEM_BOOKMARK_REMOVED);

        return Response.noContent().build();
    }

    @PATCH
    @Path("/{bookmark_id}")
    @Consumes("application/vnd.meldavik.patch+json")
    public void editBookmark(@PathParam("bookmark_id") String bookmarkId,
                             @Validate(Bookmark.FieldEnum.class) Patch patch) {
        SerenityPreconditions.checkNotNull(patch, BadRequest, "Must provide a valid patch");

        // The lookup, permission check, patch and last-modified stamp all run inside one
        // read-write transaction, so the changes are committed together.
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            BookmarkInfo bookmark = checkIsPresent(datastore.getById(BookmarkInfo.class, bookmarkId), NotFound);
            // The resource type depends on the stored lock flag, so editing the name or
            // description of a locked bookmark needs BOOKMARK_LOCKED update permission.
            checkAuthorization(auth.isPermissible(bookmark.isLock() ? BOOKMARK_LOCKED : BOOKMARK, bookmark, bookmark.getId(), bookmark.getDataSource().getId(), UPDATE));
            patch.validate();

            Map<EventPropertyKey, Object> props = new HashMap<>();
            // The reverse patch must be built before patchBookmark runs; afterwards the original
            // values are already overwritten.
            props.put(MOD_ORIGINAL, modUtil.buildReversePatch(bookmark, patch));
            props.put(MOD_CHANGES, patch.toMap());

            patchBookmark(bookmark, patch);

            bookmark.setLastModified(DateTime.now());
            tx.commitAndClose();

            // Sent only after the commit, and carries both the original values and the requested
            // changes.
            sendBookmarkEvent(bookmark, SYSTEM_BOOKMARK_MODIFIED, props);
        }

    }

    // Applies only fields the patch marks as set; a field set to an explicit null clears the
    // stored value, and unset fields stay unchanged.
    public static void patchBookmark(BookmarkInfo bookmark, Bookmark.Patch patch) {
        if (patch.isDescriptionSet()) {
            bookmark.setDescription(patch.getDescription().orElseNull());
        }

        if (patch.isNameSet()) {
            bookmark.setName(patch.getName().orElseNull());
        }
    }


    @PATCH
    @Path(BOOKMARK_LOCK_TEMPLATE)
    @Consumes("application/vnd.meldavik.patch+json")
    public void editBookmarkLock(
        @PathParam("bookmark_id") String bookmarkId,
        @Validate(BookmarkLock.FieldEnum.class) BookmarkLock.Patch patch) {
        checkNotNull(patch, BadRequest, "Must provide a valid patch");

        LOG.info("Attempting to update Bookmark.Lock ID [{}] for requesting user [{}]", bookmarkId, getRequestingUserUpn());

        BookmarkInfo bookmarkInfo = checkIsPresent(datastore.getById(BookmarkInfo.class, bookmarkId), NotFound);

        checkAuthorization(auth.isPermissible(BOOKMARK_LOCKED, bookmarkInfo, bookmarkInfo.getId(), bookmarkInfo.getDataSource().getId(), UPDATE));

        // Each flag is true only when the field is set, has a value and differs from the stored
        // one; for example, enabled=true on a bookmark already locked leaves lockRequiresUpdate
        // false. If all three are false, nothing is changed or reported.
        boolean lockRequiresUpdate = patch.isEnabledSet() && patch.isEnabled().isPresent() && patch.isEnabled().get() != bookmarkInfo.isLock();
        boolean startTimeRequiresUpdate = patch.isStartTimeSet() && patch.getStartTime().isPresent() && !patch.getStartTime().get().equals(bookmarkInfo.getStartTime());
        boolean endTimeRequiresUpdate = patch.isEndTimeSet() && patch.getEndTime().isPresent() && !patch.getEndTime().get().equals(bookmarkInfo.getEndTime());

        if (lockRequiresUpdate || startTimeRequiresUpdate || endTimeRequiresUpdate) {
            Map<EventPropertyKey, Object> props = new HashMap<>();
            // Captured before patchBookmarkLock mutates the record, for the same reason as in
            // editBookmark.
            props.put(MOD_ORIGINAL, lockModUtil.buildReversePatch(bookmarkInfo, patch));
            props.put(MOD_CHANGES, patch.toMap());

            // The patch is applied to the in-memory record first so that validation checks the
            // resulting start and end together; a failure throws before RecorderManager is called.
            patchBookmarkLock(bookmarkInfo, patch);
            validateForBookmarkLockUpdate(bookmarkInfo);

            // The three patch values are passed as Optionals alongside the already patched record.
            recorderManager.updateLockedBookmark(
                bookmarkInfo,
                patch.isEnabled().asOptional(),
                patch.getStartTime().asOptional(),
                patch.getEndTime().asOptional()
            );

            if (lockRequiresUpdate) {
                // The event type follows the new enabled value: true reports lock enabled, false
                // reports lock disabled.
                InternalSituationTypeEnum internalSituationTypeEnum = patch.isEnabled().get() ? SYSTEM_BOOKMARK_LOCK_ENABLED : SYSTEM_BOOKMARK_LOCK_DISABLED;
                sendBookmarkEvent(bookmarkInfo, internalSituationTypeEnum, props);
            }

            // Both events can fire for one patch; the same props map goes to each, so keys added
            // during the first call are still present in the second.
            if (startTimeRequiresUpdate || endTimeRequiresUpdate) {
                sendBookmarkEvent(bookmarkInfo, SYSTEM_BOOKMARK_LOCK_MODIFIED, props);
            }
        }
    }

    // Requires start at or before now and start strictly before end; for example, start 10:00 with
    // end 10:00 fails the second check because isBefore is strict.
    private static void validateForBookmarkLockUpdate(BookmarkInfo bookmarkInfo) {
        final DateTime bookmarkStart = bookmarkInfo.getStartTime();
        final DateTime bookmarkEnd = bookmarkInfo.getEndTime();

        checkValid(
            Comparables.lessThanOrEqualTo(bookmarkStart, DateTime.now()), "start_time",
            "Cannot create bookmark locks with start time in the future"
        );

        checkValid(
            bookmarkStart.isBefore(bookmarkEnd), "start_time",
            "Locked bookmark must have start_time that occurs before the end_time"
        );
    }

    // Enabled is copied whenever it is set, while start and end times are copied only when a value
    // is present, so an explicit null time leaves the stored time unchanged.
    public static void patchBookmarkLock(
        BookmarkInfo bookmarkInfo,
        BookmarkLock.Patch patch) {
        if (patch.isEnabledSet()) {
            bookmarkInfo.setLock(patch.isEnabled().get());
        }
        if (patch.getStartTime().isPresent()) {
            bookmarkInfo.setStartTime(patch.getStartTime().get());
        }
        if (patch.getEndTime().isPresent()) {
            bookmarkInfo.setEndTime(patch.getEndTime().get());
        }
    }

    // For id abc this gives /system/<version>/bookmarks/abc, with <version> taken from
    // RequestContext.
    public static URI createUriForBookmark(String id) {
        Objects.requireNonNull(id);
        return UriBuilder.fromUri(PATH).path(id).build(RequestContext.getVersion());
    }

    // Points at the collection filtered by the data_source_id query parameter rather than at a
    // single bookmark.
    public static URI createUriForBookmarksOfADataSource(String id) {
        return UriBuilder.fromUri(PATH).queryParam("data_source_id", id).build(RequestContext.getVersion());
    }

    // For id abc this gives /system/<version>/bookmarks/abc-lock, which is matched by
    // BOOKMARK_LOCK_TEMPLATE.
    public static URI createUriForBookmarkLock(String id) {
        Objects.requireNonNull(id);
        return UriBuilder.fromUri(PATH).path(createBookmarkLockId(id)).build(RequestContext.getVersion());
    }

    // Produces the same id-plus-suffix form that BOOKMARK_LOCK_TEMPLATE parses.
    public static String createBookmarkLockId(String bookmarkId) {
        return bookmarkId + LOCK_ID_SUFFIX;
    }

    // Link to the add_bookmark endpoint offered in the listing; it is distinct from the public
    // overload that addresses an existing bookmark.
    private static URI createUriForBookmark() {
        return UriBuilder.fromPath(PATH).path(ADD_BOOKMARK).build(RequestContext.getVersion());
    }

    // Link to the add_locked_bookmark endpoint offered in the listing when locked-bookmark
    // creation is permitted.
    private static URI createUriForBookmarkLock() {
        return UriBuilder.fromPath(PATH).path(ADD_LOCKED_BOOKMARK).build(RequestContext.getVersion());
    }

    // Builds an unlocked bookmark with a random UUID id and a one-minute window centred on time;
    // for example, 12:00:00 gives a start of 11:59:30 and an end of 12:00:30. Empty optionals are
    // stored as null.
    private BookmarkInfo createBasicBookmark(
        Optional<String> descriptionOpt,
        DataSourceInfo dataSource,
        DateTime time,
        Optional<String> nameOpt,
        Optional<String> groupIdOpt) {
        return BookmarkInfo.builder()
            .id(UUID.randomUUID().toString())
            .description(descriptionOpt.orElse(null))
            .dataSource(dataSource)
            .groupId(groupIdOpt.orElse(null))
            .name(nameOpt.orElse(null))
            .time(time)
            .startTime(time.minusSeconds(30))
            .endTime(time.plusSeconds(30))
            .build();
    }

    // Convenience overload for events without modification properties; it starts from a fresh map.
    private void sendBookmarkEvent(BookmarkInfo bookmark, InternalSituationTypeEnum sitType) {
        sendBookmarkEvent(bookmark, sitType, new HashMap<>());
    }

    // Adds the bookmark and data source ids, and their names when present, to the given map, which
    // the caller may still hold. Plain bookmark events then get TIME and lock events get
    // START_TIME and END_TIME; any other type is only logged at debug level and not reported.
    private void sendBookmarkEvent(
        BookmarkInfo bookmark,
        InternalSituationTypeEnum sitType,
        Map<EventPropertyKey, Object> props) {

        props.put(BOOKMARK_ID, bookmark.getId());
        props.put(DATA_SOURCE_ID, bookmark.getDataSource().getId());

        bookmark.getName().ifPresent(n -> {
            props.put(BOOKMARK_NAME, n);
        });

        bookmark.getDataSource().getName().ifPresent(n -> {
            props.put(DATA_SOURCE_NAME, n);
        });

        switch (sitType) {
            case SYSTEM_BOOKMARK_ADDED:
            case SYSTEM_BOOKMARK_MODIFIED:
            case SYSTEM_BOOKMARK_REMOVED:
                props.put(TIME, bookmark.getTime());
                eventReporting.report(sitType, props);
                break;

            case SYSTEM_BOOKMARK_LOCK_ENABLED:
            case SYSTEM_BOOKMARK_LOCK_MODIFIED:
            case SYSTEM_BOOKMARK_LOCK_DISABLED:
                props.put(START_TIME, bookmark.getStartTime());
                props.put(END_TIME, bookmark.getEndTime());
                eventReporting.report(sitType, props);
                break;

            default:
                LOG.debug("Can't send {} event", sitType);
                break;
        }
    }

    // Checks run in this order: data source exists (NotFound), BOOKMARK_LOCKED create permission
    // on it, end at or before now, start strictly before end, then the object's own validate. For
    // example, start 10:00 and end 10:05 with now at 10:03 fails as a future lock.
    private DataSourceInfo validateForCreate(NewLockedBookmark newLockedBookmark) {
        String dataSourceId = newLockedBookmark.getDataSourceId();
        boolean isLock = true;

        DataSourceInfo dataSourceInfo = checkIsPresent(datastore.getById(DataSourceInfo.class, dataSourceId), NotFound);

        final ResourceTypeEnum resourceTypeEnum = isLock ? ResourceTypeEnum.BOOKMARK_LOCKED : BOOKMARK;

        boolean permissible = auth.isPermissible(
            resourceTypeEnum,
            dataSourceInfo.getId(), CrudOperationEnum.CREATE);

        checkAuthorization(permissible);

        // The start and end times are read and compared before newLockedBookmark.validate() runs.
        final DateTime bookmarkStart = newLockedBookmark.getStartTime();
        final DateTime bookmarkEnd = newLockedBookmark.getEndTime();

        checkCondition(
            Comparables.lessThanOrEqualTo(bookmarkEnd, DateTime.now()),
            BadRequest, "Cannot create bookmark locks for the future"
        );
        checkCondition(
            bookmarkStart.isBefore(bookmarkEnd),
            BadRequest, "Locked bookmark must have start_time that occurs before the end_time"
        );

        newLockedBookmark.validate();

        return dataSourceInfo;
    }

    // Gives the UPN of the context user for log messages, or "unknown" when no user is in context.
    private String getRequestingUserUpn() {
        UserInfo userInfo = auth.getContextUser().orElse(null);
        String upn = "unknown";
        if (userInfo != null) {
            upn = UserUtil.makeUpn(userInfo);
        }
        return upn;
    }
}
