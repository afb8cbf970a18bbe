package com.meldavik.vms.db.api;

import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;

import java.util.Optional;

/**
 * A {@link DataCache} of the one entity of a class that matches a filter, such as a configuration
 * table's single row. Any insert, update or removal of an entity of the class drops it.
 *
 * @param <V> the entity type
 */
public class SingletonDataCache<V extends EntityBase> extends DataCache<String, V> {

    private static final String KEY = "singleton";

    /**
     * Caches the first entity of the class.
     */
    public SingletonDataCache(DataStore dataStore, Cluster cluster, String name, Class<V> clazz) {
        this(dataStore, cluster, name, clazz, Query.all());
    }

    /**
     * Caches the first entity of the class that matches the filter.
     */
    public SingletonDataCache(DataStore dataStore, Cluster cluster, String name, Class<V> clazz, Operation<V> filter) {
        super(dataStore, cluster, name, clazz, 1, new SingletonHelper<>(filter));
    }

    /**
     * Returns the entity, from the cache or else from the data store.
     */
    public Optional<V> get() {
        return get(KEY);
    }

    private static class SingletonHelper<V> implements DataCache.Helper<String, V> {
        private final Operation<V> filter;

        SingletonHelper(Operation<V> filter) {
            this.filter = filter;
        }

        /**
         * Every entity of the class maps to the one key, since a change to any of them may change
         * which entity matches the filter.
         */
        @Override
        public String getKey(V entity) {
            return KEY;
        }

        @Override
        public Operation<V> getOp(String key) {
            return filter;
        }

        @Override
        public String serializeKey(String key) {
            return key;
        }

        @Override
        public String deserializeKey(String str) {
            return str;
        }
    }
}
