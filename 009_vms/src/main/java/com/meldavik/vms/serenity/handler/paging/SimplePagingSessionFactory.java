/*
 * Creates SimplePagingSessions for lists the caller has already built and returns their first
 * page. A session is registered with the PagingHandler only when items remain, so the client can
 * follow the next link. The builder collects the finalizer and handler and refuses to build
 * without either.
 */
package com.meldavik.vms.serenity.handler.paging;

import com.google.common.base.Preconditions;
import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.CollectionLimits;
import com.meldavik.vms.serenity.types.SerenityResource;

import java.util.List;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimplePagingSessionFactory<T extends SerenityResource> {

    private static final Logger LOG = LoggerFactory.getLogger(SimplePagingSessionFactory.class);

    private PagingHandler sessionManager;

    private CollectionFinalizer<T> finalizer;

    public SimplePagingSessionFactory(
            PagingHandler sessionManager,
            CollectionFinalizer<T> finalizer) {
        this.sessionManager = sessionManager;
        this.finalizer = finalizer;
    }

    public SerenityResource getFirstPage(int count, List<T> tees) {
        return getFirstPage(count, tees, null);
    }

    public SerenityResource getFirstPage(int count, List<T> tees, Object opaque) {
        return getFirstPage(count, tees, null, opaque);
    }

    /**
     * Shorter overloads pass null for limits and opaque. A session whose first page already covers
     * the whole list is not stored, since its response carries no next link to follow.
     */
    public SerenityResource getFirstPage(int count, List<T> tees, CollectionLimits limits, Object opaque) {

        SimplePagingSession<T> pager = new SimplePagingSession<>(tees, finalizer, limits, opaque);
        SerenityResource page = pager.getNextPage(count);
        if (pager.hasNextPage()) {
            sessionManager.addSession(pager);
        }
        return page;
    }

    /**
     * Wraps a finalizer that has no use for the opaque value into a CollectionFinalizer.
     */
    public static <R extends SerenityResource> Builder<R> builder(BiFunction<List<R>, CollectionHeader, SerenityResource> finalizer) {
        return builder((tees, header, opaque) -> finalizer.apply(tees, header));
    }

    public static <R extends SerenityResource> Builder<R> builder(CollectionFinalizer<R> finalizer) {
        return new Builder<R>().withFinalizer(finalizer);
    }

    public static class Builder<R extends SerenityResource> {
        private PagingHandler sessionManager;
        private CollectionFinalizer<R> finalizer;

        /**
         * Both parts are checked here rather than in the setters, so the builder can be filled in
         * any order.
         */
        public SimplePagingSessionFactory<R> build() {
            Preconditions.checkNotNull(finalizer);
            Preconditions.checkNotNull(sessionManager);
            LOG.debug("Building new simple paging session factory");

            return new SimplePagingSessionFactory<>(sessionManager, finalizer);
        }

        public Builder<R> withFinalizer(CollectionFinalizer<R> finalizer) {
            this.finalizer = finalizer;
            return this;
        }


        public Builder<R> withSessionManager(PagingHandler sessionManager) {
            this.sessionManager = sessionManager;
            return this;
        }
    }
}
