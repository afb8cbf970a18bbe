package com.meldavik.vms.serenity.handler.events;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This cache will return from the data store immediately, with no batching. It also will
 * invalidate entries for a configurable set of situations.
 *
 * @param <T> The type of object to retrieve from the store
 */
public class DataCache<T extends EntityBase> {
    private static final Logger LOG = LoggerFactory.getLogger(DataCache.class);
    private DataStore dataStore;
    /**
     * Entries expire one minute after their last read or write, and at most 1000 keys are held. A
     * miss is cached too, as an empty Optional, so an absent entity stays absent until invalidated
     * or expired.
     */
    private Cache<Operation<T>, Optional<T>> cache = CacheBuilder.newBuilder()
            .expireAfterAccess(1, TimeUnit.MINUTES).maximumSize(1000).build();
    private Class<T> clazz;
    //Given a situation information structure, produce a key identifying this object
    private Function<Map<EventPropertyKey, Object>, Operation<T>> identifier;
    private Set<InternalSituationTypeEnum> situationsThatInvalidate;

    public DataCache(DataStore dataStore, Class<T> clazz,
                     Function<Map<EventPropertyKey, Object>, Operation<T>> identifier,
                     InternalSituationTypeEnum... situationsThatInvalidate) {
        this.dataStore = dataStore;
        this.clazz = clazz;
        this.identifier = identifier;
        // EnumSet.copyOf throws on an empty collection, hence the fallback. With no situations
        // given, invalidate never removes anything.
        this.situationsThatInvalidate = situationsThatInvalidate.length == 0 ? Collections.emptySet() :
                EnumSet.copyOf(Arrays.asList(situationsThatInvalidate));
        LOG.debug("Building a new cache");
    }

    /**
     * Whenever any of the modifying situations occur, invalidate the cache for that entry
     */
    public void invalidate(InternalSituationTypeEnum situationType, Map<EventPropertyKey, Object> props) {
        if (situationsThatInvalidate.contains(situationType)) {
            // The identifier must build an Operation equal to the one callers pass to get for the
            // same entity, or the stale entry stays.
            cache.invalidate(identifier.apply(props));
        }
    }

    /**
     * Invalidate all entries from the whole cache
     */
    public void invalidateAll() {
        cache.invalidateAll();
    }

    /**
     * Attempt to get a result from the cache, but failing that, query the data store.
     *
     * @return the result of a cache or dataStore lookup
     */
    public Optional<T> get(Operation<T> op) {
        Optional<T> t = cache.getIfPresent(op);
        // null means the key is not cached. An empty Optional is a cached miss and is returned
        // without querying the store.
        if (t == null) {
            t = dataStore.readOne(clazz, op);
            cache.put(op, t);
        }
        return t;
    }
}
