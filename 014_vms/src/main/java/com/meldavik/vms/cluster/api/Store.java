package com.meldavik.vms.cluster.api;

import com.meldavik.vms.util.Resource;

import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * What every cluster store offers for reading: its entries keyed by string, and listeners told of
 * each added, modified or removed entry.
 */
public interface Store<T> {

    public Stream<Map.Entry<String, T>> getEntries();

    /**
     * The values of all entries, in no particular order.
     */
    default Stream<T> getValues() {
        return getEntries().map(Map.Entry::getValue);
    }

    public Set<String> getKeySet();

    /**
     * Closing the returned Resource removes the listener again.
     */
    public Resource addEntryListener(Listener<T> listener);
}
