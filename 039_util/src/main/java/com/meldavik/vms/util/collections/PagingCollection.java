package com.meldavik.vms.util.collections;

import com.meldavik.vms.util.Resource;

import java.util.ArrayList;
import java.util.List;

/**
 * A result read page by page (clips of a recording, search results), holding what it reads from
 * until it is closed.
 */
public interface PagingCollection<T> extends Resource {

    /**
     * The next page of at most size elements; an empty list once there are no more.
     */
    List<T> getNextPage(int size);

    boolean hasNextPage();

    /**
     * Every remaining element, read page by page.
     */
    default List<T> getAll() {
        List<T> all = new ArrayList<>();
        while (hasNextPage()) {
            List<T> page = getNextPage(1000);
            if (page.isEmpty()) {
                break;
            }
            all.addAll(page);
        }
        return all;
    }
}
