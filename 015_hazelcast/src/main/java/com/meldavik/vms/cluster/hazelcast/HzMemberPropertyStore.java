/*
 * Keeps one value per cluster member in a shared map keyed by member id, with this member's own
 * value cached in item so it can be written back if the map loses it. The write-back runs after a
 * partition loss, after a member leaves or joins, and on a one-minute schedule, while a leader
 * task each minute deletes keys that are not current cluster members. Reads and entry listeners go
 * straight to the underlying store.
 */
package com.meldavik.vms.cluster.hazelcast;

import com.google.common.collect.Sets;
import com.hazelcast.map.MapPartitionLostEvent;
import com.hazelcast.map.listener.MapPartitionLostListener;
import com.meldavik.vms.cluster.api.Listener;
import com.meldavik.vms.cluster.api.MemberPropertyStore;
import com.meldavik.vms.util.Resource;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HzMemberPropertyStore<T> implements MemberPropertyStore<T> {
    private static final Logger LOG = LoggerFactory.getLogger(HzMemberPropertyStore.class);
    HzKVStore<T> store;
    String localId;
    /**
     * Null until set is first called, so the write-back checks insert nothing before then.
     */
    AtomicReference<T> item = new AtomicReference<>(null);
    private String id;

    class ParitionListener implements MapPartitionLostListener {

        @Override
        public void partitionLost(MapPartitionLostEvent event) {
            doubleCheckThatItemIsInMap("Partition loss");
        }
    }

    class InnerMemberListener implements Listener<String> {
        @Override
        public void onRemove(String key, Optional<String> value) throws Exception {
            // The departed member cannot remove its own key, so each remaining member removes it
            // on its behalf.
            LOG.warn("Cluster member {} offline: removing its property from store {}", key, id);
            store.remove(key);
            doubleCheckThatItemIsInMap("Member removed");
        }

        @Override
        public void onAdd(String key, Optional<String> nothing) {
            // A newly seen member may come from a merged cluster whose map lacks this member's
            // entry.
            doubleCheckThatItemIsInMap("Cluster merge");
        }
    }

    public HzMemberPropertyStore(String id, String localId, HazelcastCluster cluster, Class<T> clazz) {
        this.id = id;
        this.store = cluster.getKVStore(id, clazz);
        this.localId = localId;
        Resource membershipListener = cluster.addClusterMembershipListener(new InnerMemberListener());
        store.attachResource(membershipListener);
        this.store.getMap().addPartitionLostListener(new ParitionListener());
        Resource cleaner = cluster.scheduleLeaderTask(id + " PropertyStore Maintenance", () -> {
            Set<String> keySet = store.getKeySet();
            Set<String> clusterMembers = cluster.getClusterMembers();
            LOG.debug("Keys {} vs cluster {}", keySet, clusterMembers);
            // Any key that is not a current member id is stale; an error is logged only when a
            // value was actually removed.
            Sets.difference(keySet, clusterMembers).forEach(stale -> store.remove(stale).ifPresent( (remove) -> LOG.error("Stale member key present: {} {}", stale, remove)));
        }, 1, TimeUnit.MINUTES);
        store.attachResource(cleaner);
        Resource checker = cluster.schedule(() -> doubleCheckThatItemIsInMap("Periodic check"), 1, TimeUnit.MINUTES);
        store.attachResource(checker);
    }

    private void doubleCheckThatItemIsInMap(String reason) {
        T value = this.item.get();
        // putIfAbsent returns empty only when the key was missing, so the warning marks an actual
        // re-insert.
        if(value != null && ! store.putIfAbsent(this.localId , this.item.get()).isPresent()) {
            LOG.warn("{}: Lost item from {}, adding it back", reason, id);
        }
    }

    @Override
    public void set(T item) {
        // Cached first so the later checks have a value to restore.
        this.item.set(item);
        store.put(this.localId, item);
    }

    @Override
    public Stream<Map.Entry<String, T>> getEntries() {
        return store.getEntries();
    }

    public Stream<T> getValues() {
        return store.getValues();
    }

    public Set<String> getKeySet() {
        return store.getKeySet();
    }

    @Override
    public void close() {
        // Removes this member's key before closing, so others stop seeing it without waiting for
        // the leader cleanup.
        this.store.remove(localId);
        this.store.close();
    }

    @Override
    public Resource addEntryListener(Listener<T> listener) {
        return store.addEntryListener(listener);
    }

    public Optional<T> get(String id) {
        return store.get(id);
    }
}
