/*
 * Joins this process to a Hazelcast cluster and provides named key-value stores, queues, member
 * property stores, task managers, topic messaging and leader election on top of it. The
 * constructor creates the shared LeaderTasks map and the Locks and MemberIds stores, then sets up
 * membership tracking. Each instance publishes its random id mapped to its Hazelcast UUID in
 * MemberIds and re-puts that entry every minute, while a leader task prunes entries whose UUID has
 * left the cluster. Every named structure reserves its name in one shared set. A static registry
 * keyed by member address lets a ClientMessageSender, run on a member, reach that member's
 * instance and call its locally registered topic listeners directly.
 */
package com.meldavik.vms.cluster.hazelcast;

import com.google.common.base.Preconditions;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.MaxSizeConfig;
import com.hazelcast.config.NearCacheConfig;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.ITopic;
import com.hazelcast.core.Member;
import com.hazelcast.core.Message;
import com.hazelcast.core.MessageListener;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.cluster.api.ClusterConfig;
import com.meldavik.vms.cluster.api.ClusterLeaderTask;
import com.meldavik.vms.cluster.api.ClusterMemberInfo;
import com.meldavik.vms.cluster.api.FifoStore;
import com.meldavik.vms.cluster.api.KVStore;
import com.meldavik.vms.cluster.api.KVStoreConfig;
import com.meldavik.vms.cluster.api.KeyedSemaphore;
import com.meldavik.vms.cluster.api.Listener;
import com.meldavik.vms.cluster.api.LoadItem;
import com.meldavik.vms.cluster.api.MemberPropertyStore;
import com.meldavik.vms.cluster.api.PeriodicTaskManager;
import com.meldavik.vms.cluster.local.LocalKeyedSemaphore;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.network.NetworkUtil;
import com.meldavik.vms.util.serialization.SerializationUtils;
import com.meldavik.vms.util.tasks.TaskScheduler;
import com.meldavik.vms.util.threading.RunnableWithCatch;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.joda.time.Period;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a shared cluster backed by Hazelcast.
 * 
 *
 */
public class HazelcastCluster implements Cluster {
	static final String SEND_MESSAGE_EXECUTOR = "SendMessageExecutor";
	private static final Logger LOG = LoggerFactory.getLogger(HazelcastCluster.class);
	// A registry of HazelcastCluster instances by member address
	private static final Map<InetSocketAddress, HazelcastCluster> addressToCluster = new ConcurrentHashMap<>();
	private HazelcastInstance instance;
	private TaskScheduler scheduler;
	private IMap<String, String> leaderTasks;
	private KVStore<String> memberIds;
	private KVStore<String> locks;
	/**
	 * Random per instance and distinct from the Hazelcast member UUID. It is the key this instance
	 * writes into MemberIds and the value it offers to LeaderTasks.
	 */
	private String id = UUID.randomUUID().toString();
	/**
	 * One set for every kind of named structure, so a name can be created only once per instance,
	 * including the names Locks and MemberIds reserved by the constructor.
	 */
	private Set<String> existingNames = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	/**
	 * Maps topic to Hazelcast registration id to listener. It mirrors what was registered on the
	 * topic so that messages sent by clients through ClientMessageSender can be delivered to the
	 * same listeners without going through the topic.
	 */
	private Map<String, Map<String,MessageListener<String>>> topicToListeners = new ConcurrentHashMap<>();
	private ClusterConfig config;
	private Resource hz;

	public HazelcastCluster(HazelcastInstance instance, ClusterConfig config, Resource hz) {
		this.instance = instance;
		this.config = config;
		this.hz = hz;
		// Two threads are shared by the re-put task, every leader task and one-time work passed to
		// execute.
		this.scheduler = new TaskScheduler(2, "HzClusterExecutor");
		this.leaderTasks = instance.getMap("LeaderTasks");
		// Locks and MemberIds must exist before setupClusterMembershipSupport, whose listener and
		// tasks read and write memberIds.
		this.locks = getKVStore("Locks", String.class);
		this.memberIds = getKVStore("MemberIds", String.class);
        setupClusterMembershipSupport();
		// Registered last, so a ClientMessageSender can reach this instance only after it is fully
		// built.
		addressToCluster.put(instance.getCluster().getLocalMember().getSocketAddress(), this);
	}

