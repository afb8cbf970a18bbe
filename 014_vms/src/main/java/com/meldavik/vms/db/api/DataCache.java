package com.meldavik.vms.db.api;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the entities of one class read from the data store, by a key that the {@link Helper}
 * takes from each entity, so repeated look-ups of the same key do not query the database. A key
 * that matched nothing is kept too, as an empty result.
 * <p>
 * The cache registers a {@link DbHook} for the class, so an entity inserted, updated or removed
 * through the data store drops its key at once. The key is also published on a cluster topic
 * named after the cache, so the caches of the same name on the other members drop it as well.
 *
 * @param <K> the key type
 * @param <V> the entity type
 */
public class DataCache<K, V extends EntityBase> {

    private static final Logger LOG = LoggerFactory.getLogger(DataCache.class);

    /**
     * Tells the cache how to key its entities and how to find the entity of a key.
     */
    public interface Helper<K, V> {

        /**
         * The key the given entity is cached under.
         */
        K getKey(V entity);

        /**
         * The operation that finds the entity of the given key.
         */
        Operation<V> getOp(K key);

        /**
         * Turns a key into the text sent to the other members when it is invalidated; deserializeKey
         * must give back an equal key.
         */
        String serializeKey(K key);

        K deserializeKey(String str);
    }

    private final DataStore dataStore;
    private final Cluster cluster;
    private final String topic;
    private final Class<V> clazz;
    private final Helper<K, V> helper;
    private final Cache<K, Optional<V>> cache;
    private final DbHook<V> dbHook;
    private final String listenerId;
    /**
     * Counts invalidations. A database read that an invalidation overtook is returned but not
     * cached, so a change committed during the read is not hidden behind the older value.
     */
    private final AtomicLong generation = new AtomicLong();

    /**
     * @param name names the cache; caches of the same name on all members invalidate together
     * @param maxSize the number of keys kept, the least recently used going first
     */
    public DataCache(DataStore dataStore, Cluster cluster, String name, Class<V> clazz, int maxSize, Helper<K, V> helper) {
        this.dataStore = dataStore;
        this.cluster = cluster;
        this.topic = "DataCache-" + name;
        this.clazz = clazz;
        this.helper = helper;
        this.cache = CacheBuilder.newBuilder().maximumSize(maxSize).build();

        this.dbHook = new DbHook<V>() {
            @Override
            public void postInsert(V entity) {
                invalidateEntity(entity);
            }

            @Override
            public void postUpdate(V original, V modified) {
                // The key may be one of the changed fields, so both the old and the new key go.
                invalidateEntity(original);
                invalidateEntity(modified);
            }

            @Override
            public void postRemove(V entity) {
                invalidateEntity(entity);
            }

            @Override
            public void postDataStoreRestart() {
                // A restored or rebuilt database may differ in every entity.
                invalidateAll();
            }
        };
        dataStore.registerDbHook(clazz, dbHook);

        // Keys this member published were dropped here already, when they were published.
        this.listenerId = cluster.registerMessageListener(topic, String.class, (serializedKey, localPublisher) -> {
            if (!localPublisher) {
                invalidateLocally(helper.deserializeKey(serializedKey));
            }
        });
    }

    /**
     * Returns the entity of the key, from the cache or else from the data store.
     */
    public Optional<V> get(K key) {
        Optional<V> cached = cache.getIfPresent(key);
        if (cached != null) {
            return cached;
        }
        long readGeneration = generation.get();
        Optional<V> value = dataStore.readOne(clazz, helper.getOp(key));
        if (generation.get() == readGeneration) {
            cache.put(key, value);
        }
        return value;
    }

    /**
     * Drops the key here and on the other members, so its next look-up reads the data store.
     */
    public void invalidate(K key) {
        invalidateLocally(key);
        cluster.publishMessage(topic, helper.serializeKey(key));
    }

    /**
     * Drops every key held by this member's cache.
     */
    public void invalidateAll() {
        generation.incrementAndGet();
        cache.invalidateAll();
    }

    /**
     * Stops following the data store and the other members, and empties the cache.
     */
    public void shutdown() {
        dataStore.unregisterDbHook(clazz, dbHook);
        cluster.unregisterMessageListener(topic, listenerId);
        invalidateAll();
    }

    private void invalidateLocally(K key) {
        generation.incrementAndGet();
        cache.invalidate(key);
    }

    private void invalidateEntity(V entity) {
        try {
            invalidate(helper.getKey(entity));
        } catch (RuntimeException e) {
            // An entity whose key cannot be read may be cached under any key, so nothing is kept.
            LOG.warn("Cannot find the key of {} in {}, dropping all entries", entity, topic, e);
            invalidateAll();
        }
    }
}
