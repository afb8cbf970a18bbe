/*
 * Builds paging sessions over a database query and serves their first page. newSession picks a
 * strategy. When the filter does not request paging or cannot sort in the database, every matching
 * row is read, filtered and translated at once and held in a SimplePagingSession. Otherwise a
 * PagingImpl fetches keyset pages lazily through a PagingHelper. Both paths read through the
 * dataStore function inside the resource from transactionSupplier. Sessions with pages left after
 * the first are handed to the PagingHandler so the client can fetch the rest by id.
 */
package com.meldavik.vms.serenity.handler.paging;

import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.serenity.queryfilter.UltraFilter;
import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.expressions.Query;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdvancedPagingSessionFactory<T extends SerenityResource,
        DbType extends EntityBase> {

    private static final Logger LOG = LoggerFactory.getLogger(AdvancedPagingSessionFactory.class);

    /**
     * Appended to the sort order as the final tiebreaker, so every row has a distinct position for
     * keyset paging; build() requires it.
     */
    private DbField<DbType> uniq;
    private BiFunction<UriInfo, DbType, Optional<T>> translator;
    private Function<Query<DbType>, List<DbType>> dataStore;
    /**
     * Defaults to a resource that does nothing; only the DataStore overload of withDataStore
     * replaces it with a read-only block, so a plain query function runs without one.
     */
    private Supplier<Resource> transactionSupplier = () -> Resource.NO_OP;
    private CollectionFinalizer<T> finalizer;
    private PagingHandler sessionManager;

    public SerenityResource getFirstPage(UltraFilter<T, DbType>.Instance filter) {
        return getFirstPage(filter, null);
    }

    /**
     * The first page size comes from filter.getCount(), and the session is registered only when it
     * reports more pages, so a result that fits one page leaves nothing cached in the handler.
     */
    public SerenityResource getFirstPage(UltraFilter<T, DbType>.Instance filter, Object opaque) {
        PagingSession<T> pager = newSession(filter, opaque);
        SerenityResource resource = pager.getNextPage(filter.getCount());
        if (pager.hasNextPage()) {
            sessionManager.addSession(pager);
        }

        return resource;
    }

    public PagingSession<T> newSession(UltraFilter<T, DbType>.Instance filter) {
        return newSession(filter, null);
    }

    /**
     * The whole list is collected before the try block closes the transaction, so the returned
     * session never needs the database again; it gets null limits.
     */
    public PagingSession<T> newSession(UltraFilter<T, DbType>.Instance filter, Object opaque) {
        if (!filter.requestsPaging() || !filter.canSortInDb()) {
            try (Resource tx = transactionSupplier.get()) {
                return new SimplePagingSession<>(
                    filter.process(
                        dataStore.apply(filter.getQuery()).stream(),
                        translator
                    ).collect(Collectors.toList()), finalizer, null, opaque);
            }
        }

        return new PagingImpl(filter, opaque);
    }

    /**
     * Keyset-paging session: each call asks the helper for the query after the last row seen
     * instead of skipping an offset, and hasNextPage turns false once a query returns fewer rows
     * than asked.
     */
    private class PagingImpl extends PagingSession<T> {
        private PagingHelper<DbType> helper;
        private UltraFilter<T, DbType>.Instance filter;
        private boolean hasNextPage = true;

        PagingImpl(UltraFilter<T, DbType>.Instance filter, Object opaque) {
            super(null, opaque);
            this.filter = filter;
            helper = new PagingHelper<>(uniq, filter.getQuery());
        }

        @Override
        protected List<T> getNextPageInternal(int count) {
            // A count of 0 never reaches here, because PagingSession.getNextPage returns an empty
            // page for it directly.
            Preconditions.checkArgument(count > 0);
            List<T> translated = Collections.emptyList();
            try (Resource tx = transactionSupplier.get()) {
                // Repeats while the filter rejects every row of a full page, so an empty list
                // comes back only at the end of the data. Example: count 10, ten rows all filtered
                // out, so the cursor moves to row 10 and another query runs; 4 rows there end the
                // session.
                while (translated.isEmpty() && hasNextPage) {
                    Query<DbType> query = helper.nextPageQuery(count);
                    LOG.trace("Query is {}", query);
                    List<DbType> list = dataStore.apply(query);
                    LOG.debug("Got {} items", list.size());
                    // The cursor advances only after a full page; if a full page ended exactly at
                    // the last row, the next query returns zero rows and the session ends with an
                    // empty page.
                    if (list.size() < count) {
                        hasNextPage = false;
                    } else {
                        helper.setLast(list.get(list.size() - 1));
                    }
                    // A page can hold fewer than count items because the filter drops rows after
                    // they are read.
                    translated = filter.process(list.stream(), translator)
                            .collect(Collectors.toList());
                    if (translated.isEmpty()) {
                        LOG.debug("No items after filter");
                    }
                }
            }
            return translated;
        }

        @Override
        public boolean hasNextPage() {
            return hasNextPage;
        }

        @Override
        protected SerenityResource finalizeCollection(List<T> page,
                CollectionHeader header, Object opaque) {
            return finalizer.finish(page, header, opaque);
        }
    }

    /**
     * build() checks uniq, dataStore, finalizer and translator, then returns the very instance it
     * has been filling, so later with-calls on this builder still change it.
     */
    public static class Builder<SerT extends SerenityResource, DbT extends EntityBase> {
        private AdvancedPagingSessionFactory<SerT, DbT> factory = new AdvancedPagingSessionFactory<>();

        public Builder<SerT, DbT> withDataStore(DataStore dataStore, Class<DbT> clazz) {
            factory.dataStore = (q) -> dataStore.readAll(clazz, q);
            factory.transactionSupplier = dataStore::beginReadOnlyBlock;
            return this;
        }

        public Builder<SerT, DbT> withDataStore(Function<Query<DbT>, List<DbT>> dataStore) {
            factory.dataStore = dataStore;
            return this;
        }

        public Builder<SerT, DbT> withFinalizer(
                BiFunction<List<SerT>, CollectionHeader, SerenityResource> finalizer) {
            factory.finalizer = (tees, header, opaque) -> finalizer.apply(tees, header);
            return this;
        }

        public Builder<SerT, DbT> withFinalizer(CollectionFinalizer<SerT> finalizer) {
            factory.finalizer = finalizer;
            return this;
        }

        public Builder<SerT, DbT> withTranslator(BiFunction<UriInfo, DbT, Optional<SerT>> translator) {
            factory.translator = translator;
            return this;
        }

        public Builder<SerT, DbT> withTranslator(Function<DbT, Optional<SerT>> translator) {
            return withTranslator((u, dbt) -> translator.apply(dbt));
        }

        public Builder<SerT, DbT> withUniqueField(DbField<DbT> uniq) {
            factory.uniq = uniq;
            return this;
        }

        public Builder<SerT, DbT> withSessionManager(PagingHandler sessionManager) {
            factory.sessionManager = sessionManager;
            return this;
        }

        public AdvancedPagingSessionFactory<SerT, DbT> build() {
            LOG.debug("Building paging session factory");
            Preconditions.checkNotNull(factory.uniq);
            Preconditions.checkNotNull(factory.dataStore);
            Preconditions.checkNotNull(factory.finalizer);
            Preconditions.checkNotNull(factory.translator);
            return factory;
        }
    }

    public static <SerT extends SerenityResource, DbT extends EntityBase>
            Builder<SerT, DbT> builder(DbField<DbT> field,
                    Function<DbT, Optional<SerT>> translator) {
        Builder<SerT, DbT> builder = new Builder<>();
        builder.withUniqueField(field)
                .withTranslator(translator);
        return builder;
    }

    public static <SerT extends SerenityResource, DbT extends EntityBase>
            Builder<SerT, DbT> builder(DbField<DbT> field,
                    BiFunction<UriInfo, DbT, Optional<SerT>> translator) {
        Builder<SerT, DbT> builder = new Builder<>();
        builder.withUniqueField(field)
                .withTranslator(translator);
        return builder;
    }
}
