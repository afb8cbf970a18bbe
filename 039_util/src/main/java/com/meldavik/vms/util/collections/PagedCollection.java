/*
 * Hands out consecutive slices of a list through the PagingCollection interface, with iter holding
 * the next start index. Callers check hasNextPage and then ask for a page of a chosen size.
 */
package com.meldavik.vms.util.collections;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PagedCollection<T> implements PagingCollection<T>  {
    private static final Logger LOG = LoggerFactory.getLogger(PagedCollection.class);
    private List<T> backingList;
    private int iter = 0;

    private PagedCollection(List<T> collection) {
        this.backingList = collection;
    }

    @Override
    public List<T> getNextPage(int size) {
        if (hasNextPage()) {
            LOG.debug("Getting next page {} at {}", size, iter);
            try {
                // The end index is capped at the list size, so 5 elements read with size 2 give
                // [0,2), [2,4) and [4,5), after which hasNextPage is false. Pages are subList
                // views of the backing list, and the finally block advances iter only after the
                // slice is taken.
                return backingList.subList(iter, Math.min(iter + size, backingList.size()));
            } finally {
                iter += size;
            }
        }
        return ImmutableList.of();
    }

    @Override
    public boolean hasNextPage() {
        LOG.trace("Has page? {} vs {}", iter, backingList.size());
        return iter < backingList.size();
    }

    @Override
    public void close() {}

    public static <T> PagedCollection<T> wrap(List<T> list) {
        return new PagedCollection<>(list);
    }

    public static <T> PagedCollection<T> empty() {
        return new PagedCollection<T>(ImmutableList.of());
    }

}
