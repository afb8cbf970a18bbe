/*
 * Extends a store listener with two hooks, preload and preclean, that each receive the whole
 * KVStore.
 */
package com.meldavik.vms.failover;

import com.meldavik.vms.cluster.api.KVStore;
import com.meldavik.vms.cluster.api.Listener;

public interface ListenerWithPrehandling<T> extends Listener<T> {
    void preload(KVStore<T> store);

    void preclean(KVStore<T> store);
}
