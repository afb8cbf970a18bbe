/*
 * Pages through a list already held in memory by wrapping it in a PagedCollection and handing out
 * successive slices. Its size is taken once at construction. That size is added as totalItems to
 * every page's header before the finalizer builds the resource.
 */
package com.meldavik.vms.serenity.handler.paging;

import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.CollectionLimits;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.util.collections.PagedCollection;

import java.util.List;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimplePagingSession<T extends SerenityResource> extends PagingSession<T> {

    private static final Logger LOG = LoggerFactory.getLogger(SimplePagingSession.class);

    private PagedCollection<T> theWholeEnchillada;
    private CollectionFinalizer<T> finalizerFn;
    private int totalItems;

    public SimplePagingSession(List<T> theWholeEnchillada,
            CollectionFinalizer<T> finalizerFn,
            CollectionLimits limits, Object opaque) {
        super(limits, opaque);
        LOG.debug("Creating new pseudo-paging session");
        this.finalizerFn = finalizerFn;
        this.theWholeEnchillada = PagedCollection.wrap(theWholeEnchillada);
        totalItems = theWholeEnchillada.size();
    }

    public SimplePagingSession(List<T> theWholeEnchillada, BiFunction<List<T>, CollectionHeader, SerenityResource> finalizerFn) {
        // Adapts a two-argument finalizer, ignoring opaque, and sets neither limits nor an opaque
        // value.
        this(theWholeEnchillada, (tees, header, opaque) -> finalizerFn.apply(tees, header), null, null);
    }

    @Override
    protected List<T> getNextPageInternal(int count) {
        return theWholeEnchillada.getNextPage(count);
    }

    @Override
    public boolean hasNextPage() {
        return theWholeEnchillada.hasNextPage();
    }

    @Override
    protected SerenityResource finalizeCollection(List<T> page, CollectionHeader header, Object opaque) {
        // The header from PagingSession is copied so its next link and limits stay while
        // totalItems is added.
        return finalizerFn.finish(page,
                CollectionHeader.builder(header).totalItems(totalItems).build(),
                opaque);
    }
}
