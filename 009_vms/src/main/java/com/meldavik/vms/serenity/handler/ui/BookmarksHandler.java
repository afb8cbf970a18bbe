/*
 * Serves the REST resource under /system/bookmarks: it lists bookmarks in pages, creates plain
 * bookmarks and locked bookmarks that cover a time span, and reads, edits and deletes them. OSGi
 * injects the collaborators through the bind methods, and start then builds the paging factory
 * from them, so start must run after binding. Each write happens inside a read-write datastore
 * transaction, and sendBookmarkEvent reports the change only after the commit. A bookmark's lock
 * view lives at the same path as the bookmark with "-lock" appended, and shares the bookmark's id
 * and stored record.
 */
package com.meldavik.vms.serenity.handler.ui;

import static com.meldavik.vms.serenity.handler.common.Preconditions.BadRequest;
import static com.meldavik.vms.serenity.handler.common.Preconditions.checkAuthorization;
import static com.meldavik.vms.serenity.handler.common.Preconditions.checkCondition;
import static com.meldavik.vms.serenity.handler.common.Preconditions.checkIsPresent;
import static com.meldavik.vms.serenity.handler.common.Preconditions.checkLength;
import static com.meldavik.vms.serenity.handler.common.Preconditions.serenityErrorThrower;
import static com.meldavik.vms.serenity.types.EventPropertyKey.MOD_CHANGES;
import static com.meldavik.vms.serenity.types.EventPropertyKey.MOD_ORIGINAL;
import static com.meldavik.vms.util.expressions.Query.and;
import static com.meldavik.vms.util.expressions.Query.or;

import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.common.ReversePatchBuilder;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.handler.paging.AdvancedPagingSessionFactory;
import com.meldavik.vms.serenity.handler.paging.PagingHandler;
import com.meldavik.vms.serenity.queryfilter.UltraFilter;
import com.meldavik.vms.serenity.queryfilter.enums.BookmarkQueryEnum;
import com.meldavik.vms.serenity.translator.BookmarkTranslator;
import com.meldavik.vms.serenity.types.Bookmark;
import com.meldavik.vms.serenity.types.BookmarkLock;
import com.meldavik.vms.serenity.types.Bookmarks;
import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.NewBookmark;
import com.meldavik.vms.serenity.types.NewLockedBookmark;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.vxs.db.types.BookmarkInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.FileInfo;
import com.meldavik.vms.vxs.db.types.SegmentInfo;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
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
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true)
@Path(BookmarksHandler.PATH)
@Authorized(ResourceTypeEnum.BOOKMARK)
@SystemLink(value = SerenityRelationEnum.MELDAVIK_REL_BOOKMARKS, modes = {ProductInformation.ProductType.VXPRO})
public class BookmarksHandler implements RestSingleton {
  // Base path, used both for request routing and by the static URI helpers below.
  public static final String PATH = "/system/bookmarks";

  private static final Logger LOG = LoggerFactory.getLogger(BookmarksHandler.class);
  // Sub-path of the create endpoint, also used to build the add link returned with the collection.
  private static final String ADD_BOOKMARK = "add_bookmark";
  private static final String ADD_LOCKED_BOOKMARK = "add_locked_bookmark";
  // Appended to a bookmark id to form the id and path of its lock view, e.g. "abc" becomes
  // "abc-lock".
  private static final String LOCK_ID_SUFFIX = "-lock";
  // JAX-RS prefers the template with more literal characters, so a request to
  // /system/bookmarks/abc-lock reaches the lock methods with bookmark_id "abc", not the plain
  // bookmark methods.
  private static final String BOOKMARK_LOCK_TEMPLATE = "/{bookmark_id}" + LOCK_ID_SUFFIX;
  // Shared by all requests; each GET builds its own filter instance from this factory.
  private static final UltraFilter<Bookmark, BookmarkInfo> filterFactory =
      UltraFilter.create(Bookmark.FieldEnum.class, BookmarkQueryEnum.class);
  // Enforced by checkLength both on create and when a patch sets the description.
  private static final int MAX_DESCRIPTION_LENGTH = 255;
  private static final int MAX_NAME_LENGTH = 64;

