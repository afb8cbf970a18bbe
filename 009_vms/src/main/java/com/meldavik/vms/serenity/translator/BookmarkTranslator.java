package com.meldavik.vms.serenity.translator;

import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.datasources.DataSourcesHandler;
import com.meldavik.vms.serenity.handler.ui.BookmarksHandler;
import com.meldavik.vms.serenity.types.Bookmark;
import com.meldavik.vms.serenity.types.BookmarkLock;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.vxs.db.types.BookmarkInfo;

import java.net.URI;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.joda.time.DateTime;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts from an {@link BookmarkInfo} info into an {@link Bookmark}.
 */
@Component(
        service = BookmarkTranslator.class
)
public class BookmarkTranslator extends TranslatorBase {
    private static final Logger LOG = LoggerFactory.getLogger(BookmarkTranslator.class);

    /**
     * Bound by OSGi through bindAuthorization after construction. The lock translator reads this
     * field through the outer instance on each call, so it sees the bound value.
     */
    private Authorization auth;

    @Reference
    public void bindAuthorization(Authorization auth) {
        this.auth = auth;
    }

    @Override
    protected Authorization getAuth() {
        return auth;
    }

    /**
     * Created during construction, before auth is bound. This works only because the lock
     * translator reads auth lazily instead of copying it.
     */
    private BookmarkLockTranslator lockTranslator = new BookmarkLockTranslator();

    /**
     * Constructor for this translator.
     */
    public BookmarkTranslator() {
        super(ResourceTypeEnum.BOOKMARK);
    }

    /**
     * Translate a stream of {@link BookmarkInfo}s into {@link Bookmark}s.
     *
     * @param bookmarkStream the bookmarks to translate
     *
     * @return a {@link Stream} of the {@link Bookmark}s the user can access
     */
    public Stream<Bookmark> translate(Stream<BookmarkInfo> bookmarkStream) {
        // Bookmarks the user cannot access are dropped, so the result may be shorter than the
        // input.
        return bookmarkStream
                .map(this::translate)
                .filter(Optional::isPresent)
                .map(Optional::get);
    }

    /**
     * Translate a {@link BookmarkInfo} into a {@link Bookmark}.
     *
     * @param bookmark the bookmark to translate
     *
     * @return a Optional the contains {@link Bookmark} that corresponds to the {@link BookmarkInfo}
     *     or an empty {@link Optional} when the user cannot access the bookmark
     */
    public Optional<Bookmark> translate(BookmarkInfo bookmark) {
        // The check uses the BOOKMARK type with the bookmark's data source id as context. When
        // access is denied, nothing is built.
        if (!filterItem(bookmark, bookmark.getId(), Optional.of(bookmark.getDataSource().getId()))) {
            return Optional.empty();
        }

        LOG.debug("translating {}", bookmark);
        // A missing description, name or group id becomes null. The lock is null when the user may
        // not read BOOKMARK_LOCK, so a readable bookmark can still be returned without its lock.
        Bookmark.Builder bookmarkBuilder = Bookmark.builder()
                .id(bookmark.getId())
                .description(bookmark.getDescription().orElse(null))
                .time(bookmark.getTime())
                .name(bookmark.getName().orElse(null))
                .lock(lockTranslator.translate(bookmark).orElse(null))
                .systemId(SystemIdProvider.getSystemId())
                .lastModified(bookmark.getLastModified())
                .groupId(bookmark.getGroupId().orElse(null))
                .addLinks(getFilteredLinks(bookmark));

        return Optional.of(bookmarkBuilder.build());
    }

    /**
     * Convert a {@link BookmarkInfo} into a {@link BookmarkLock}.
     *
     * @param bookmark the BookmarkInfo to translate
     *
     * @return an absent {@link Optional} when the user does not have permission to read the bookmark lock,
     *     else an {@link Optional} containing the mapped {@link BookmarkLock}
     */
    public Optional<BookmarkLock> translateIntoLock(BookmarkInfo bookmark) {
        // Returns empty when the user lacks READ permission on the bookmark lock.
        return lockTranslator.translate(bookmark);
    }

