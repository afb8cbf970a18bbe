/*
 * Assigns every item in a shared store to one of the members registered for this distribution,
 * balancing by each item's load, and records each assignment as a LoadMetaData entry in a
 * companion metadata store. Every member listens to that metadata store and forwards additions,
 * ownership moves and removals of its own items to localHandler. The listeners added in
 * onBecomingLeader queue new keys in keysToAssign and flag needsRedist on membership changes.
 * runWithCatch consumes both under a lock on metaStore, first giving pending keys to the
 * least-loaded member, then on a full pass moving items between members.
 */
package com.meldavik.vms.cluster.hazelcast;

import com.google.common.base.Preconditions;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Sets;
import com.meldavik.vms.cluster.api.KVStore;
import com.meldavik.vms.cluster.api.LeaderAware;
import com.meldavik.vms.cluster.api.Listener;
import com.meldavik.vms.cluster.api.LoadItem;
import com.meldavik.vms.cluster.api.MemberPropertyStore;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.Timer;
import com.meldavik.vms.util.collections.MultimapCollector;
import com.meldavik.vms.util.collections.StdDeviationCollector;
import com.meldavik.vms.util.debug.SteppedTimeLogger;
import com.meldavik.vms.util.threading.RunnableWithCatch;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * For every item associated with a cluster node, its load is remembered in the metaStore.
 * Items are assigned to the participating members based on those loads.
 */
public class HzLoadDistributor<T extends LoadItem> implements RunnableWithCatch, LeaderAware, Resource {
    private static final Logger LOG = LoggerFactory.getLogger(HzLoadDistributor.class);
    private KVStore<T> store;
    /**
     * Maps item key to LoadMetaData (owner and load); kept in step with store by the full pass in
     * runWithCatch and by StoreListener.onRemove.
     */
    private HzKVStore<LoadMetaData> metaStore;
    private Resource storeListener;
    private Listener<T> localHandler;
    private String localId;
    /**
     * Set of participating members keyed by member id; this member's own entry is published in the
     * constructor and removed by close.
     */
    private MemberPropertyStore<String> distributionMembers;
    private Resource distributionMemberListener;
    /**
     * Set by membership changes, by the cleanup timer and on becoming leader; getAndSet in
     * runWithCatch consumes it, so each request triggers one full pass.
     */
    private AtomicBoolean needsRedist = new AtomicBoolean(false);
    /**
     * Keys still needing an owner; a concurrent set because listener callbacks add while
     * runWithCatch iterates and removes, and a key queued twice is assigned once.
     */
    private Set<String> keysToAssign = new ConcurrentSkipListSet<>();
    /**
     * Once this five-minute timer has expired, the next runWithCatch forces a full pass and
     * restarts it, so drift between store and metaStore is reconciled even when nothing signalled
     * a change.
     */
    private Timer cleanupTimer = Timer.createStarted(5, TimeUnit.MINUTES);
    private String id;

    /**
     * Registered only while this member is leader: queues new items for assignment and drops the
     * metadata of deleted items.
     */
    private class StoreListener implements Listener<T> {

        @Override
        public void onAdd(String key, Optional<T> value) {
            // A mismatch is only logged; the item is still queued under the map key.
            if(value.isPresent() && ! value.get().getId().equals(key)) {
                LOG.warn("Key does not match id for {} ({})",key,value);
            }
            LOG.debug("Adding new item {} to load distribution {}", key, id);
            keysToAssign.add(key);
        }

        @Override
        public void onRemove(String key, Optional<T> value) throws TimeoutException, InterruptedException {
            // Takes the same lock as runWithCatch so a removal cannot interleave with an
            // assignment pass that is reading or writing metaStore.
            synchronized (metaStore) {
                metaStore.remove(key);
            }
        }
    }

    /**
     * Registered on every member, so a modified item is handed to the localHandler of the member
     * that owns it, whichever member is leader.
     */
    private class OwnedItemListener implements Listener<T> {

        @Override
        public void onModify(String key, Optional<T> newValue) throws Exception {
            if (metaStore.get(key).map(md -> md.getOwnerId().equals(localId)).orElse(false)) {
                localHandler.onModify(key, newValue);
            }
        }
    }

    /**
     * Runs on every member and turns metadata changes into localHandler calls for the items this
     * member owns.
     */
    private class MetaListener implements Listener<LoadMetaData> {

