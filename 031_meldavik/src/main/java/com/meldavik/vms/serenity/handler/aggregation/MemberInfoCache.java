/*
 * Caches each system's MemberInfo, keyed by the system's ID, and drops an entry when that system's
 * name changes. start() must run before getMemberBySystemId(), because it builds the DataCache and
 * registers the SystemInfo update hook. stop() unregisters that hook again. The nested helper
 * tells the cache how to derive a key from a MemberInfo, how to query the store for a key on a
 * miss, and how to turn keys to and from strings.
 */
package com.meldavik.vms.serenity.handler.aggregation;

import com.google.inject.Inject;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.db.api.DataCache;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.vxs.db.types.MemberInfo;
import com.meldavik.vms.vxs.db.types.SystemInfo;

import java.util.Optional;

@Component
public class MemberInfoCache {

    private Cluster cluster;
    private DataStore datastore;
    private DbHook<SystemInfo> systemDbHook;
    /**
     * Null until start() assigns it, so lookups made before activation have no cache to use.
     */
    private DataCache<String, MemberInfo> memberCache;

    @Inject
    public MemberInfoCache(Cluster cluster, DataStore dataStore) {
        this.cluster = cluster;
        this.datastore = dataStore;
    }

    public Optional<MemberInfo> getMemberBySystemId(String systemId) {
        // The key is a system ID, matching the key MemberBySystemIdHelper.getKey derives from each
        // MemberInfo.
        return memberCache.get(systemId);
    }

    @Activate
    public void start() {
        memberCache = new DataCache<>(datastore, cluster, "MemberInfoCache",
                MemberInfo.class, 10, new MemberBySystemIdHelper());

        // When a system's name changes, drop the cached MemberInfo for that system
        systemDbHook = new DbHook<SystemInfo>() {
            @Override
            public void postUpdate(SystemInfo original, SystemInfo modified) {
                if (modified.hasModifiedFields(SystemInfo.Field.NAME)) {
                    // original.getId() is the system's ID, which is the same value the helper uses
                    // as the cache key, so this evicts exactly that system's member.
                    memberCache.invalidate(original.getId());
                }
            }
        };
        datastore.registerDbHook(SystemInfo.class, systemDbHook);
    }

    @Deactivate
    public void stop() {
        datastore.unregisterDbHook(SystemInfo.class, systemDbHook);
    }

    /**
     * Keys are system IDs, so a MemberInfo is found through the ID of the system it references.
     */
    static class MemberBySystemIdHelper implements DataCache.Helper<String, MemberInfo> {
        @Override
        public String getKey(MemberInfo entity) {
            return entity.getSystem().getId();
        }

        @Override
        public Operation<MemberInfo> getOp(String key) {
            // Joins MemberInfo's SYSTEM field to the SystemInfo whose ID equals the key; the raw
            // cast adapts the join result to Operation<MemberInfo>.
            return (Operation) MemberInfo.Field.SYSTEM.join(SystemInfo.Field.ID.isEqualTo(key));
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