    /**
     * Get the links associated with a bookmark.
     *
     * @param bookmark the bookmark the relations should be built for
     *
     * @return a map of SerenityRelationEnum to uris to add as links
     */
    public Map<SerenityRelationEnum, URI> getFilteredLinks(BookmarkInfo bookmark) {
        // SELF, EDIT and MELDAVIK_REL_DELETE all point at the same bookmark URI. The data source id
        // serves as the link context.
        String id = bookmark.getId();
        LinkBuilder builder = new LinkBuilder(bookmark, id, Optional.of(bookmark.getDataSource().getId()));
        return builder
                .addOwnLink(SerenityRelationEnum.SELF, BookmarksHandler.createUriForBookmark(id))
                .addOwnLink(SerenityRelationEnum.EDIT, BookmarksHandler.createUriForBookmark(id))
                .addOwnLink(SerenityRelationEnum.MELDAVIK_REL_DELETE, BookmarksHandler.createUriForBookmark(id))
                .addOwnLink(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCE,
                        DataSourcesHandler.createUriForDataSourceById(bookmark.getDataSource().getId()))
                .build();
    }

    /**
     * The bookmark lock translator. See {@link TranslatorBase} for more
     * information about what these do.
     */
    private class BookmarkLockTranslator extends TranslatorBase {
        /**
         * An inner, non-static class, so it can use the outer translator's auth.
         */
        public BookmarkLockTranslator() {
            super(ResourceTypeEnum.BOOKMARK_LOCK);
        }

        /**
         * Convert a {@link BookmarkInfo} into a {@link BookmarkLock}.
         *
         * @param bookmark the BookmarkInfo to translate
         *
         * @return an absent {@link Optional} when the user does not have permission to read the bookmark lock,
         *     else an {@link Optional} containing the mapped {@link BookmarkLock}
         */
        public Optional<BookmarkLock> translate(BookmarkInfo bookmark) {
            // Checks READ on BOOKMARK_LOCK directly, using the bookmark id and its data source id.
            if (BookmarkTranslator.this.auth.isPermissible(ResourceTypeEnum.BOOKMARK_LOCK, bookmark.getId(),
                    bookmark.getDataSource().getId(), CrudOperationEnum.READ)) {
                // A missing start or end time defaults to the bookmark time, so a lock with
                // neither spans zero length at that instant. Inside this class, getFilteredLinks
                // resolves to the lock links, not the bookmark links.
                return Optional.ofNullable(BookmarkLock.builder()
                        .enabled(bookmark.isLock())
                        .startTime(bookmark.getStartTime().orElse(bookmark.getTime()))
                        .endTime(bookmark.getEndTime().orElse(bookmark.getTime()))
                        .addLinks(getFilteredLinks(bookmark))
                        .build());
            } else {
                return Optional.empty();
            }
        }

        @Override
        protected Authorization getAuth() {
            return BookmarkTranslator.this.auth;
        }

        /**
         * Get the links associated with a bookmark lock.
         *
         * @param bookmark the bookmark the relations should be built for
         *
         * @return a map of SerenityRelationEnum to uris to add as links
         */
        public Map<SerenityRelationEnum, URI> getFilteredLinks(BookmarkInfo bookmark) {
            String id = bookmark.getId();
            // Links are built under the derived lock id rather than the bookmark id, with the same
            // data source context.
            LinkBuilder builder = new LinkBuilder(bookmark, BookmarksHandler.createBookmarkLockId(id),
                    Optional.of(bookmark.getDataSource().getId()));
            return builder
                    .addOwnLink(SerenityRelationEnum.SELF, BookmarksHandler.createUriForBookmarkLock(id))
                    .addOwnLink(SerenityRelationEnum.EDIT, BookmarksHandler.createUriForBookmarkLock(id))
                    .build();
        }
    }
}