        @Override
        public void onRemove(String key, Optional<LoadMetaData> value) throws InterruptedException, TimeoutException, Exception {
            // A removal with a known previous owner is passed on only by that owner, with the
            // item's current value; with no previous value every member passes the removal on with
            // an empty value.
            if(value.isPresent()) {
                if (value.get().getOwnerId().equals(localId)) {
                    localHandler.onRemove(key, store.get(key));
                }
            } else {
                localHandler.onRemove(key, Optional.empty());
            }
        }

        @Override
        public void onAdd(String key, Optional<LoadMetaData> value) throws Exception {
            // An add without a value is ignored; otherwise only the new owner is notified, with
            // the item read from store by its itemId.
            if(value.isPresent()) {
                if(! value.get().getItemId().equals(key)) {
                    LOG.warn("ItemId does not match key: {}/{}", key, value.get());
                }
                if(value.get().getOwnerId().equals(localId)) {
                    localHandler.onAdd(key, store.get(value.get().getItemId()));
                }
            }
        }

        @Override
        public void onModify(String key, Optional<LoadMetaData> value) throws Exception {
            // A reassignment reaches the new owner as onAdd and every other member as onRemove
            // with an empty value, including members that never held the item.
            if (value.isPresent()) {
                if (value.get().getOwnerId().equals(localId)) {
                    localHandler.onAdd(key, store.get(key));
                } else {
                    localHandler.onRemove(key, Optional.empty());
                }
            }
        }
    }

    /**
     * Leader-only: any member joining or leaving the distribution just flags a full redistribution
     * for the next runWithCatch.
     */
    private class DistributionMemberListener implements Listener<String> {
        @Override
        public void onAdd(String key, Optional<String> value) {
            LOG.info("New member {} participating in distribution of {}", key, id);
            needsRedist.set(true);
        }

        @Override
        public void onRemove(String key, Optional<String> value) {
            LOG.info("Member {} no longer participating in distribution of {}", key, id);
            needsRedist.set(true);
        }
    }

    /**
     * The metadata store name is derived from id with an -LDMeta suffix, so each distributor keeps
     * its own assignments.
     */
    public HzLoadDistributor(String id, HzKVStore<T> store, HazelcastCluster cluster, Listener<T> localHandler) {
        this.id = id;
        this.store = store;
        this.metaStore = cluster.getKVStore(id + "-LDMeta", LoadMetaData.class);
        this.localHandler = localHandler;
        store.attachResource(metaStore);
        store.attachResource(this);
        this.distributionMembers = cluster.getMemberPropertyStore(id + "-LDMembers", String.class);
        this.localId = cluster.getLocalClusterId();
        // The stored value is this member's own id; distribution itself only reads the keys.
        this.distributionMembers.set(localId);
        this.store.attachResource(this.distributionMembers::close);
        this.metaStore.addEntryListener(new MetaListener());
        // OwnedItemListener is registered on every member regardless of leadership, unlike the
        // listeners added in onBecomingLeader.
        this.store.addEntryListener(new OwnedItemListener());
    }

