/*
 * Base for paging sessions. Each session has a random UUID id that its next-page link uses.
 * getNextPage is synchronized, so concurrent requests on one session take pages one at a time.
 * Subclasses supply the items, say whether more remain and wrap the page into a resource.
 */
package com.meldavik.vms.serenity.handler.paging;

import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.CollectionLimits;
import com.meldavik.vms.serenity.types.SerenityResource;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PagingSession<T extends SerenityResource> {

    private static final Logger LOG = LoggerFactory.getLogger(PagingSession.class);

    private String id;
    private Object opaque;
    private CollectionLimits limits;

    public PagingSession(CollectionLimits limits, Object opaque) {
        this.limits = limits;
        this.opaque = opaque;
        id = UUID.randomUUID().toString();
    }

    /**
     *
     * @param count desired number of items, is not guaranteed
     */
    public synchronized SerenityResource getNextPage(int count) {
        // A count of 0 skips the subclass entirely and yields an empty page.
        List<T> nextPageInternal = count == 0 ? Collections.emptyList() : getNextPageInternal(count);
        // The header is built after fetching, so its next link reflects whether this page was the
        // last.
        CollectionHeader.Builder header = collectionHeaderBuilder();
        return finalizeCollection(nextPageInternal, header.build(), opaque);
    }

    protected abstract List<T> getNextPageInternal(int count);

    public abstract boolean hasNextPage();


    protected abstract SerenityResource finalizeCollection(List<T> page, CollectionHeader header, Object opaque);

    public CollectionHeader.Builder collectionHeaderBuilder() {
        CollectionHeader.Builder builder = CollectionHeader.builder();
        // The link targets PagingHandler's endpoint for this session's id.
        if (hasNextPage()) {
            LOG.debug("Reached end of collection");
            builder.addLinks(SerenityRelationEnum.NEXT, PagingHandler.pagingUri(id));
        }

        builder.collectionLimits(limits);
        return builder;
    }

    public String getId() {
        return id;
    }

    public void close() {
        // nothing to release by default
    }
}
