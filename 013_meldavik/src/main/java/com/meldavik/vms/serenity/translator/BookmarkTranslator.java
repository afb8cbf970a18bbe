/*
 * Turns datastore BookmarkInfo records into API Bookmark objects, each with a nested lock, a set
 * of links and, on request, an embedded data source. The lock is built by a private inner
 * translator that shares the outer authorization component and yields no lock unless READ on the
 * lock is permitted. For both the bookmark and its lock, whether the bookmark is aggregated picks
 * between remote-handler and local-handler URIs for the edit and delete links.
 */
package com.meldavik.vms.serenity.translator;

import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.aggregation.RemoteBookmarksHandler;
import com.meldavik.vms.serenity.handler.common.EmbedUtil;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.datasources.DataSourcesHandler;
import com.meldavik.vms.serenity.handler.ui.BookmarksHandler;
import com.meldavik.vms.serenity.types.Bookmark;
import com.meldavik.vms.serenity.types.BookmarkLock;
import com.meldavik.vms.serenity.types.DataSource;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.vxs.db.types.BookmarkInfo;

import java.net.URI;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class BookmarkTranslator extends TranslatorBase {
    private static final Logger LOG = LoggerFactory.getLogger(BookmarkTranslator.class);

    private BookmarkLockTranslator lockTranslator;
    private DataSourceTranslator dataSourceTranslator;
    private Authorization auth;

    /**
     * Constructor.
     * @param auth The authorization component to check permissions with
     */
    @Inject
    public BookmarkTranslator(Authorization auth, DataSourceTranslator dataSourceTranslator) {
        super(ResourceTypeEnum.BOOKMARK);
        // The lock translator is a non-static inner class, so its permission check reads the
        // enclosing auth field only when it runs; assigning auth after this line is therefore
        // harmless.
        lockTranslator = new BookmarkLockTranslator();
        this.auth = auth;
        this.dataSourceTranslator = dataSourceTranslator;
    }

    @Override
    protected Authorization getAuth() {
        return auth;
    }

    /**
     * Translate an internal BookmarkInfo object to a Bookmark for serialization.
     * @param bookmark The POJO from the datastore
     */
    public Bookmark translate(BookmarkInfo bookmark) {
        LOG.debug("translating {}", bookmark);
        Bookmark.Builder bookmarkBuilder = Bookmark.builder()
                .id(bookmark.getId())
                .dataSourceId(bookmark.getDataSource().getId())
                .description(bookmark.getDescription().orElse(null))
                .time(bookmark.getTime())
                .name(bookmark.getName().orElse(null))
                .lock(this.lockTranslator.translate(bookmark).orElse(null))
                .systemId(SystemIdProvider.getSystemId(bookmark))
                .lastModified(bookmark.getLastModified())
                .groupId(bookmark.getGroupId().orElse(null))
                .addLinks(getFilteredLinks(bookmark));

        // The data source is embedded only when the caller requested a simple embed of that
        // relation; if translateForEmbed returns empty, the bookmark is returned without an
        // embedded data source.
        if (EmbedUtil.isSimpleEmbedRequested(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCE)) {
            Optional<DataSource> embeddedDSource = dataSourceTranslator.translateForEmbed(bookmark.getDataSource());
            embeddedDSource.ifPresent(ds -> {
                bookmarkBuilder.addEmbedded(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCE, ds);
            });
        }

        return bookmarkBuilder.build();
    }

    /**
     * Gives the same permission-gated result as the lock inside translate, for callers that need
     * only the lock.
     */
    public Optional<BookmarkLock> translateIntoLock(BookmarkInfo bookmark) {
        return this.lockTranslator.translate(bookmark);
    }

    public Map<SerenityRelationEnum, URI> getFilteredLinks(BookmarkInfo bookmark) {
        String id = bookmark.getId();
        // Aggregated bookmarks take their edit and delete URIs from the remote handler, and null
        // is passed when that handler returns no URI; others point both at the bookmark's own URI.
        boolean isAggregated = bookmark.isAggregated();

        // The bookmark's data source ID is passed as the parent ID, the same ID also used for the
        // data source link below.
        LinkBuilder builder = new LinkBuilder(bookmark, id, Optional.of(bookmark.getDataSource().getId()));

        return builder
        .addOwnLink(SerenityRelationEnum.SELF, BookmarksHandler.createUriForBookmark(id))
        .addOwnLink(SerenityRelationEnum.EDIT, isAggregated ? RemoteBookmarksHandler.createUriForEdit(bookmark).orElse(null)
                : BookmarksHandler.createUriForBookmark(id))
        .addOwnLink(SerenityRelationEnum.MELDAVIK_REL_DELETE, isAggregated ? RemoteBookmarksHandler.createUriForDelete(bookmark).orElse(null)
                : BookmarksHandler.createUriForBookmark(id))
        .addOwnLink(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCE,
                DataSourcesHandler.createUriForDataSourceById(bookmark.getDataSource().getId()))
        .build();
    }

    private class BookmarkLockTranslator extends TranslatorBase {
        public BookmarkLockTranslator() {
            super(ResourceTypeEnum.BOOKMARK_LOCK);
        }

        public Optional<BookmarkLock> translate(BookmarkInfo bookmark) {
            // The check is made against the lock resource type with the bookmark and data source
            // IDs; without READ permission the caller gets empty rather than an exception.
            if (auth.isPermissible(ResourceTypeEnum.BOOKMARK_LOCK, bookmark.getId(), bookmark.getDataSource().getId(),
                    CrudOperationEnum.READ)) {
                return Optional.ofNullable(BookmarkLock
                        .builder()
                        .enabled(bookmark.isLock())
                        .startTime(bookmark.getStartTime())
                        .endTime(bookmark.getEndTime())
                        .addLinks(getFilteredLinks(bookmark))
                        .build());
            }
            return Optional.empty();
        }

        @Override
        protected Authorization getAuth() {
            // Returns the enclosing translator's auth, so lock links and bookmark links are
            // checked with the same authorization component.
            return BookmarkTranslator.this.auth;
        }

        public Map<SerenityRelationEnum, URI> getFilteredLinks(BookmarkInfo bookmark) {
            String id = bookmark.getId();
            boolean isAggregated = bookmark.isAggregated();

            // The lock's links are keyed by the ID from createBookmarkLockId, not the bookmark ID,
            // so they are treated as belonging to a separate lock resource.
            LinkBuilder builder = new LinkBuilder(bookmark,
                BookmarksHandler.createBookmarkLockId(id),
                Optional.of(bookmark.getDataSource().getId()));

            return builder
                    .addOwnLink(SerenityRelationEnum.SELF, BookmarksHandler.createUriForBookmarkLock(id))
                    .addOwnLink(SerenityRelationEnum.EDIT, isAggregated ? RemoteBookmarksHandler.createUriForEditLock(bookmark).orElse(null) :
                        BookmarksHandler.createUriForBookmarkLock(id))
                    .build();
        }

    }
}