    @Override
    public void runWithCatch() throws Exception {
        if(cleanupTimer.hasExpired()) {
            LOG.debug("Doing cleanup redistribution of {}", id);
            needsRedist.set(true);
            cleanupTimer.reset();
        }
        // Read and cleared atomically, so a flag set after this point waits for the next call
        // instead of being lost.
        boolean fullRedist = needsRedist.getAndSet(false);

        if(fullRedist || !keysToAssign.isEmpty()) {
            try(SteppedTimeLogger log = new SteppedTimeLogger(LOG, 250, "Redistribution on %s", id)) {
                // Held for the whole pass so StoreListener.onRemove cannot delete metadata midway.
                synchronized (metaStore) {
                    if (fullRedist) {
                        Set<String> storeKeys = store.getKeySet();
                        Set<String> metaStoreKeys = metaStore.getKeySet();
                        // A full pass reconciles the two stores: items without metadata are queued
                        // and metadata for items no longer in store is deleted.
                        Sets.difference(storeKeys, metaStoreKeys).forEach(keysToAssign::add);
                        Sets.difference(metaStoreKeys, storeKeys).forEach(metaStore::remove);
                    }
                    Map<String, LoadMetaData> loadMd = metaStore.getEntries().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                    Map<String, Integer> memberLoads = new HashMap<>();
                    // Every participating member starts at load 0, so a member with no items is
                    // still a target.
                    distributionMembers.getEntries().forEach(entry -> {
                        Integer integer = memberLoads.put(entry.getKey(), 0);
                    });

                    // Sums each member's item loads; metadata naming an owner that no longer
                    // participates counts as orphaned, e.g. items owned by a departed member C are
                    // requeued while the loads of A and B are totalled.
                    loadMd.values().forEach(lmd -> {
                        if (memberLoads.containsKey(lmd.getOwnerId())) {
                            memberLoads.merge(lmd.getOwnerId(), lmd.getLoad(), (one, two) -> one + two);
                        } else {
                            LOG.trace("Item {} orphaned by {} on {}", lmd.getItemId(), lmd.getOwnerId(), id);
                            keysToAssign.add(lmd.getItemId());
                        }
                    });

                    // Min-heap on total load, so poll returns the least-loaded member.
                    PriorityQueue<Map.Entry<String, Integer>> q = new PriorityQueue<>((one, two) -> one.getValue().compareTo(two.getValue()));
                    q.addAll(memberLoads.entrySet());

                    // q now has important info as to how much work each process is doing
                    for (Iterator<String> iterator = keysToAssign.iterator(); iterator.hasNext(); ) {
                        String key = iterator.next();
                        // Removed before the lookup so a key that has left store is dropped rather
                        // than retried.
                        iterator.remove();
                        Optional<T> valueOpt = store.get(key);
                        if (!valueOpt.isPresent()) {
                            //this key has been removed from the store, so ignore it
                            continue;
                        }
                        // Greedy assignment: e.g. with A=3 and B=0, an item of load 4 goes to B
                        // (B=4), then an item of load 2 goes to A (A=5), because each member is
                        // re-added with its new load.
                        Map.Entry<String, Integer> member = q.poll();
                        Integer load = valueOpt.get().getLoad();
                        LoadMetaData md = LoadMetaData.builder().itemId(key).ownerId(member.getKey()).load(load).build();
                        LOG.trace("Assigning item {} in need of assignment to {} for {}", key, member.getKey(), id);
                        metaStore.put(key, md);
                        // Also recorded in loadMd so the rebalance below sees these new
                        // assignments.
                        loadMd.put(key, md);
                        // A fresh Pair entry is added so the heap orders the member by its updated
                        // load.
                        q.add(Pair.of(member.getKey(), member.getValue() + load));
                    }

                    // If full redist, then recalculate in order to make sure that true redistribution occurs
                    if (fullRedist && loadMd.size() > 1 && q.size() > 1) {
                            // Only on a full pass with at least two items and two members,
                            // matching doRedistribute's precondition; each move is written
                            // straight to metaStore.
                            doRedistribute(loadMd, q, metaStore::put);
                    }
                }
            }
        }
    }

