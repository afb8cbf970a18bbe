package com.meldavik.vms.serenity.handler.paging;

import com.google.inject.Inject;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.PagingHelper;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.queryfilter.QueryEnum;
import com.meldavik.vms.serenity.queryfilter.UltraFilter;
import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.util.OptionalUtil;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.PathSegment;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filtering and paging of the collections read from the data store. A factory is made once per
 * collection from the stored type, its unique field, the resource's field enum and its query
 * enum; each request gets an Instance. The request's query parameters are applied by UltraFilter
 * (field filters, q, sort, count); when count is given and the sort runs in the database, rows are
 * read a page at a time after the last row of the previous page (keyset paging on the sort fields
 * plus the unique field), and the NEXT link of the collection header carries the position in its
 * {@link Hints}.
 */
@Component
public class SerenityPagingHelper {

    private static final Logger LOG = LoggerFactory.getLogger(SerenityPagingHelper.class);

    private final DataStore dataStore;

    @Inject
    public SerenityPagingHelper(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    public <T extends SerenityResource, DbT extends EntityBase> Factory<T, DbT> newFactory(
            Class<DbT> dbClass, DbField<DbT> uniqueField,
            Class<? extends SerenityField<T>> fieldEnum, Class<? extends QueryEnum> queryEnum) {
        return new Factory<>(dbClass, uniqueField, UltraFilter.create(fieldEnum, queryEnum));
    }

    public class Factory<T extends SerenityResource, DbT extends EntityBase> {
        private final Class<DbT> dbClass;
        private final DbField<DbT> uniqueField;
        private final UltraFilter<T, DbT> filter;

        private Factory(Class<DbT> dbClass, DbField<DbT> uniqueField, UltraFilter<T, DbT> filter) {
            this.dbClass = dbClass;
            this.uniqueField = uniqueField;
            this.filter = filter;
        }

        /**
         * For collections with no user-dependent query parameters (private tags, owners).
         */
        public Instance<T, DbT> newInstance(UriInfo requestCtx) {
            return newInstance(requestCtx, Optional.empty());
        }

        public Instance<T, DbT> newInstance(UriInfo requestCtx, Optional<UserInfo> currentUser) {
            return new Instance<>(this, requestCtx, currentUser);
        }

        /**
         * Pages with query parameters other than the request's: the NEXT link is built on
         * requestUri, the filter and the hints read queryParameters.
         */
        public Instance<T, DbT> newInstance(URI requestUri, Map<String, List<String>> queryParameters,
                Optional<UserInfo> currentUser) {
            return new Instance<>(this, new RequestView(requestUri, queryParameters), currentUser);
        }
    }

    public class Instance<T extends SerenityResource, DbT extends EntityBase> {
        private final Factory<T, DbT> factory;
        private final UltraFilter<T, DbT>.Instance filter;
        private final URI requestUri;
        private final Hints hints;
        private Query<DbT> pageQuery;
        private int resultCount;
        private Optional<Object> lastUnique = Optional.empty();
        private boolean hasNextPage;

        private Instance(Factory<T, DbT> factory, UriInfo requestCtx, Optional<UserInfo> currentUser) {
            this.factory = factory;
            this.filter = factory.filter.newInstance(requestCtx, currentUser);
            this.requestUri = requestCtx.getRequestUri();
            this.hints = Hints.parse(requestCtx.getQueryParameters());
        }

        /**
         * The query of the whole collection. Handlers add their own conditions to it before the
         * page is read.
         */
        public Query<DbT> getQuery() {
            return filter.getQuery();
        }

        public UltraFilter<T, DbT>.Instance getFilter() {
            return filter;
        }

        public Hints getHints() {
            return hints;
        }

        public boolean isFirstPage() {
            return !hints.lastUnique.isPresent() && hints.startIndex == 0;
        }

        /**
         * Pages only when count is given and every sort key is a database field; otherwise the
         * whole collection is one page.
         */
        private boolean pages() {
            return filter.requestsPaging() && filter.canSortInDb();
        }

        /**
         * The query of this page: the collection's query resumed after the row named by the h_u
         * hint and limited to count. Built once; later calls give the same query.
         */
        public Query<DbT> getPageQuery() {
            if (pageQuery != null) {
                return pageQuery;
            }
            Query<DbT> query = getQuery();
            if (!pages()) {
                pageQuery = query;
                return pageQuery;
            }
            PagingHelper<DbT> helper = new PagingHelper<>(factory.uniqueField, query);
            Optional<DbT> last = hints.lastUnique.flatMap(this::readLast);
            if (last.isPresent()) {
                helper.setLast(last.get());
                pageQuery = helper.nextPageQuery(filter.getCount());
            } else {
                pageQuery = helper.nextPageQuery(filter.getCount());
                // The last row is gone (or this is the first page): the page starts at its index.
                if (hints.lastUnique.isPresent() && hints.startIndex > 0) {
                    LOG.debug("Last row {} of the previous page is gone, skipping {}",
                            hints.lastUnique.get(), hints.startIndex);
                    pageQuery.skip(hints.startIndex);
                }
            }
            return pageQuery;
        }

        private Optional<DbT> readLast(String unique) {
            Object value = parseUnique(unique);
            return value == null
                    ? Optional.empty()
                    : dataStore.readOne(factory.dbClass, factory.uniqueField.isEqualTo(value));
        }

        private Object parseUnique(String unique) {
            Class<?> type = factory.uniqueField.getType();
            try {
                if (Long.class.equals(type)) {
                    return Long.valueOf(unique);
                } else if (Integer.class.equals(type)) {
                    return Integer.valueOf(unique);
                }
            } catch (NumberFormatException e) {
                LOG.debug("Invalid paging hint {}", unique);
                return null;
            }
            return unique;
        }

        /**
         * Reads this page and records where it ends.
         */
        public List<DbT> getResults() {
            try (Resource rx = dataStore.beginReadOnlyBlock()) {
                List<DbT> results = dataStore.readAll(factory.dbClass, getPageQuery());
                updateState(results);
                return results;
            }
        }

        /**
         * Records where the page ends, for handlers that read the page query themselves. A full
         * page may be followed by more rows; a short one ends the collection.
         */
        public void updateState(List<DbT> results) {
            resultCount = results.size();
            hasNextPage = pages() && resultCount > 0 && resultCount >= filter.getCount();
            lastUnique = results.isEmpty()
                    ? Optional.empty()
                    : Optional.ofNullable(OptionalUtil.unwrap(
                            factory.uniqueField.access(results.get(results.size() - 1))));
            if (!lastUnique.isPresent()) {
                hasNextPage = false;
            }
        }

        /**
         * Counts the rows of the whole collection, with the handler's conditions but without
         * paging.
         */
        public int queryTotalItems() {
            Query<DbT> all = Query.and();
            getQuery().getExpression().ifPresent(all::addOperation);
            try (Resource rx = dataStore.beginReadOnlyBlock()) {
                return dataStore.select(factory.uniqueField.count(), all).orElse(0L).intValue();
            }
        }

        /**
         * The collection header of this page: its start index, the total when known and, when rows
         * may follow, the NEXT link.
         */
        public CollectionHeader buildHeader() {
            CollectionHeader.Builder builder = CollectionHeader.builder()
                    .startIndex(hints.startIndex);
            hints.totalItems.ifPresent(builder::totalItems);
            if (hasNextPage) {
                UriBuilder next = UriBuilder.fromUri(requestUri)
                        .replaceQueryParam(Hints.LAST_UNIQUE, lastUnique.get())
                        .replaceQueryParam(Hints.START_INDEX, hints.startIndex + resultCount)
                        .replaceQueryParam(Hints.DIRECTION, hints.direction);
                hints.totalItems.ifPresent(total -> next.replaceQueryParam(Hints.TOTAL_ITEMS, total));
                builder.addLinks(SerenityRelationEnum.NEXT, next.build());
            }
            return builder.build();
        }
    }

    /**
     * The request as UltraFilter reads it, with query parameters given apart from the URI.
     */
    private static class RequestView implements UriInfo {
        private final URI requestUri;
        private final MultivaluedMap<String, String> queryParameters = new MultivaluedHashMap<>();

        RequestView(URI requestUri, Map<String, List<String>> queryParameters) {
            this.requestUri = requestUri;
            queryParameters.forEach(this.queryParameters::addAll);
        }

        @Override
        public String getPath() {
            return requestUri.getPath();
        }

        @Override
        public String getPath(boolean decode) {
            return decode ? requestUri.getPath() : requestUri.getRawPath();
        }

        @Override
        public List<PathSegment> getPathSegments() {
            return Collections.emptyList();
        }

        @Override
        public List<PathSegment> getPathSegments(boolean decode) {
            return Collections.emptyList();
        }

        @Override
        public URI getRequestUri() {
            return requestUri;
        }

        @Override
        public UriBuilder getRequestUriBuilder() {
            return UriBuilder.fromUri(requestUri);
        }

        @Override
        public URI getAbsolutePath() {
            return getAbsolutePathBuilder().build();
        }

        @Override
        public UriBuilder getAbsolutePathBuilder() {
            return UriBuilder.fromUri(requestUri).replaceQuery(null);
        }

        @Override
        public URI getBaseUri() {
            return requestUri.resolve("/");
        }

        @Override
        public UriBuilder getBaseUriBuilder() {
            return UriBuilder.fromUri(getBaseUri());
        }

        @Override
        public MultivaluedMap<String, String> getPathParameters() {
            return new MultivaluedHashMap<>();
        }

        @Override
        public MultivaluedMap<String, String> getPathParameters(boolean decode) {
            return new MultivaluedHashMap<>();
        }

        @Override
        public MultivaluedMap<String, String> getQueryParameters() {
            return queryParameters;
        }

        @Override
        public MultivaluedMap<String, String> getQueryParameters(boolean decode) {
            return queryParameters;
        }

        @Override
        public List<String> getMatchedURIs() {
            return Collections.emptyList();
        }

        @Override
        public List<String> getMatchedURIs(boolean decode) {
            return Collections.emptyList();
        }

        @Override
        public List<Object> getMatchedResources() {
            return Collections.emptyList();
        }

        @Override
        public URI resolve(URI uri) {
            return requestUri.resolve(uri);
        }

        @Override
        public URI relativize(URI uri) {
            return requestUri.relativize(uri);
        }
    }
}
