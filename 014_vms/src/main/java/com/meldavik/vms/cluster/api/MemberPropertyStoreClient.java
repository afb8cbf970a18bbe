package com.meldavik.vms.cluster.api;

/**
 * The view a {@link ClusterClient} has of a {@link MemberPropertyStore}: a client is no member, so
 * it reads the members' values and listens to their changes but sets none.
 */
public interface MemberPropertyStoreClient<T> extends Store<T> {
}