  private DataStore datastore;
  private Authorization auth;
  private EventReporting eventReporting;
  private BookmarkTranslator bookmarksTranslator;
  private PagingHandler pagingHandler;
  // Null until start runs, so getAllBookmarks needs the component to be activated first.
  private AdvancedPagingSessionFactory<Bookmark, BookmarkInfo> pagingFactory;

  @Reference
  public void bindAuth(final Authorization auth) {
    this.auth = auth;
  }

  @Reference
  public void bindDataStore(final DataStore datastore) {
    this.datastore = datastore;
  }

  @Reference
  public void bindBookmarkTranslator(final BookmarkTranslator translator) {
    this.bookmarksTranslator = translator;
  }

  @Reference
  public void bindEventReporting(final EventReporting eventReporting) {
    this.eventReporting = eventReporting;
  }

  @Reference
  public void bindPagingHandler(final PagingHandler pagingHandler) {
    this.pagingHandler = pagingHandler;
  }

  // Runs after every reference is bound. Pages are keyed on BOOKMARK_ID, each BookmarkInfo is
  // translated by the bound translator, and finalizeCollection wraps each page.
  @Activate
  public void start() {
    pagingFactory =
        AdvancedPagingSessionFactory.builder(BookmarkInfo.Field.BOOKMARK_ID,
            bookmarksTranslator::translate)
            .withSessionManager(pagingHandler)
            .withDataStore(datastore, BookmarkInfo.class)
            .withFinalizer(this::finalizeCollection)
            .build();
  }