	private void setupClusterMembershipSupport() {

		instance.getCluster().addMembershipListener(new HzMemberListener(new Listener<InetSocketAddress>() {

			@Override
			public void onRemove(String hazelcastMemberUuid, Optional<InetSocketAddress> value) throws Exception {
				// Scans every MemberIds entry to find the member id whose value is the departed
				// Hazelcast UUID.
				Optional<Map.Entry<String, String>> memberEntry = memberIds.getEntries().filter(
						e -> e.getValue().equals(hazelcastMemberUuid)).findAny();

				if (memberEntry.isPresent()) {
					String memberId = memberEntry.get().getKey();
					LOG.info("{} [{}] offline, removing from member ids", memberId, value.orElse(null));
					memberIds.remove(memberId);
				} else {
					LOG.warn("Processing offline event, but did not find member with Hazelcast ID {} [{}]", hazelcastMemberUuid, value.orElse(null));
				}

				// After any add or remove event, the local member writes its own id-to-UUID entry
				// again, whatever key and value the event carried.
				onAll(hazelcastMemberUuid, value);
			}

			@Override
			public void onAdd(String key, Optional<InetSocketAddress> value) throws Exception {
				LOG.info("Cluster member added {} [{}]",key, (value.orElse(null)));
				onAll(key, value);
			}

			public void onAll(String key, Optional<InetSocketAddress> value) throws Exception {
				String uuid = instance.getCluster().getLocalMember().getUuid();
				memberIds.put(id, uuid);
			}

		}));

		RunnableWithCatch rePutTask = () -> {
            //restore our member id
            String uuid = instance.getCluster().getLocalMember().getUuid();
            memberIds.put(id, uuid);
        };

        // Runs once right away so the entry exists before the constructor returns. schedule then
        // runs it again with zero initial delay and every minute after.
        rePutTask.run();

		//see if we get removed, and if so re-put ourselves
        schedule(rePutTask, 1, TimeUnit.MINUTES);

		// Builds the set of UUIDs of current Hazelcast members and removes each MemberIds entry
		// whose UUID is not in it. For example, an entry a→u9 is removed once no member has UUID
		// u9.
		scheduleLeaderTask("Cluster membership maintainance", () -> {
			Set<String> collect = instance.getCluster().getMembers().stream().map(Member::getUuid).collect(Collectors.toSet());
			memberIds.getEntries().forEach( e -> {
				String uuid = e.getValue();
				String memberId = e.getKey();
				if (!collect.contains(uuid)) {
					LOG.warn("Stale member id entry {}/{}", memberId, uuid);
					memberIds.remove(memberId);
				}
			});
		}, 1, TimeUnit.MINUTES);
	}

	public void close() {
		LOG.info("Closing cluster");
		// The scheduler is stopped before Hazelcast shuts down so periodic tasks stop touching the
		// maps. The Hazelcast instance is shut down before the hz resource is closed.
		Suppressor.start()
				.doSuppressed(scheduler::shutdownNow)
				.doSuppressed(() -> {
					HazelcastCluster cluster = addressToCluster.remove(instance.getCluster()
					                                                           .getLocalMember()
					                                                           .getSocketAddress());
				})
				.doSuppressed(() -> scheduler.awaitTermination(1, TimeUnit.SECONDS))
				.doSuppressed(instance::shutdown)
				.doSuppressed(hz::close)
				.finish();
	}

	@Override
	public <T> HzKVStore<T> getKVStore(String name, Class<T> clazz) {
		return getKVStore(name, clazz, config.getDefaultKVConfig());
	}

	@Override
	public <T> HzKVStore<T> getKVStore(String name, Class<T> clazz, KVStoreConfig config) {
		// A repeated name throws IllegalArgumentException("Name conflict"). The set also holds the
		// prefixed names used by the other factory methods.
		Preconditions.checkArgument(existingNames.add(name), "Name conflict");

		// set up map config
		MapConfig mapConfig = instance.getConfig().getMapConfig(name);
		if (config.isUseCache()) {
			// Near-cache entries live for cacheTimeoutSeconds and are invalidated when the entry
			// changes.
			mapConfig.setNearCacheConfig(new NearCacheConfig().setInvalidateOnChange(true).setTimeToLiveSeconds(config
					.getCacheTimeoutSeconds()));
		}

		if (config.getMaxPerNodeSize().isPresent()) {
			// Caps the entry count per node, not per cluster.
			mapConfig.setMaxSizeConfig(new MaxSizeConfig(config.getMaxPerNodeSize().get(), MaxSizeConfig.MaxSizePolicy.PER_NODE));
		}

		if (config.getTtlSeconds().isPresent()) {
			mapConfig.setTimeToLiveSeconds(config.getTtlSeconds().get());
		}

		if (config.getMaxIdleSeconds().isPresent()) {
			mapConfig.setMaxIdleSeconds(config.getMaxIdleSeconds().get());
		}

		return new HzKVStore<T>(instance.getMap(name), clazz, config);
	}

