package com.meldavik.vms.cluster.hazelcast;

import com.hazelcast.concurrent.lock.LockResource;
import com.hazelcast.concurrent.lock.LockServiceImpl;
import com.hazelcast.concurrent.lock.LockStoreImpl;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.Member;
import com.hazelcast.core.Partition;
import com.hazelcast.instance.HazelcastInstanceImpl;
import com.hazelcast.spi.serialization.SerializationService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Some useful Hazelcast utility methods.
 * This class is only intended for debugging purposes.
 * We do our best to use reflection polite and provide
 * safe methods that return useful debug information.
 * The use of reflection means that these methods very
 * likely to not work on anything other than the packaged
 * version of Hazelcast.
 */
public class HazelcastDebugUtils {

    private HazelcastDebugUtils() {
        //ensure this class is never instantiated
    }

    /**
     * Reaches into the private field "original" of the instance proxy by reflection; a proxy class
     * without that field causes a RuntimeException.
     */
    private static HazelcastInstanceImpl getHazelcastInstanceImpl(final HazelcastInstance hazelcastInstance) {
        final Field original;
        try {
            original = hazelcastInstance.getClass().getDeclaredField("original");
            original.setAccessible(true);
            return (HazelcastInstanceImpl) original.get(hazelcastInstance);
        } catch (NoSuchFieldException | IllegalAccessException ex) {
            throw new RuntimeException("Could not get a hold of the HazelcastInstanceImpl", ex);
        }
    }
    /**
     * Returns the LockServiceImpl instance.
     * @param hazelcastInstance The current, connected Hazelcast instance.
     * @return The LockServiceImpl that was found in the provided Hazelcast instance.
     */
    public static LockServiceImpl getLockServiceImpl(final HazelcastInstance hazelcastInstance) {
        // The service is looked up by its internal service name, so this only works where the node
        // engine registers the lock service under that exact name.
        return (LockServiceImpl) getHazelcastInstanceImpl(hazelcastInstance).node.getNodeEngine().getSharedService("hz:impl:lockService");
    }

    /**
     * Returns the SerializationService instance.
     * @param hazelcastInstance The current, connected Hazelcast instance.
     * @return The SerializationService that was found in the provided Hazelcast instance.
     */
    public static SerializationService getSerializationService(final HazelcastInstance hazelcastInstance) {
        return getHazelcastInstanceImpl(hazelcastInstance).node.getSerializationService();
    }

    /**
     * Returns the name of the member associated with the given UUID.
     * @param hazelcastInstance The current, connected Hazelcast instance.
     * @param memberUuid The UUID of a member in the Hazelcast cluster.
     * @return If {@code memberUuid} corresponds to a member, then return the friendly
     *         name of that member.
     *         <br /><br />
     *         If {@code memberUuid} does not map to a member, then return {@code null}.
     */
    public static String getFriendlyMemberName(final HazelcastInstance hazelcastInstance, final String memberUuid) {
        // A linear scan over current members; a lock owned by a member that has already left
        // yields a null owner name.
        for (Member member: hazelcastInstance.getCluster().getMembers()) {
            if (member.getUuid().equals(memberUuid)) {
                return member.toString();
            }
        }

        return null;
    }

    /**
     * A convenience class for holding and encapsulating information about the
     * set of current locks in the Hazelcast instance.
     */
    public static class LockInfo {
        private final String namespace;
        private final Object key;
        private final String owner;
        private final long threadId;
        private final int count;
        private final DateTime acquire;
        private final DateTime expiration;
        public LockInfo(
                final String namespace,
                final Object key,
                final String owner,
                final long threadId,
                final int count,
                final DateTime acquire,
                final DateTime expiration
        ) {
            this.namespace = namespace;
            this.key = key;
            this.owner = owner;
            this.threadId = threadId;
            this.count = count;
            this.acquire = acquire;
            this.expiration = expiration;
        }

        public String getNamespace() {
            return this.namespace;
        }

        public Object getKey() {
            return this.key;
        }

        public String getOwner() {
            return this.owner;
        }

        public long getThreadId() {
            return this.threadId;
        }

        public int getCount() {
            return this.count;
        }

        public DateTime getAcquire() {
            return this.acquire;
        }

        public DateTime getExpiration() {
            return this.expiration;
        }
    }

    /**
     * Gets information about the current set of Hazelcast locks.
     * Note that this is heavily dependent on the reflected-out
     * version of Hazelcast. If Hazelcast ever changes the way it
     * stores locks, this method will no longer function.
     *
     * @param hazelcastInstance The current, connected Hazelcast instance.
     * @return A list of information about all locks currently in the cluster.
     */
    public static List<LockInfo> getHazelcastLockInfo(final HazelcastInstance hazelcastInstance) {
        final List<LockInfo> lockInfos = new ArrayList<>();
        final LockServiceImpl lockService = getLockServiceImpl(hazelcastInstance);

        final SerializationService serializationService = getSerializationService(hazelcastInstance);

        // Walks every partition, including ones owned by other members, and reads whatever lock
        // stores this node's lock service holds for each partition id.
        for (Partition partition: hazelcastInstance.getPartitionService().getPartitions()) {
            for (LockStoreImpl lockStore: lockService.getLockContainer(partition.getPartitionId()).getLockStores()) {
                for (LockResource lockResource: lockStore.getLocks()) {
                    final LockInfo lockInfo = new LockInfo(
                        lockStore.getNamespace().toString(),
                        serializationService.toObject(lockResource.getKey()),
                        getFriendlyMemberName(hazelcastInstance, lockResource.getOwner()),
                        lockResource.getThreadId(),
                        lockResource.getLockCount(),
                        new DateTime(lockResource.getAcquireTime()),
                        new DateTime(lockResource.getExpirationTime())
                    );
                    lockInfos.add(lockInfo);
                }
            }
        }

        return lockInfos;
    }
}