  /**
   * Wraps the bookmarks in a Bookmarks document with the permitted add links and the
   * collection header.
   */
  private Bookmarks finalizeCollection(final List<Bookmark> bookmarks,
      final CollectionHeader header) {
    final Bookmarks.Builder builder = Bookmarks.builder();
    // Add links are included only when the current user may create that kind of bookmark, so
    // clients see only the actions they may take.
    if (auth.isPermissible(ResourceTypeEnum.BOOKMARK, CrudOperationEnum.CREATE)) {
      builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_ADD_BOOKMARK, createUriForBookmark());
    }
    if (auth.isPermissible(ResourceTypeEnum.BOOKMARK_LOCKED, CrudOperationEnum.CREATE)) {
      builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_ADD_LOCKED_BOOKMARK,
          createUriForBookmarkLock());
    }
    return builder.addBookmarks(bookmarks).collectionHeader(header).build();
  }

  @GET
  @Produces("application/vnd.meldavik.resource+json")
  public SerenityResource getAllBookmarks(@Context final UriInfo requestCtx) {
    // The filter combines the request's query parameters with the current user, and the first page
    // is built from it.
    final UltraFilter<Bookmark, BookmarkInfo>.Instance filter =
        filterFactory.newInstance(requestCtx, auth.getContextUser());
    return pagingFactory.getFirstPage(filter);
  }

  @POST
  @Path(ADD_BOOKMARK)
  @Consumes("application/vnd.meldavik.resource+json")
  public Response addBookmark(final NewBookmark bookmark) {
    // A missing body is rejected as BadRequest before any lookup or write.
    Preconditions.checkNotNull(bookmark, BadRequest, "Must provide a NewBookmark");

    // Validates lengths, resolves the data source and checks create permission before anything is
    // written.
    final BookmarkInfo bookmarkToAdd = createBasicBookmark(bookmark.getDescription(),
        bookmark.getDataSourceId(), bookmark.getTime(), bookmark.getName(), bookmark.getGroupId());

    // The event below is sent only after this block ends, so an exception from insert or commit
    // leaves no event behind.
    try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
      datastore.insert(bookmarkToAdd);
      LOG.debug("Added bookmark {}", bookmarkToAdd);
      tx.commit();
    }
    sendBookmarkEvent(bookmarkToAdd, InternalSituationTypeEnum.SYSTEM_BOOKMARK_ADDED);
    // The Location header points at the new resource, e.g. /system/bookmarks/<new uuid>.
    return Response.created(createUriForBookmark(bookmarkToAdd.getId())).build();
  }

  @POST
  @Path(BookmarksHandler.ADD_LOCKED_BOOKMARK)
  @Consumes("application/vnd.meldavik.resource+json")
  public Response addBookmarkLock(final NewLockedBookmark bookmark) {
    Preconditions.checkNotNull(bookmark, BadRequest, "Must provide a NewLockedBookmark");
    // Both ends must already lie in the past. A window that ends in the future is rejected, even
    // if it started earlier.
    Preconditions.checkCondition(
        bookmark.getStartTime()
            .isBeforeNow()
            && bookmark.getEndTime()
                .isBeforeNow(),
        BadRequest, "Cannot create bookmark locks for the future");
    final DateTime bookmarkStart = bookmark.getStartTime();
    final DateTime bookmarkEnd = bookmark.getEndTime();
    // Strictly before, so a zero-length window with equal start and end is rejected.
    Preconditions.checkCondition(bookmarkStart.isBefore(bookmarkEnd), BadRequest,
        "Locked bookmark must have start_time that occurs before the end_time");
    // The bookmark's point time is the middle of the window, e.g. start 1000 ms and end 3000 ms
    // give 2000 ms.
    final DateTime midPoint = new DateTime((bookmarkStart.getMillis() + bookmarkEnd.getMillis())
        / 2);
    final BookmarkInfo bookmarkToAdd = createBasicBookmark(bookmark.getDescription(),
        bookmark.getDataSourceId(), midPoint, bookmark.getName(), bookmark.getGroupId());
    // A locked bookmark needs two permissions: BOOKMARK create, already checked in
    // createBasicBookmark, and BOOKMARK_LOCKED create on this data source.
    checkAuthorization(auth.isPermissible(ResourceTypeEnum.BOOKMARK_LOCKED,
        bookmarkToAdd.getDataSource().getId(), CrudOperationEnum.CREATE));
    bookmarkToAdd.setStartTime(bookmarkStart)
        .setEndTime(bookmarkEnd)
        .setLock(true);

    // Grab files in bookmark lock
    try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
      // Selects files from segments of this data source that overlap the window. A file overlaps
      // when it starts at or before the end and either has no end time or ends at or after the
      // start. For a 10:00–10:05 window, a file spanning 09:58–10:01 and an open file started at
      // 10:03 are included, and one spanning 09:50–09:59 is not.
      final List<FileInfo> filesToBookmark = datastore.readAll(FileInfo.class,
          and(FileInfo.Field.SEGMENT
              .join(SegmentInfo.Field.DATASOURCE.isEqualTo(bookmarkToAdd.getDataSource())),
              FileInfo.Field.START_TIME.lessThanOrEqual(bookmarkEnd),
          or(FileInfo.Field.END_TIME.doesNotExist(),
              FileInfo.Field.END_TIME.greaterThanOrEqual(bookmarkStart))));
      // The file list and the insert share one transaction, so the bookmark stores the files seen
      // at commit time.
      bookmarkToAdd.addFiles(filesToBookmark);
      datastore.insert(bookmarkToAdd);
      LOG.debug("Added bookmark {}", bookmarkToAdd);
      tx.commit();
    }
    // Two events follow one creation: first the plain addition, then the lock being enabled.
    sendBookmarkEvent(bookmarkToAdd, InternalSituationTypeEnum.SYSTEM_BOOKMARK_ADDED);
    sendBookmarkEvent(bookmarkToAdd, InternalSituationTypeEnum.SYSTEM_BOOKMARK_LOCK_ENABLED);
    return Response.created(createUriForBookmark(bookmarkToAdd.getId()))
        .build();
  }


  @GET
  @Path("/{bookmark_id}")
  @Produces("application/vnd.meldavik.resource+json")
  public Bookmark getThisBookmark(@Context final UriInfo requestCtx,
      @PathParam("bookmark_id") final String bookmarkId) {
    // An unknown id gives NotFound. An empty translation gives an UNAUTHORIZED error instead.
    final BookmarkInfo bookmarkInfo =
        checkIsPresent(datastore.getById(BookmarkInfo.class, bookmarkId), Preconditions.NotFound);
    return checkIsPresent(bookmarksTranslator.translate(bookmarkInfo),
        serenityErrorThrower(SerenityCode.UNAUTHORIZED));
  }

  @GET
  @Path(BookmarksHandler.BOOKMARK_LOCK_TEMPLATE)
  @Produces("application/vnd.meldavik.resource+json")
  public BookmarkLock getThisBookmarkLock(@Context final UriInfo requestCtx,
      @PathParam("bookmark_id") final String bookmarkId) {
    final BookmarkInfo bookmarkInfo =
        checkIsPresent(datastore.getById(BookmarkInfo.class, bookmarkId), Preconditions.NotFound);
    // Same lookup as the plain bookmark, but translated into its lock view.
    return checkIsPresent(bookmarksTranslator.translateIntoLock(bookmarkInfo),
        serenityErrorThrower(SerenityCode.UNAUTHORIZED));
  }

  @DELETE
  @Path("/{bookmark_id}")
  public Response deleteBookmark(@PathParam("bookmark_id") final String bookmarkId) {
    // The lookup, permission check and removal share one transaction, so the checks apply to the
    // record actually removed.
    try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
      final BookmarkInfo bookmark = checkIsPresent(datastore.getById(BookmarkInfo.class, bookmarkId),
          Preconditions.NotFound);
      final DataSourceInfo dataSource = bookmark.getDataSource();
      // Delete permission is checked per bookmark and data source, beyond the class-level
      // authorization.
      checkAuthorization(auth.isPermissible(ResourceTypeEnum.BOOKMARK, bookmark, bookmark.getId(),
          dataSource.getId(), CrudOperationEnum.DELETE));
      final boolean isDeleted = datastore.removeById(BookmarkInfo.class, bookmarkId);

      // When removeById reports nothing removed, the method returns 404 without committing and
      // without sending an event.
      if (!isDeleted) {
        return Response.status(Response.Status.NOT_FOUND)
            .build();
      }

      LOG.info("Successfully deleted bookmark {}", bookmark);
      // The commit comes before the event, so a removal event only follows a committed delete.
      tx.commitAndClose();
      sendBookmarkEvent(bookmark, InternalSituationTypeEnum.SYSTEM_BOOKMARK_REMOVED);
    }
    return Response.noContent()
        .build();
  }

  @PATCH
  @Path("/{bookmark_id}")
  @Consumes("application/vnd.meldavik.patch+json")
  public void editBookmark(@PathParam("bookmark_id") final String bookmarkId,
      @PatchReader.Validate(Bookmark.FieldEnum.class) final Bookmark.Patch patch) {
    // The patch arrives already checked against the Bookmark field set by PatchReader. A null
    // patch is rejected.
    Preconditions.checkNotNull(patch, Preconditions.BadRequest, "Must provide a valid patch");
    try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
      final BookmarkInfo bookmark = checkIsPresent(datastore.getById(BookmarkInfo.class, bookmarkId),
          Preconditions.NotFound);
      checkAuthorization(auth.isPermissible(ResourceTypeEnum.BOOKMARK, bookmark, bookmark.getId(),
          bookmark.getDataSource()
              .getId(),
          CrudOperationEnum.UPDATE));

      // The reverse patch must be built before any setter runs, so MOD_ORIGINAL records the values
      // the patched fields had before the change.
      final ReversePatchBuilder<BookmarkInfo, Bookmark> rpb =
          ReversePatchBuilder.create(Bookmark.FieldEnum.class, bookmarksTranslator::translate);

      final Map<EventPropertyKey, Object> props = new HashMap<>();
      props.put(MOD_ORIGINAL, rpb.buildReversePatch(bookmark, patch));
      props.put(MOD_CHANGES, patch.toMap());

      // Only fields the patch sets are touched. An explicit null passes through orElseNull, so the
      // description is cleared rather than left as it was.
      if (patch.isDescriptionSet()) {
        checkLength(patch.getDescription()
            .orElseNull(),
            MAX_DESCRIPTION_LENGTH, "description");
        bookmark.setDescription(patch.getDescription()
            .orElseNull());
      }
      if (patch.isNameSet()) {
        checkLength(patch.getName()
            .orElseNull(),
            MAX_NAME_LENGTH, "name");
        bookmark.setName(patch.getName()
            .orElseNull());
      }
      // The setters on the fetched bookmark are the only changes made before commitAndClose. The
      // event is sent after the commit, with the before and after maps.
      bookmark.setLastModified(DateTime.now());
      tx.commitAndClose();
      sendBookmarkEvent(bookmark, InternalSituationTypeEnum.SYSTEM_BOOKMARK_MODIFIED, props);
    }
  }

  @PATCH
  @Path(BookmarksHandler.BOOKMARK_LOCK_TEMPLATE)
  @Consumes("application/vnd.meldavik.patch+json")
  public void editBookmarkLock(@PathParam("bookmark_id") final String bookmarkId,
      @PatchReader.Validate(BookmarkLock.FieldEnum.class) final BookmarkLock.Patch patch) {
    Preconditions.checkNotNull(patch, Preconditions.BadRequest, "Must provide a valid patch");
    try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
      final BookmarkInfo bookmark = checkIsPresent(datastore.getById(BookmarkInfo.class, bookmarkId),
          Preconditions.NotFound);
      checkAuthorization(auth.isPermissible(ResourceTypeEnum.BOOKMARK_LOCKED, bookmark,
          bookmark.getId(), bookmark.getDataSource()
              .getId(),
          CrudOperationEnum.UPDATE));

      final Map<EventPropertyKey, Object> props = new HashMap<>();
      final ReversePatchBuilder<BookmarkInfo, Bookmark> rpb =
          ReversePatchBuilder.create(Bookmark.FieldEnum.class,
              bookmarksTranslator::translate);
      props.put(MOD_ORIGINAL, rpb.buildReversePatch(bookmark, patch));
      props.put(MOD_CHANGES, patch.toMap());

      // If the patch leaves enabled unset, newLockValue falls back to the current value. For
      // example, with the lock on and no enabled field, both values stay true and no lock event is
      // sent.
      final boolean oldLockValue = bookmark.isLock();
      final boolean newLockValue = patch.isEnabled()
          .orElse(oldLockValue);
      boolean timesChanged = false;

      if (patch.isEnabledSet()) {
        // An explicit null for enabled is rejected with INVALID_VALUE, since a lock must be either
        // on or off.
        checkCondition(!patch.isEnabled()
            .isSetToNull(), serenityErrorThrower(SerenityCode.INVALID_VALUE, "enabled"),
            "Invalid value for enabled specified.");
        bookmark.setLock(newLockValue);
      }
      if (patch.isStartTimeSet()) {
        // A null start time resets the start to the bookmark's point time instead of clearing it.
        // The end time below works the same way.
        bookmark.setStartTime(patch.getStartTime()
            .orElse(bookmark.getTime()));
        timesChanged = true;
      }
      if (patch.isEndTimeSet()) {
        bookmark.setEndTime(patch.getEndTime()
            .orElse(bookmark.getTime()));
        timesChanged = true;
      }

      bookmark.setLastModified(DateTime.now());
      tx.commitAndClose();
      // A lock event is sent only when the value actually flips, so re-sending the current value
      // reports nothing. A request that changes both the lock and the times sends two events.
      if (newLockValue != oldLockValue) {
        sendBookmarkEvent(bookmark,
            newLockValue ? InternalSituationTypeEnum.SYSTEM_BOOKMARK_LOCK_ENABLED
                : InternalSituationTypeEnum.SYSTEM_BOOKMARK_LOCK_DISABLED);
      }
      if (timesChanged) {
        sendBookmarkEvent(bookmark, InternalSituationTypeEnum.SYSTEM_BOOKMARK_LOCK_MODIFIED);
      }
    }
  }


  // Builds the public location of a bookmark, e.g. "abc" gives /system/bookmarks/abc. A null id
  // throws NullPointerException.
  public static URI createUriForBookmark(final String id) {
    Objects.requireNonNull(id);
    return UriBuilder.fromUri(PATH)
        .path(id)
        .build();
  }

  // Gives the lock view's location, e.g. "abc" gives /system/bookmarks/abc-lock.
  public static URI createUriForBookmarkLock(final String id) {
    Objects.requireNonNull(id);
    return UriBuilder.fromUri(PATH)
        .path(createBookmarkLockId(id))
        .build();
  }

  public static String createBookmarkLockId(final String bookmarkId) {
    return bookmarkId + LOCK_ID_SUFFIX;
  }

  // These no-argument overloads build the add links for the collection, e.g.
  // /system/bookmarks/add_bookmark.
  private static URI createUriForBookmark() {
    return UriBuilder.fromPath(PATH)
        .path(ADD_BOOKMARK)
        .build();
  }

  private static URI createUriForBookmarkLock() {
    return UriBuilder.fromPath(PATH)
        .path(ADD_LOCKED_BOOKMARK)
        .build();
  }

  // The checks run in a set order: lengths first, then the data source lookup (NotFound), then the
  // create permission. The bookmark gets a fresh random UUID, and empty optionals are stored as
  // null. Lock fields are left for the caller to set.
  private BookmarkInfo createBasicBookmark(final Optional<String> descriptionOpt,
      final String dataSourceId, final DateTime time, final Optional<String> nameOpt,
      final Optional<String> groupIdOpt) {
    checkLength(descriptionOpt.orElse(null), MAX_DESCRIPTION_LENGTH, "description");
    checkLength(nameOpt.orElse(null), MAX_NAME_LENGTH, "name");

    final DataSourceInfo dataSource = checkIsPresent(
        datastore.getById(DataSourceInfo.class, dataSourceId),
        Preconditions.NotFound);
    checkAuthorization(auth.isPermissible(ResourceTypeEnum.BOOKMARK, dataSource.getId(),
        CrudOperationEnum.CREATE));
    return BookmarkInfo.builder()
        .id(UUID.randomUUID()
            .toString())
        .description(descriptionOpt.orElse(null))
        .dataSource(dataSource)
        .groupId(groupIdOpt.orElse(null))
        .name(nameOpt.orElse(null))
        .time(time)
        .build();
  }

  // Passes a fresh mutable map, because the other overload adds keys to the map it receives.
  private void sendBookmarkEvent(final BookmarkInfo bookmark, final InternalSituationTypeEnum sitType) {
    sendBookmarkEvent(bookmark, sitType, new HashMap<>());
  }

  // Adds keys to the caller's map, so in editBookmark the MOD_ORIGINAL and MOD_CHANGES entries
  // travel in the same event as the ids.
  private void sendBookmarkEvent(final BookmarkInfo bookmark, final InternalSituationTypeEnum sitType,
      final Map<EventPropertyKey, Object> props) {
    props.put(EventPropertyKey.BOOKMARK_ID, bookmark.getId());
    props.put(EventPropertyKey.DATA_SOURCE_ID, bookmark.getDataSource()
        .getId());
    bookmark.getDataSource()
        .getName()
        .ifPresent(name -> props.put(EventPropertyKey.DATA_SOURCE_NAME, name));
    // Plain bookmark events add the point time. Lock events add the lock id and any start, end and
    // name present. Any other situation type is only logged at debug level and never reported.
    switch (sitType) {
      case SYSTEM_BOOKMARK_ADDED:
      case SYSTEM_BOOKMARK_MODIFIED:
      case SYSTEM_BOOKMARK_REMOVED:
        props.put(EventPropertyKey.TIME, bookmark.getTime());
        eventReporting.report(sitType, props);
        break;
      case SYSTEM_BOOKMARK_LOCK_ENABLED:
      case SYSTEM_BOOKMARK_LOCK_MODIFIED:
      case SYSTEM_BOOKMARK_LOCK_DISABLED:
        props.put(EventPropertyKey.BOOKMARK_LOCK_ID,
            createBookmarkLockId(bookmark.getId()));
        bookmark.getStartTime()
            .ifPresent(st -> props.put(EventPropertyKey.START_TIME, st));
        bookmark.getEndTime()
            .ifPresent(et -> props.put(EventPropertyKey.END_TIME, et));
        bookmark.getName()
            .ifPresent(name -> props.put(EventPropertyKey.BOOKMARK_NAME, name));
        eventReporting.report(sitType, props);
        break;
      default:
        LOG.debug("Can't send {} event", sitType);
        break;
    }
  }
}