	public ClusterLeaderTask scheduleLeaderTask(String name, Runnable task, int delay, int period, TimeUnit units) {
		// Wraps the task in a LeaderTask tied to the LeaderTasks map, this name and this
		// instance's id. The scheduler's future is cast to ClusterLeaderTask.
		ClusterLeaderTask leaderTask = (ClusterLeaderTask) scheduler.scheduleTaskAtFixedRate(new LeaderTask(leaderTasks,
		        name, id, task), delay, period, units);
		return leaderTask;
	}

	public <T extends LoadItem> KVStore<T> createLoadDistributor(String id, Class<T> clazz, Listener<T> localHandler) {
		return createLoadDistributor(id, clazz, localHandler, config.getDefaultKVConfig());
	}

	public <T extends LoadItem> KVStore<T> createLoadDistributor(String id, Class<T> clazz, Listener<T> localHandler,
	        KVStoreConfig config) {
		HzKVStore<T> kvstore = getKVStore(id, clazz, config);
		HzLoadDistributor<T> distributor = new HzLoadDistributor<T>(id, kvstore, this, localHandler, config);
		// The distributor runs as a leader task named "<id>-LD-Leader" every second.
		Resource res = scheduleLeaderTask(id + "-LD-Leader", distributor, 1, TimeUnit.SECONDS);
		// remember to close the leader task when the kvstore is closed
		kvstore.attachResource(res);
		return kvstore;
	}

	public Set<String> getClusterMembers() {
		// Returns the random instance ids, not Hazelcast UUIDs.
		return memberIds.getKeySet();
	}

	public String getLocalClusterId() {
		return id;
	}

	public Resource addClusterMembershipListener(Listener<String> listener) {
		// The listener sees changes to MemberIds, so joins and leaves appear as puts and removals
		// of instance ids.
		return memberIds.addEntryListener(listener);
	}

	Resource schedule(RunnableWithCatch task, int time, TimeUnit unit) {
		// Fixed delay with no initial delay. The returned Resource cancels the task with
		// interruption.
		Future<?> future = scheduler.scheduleWithFixedDelay(task, 0, time, unit);
		return () -> {
		    future.cancel(true);
        };
	}

    void execute(RunnableWithCatch oneTimeTask) {
	    scheduler.execute(oneTimeTask);
    }

	@Override
	public <T> MemberPropertyStore<T> getMemberPropertyStore(String id, Class<T> clazz) {
		// The prefix keeps a property store named x from clashing with a KV store named x. A KV
		// store literally named "PropStore-x" would still clash.
		Preconditions.checkArgument(existingNames.add("PropStore-" + id), "Name conflict");
		return new HzMemberPropertyStore<>(id, getLocalClusterId(), this, clazz);
	}

	@Override
	public <T> FifoStore<T> getFifoStore(String id, Class<T> clazz) {
		Preconditions.checkArgument(existingNames.add("Fifo-" + id), "Name conflict");
		return new HzQueue<>(clazz, instance.getQueue(id));
	}

	@Override
	public Resource tryLock(String key, int time, TimeUnit unit) {
		return locks.tryLock(key, time, unit);
	}

	@Override
	public KeyedSemaphore buildKeyedSemaphore(String name, int initialPermitsPerKey) {
		Preconditions.checkArgument(existingNames.add(name + "Semaphore"), "Name conflict");
		// Built only from the permit count, without the Hazelcast instance.
		return new LocalKeyedSemaphore(initialPermitsPerKey);
	}

	class HzMemberInfo implements ClusterMemberInfo {

		private Member m;

		public HzMemberInfo(Member m) {
			this.m = m;
		}

		@Override
		public String getId() {
			// Looks up the instance id by Hazelcast UUID. get() throws NoSuchElementException when
			// MemberIds has no entry for that UUID, for example just after a join or after
			// pruning.
			return memberIds.getEntries().filter(e -> e.getValue().equals(m.getUuid())).findAny().get().getKey();
		}

		@Override
		public String getHost() {
			 return NetworkUtil.getHostAddress(m.getSocketAddress().getAddress());
		}

	}

	@Override
	public List<ClusterMemberInfo> getClusterMemberInfo() {
		// Creates one HzMemberInfo for each member currently in the Hazelcast cluster. Ids are
		// resolved later, on each getId call.
		return instance.getCluster().getMembers().stream().map(m -> new HzMemberInfo(m)).collect(Collectors.toList());
	}

	@Override
	public <T> PeriodicTaskManager<String, T> buildPeriodicTaskManager(
			String id,
			com.meldavik.vms.cluster.api.PeriodicTaskManager.Processor<String, T> processor, Period interval,
			ScheduledExecutorService executorService, Class<T> clazz) {
		Preconditions.checkArgument(this.existingNames.add("TaskMgr-" + id), "Name conflict");
		return new PeriodicTaskManagerImpl<String, T>(
				instance, id, processor, interval, executorService, clazz
		);
	}

