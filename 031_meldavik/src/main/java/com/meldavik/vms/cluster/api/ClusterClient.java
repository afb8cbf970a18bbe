package com.meldavik.vms.cluster.api;

/**
 * A lighter view of the cluster, for a process that is no member: messaging, member property
 * stores and KV stores, but no locks or leader tasks.
 */
public interface ClusterClient {

  <T> MemberPropertyStoreClient<T> getMemberPropertyStore(String storeName, Class<T> clazz);

  <T> KVStore<T> getKVStore(String storeName, Class<T> clazz);

  <T> void publishMessage(String messageName, T payload);

  <T> void publishMessageToMembers(String messageName, T payload);

  <T> String registerMessageListener(String messageName, Class<T> messageClass, MessageListener<T> listener);

  /**
   * The registration id must be the one that registerMessageListener returned for the same message
   * name.
   */
  void unregisterMessageListener(String messageName, String listenerRegistrationId);

  /**
   * This is a count, not a list of members.
   */
  int getMembersCount();

  void close();
}
