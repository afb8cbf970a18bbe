/*
 * Keeps two in-memory views of MemberInfo: a keyed DataCache that finds a member by the id of its
 * system, and an immutable list of all members. start must run before either getter is used,
 * because it builds the cache, registers both database hooks and loads the first list; until then
 * memberCache and members are null. A change to a SystemInfo name evicts the cached entry for that
 * system id, while any member insert, update, removal or data store restart rebuilds the whole
 * list. stop unregisters both hooks.
 */
package com.meldavik.vms.server.common.caches;

import com.google.common.collect.ImmutableList;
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

/**
 * Maintains a member cache by system id
 */
@Component
public class MemberInfoCache {

    private Cluster cluster;
    private DataStore datastore;

    private DbHook<SystemInfo> systemDbHook;
    private DataCache<String, MemberInfo> memberCache;
    private DbHook<MemberInfo> memberDbHook;

    /**
     * Replaced as a whole on each reload instead of being edited in place, so a list already
     * returned by getMembers stays a consistent snapshot.
     */
    private ImmutableList<MemberInfo> members;

    @Inject
    public MemberInfoCache(Cluster cluster, DataStore dataStore) {
        this.cluster = cluster;
        this.datastore = dataStore;
    }

    public Optional<MemberInfo> getMemberBySystemId(String systemId) {
        return memberCache.get(systemId);
    }

    public ImmutableList<MemberInfo> getMembers() {
        return members;
    }

    @Activate
    public void start() {
        // Keyed by system id through MemberBySystemIdHelper, so a look-up for an id that is not
        // cached is answered with the join query from getOp.
        memberCache = new DataCache<String, MemberInfo>(
                datastore, cluster, "MemberInfoCache", MemberInfo.class, 10, new MemberBySystemIdHelper());

        systemDbHook = new DbHook<SystemInfo>() {
            @Override
            public void postUpdate(SystemInfo original, SystemInfo modified) {
                // Only a NAME change evicts, and it evicts under the system's own id, which is the
                // same key getKey produces for its members.
                if (modified.hasModifiedFields(SystemInfo.Field.NAME)) {
                    memberCache.invalidate(original.getId());
                }
            }
        };
        datastore.registerDbHook(SystemInfo.class, systemDbHook);

        memberDbHook = new DbHook<MemberInfo>() {
            @Override
            public void postInsert(MemberInfo entity) {
                reloadMembers();
            }

            @Override
            public void postUpdate(MemberInfo original, MemberInfo modified) {
                reloadMembers();
            }

            @Override
            public void postRemove(MemberInfo entity) {
                reloadMembers();
            }

            public void postDataStoreRestart() {
                reloadMembers();
            }

        };
        datastore.registerDbHook(MemberInfo.class, memberDbHook);
        // The first load runs after the hook is registered, so a member change made during start
        // is either in this read or triggers a later reload.
        reloadMembers();
    }

    protected void reloadMembers() {
        members = ImmutableList.copyOf(datastore.readAll(MemberInfo.class));
    }

    @Deactivate
    public void stop() {
        datastore.unregisterDbHook(SystemInfo.class, systemDbHook);
        datastore.unregisterDbHook(MemberInfo.class, memberDbHook);
    }

    /**
     * getKey and getOp must agree, because the cache stores entries under getKey and loads missing
     * ones with getOp. getKey dereferences getSystem directly, so every cached member needs a
     * system. Keys are plain strings and serialize unchanged.
     */
    static class MemberBySystemIdHelper implements DataCache.Helper<String, MemberInfo> {
        @Override
        public String getKey(MemberInfo entity) {
            return entity.getSystem().getId();
        }

        @Override
        public Operation<MemberInfo> getOp(String key) {
            return MemberInfo.Field.SYSTEM.join(SystemInfo.Field.ID.isEqualTo(key));
        }

        @Override
        public String serializeKey(String key) {
            return key;
        }

        @Override
        public String deserializeKey(String key) {
            return key;
        }
    }
}