	@Override
	public <T> String registerMessageListener(String topic, Class<T> clazz, com.meldavik.vms.cluster.api.MessageListener<T> messageListener) {

		ITopic<String> hcTopic = instance.getTopic(topic);

		MessageListener<String> hcListener = new MessageListener<String>() {

			@Override
			public void onMessage(Message<String> message) {
				// Payloads travel as serialized strings and are turned back into clazz here.
				T msg = (T)SerializationUtils.deserialize(clazz, message.getMessageObject());
				// localPublisher is false when there is no publishing member, as with messages
				// delivered through ClientMessageSender.
				boolean localPublisher = (message.getPublishingMember() != null && message.getPublishingMember().localMember());
				messageListener.onMessage(msg, localPublisher);
			}
		};

		String registrationId = hcTopic.addMessageListener(hcListener);

		// The Hazelcast registration id doubles as the local key, so unregisterMessageListener can
		// remove the listener from both places.
		addMessageListener(topic, registrationId, hcListener);
		return registrationId;
	}

	@Override
	public void unregisterMessageListener(String topic, String registrationId) {

		ITopic<String> hcTopic = instance.getTopic(topic);
		hcTopic.removeMessageListener(registrationId);

		removeMessageListener(topic, registrationId);
	}


	private void addMessageListener(String topic, String registrationId, MessageListener<String> hcListener) {
		// computeIfAbsent creates each topic's inner map atomically, so concurrent first
		// registrations share one map.
		Map<String,MessageListener<String>> hcListeners = topicToListeners.computeIfAbsent(topic, t -> new ConcurrentHashMap<String,MessageListener<String>>());

		hcListeners.put(registrationId,hcListener);
	}

	private void removeMessageListener(String topic, String registrationId) {
		Map<String,MessageListener<String>> hcListeners = topicToListeners.get(topic);

		if (hcListeners != null) {
			hcListeners.remove(registrationId);
		}
	}

	/**
	 * Static because ClientMessageSender runs on a deserialized copy holding no reference to an
	 * instance, only the member address.
	 */
	private static void notifyMessageListeners(InetSocketAddress memberAddress, String topic, String serializedMessage, long publishingTime, Member publishingMemberOrNull) {
		HazelcastCluster cluster = addressToCluster.get(memberAddress);

		if (cluster != null) {
			cluster.notifyMessageListeners(topic, serializedMessage, publishingTime, publishingMemberOrNull);
		}
	}

	private void notifyMessageListeners(String topic, String serializedMessage, long publishingTime, Member publishingMemberOrNull) {
		Map<String, MessageListener<String>> hcListeners = topicToListeners.get(topic);

		if (hcListeners != null) {
			// A Message is built here and handed straight to the registered listeners, so the
			// topic itself never carries it.
			Message<String> msg = new Message<>(topic, serializedMessage, 0L, publishingMemberOrNull);

			for (MessageListener<String> hcListener : hcListeners.values()) {
				hcListener.onMessage(msg);
			}
		}
	}

	@Override
	public <T> void publishMessage(String topic, T message) {

		ITopic<String> hcTopic = instance.getTopic(topic);

		String serializedMessage = SerializationUtils.serialize(message);

		// Every listener registered on the topic receives the serialized string, including
		// listeners on this member.
		hcTopic.publish(serializedMessage);

	}

	@Override
	public boolean selectLeader(String actionThatNeedsALeader) {
		// putIfAbsent keeps the first id written for the action. The result only says whether that
		// key lies in a partition owned by this member.
		leaderTasks.putIfAbsent(actionThatNeedsALeader, id);
		return leaderTasks.localKeySet().contains(actionThatNeedsALeader);
	}


	/**
	 * Serializable so it can be sent to a member through an executor service. The message is
	 * serialized once, when it is built on the sending side.
	 */
	static class ClientMessageSender implements Runnable, Serializable {

		private static final long serialVersionUID = 1L;
		private final InetSocketAddress memberAddress;
		private final String topic;
		private final String serializedMessage;
		private final long publishingTime;

		ClientMessageSender(InetSocketAddress memberAddress, String topic, Object message, long publishingTime) {
			this.memberAddress = memberAddress;
			this.topic = topic;
			this.serializedMessage = SerializationUtils.serialize(message);
			this.publishingTime = publishingTime;
		}

		@Override
		public void run() {
			// Runs on the target member and reaches that member's instance through the static
			// registry.
			notifyMessageListeners(memberAddress, topic, serializedMessage, publishingTime, null);
		}
	}
}
