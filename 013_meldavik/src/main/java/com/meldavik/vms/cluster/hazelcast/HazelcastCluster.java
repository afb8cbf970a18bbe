/*
 * Implements the Cluster API on a HazelcastInstance, handing out named distributed key-value
 * stores, queues, property stores and task managers, and running periodic and leader tasks on one
 * two-thread scheduler. Membership is tracked in a "MemberIds" store that maps each node's random
 * id to its Hazelcast member UUID; each node rewrites its own entry every minute and on every
 * membership event, and a leader task prunes entries whose UUID has left. A static map from local
 * socket address to instance lets serializable sender and executor objects, run on a member, find
 * that member's cluster object and dispatch messages or tasks to locally registered handlers.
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
import com.meldavik.vms.cluster.api.LoadDistributor;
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
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.joda.time.Period;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HazelcastCluster implements Cluster {

	static final String EXECUTOR_SERVICE = "ExecutorService";

	private static final Logger LOG = LoggerFactory.getLogger(HazelcastCluster.class);

	/**
	 * One entry per live instance in this JVM, keyed by the local member's socket address; filled
	 * at the end of the constructor and emptied in close, so the static dispatch methods can tell
	 * several clusters in one JVM apart.
	 */
	private static final Map<InetSocketAddress, HazelcastCluster> addressToCluster = new ConcurrentHashMap<>();

	private HazelcastInstance instance;
	private TaskScheduler scheduler;
	private IMap<String, String> leaderTasks;
	private KVStore<String> memberIds;
	private KVStore<String> locks;
	/**
	 * Random per-instance id returned by getLocalClusterId; it is the key in memberIds and the
	 * value written to leaderTasks, and is distinct from the Hazelcast member UUID.
	 */
	private String id = UUID.randomUUID().toString();
	/**
	 * Reserved names across all factory methods; Set.add returns false on a repeat, so
	 * Preconditions throws IllegalArgumentException "Name conflict". Prefixes such as "Fifo-" or
	 * "TaskMgr-" keep categories apart, but key-value store names carry none, so a store named
	 * "Fifo-x" and a FIFO named "x" collide.
	 */
	private Set<String> existingNames = Collections.newSetFromMap(new ConcurrentHashMap<>());
	/**
	 * Topic to registration id to listener, kept beside the Hazelcast registration so
	 * ClientMessageSender can reach the same listeners directly.
	 */
	private Map<String, Map<String, MessageListener<String>>> topicToListeners = new ConcurrentHashMap<>();
	/**
	 * Fully qualified task class name to a function from serialized task to serialized response.
	 */
	private Map<String, Function<String, String>> taskClassNameToExecutor = new ConcurrentHashMap<>();
	private ClusterConfig config;
	private Resource hz;

	public HazelcastCluster(HazelcastInstance instance, ClusterConfig config, Resource hz) {
		this.instance = instance;
		this.config = config;
		this.hz = hz;
		// These two threads carry the membership refresh, every leader task and load distributor
		// one-off work.
		this.scheduler = new TaskScheduler(2, "HzClusterExecutor");
		this.leaderTasks = instance.getMap("LeaderTasks");
		// Must follow the config assignment because getKVStore reads its default KV config; both
		// names are reserved in existingNames like any user store.
		this.locks = getKVStore("Locks", String.class);
		this.memberIds = getKVStore("MemberIds", String.class);
		setupClusterMembershipSupport();
		// Registered last so the static lookups only ever see a fully built instance.
		addressToCluster.put(instance.getCluster().getLocalMember().getSocketAddress(), this);
	}

	private void setupClusterMembershipSupport() {
		instance.getCluster().addMembershipListener(new HzMemberListener(new Listener<InetSocketAddress>() {
			@Override
			public void onRemove(String hazelcastMemberUuid, Optional<InetSocketAddress> value) throws Exception {

				// Linear scan over every entry for the node id whose stored UUID matches the
				// departed member.
				Optional<Map.Entry<String, String>> memberEntry = memberIds.getEntries()
						.filter(e -> e.getValue().equals(hazelcastMemberUuid)).findAny();

				if (memberEntry.isPresent()) {
					String memberId = memberEntry.get().getKey();

					LOG.info("{} [{}] offline, removing from member ids", memberId, value.orElse(null));

					memberIds.remove(memberId);
				} else {
					LOG.warn("Processing offline event, but did not find member with Hazelcast ID {} [{}]",
							hazelcastMemberUuid, value.orElse(null));
				}

				onAll(hazelcastMemberUuid, value);
			}

			@Override
			public void onAdd(String key, Optional<InetSocketAddress> value) throws Exception {
				LOG.info("Cluster member added {} [{}]", key, value.orElse(null));
				onAll(key, value);
			}

			// The event's key and value are ignored: each node rewrites only its own id-to-UUID
			// entry on every join or leave.
			public void onAll(String key, Optional<InetSocketAddress> newValue) throws Exception {
				String uuid = instance.getCluster().getLocalMember().getUuid();
				memberIds.put(id, uuid);
			}
		}));

		RunnableWithCatch rePutTask = () -> {
			String uuid = instance.getCluster().getLocalMember().getUuid();
			memberIds.put(id, uuid);
		};

		// Run once synchronously so the local entry exists before the constructor returns;
		// schedule then repeats it with zero initial delay.
		rePutTask.run();

		schedule(rePutTask, 1, TimeUnit.MINUTES);

		// For example, with members A and B alive and a leftover entry C mapped to a UUID no
		// longer in the member set, this pass removes C.
		scheduleLeaderTask("Cluster membership maintainance", () -> {
			Set<String> collect = instance.getCluster().getMembers().stream().map(m -> m.getUuid())
					.collect(Collectors.toSet());

			memberIds.getEntries().forEach(e -> {
				String uuid = e.getValue();
				String memberId = e.getKey();
				if (!collect.contains(uuid)) {
					LOG.warn("Stale member id entry {}/{}", memberId, uuid);
					memberIds.remove(memberId);
				}
			});

		}, 1, TimeUnit.MINUTES);
	}

	@Override
	public void close() {
		LOG.info("Closing cluster");

		// Order matters: the scheduler stops first so no periodic task uses the instance while it
		// shuts down, and the address mapping is removed while the local member is still readable,
		// before instance.shutdown.
		Suppressor.start().doSuppressed(scheduler::shutdownNow)
				.doSuppressed(() -> addressToCluster.remove(instance.getCluster().getLocalMember().getSocketAddress()))
				.doSuppressed(() -> scheduler.awaitTermination(1, TimeUnit.SECONDS)).doSuppressed(instance::shutdown)
				.doSuppressed(hz::close).finish();
	}

	@Override
	public <T> HzKVStore<T> getKVStore(String name, Class<T> clazz) {
		return getKVStore(name, clazz, config.getDefaultKVConfig());
	}

	@Override
	public <T> HzKVStore<T> getKVStore(String name, Class<T> clazz, KVStoreConfig config) {

		// Reserve the name before touching Hazelcast so a duplicate fails without altering the
		// existing map's config.
		Preconditions.checkArgument(existingNames.add(name), "Name conflict");

		// The config is adjusted before instance.getMap(name) below, so the map is created with
		// these settings.
		MapConfig mapConfig = instance.getConfig().getMapConfig(name);

		if (config.isUseCache()) {
			// Near cache entries are invalidated on change and expire after the configured
			// seconds.
			mapConfig.setNearCacheConfig(new NearCacheConfig().setInvalidateOnChange(true)
					.setTimeToLiveSeconds(config.getCacheTimeoutSeconds()));
		}

		if (config.getMaxPerNodeSize().isPresent()) {
			mapConfig.setMaxSizeConfig(
					new MaxSizeConfig(config.getMaxPerNodeSize().get(), MaxSizeConfig.MaxSizePolicy.PER_NODE));
		}

		if (config.getTtlSeconds().isPresent()) {
			mapConfig.setTimeToLiveSeconds(config.getTtlSeconds().get());
		}

		if (config.getMaxIdleSeconds().isPresent()) {
			mapConfig.setMaxIdleSeconds(config.getMaxIdleSeconds().get());
		}

		return new HzKVStore<T>(instance.getMap(name), clazz, config);
	}

	@Override
	public ClusterLeaderTask scheduleLeaderTask(String name, Runnable task, int delay, int period, TimeUnit unit) {
		// LeaderTask gets the shared leaderTasks map and this node's id alongside the task; the
		// scheduler's handle is cast to ClusterLeaderTask.
		ClusterLeaderTask leaderTask = (ClusterLeaderTask) scheduler
				.scheduleTaskAtFixedRate(new LeaderTask(leaderTasks, name, id, task), delay, period, unit);
		return leaderTask;
	}

	@Override
	public <T extends LoadItem> LoadDistributor<T> createLoadDistributor(String id, Class<T> clazz,
			Listener<T> localHandler) {
		return createLoadDistributor(id, clazz, localHandler, config.getDefaultKVConfig());
	}

	@Override
	public <T extends LoadItem> LoadDistributor<T> createLoadDistributor(String id, Class<T> clazz,
			Listener<T> localHandler, KVStoreConfig config) {
		// Claims three names: id, "PropStore-" plus id-LDMembers, and id-LDMeta; a duplicate id
		// fails at this first call.
		HzKVStore<T> kvstore = getKVStore(id, clazz, config);
		MemberPropertyStore<String> ldMembers = getMemberPropertyStore(id + "-LDMembers", String.class);
		HzKVStore<LoadMetaData> ldMeta = getKVStore(id + "-LDMeta", LoadMetaData.class, config);

		HzLoadDistributor<T> distributor = new HzLoadDistributor<T>(id, getLocalClusterId(), kvstore, ldMembers,
				ldMeta, this::execute, localHandler, config);

		// The distributor runs as a leader task every second; it and the related stores are
		// attached to the item store, tying their cleanup to it.
		Resource res = scheduleLeaderTask(id + "-LD-Leader", distributor, 1, TimeUnit.SECONDS);
		kvstore.attachResource(res);
		kvstore.attachResource(ldMeta);
		kvstore.attachResource(distributor);
		kvstore.attachResource(ldMembers::close);
		return distributor;
	}

	@Override
	public Set<String> getClusterMembers() {
		// Returns node ids as from getLocalClusterId, not Hazelcast UUIDs.
		return memberIds.getKeySet();
	}

	@Override
	public String getLocalClusterId() {
		return id;
	}

	@Override
	public Resource addClusterMembershipListener(Listener<String> listener) {
		return memberIds.addEntryListener(listener);
	}

	/**
	 * Fixed delay with zero initial delay, so the task runs at once; the returned Resource cancels
	 * with interruption.
	 */
	Resource schedule(RunnableWithCatch task, int time, TimeUnit unit) {
		@SuppressWarnings("rawtypes")
		Future future = scheduler.scheduleWithFixedDelay(task, 0, time, unit);
		return () -> future.cancel(true);
	}

	/**
	 * One-off work shares the same two-thread scheduler; handed to the load distributor as
	 * this::execute.
	 */
	void execute(RunnableWithCatch oneTimeTask) {
		scheduler.execute(oneTimeTask);
	}

	public <T> MemberPropertyStore<T> getMemberPropertyStore(String id, Class<T> clazz) {
		Preconditions.checkArgument(existingNames.add("PropStore-" + id), "Name conflict");
		return new HzMemberPropertyStore<T>(id, getLocalClusterId(), this, clazz);
	}

	@Override
	public <T> FifoStore<T> getFifoStore(String id, Class<T> clazz) {
		Preconditions.checkArgument(existingNames.add("Fifo-" + id), "Name conflict");
		return new HzQueue<T>(clazz, instance.getQueue(id));

	}

	@Override
	public Resource tryLock(String key, int time, TimeUnit unit) {
		return locks.tryLock(key, time, unit);
	}

	@Override
	public KeyedSemaphore buildKeyedSemaphore(String name, int initialPermitsPerKey) {
		Preconditions.checkArgument(existingNames.add(name + "Semaphore"), "Name conflict");
		// The name is only reserved; it is not passed to the semaphore.
		return new LocalKeyedSemaphore(initialPermitsPerKey);
	}

	class HzMemberInfo implements ClusterMemberInfo {
		private Member m;

		public HzMemberInfo(Member m) {
			this.m = m;
		}

		@Override
		public String getId() {
			// Scans memberIds for this member's UUID; get throws NoSuchElementException if that
			// member has not yet written its entry.
			return memberIds.getEntries().filter(e -> e.getValue().equals(m.getUuid())).findAny().get().getKey();
		}

		@Override
		public String getHost() {
			return NetworkUtil.getHostAddress(m.getSocketAddress().getAddress());
		}

		@Override
		public boolean isLocal() {
			return m.localMember();
		}

	}

	public List<ClusterMemberInfo> getClusterMemberInfo() {

		// One info object per current Hazelcast member; ids are looked up on each getId call
		// rather than here.
		return instance.getCluster().getMembers().stream().map(m -> new HzMemberInfo(m)).collect(Collectors.toList());
	}

	@Override
	public <T> PeriodicTaskManager<String, T> buildPeriodicTaskManager(String id,
			PeriodicTaskManager.Processor<String, T> processor, Period interval, ScheduledExecutorService executorService, Class<T> clazz) {
		Preconditions.checkArgument(existingNames.add("TaskMgr-" + id), "Name conflict");
		return new PeriodicTaskManagerImpl<String, T>(instance, id, processor, interval, executorService, clazz);
	}

	@Override
	public <T> String registerMessageListener(String topic, Class<T> clazz,
			com.meldavik.vms.cluster.api.MessageListener<T> messageListener) {
		ITopic<String> hcTopic = instance.getTopic(topic);
		MessageListener<String> hcListener = new MessageListener<String>() {
			@Override
			public void onMessage(Message<String> message) {
				// Messages travel as strings; the listener's class drives deserialization.
				T msg = SerializationUtils.deserialize(clazz, message.getMessageObject());
				// A null publishing member, as produced by notifyMessageListeners for
				// ClientMessageSender deliveries, counts as non-local.
				boolean localPublisher = message.getPublishingMember() != null && message.getPublishingMember().localMember();
				messageListener.onMessage(msg, localPublisher);
			}
		};
		String registrationId = hcTopic.addMessageListener(hcListener);
		// Also recorded locally so notifyMessageListeners can invoke the same wrapper directly.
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
		// computeIfAbsent creates the per-topic map atomically when two registrations race.
		Map<String, MessageListener<String>> hcListeners = topicToListeners.computeIfAbsent(topic, t -> {
			return new ConcurrentHashMap<>();
		});
		hcListeners.put(registrationId, hcListener);
	}

	private void removeMessageListener(String topic, String registrationId) {
		// An unknown topic is ignored; emptied per-topic maps stay in place.
		Map<String, MessageListener<String>> hcListeners = topicToListeners.get(topic);
		if (hcListeners != null) {
			hcListeners.remove(registrationId);
		}
	}

	private static void notifyMessageListeners(InetSocketAddress memberAddress, String topic, String serializedMessage, long publishingTime, Member publishingMemberOrNull) {
		// An address with no registered instance drops the message silently.
		HazelcastCluster cluster = addressToCluster.get(memberAddress);
		if (cluster != null) {
			cluster.notifyMessageListeners(topic, serializedMessage, publishingTime, publishingMemberOrNull);
		}
	}

	private void notifyMessageListeners(String topic, String serializedMessage, long publishingTime, Member publishingMemberOrNull) {
		Map<String, MessageListener<String>> hcListeners = topicToListeners.get(topic);
		if (hcListeners != null) {
			// One Message is built and shared by every listener on the topic, with 0 as its
			// publish time.
			Message<String> msg = new Message(topic, serializedMessage, 0l, publishingMemberOrNull);
			for (MessageListener<String> hcListener : hcListeners.values()) {
				hcListener.onMessage(msg);
			}
		}
	}

	@Override
	public <T> void publishMessage(String topic, T message) {
		ITopic<String> hcTopic = instance.getTopic(topic);
		// Serialized to a string so any registered listener type can decode it on receipt.
		String serializedMessage = SerializationUtils.serialize(message);
		hcTopic.publish(serializedMessage);
	}

	@Override
	public boolean selectLeader(String actionThatNeedsALeader) {
		// The first caller to store its id keeps the key; the answer is whether this member holds
		// the key's partition locally, not whether its own id was stored.
		leaderTasks.putIfAbsent(actionThatNeedsALeader, id);
		return leaderTasks.localKeySet().contains(actionThatNeedsALeader);
	}

	/**
	 * Serializable runnable whose message is serialized at construction; when run on a member it
	 * resolves that member's instance through the static map and calls its listeners with a null
	 * publisher.
	 */
	static class ClientMessageSender implements Runnable, Serializable {

		private static final long serialVersionUID = 1l;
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
			notifyMessageListeners(memberAddress, topic, serializedMessage, publishingTime, null);
		}
	}

	@Override
	public <T, E> void registerTaskExecutor(Class<T> taskClass, Class<E> responseClazz, Function<T, E> taskExecutor) {
		Function<String, String> localTaskExec = new Function<String, String>() {

			@Override
			public String apply(String serializedTask) {
				// Deserialization sits outside the try, so its failures propagate unwrapped.
				T msg = SerializationUtils.deserialize(taskClass, serializedTask);
				try {
					String response = SerializationUtils.serialize(taskExecutor.apply(msg));
					return response;
				} catch (Exception e) {
					// Executor failures become RejectedExecutionException; the text holds
					// e.getCause(), which reads "null" when the exception has no cause.
					throw new RejectedExecutionException("Server failed to run task: " + e.getCause());
				}
			}
		};

		// Keyed by class name with putIfAbsent, so a second registration for the same class is
		// ignored until unregisterTaskExecutor removes the first.
		addTaskExecutor(taskClass.getName(), localTaskExec);
	}

	public void addTaskExecutor(String taskClassName, Function<String, String> taskExecutor) {
		taskClassNameToExecutor.putIfAbsent(taskClassName, taskExecutor);
	}

	public void unregisterTaskExecutor(Class<?> taskClazz) {
		taskClassNameToExecutor.remove(taskClazz.getName());
	}

	/**
	 * Carries the target address, the task serialized at construction and its class name; call
	 * returns the serialized response string.
	 */
	static class ClientTaskExecutor implements Callable<Object>, Serializable {
		private static final long serialVersionUID = 2l;
		private final InetSocketAddress memberAddress;
		private final String serializedTask;
		private final String taskClassName;

		ClientTaskExecutor(InetSocketAddress memberAddress, Object task) {
			this.memberAddress = memberAddress;
			this.serializedTask = SerializationUtils.serialize(task);
			this.taskClassName = task.getClass().getName();
		}

		/**
		 * Executed inside of hazelcast cluster
		 */
		@Override
		public String call() throws Exception {
			return HazelcastCluster.runTaskOnMember(memberAddress, serializedTask, taskClassName);
		}

	}

	/**
	 * This method is executed on the remote member
	 */
	private static String runTaskOnMember(InetSocketAddress memberAddress, String serializedTask, String taskClassName) {
		HazelcastCluster client = addressToCluster.get(memberAddress);
		if (client != null) {
			try {
				return client.runTask(serializedTask, taskClassName);
			} catch (Exception ex) {
				// A missing handler is logged without a stack trace, other failures with one; both
				// are rethrown to the caller.
				if(ex instanceof NoSuchElementException) {
					LOG.warn("No handler registered for task {}", taskClassName);
				} else {
					LOG.warn("Failed to run task {} on member", serializedTask, ex);
				}
				throw ex;
			}
		} else {
			// Thrown when no instance is registered under the given address in this JVM.
			throw new NoSuchElementException("No cluster was found for the address at: " + memberAddress);
		}
	}

	private String runTask(String serializedTask, String taskClassName) {
		// Looks up by the task's class name; no handler gives NoSuchElementException, which
		// runTaskOnMember logs as unregistered.
		Function<String, String> taskExecutor = taskClassNameToExecutor.get(taskClassName);
		if (taskExecutor != null) {
			return taskExecutor.apply(serializedTask);
		} else {
			throw new NoSuchElementException("No task executor was found for: " + taskClassName);
		}
	}

}
