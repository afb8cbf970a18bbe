package com.meldavik.vms.cluster.hazelcast;

import com.meldavik.vms.cluster.api.Listener;
import com.meldavik.vms.cluster.api.MemberPropertyStoreClient;
import com.meldavik.vms.util.Resource;

import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * A cluster client's view of a {@link HzMemberPropertyStore}: the same map, keyed by member id,
 * read and listened to but never written.
 */
public class HzMemberPropertyStoreClient<T> implements MemberPropertyStoreClient<T> {
    private final HzKVStore<T> store;

    public HzMemberPropertyStoreClient(String id, HazelcastClusterClient client, Class<T> clazz) {
        this.store = client.getKVStore(id, clazz);
    }

    @Override
    public Stream<Map.Entry<String, T>> getEntries() {
        return store.getEntries();
    }

    @Override
    public Stream<T> getValues() {
        return store.getValues();
    }

    @Override
    public Set<String> getKeySet() {
        return store.getKeySet();
    }

    @Override
    public Resource addEntryListener(Listener<T> listener) {
        return store.addEntryListener(listener);
    }
}
