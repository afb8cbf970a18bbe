/*
 * Client-side access to the cluster: topic publish and subscribe, key-value stores over Hazelcast
 * maps with default settings, member property store clients, and direct delivery to members.
 * publishMessageToMembers sends one HazelcastCluster.ClientMessageSender to each current member
 * through a named executor service. Run on its member, each one feeds that member's locally
 * registered listeners without using the topic.
 */
package com.meldavik.vms.cluster.hazelcast;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.ITopic;
import com.hazelcast.core.Message;
import com.meldavik.vms.cluster.api.ClusterClient;
import com.meldavik.vms.cluster.api.KVStoreConfig;
import com.meldavik.vms.cluster.api.MemberPropertyStoreClient;
import com.meldavik.vms.cluster.api.MessageListener;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.serialization.SerializationUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HazelcastClusterClient implements ClusterClient {

	private static final Logger LOG = LoggerFactory.getLogger(HazelcastClusterClient.class);
	private final HazelcastInstance instance;
	private final IExecutorService sendMessageExecutor;


	public HazelcastClusterClient(HazelcastInstance instance) {
		this.instance = instance;
		// Fetched once and reused for each publishMessageToMembers call.
		this.sendMessageExecutor = instance.getExecutorService(HazelcastCluster.EXECUTOR_SERVICE);
	}

	@Override
	public <T> MemberPropertyStoreClient<T> getMemberPropertyStore(String id, Class<T> clazz) {
		return new HzMemberPropertyStoreClient<>(id, this, clazz);
	}

	@Override
	public <T> void publishMessage(String topic, T message) {
		ITopic<String> hcTopic = instance.getTopic(topic);

		String serializedMessage = SerializationUtils.serialize(message);

		hcTopic.publish(serializedMessage);
	}

	public int getMembersCount() {
		return instance.getCluster().getMembers().size();
	}

	@Override
	public <T> HzKVStore<T> getKVStore(String id, Class<T> clazz) {
		// Each call wraps the map again with a default KVStoreConfig. No name is reserved, unlike
		// on the member side.
		return new HzKVStore<T>(instance.getMap(id), clazz, KVStoreConfig.builder().build());
	}

	@Override
	public void close() {
		LOG.info("Closing client cluster");
		Suppressor.start()
				.doSuppressed(instance::shutdown)
				.finish();
	}

	@Override
	public <T> String registerMessageListener(String topic, Class<T> clazz, MessageListener<T> messageListener) {

		ITopic<String> hcTopic = instance.getTopic(topic);

		com.hazelcast.core.MessageListener<String> hcListener = new com.hazelcast.core.MessageListener<String>() {

			@Override
			public void onMessage(Message<String> message) {
				T msg = SerializationUtils.deserialize(clazz,message.getMessageObject());
				// A message published by a client has no publishing member and is treated as not local.
				messageListener.onMessage(msg, message.getPublishingMember() != null && message.getPublishingMember().localMember());
			}
		};

		String registrationId = hcTopic.addMessageListener(hcListener);

		// The registration id is not tracked here, so unregistering only removes the listener from
		// the topic.
		return registrationId;
	}

	@Override
	public void unregisterMessageListener(String topic, String registrationId) {
		ITopic<String> hcTopic = instance.getTopic(topic);
		hcTopic.removeMessageListener(registrationId);
	}

	@Override
	public <T> void publishMessageToMembers(String topic, T message) {
		// Takes the member list at call time, so a member joining afterwards does not get this
		// message. The publishing time is read separately for each member.
		instance.getCluster().getMembers().forEach(m ->
			sendMessageExecutor.executeOnMember(
					new HazelcastCluster.ClientMessageSender(m.getSocketAddress(),topic, message, System.currentTimeMillis()),
					m
			)
		);
	}
}