    /**
     * Moves items from heavily loaded members to lightly loaded ones; every reassignment
     * is passed to output.accept().
     *
     * @param loadMd loadMetaData for the items we are redistributing
     * @param q A queue of the members ordered by ascending load
     * @param output A consumer to do something with a LoadMetaData that was modified
     */
    void doRedistribute(Map<String, LoadMetaData> loadMd, PriorityQueue<Map.Entry<String, Integer>> q, BiConsumer<String,LoadMetaData> output) {
        Preconditions.checkState(q.size() > 1, "Cannot redistribute with only one node!");

        // Groups items by current owner; items to move are taken from the end of each owner's
        // list.
        ListMultimap<String, LoadMetaData> mm = loadMd.values().stream().collect(MultimapCollector.create(LoadMetaData::getOwnerId, Function.identity()));

        // With two members the deviation test below is replaced by a direct pairwise balance.
        if(q.size() == 2) {
            //binary distribution
            doBinaryRedistribute(q, mm, output);
            return;
        }

        // Mean load per member, fixed for the whole loop since moves shift load without changing
        // the total.
        final double average = q.stream().mapToInt(entry -> entry.getValue()).average().getAsDouble();

        // Max-heap over the same entries, so the heaviest member is available as cheaply as the
        // lightest.
        PriorityQueue<Map.Entry<String,Integer>> rq = new PriorityQueue<>((one,two) -> two.getValue().compareTo(one.getValue()));
        rq.addAll(q);

        do {
            // Recomputed every round from the current loads around the fixed average.
            double deviation = q.stream().map(Map.Entry::getValue).collect(new StdDeviationCollector(average));

            Map.Entry<String, Integer> least = q.poll();
            Map.Entry<String, Integer> greatest = rq.poll();

            Preconditions.checkState(! least.equals(greatest), "Somehow least and greatest are the same", least);

            // A move is made while the lightest member is more than one deviation below the
            // average or the heaviest is more than one above; e.g. loads 2, 5, 11 average 6, and
            // with a deviation of 3 the member at 2 is below 3, so a move happens.
            boolean makeAMove = (least.getValue() < average - deviation);
            makeAMove |= (greatest.getValue() > average + deviation);

            if (makeAMove) {
                List<LoadMetaData> list = mm.get(greatest.getKey());

                LoadMetaData md;
                do {
                    if(list.isEmpty()) {
                        LOG.trace("Distribution of {} halting, no items on {} with load less than {}",
                                id, greatest.getKey(), deviation);
                        return;
                    }
                    // Items heavier than the deviation are dropped from the list while searching,
                    // so this call never considers them again; an empty list ends the whole
                    // redistribution.
                    md = list.remove(list.size() - 1); //remove from the end
                } while (md.getLoad() > deviation);

                LOG.trace("Assigning {} to {} for {}", md.getItemId(), least.getKey(), id);
                output.accept(md.getItemId(), LoadMetaData.builder(md).ownerId(least.getKey()).build());
                // Each changed member is replaced by a new Pair in both heaps, removing the stale
                // entry from the heap it was not polled from, so both heaps hold the same current
                // loads.
                rq.remove(least);
                least = Pair.of(least.getKey(), least.getValue() + md.getLoad());
                q.add(least);
                rq.add(least);

                q.remove(greatest);
                greatest = Pair.of(greatest.getKey(), greatest.getValue() - md.getLoad());
                q.add(greatest);
                rq.add(greatest); //modifying loads will modify priority
            } else {
                LOG.trace("Distribution of {} is not necessary [{} , {}] stddev({})", id, least, greatest, deviation);
                return;
            }
        }while (true);
    }

    /**
     * Distribution when running on 2 nodes
     */
    private void doBinaryRedistribute(PriorityQueue<Map.Entry<String, Integer>> q, ListMultimap<String, LoadMetaData> mm, BiConsumer<String, LoadMetaData> output) {
        // Polled in ascending order, so least is the lighter member. Items leave the end of the
        // heavier member's list until one more would make the lighter side heavier; e.g. 4 vs 10:
        // moving load 2 gives 6 vs 8 and is assigned, then load 3 would give 9 vs 5, so it is not
        // assigned and the loop ends.
        Map.Entry<String, Integer> least = q.poll();
        Map.Entry<String, Integer> greatest = q.poll();
        int leastLoad = least.getValue();
        int greatestLoad = greatest.getValue();
        List<LoadMetaData> upForGrabs = mm.get(greatest.getKey());
        String leastId = least.getKey();
        while(upForGrabs.size() > 0) {
            LoadMetaData md = upForGrabs.remove(upForGrabs.size() - 1);
            leastLoad += md.getLoad();
            greatestLoad -= md.getLoad();
            if(leastLoad > greatestLoad) {
                LOG.trace("Distribution of {} is not necessary [{} , {}]", id, leastLoad, greatestLoad);
                return;
            } else {
                LOG.trace("Assigning {} to {} for {}", md.getItemId(), leastId, id);
                output.accept(md.getItemId(), LoadMetaData.builder(md).ownerId(leastId).build());
            }
        }
    }

    @Override
    public void onBecomingLeader() {
        LOG.info("This node is now leader for {}", id);
        // The leader-only listeners are kept as resources so onLosingLeader can close them;
        // needsRedist makes the first run a full reconciliation.
        this.storeListener = this.store.addEntryListener(new StoreListener());
        this.distributionMemberListener = this.distributionMembers.addEntryListener(new DistributionMemberListener());
        this.needsRedist.set(true);
    }

    @Override
    public void onLosingLeader() {
        LOG.info("This node is no longer leader for {}", id);
        // Relies on onBecomingLeader having set both listener fields first.
        storeListener.close();
        distributionMemberListener.close();
    }

    @Override
    public void close() {
        // Removes this member's participant entry and closes that store.
        distributionMembers.close();
    }
}
