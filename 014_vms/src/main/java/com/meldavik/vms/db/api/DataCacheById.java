package com.meldavik.vms.db.api;

import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Optional;

/**
 * A {@link DataCache} of entities keyed by the text of one unique field, usually their id.
 *
 * @param <V> the entity type
 */
public class DataCacheById<V extends EntityBase> extends DataCache<String, V> {

    /**
     * @param idField the unique field the entities are looked up by
     * @param maxSize the number of entities kept
     */
    public DataCacheById(DataStore dataStore, Cluster cluster, String name, Class<V> clazz, DbField<V> idField, int maxSize) {
        super(dataStore, cluster, name, clazz, maxSize, new IdHelper<>(idField));
    }

    private static class IdHelper<V> implements DataCache.Helper<String, V> {
        private final DbField<V> idField;

        IdHelper(DbField<V> idField) {
            this.idField = idField;
        }

        @Override
        public String getKey(V entity) {
            Object id = idField.access(entity);
            // An optional field's accessor gives an Optional; the key is the value inside it.
            if (id instanceof Optional) {
                id = ((Optional<?>) id).orElse(null);
            }
            return String.valueOf(id);
        }

        @Override
        public Operation<V> getOp(String key) {
            return idField.isEqualTo(key);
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
