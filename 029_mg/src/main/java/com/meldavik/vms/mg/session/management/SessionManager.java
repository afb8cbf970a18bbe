package com.meldavik.vms.mg.session.management;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.meldavik.cia.client.EventLogger;
import com.meldavik.vms.common.datamodel.serenity.StreamProtocolEnum;
import com.meldavik.vms.common.util.RunnableWithCatch;
import com.meldavik.vms.mg.osgi.Configuration;
import com.meldavik.vms.mg.redirection.SessionAndStreamOwnershipAuthority;
import com.meldavik.vms.mg.session.AbstractIncomingSession;
import com.meldavik.vms.mg.session.AbstractSession;
import com.meldavik.vms.mg.session.OutgoingRtspSession;

import java.io.Serializable;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages all sessions currently in progress to this MediaGateway so that they can be
 * queried and or shutdown if required. SessionProxy objects will be stored in this class.
 * The purpose of this class is to organize them into a space so they can be easily queried for reuse
 * by clients.
 */
public class SessionManager {

	private static final Logger LOG = LoggerFactory.getLogger(SessionManager.class);

	/**
	 * Bit rates are summed in bits per second and divided by this to get Mbps. For example,
	 * 2,500,000 bps total gives 2.5 Mbps.
	 */
	private static final int BITS_IN_MEGABITS = 1000000;

	private final Configuration config;

	/**
	 * Maps our control URI to a proxy of either a frontend or a recorder.
	 */
	private final ConcurrentMap<URI, OutgoingRtspSession> uriToSessionProxyMap;

	/**
	 * Holds the data source id each proxy URI was registered with. It is used to release ownership
	 * when the proxy is removed, and an absent id means there is nothing to unregister.
	 */
	private final ConcurrentMap<URI, Optional<String>> uriToOptionalDataSourceIdMap;

	/**
	 * Keeps track of the RTSP session proxies that are used for recording streams.
	 * We keep this ConcurrentMap in addition to the standard RTSP session proxy map
	 * because we don't want to accidently share the same session proxy between recordings
	 * or between a recording and live view.
	 */
	private final ConcurrentMap<URI, OutgoingRtspSession> uriToRecorderSessionProxyMap;

	/**
	 * Maps our client session ID to a client session (RtspSession or MjpegSession).
	 * Our client session ID is struct like this:
	 * <pre>
	 *     RtspSession:  Session ID that we generate and give back to client.
	 *     MjpegSession: UUID for an MjpegSession that this entire graph shares.
	 * </pre>
	 */
	private final ConcurrentMap<String, AbstractIncomingSession> sessionIdToClientSessionMap;

	/**
	 * Maps all data sessions in this cluster to a String id. These are sessions
	 * that are publicly known and can be inferred from either a client request to view a stream from
	 * a device or something similar.
	 */
	private final IMap<String, DataSession> clusterDataSessionsMap;

	/**
	 * Interval of the client-session timeout check. It runs on the same single-thread executor as
	 * the proxy cleanup, so the two tasks never run at the same time.
	 */
	private final long sessionCleanupIntervalSeconds = 15;

	private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;

	private ScheduledFuture<?> proxyCleanupFuture;

	private final EventLogger eventLogger;

	private final SessionAndStreamOwnershipAuthority sessionAndStreamOwnershipAuthority;

	@Inject
	public SessionManager(Configuration config,
						  EventLogger eventLogger,
						  HazelcastInstance hazelcastInstance,
						  SessionAndStreamOwnershipAuthority sessionAndStreamOwnershipAuthority) {
		this.config = Preconditions.checkNotNull(config);
		this.eventLogger = eventLogger;
		this.sessionAndStreamOwnershipAuthority = sessionAndStreamOwnershipAuthority;
		this.sessionIdToClientSessionMap = new ConcurrentHashMap<>();
		this.uriToSessionProxyMap = new ConcurrentHashMap<>();
		this.uriToOptionalDataSourceIdMap = new ConcurrentHashMap<>();
		this.uriToRecorderSessionProxyMap = new ConcurrentHashMap<>();
		// This map is shared across the cluster, so entries written here are visible to the other
		// gateways.
		this.clusterDataSessionsMap = hazelcastInstance.getMap("cluster_data_sessions_map");
		startProxyCleanupTimer();
	}

	public boolean hasClientSession(String clientSessionId) {
		Preconditions.checkNotNull(clientSessionId);
		return sessionIdToClientSessionMap.containsKey(clientSessionId);
	}

	public Optional<AbstractIncomingSession> getClientSession(String clientSessionId) {
		Preconditions.checkNotNull(clientSessionId);
		return Optional.fromNullable(sessionIdToClientSessionMap.get(clientSessionId));
	}

	public void removeClientSession(String clientSessionId) {
		Preconditions.checkNotNull(clientSessionId);
		LOG.info("Removing client session with id [{}]", clientSessionId);

		// Remove the session from the clustered data sessions map
		clusterDataSessionsMap.remove(clientSessionId);

		// Only the caller that actually removes the session shuts it down and decrements the
		// counters. A repeated or concurrent call sees null and does nothing.
		AbstractSession clientSession = sessionIdToClientSessionMap.remove(clientSessionId);
		if(clientSession != null) {
			clientSession.shutdown();

			if(clientSession instanceof AbstractIncomingSession) {
				AbstractIncomingSession session = (AbstractIncomingSession) clientSession;
				if(session.isMjpegSession()) {
					sessionAndStreamOwnershipAuthority.decrementMjpegSessionCount();
				}
				else if(session.isRtspSession()) {
					sessionAndStreamOwnershipAuthority.decrementRtspSessionCount();
				}
			}
		}
	}

	public Collection<DataSession> getClientDataSessions() {
		return clusterDataSessionsMap.values();
	}

	/**
	 * Given the URI, this method checks if a similar SessionProxy object already exists.
	 * @param uri - The URI
	 * @return - Returns true if a similar session already exists.
	 */
	public boolean hasSessionProxy(URI uri) {
		if (!uriToSessionProxyMap.containsKey(uri)) {
			/**
			 * uriToSessionProxyMap does not contain a key exactly matching the incoming URI.
			 * Check all of the other keys in the map to see if one of the values supports this URI.
			 * (Live session URIs and Playback session URIs are distinct from each other, but map to the same source
			 * URI.)
			 * If so, then add it to the map for future quick lookups.
			 */
			for (OutgoingRtspSession proxy : uriToSessionProxyMap.values()) {
				if (proxy.supportsUri(uri)) {
					// This caches an alias key pointing at an existing proxy. The alias has no
					// entry in uriToOptionalDataSourceIdMap, so removing it later releases no
					// ownership.
					uriToSessionProxyMap.putIfAbsent(uri, proxy);
					return true;
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Checks the cache of SessionProxy objects to see if any are unhealthy, then remove them.
	 */
	public void removeUnhealthyOrStaleSessionProxies() {
		LOG.debug("Checking for un-healthy SessionProxy objects");
		//Iterate the cache of SessionProxy objects to see if any are unhealthy, then remove them.
		for (Map.Entry<URI, OutgoingRtspSession> entry : uriToSessionProxyMap.entrySet()) {
			URI uri = entry.getKey();
			OutgoingRtspSession sessionProxy = entry.getValue();
			//If the SessionProxy's status is unhealthy, then shutdown() the SessionProxy and remove it from the cache of SessionProxy objects.
			if (!sessionProxy.isHealthy()) {
				LOG.info("Removing unhealthy SessionProxy for {}", uri);
				sessionProxy.shutdown();
				// The two-argument remove deletes the entry only if the key still maps to this
				// proxy. A replacement that was put in concurrently is left in place.
				uriToSessionProxyMap.remove(uri, sessionProxy);
				unregisterSessionOwnership(uri);
			} else if (sessionProxy.isStale()) {
				LOG.info("Removing stale SessionProxy for {}", uri);
				sessionProxy.shutdown();
				uriToSessionProxyMap.remove(uri, sessionProxy);
				unregisterSessionOwnership(uri);
			}
		}
	}

	private void unregisterSessionOwnership(URI uri) {
		Optional<String> optDataSourceId = uriToOptionalDataSourceIdMap.remove(uri);
		// A null result means the URI was never registered with an id, or was already
		// unregistered.
		if(optDataSourceId != null) {
			if(optDataSourceId.isPresent()) {
				sessionAndStreamOwnershipAuthority.unregister(optDataSourceId.get());
			}
		}
	}

	/**
	 * This is the Runnable that our cached proxy cleanup timer calls. One purpose of this class is to catch all errors
	 * that may be thrown in the removeUnhealthyOrStaleSessionProxies() method.  If any RuntimeExceptions `bubble up` from
	 * the removeUnhealthyOrStaleSessionProxies() method, the timer task will be silently cancelled and will not run again.
	 */
	private final class ProxyCleanupCheck extends RunnableWithCatch {

		@Override
		public void runWithCatch() {
			LOG.trace("Running Proxy Cleanup Check");
			try {
				removeUnhealthyOrStaleSessionProxies();
			} catch (Exception ex) {
				LOG.error("Caught unhandled exception in proxy cleanup Runnable.", ex);
			}
		}
	}

	/**
	 * Starts a timer that is used to clean up cached SessionProxies that are no longer being used.
	 */
	private void startProxyCleanupTimer() {
		final ThreadFactory threadFactory =
			new ThreadFactoryBuilder().setNameFormat(String.format("controller-context-cleanup-monitor")).build();
		scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1, threadFactory);
		scheduledThreadPoolExecutor.setRemoveOnCancelPolicy(true);

		long proxyCleanupInterval = config.getServer().getCachedSessionProxyCleanupSeconds();
		// The first run comes one full interval after startup, not immediately.
		proxyCleanupFuture = scheduledThreadPoolExecutor.scheduleAtFixedRate(new ProxyCleanupCheck(), proxyCleanupInterval, proxyCleanupInterval, TimeUnit.SECONDS);
		scheduledThreadPoolExecutor.scheduleAtFixedRate(new SessionTimeoutCheck(), sessionCleanupIntervalSeconds, sessionCleanupIntervalSeconds, TimeUnit.SECONDS);
	}

	/**
	 * Attempts to shutdown and cleanup the scheduled proxy cleanup task that runs at a predefined rate
	 */
	private void stopProxyCleanupTimer() {
		if(null != proxyCleanupFuture) {
			proxyCleanupFuture.cancel(false);
			proxyCleanupFuture = null;
		}
		if(null != scheduledThreadPoolExecutor) {
			// shutdownNow also stops the session timeout task, which has no future of its own to
			// cancel.
			scheduledThreadPoolExecutor.shutdownNow();
			scheduledThreadPoolExecutor = null;
		}
	}

	public void shutdown() {
		LOG.info("Received request to shutdown ControllerContext");
		LOG.info("Shutting down RTSP session instances.");
		// Client sessions are shut down before the timer stops, so the timeout task may still run
		// in the meantime. The map clear happens after all shutdowns.
		for (Map.Entry<String, AbstractIncomingSession> sessionEntry : sessionIdToClientSessionMap.entrySet()) {
			clusterDataSessionsMap.remove(sessionEntry.getKey());
			sessionEntry.getValue().shutdown();
		}
		sessionIdToClientSessionMap.clear();
		LOG.info("All RTSP session instances have shutdown.");

		stopProxyCleanupTimer();

		LOG.info("Shutting down session proxies");
		for(OutgoingRtspSession cachedSessionProxy: uriToSessionProxyMap.values()) {
			// Proxies that are not valid are only dropped from the map, not shut down.
			if(cachedSessionProxy.isValid()) {
				cachedSessionProxy.shutdown();
			}
		}
		uriToSessionProxyMap.clear();
		sessionAndStreamOwnershipAuthority.shutdown();
		LOG.info("All session proxies have shutdown.");
	}

	public void addClientSession(AbstractIncomingSession session) {
		// The active period is renewed before the session is published, so the timeout check
		// cannot see it as ended straight away.
		session.renewActivePeriod();
		addToClusterDataSessionsMap(session);
		sessionIdToClientSessionMap.put(session.getSessionId(), session);

		// The total includes the session just added. Going over the limit only logs a warning and
		// the session is still accepted.
		double bitrate = getTotalStreamingMegabits();
		if (bitrate > config.getServer().getMaximumStreamingMegabits()) {
			LOG.warn("Exceeding maximum configured bitrate [{}]: now streaming {} mbps", config.getServer().getMaximumStreamingMegabits(), bitrate);
		} else {
			LOG.debug("Currently streaming: {} mbps", bitrate);
		}

		if(session.isMjpegSession()) {
			sessionAndStreamOwnershipAuthority.incrementMjpegSessionCount();
		}
		else if(session.isRtspSession()) {
			sessionAndStreamOwnershipAuthority.incrementRtspSessionCount();
		}
	}

	private double getTotalStreamingMegabits() {
		double ret = 0;
		for (AbstractSession session : sessionIdToClientSessionMap.values()) {
			ret += session.getSessionBitRate();
		}

		return ret / (double) BITS_IN_MEGABITS;
	}

	private final class SessionTimeoutCheck extends RunnableWithCatch {

		@Override
		public void runWithCatch() {
			LOG.trace("Running Session Timeout Check");
			try {
				for (Map.Entry<String, AbstractIncomingSession> sessionEntry : sessionIdToClientSessionMap.entrySet()) {
					AbstractIncomingSession session = sessionEntry.getValue();
					if (session.hasEnded()) {
						LOG.debug("Client session {} for user '{}' timed out", session.getSessionId(), session.getRunAsUser().or(""));
						// Removing the entry while iterating is fine for ConcurrentHashMap.
						// removeClientSession also shuts the session down and updates the counters
						// before it is notified.
						removeClientSession(sessionEntry.getKey());
						session.receiveSessionEndedNotification();

						// Send stream view timeout event
						eventLogger.sendDataSourceStreamViewTimeoutEvent(session.getRunAsUser(), session.getStreamRequestOrigin(), session.getDataSourceId());
					}
				}
			}
			catch (RuntimeException e) {
				// Only RuntimeException is caught here, so one failing session ends this pass but
				// not the scheduled task.
				LOG.error("Caught some error while checking session timeouts", e);
			}
		}
	}

	public void addSessionProxy(URI uri, OutgoingRtspSession cachedSessionProxy, Optional<String> dataSourceId) {
		// The first proxy registered for a URI wins. A later call for the same URI changes neither
		// the proxy nor its data source id.
		uriToSessionProxyMap.putIfAbsent(uri, cachedSessionProxy);
		uriToOptionalDataSourceIdMap.putIfAbsent(uri, dataSourceId);
	}

	public OutgoingRtspSession getAndInitSessionProxy(URI uri) {
		OutgoingRtspSession proxy = uriToSessionProxyMap.get(uri);
		if(proxy != null) {
			proxy.init();
		}
		return proxy;
	}

	public Configuration getConfig() {
		return config;
	}

	public int getMjpegClientSessionCount() {
		return sessionAndStreamOwnershipAuthority.getMjpegClientSessionCount();
	}

	public int getRtspClientSessionCount() {
		return sessionAndStreamOwnershipAuthority.getRtspClientSessionCount();
	}

	public Map<URI, String> getBackendSessions() {

		final Map<URI, String> map = new HashMap<>();

		for(Map.Entry<URI, Optional<String>> entry : uriToOptionalDataSourceIdMap.entrySet()) {
			// An absent data source id is reported as an empty string.
			final String dataSourceId = entry.getValue().isPresent() ? entry.getValue().get() : "";
			map.put(entry.getKey(), dataSourceId);
		}

		return map;
	}

	public Set<URI> getRecorderSessions() {
		// This returns the live key set view, so later additions and removals show up in it.
		return uriToRecorderSessionProxyMap.keySet();
	}

	public void addRecorderSession(URI uri, OutgoingRtspSession session) {
		uriToRecorderSessionProxyMap.put(uri, session);
	}

	public void removeRecorderSession(URI uri, OutgoingRtspSession session) {
		uriToRecorderSessionProxyMap.remove(uri, session);
	}

	public Set<String> getClientSessionIds() {
		return sessionIdToClientSessionMap.keySet();
	}

	public static final class DataSession implements Serializable {

		private static final long serialVersionUID = -4029838209104050034L;

		private final String id;

		private final String dataSourceId;

		private final StreamProtocolEnum streamProtocol;

		private final String userUpn;

		private final String runAsUserUpn;

		private final String streamRequestOrigin;

		public DataSession(String id, String dataSourceId, StreamProtocolEnum streamProtocol, String userUpn, String runAsUserUpn, String streamRequestOrigin) {
			this.id = Preconditions.checkNotNull(id);
			this.dataSourceId = Preconditions.checkNotNull(dataSourceId);
			this.streamProtocol = Preconditions.checkNotNull(streamProtocol);
			this.userUpn = Preconditions.checkNotNull(userUpn);
			// Run-as user and request origin may be null. Their getters wrap them in Optional.
			this.runAsUserUpn = runAsUserUpn;
			this.streamRequestOrigin = streamRequestOrigin;
		}

		public String getId() {
			return id;
		}

		public String getDataSourceId() {
			return dataSourceId;
		}

		public StreamProtocolEnum getStreamProtocol() {
			return streamProtocol;
		}

		public String getUserUpn() {
			return userUpn;
		}

		public Optional<String> getRunAsUserUpn() {
			return Optional.fromNullable(runAsUserUpn);
		}

		public Optional<String> getStreamRequestOrigin() {
			return Optional.fromNullable(streamRequestOrigin);
		}
	}

	private void addToClusterDataSessionsMap(AbstractIncomingSession session) {
		Preconditions.checkNotNull(session);
		String sessionId = session.getSessionId();
		String dataSourceId = session.getDataSourceId().orNull();
		String userUpn = session.getUserName().orNull();
		String runAsUserUpn = session.getRunAsUser().orNull();
		String streamRequestOrigin = session.getStreamRequestOrigin().orNull();
		StreamProtocolEnum streamProtocol = null;
		if(session.isMjpegSession()) {
			streamProtocol = StreamProtocolEnum.MJPEG_PULL;
		}
		else if(session.isRtspSession()) {
			streamProtocol = StreamProtocolEnum.RTSP_RTP;
		}
		// Sessions without a data source, a known protocol or a user name are kept only locally
		// and are never shared with the cluster.
		if(dataSourceId != null && streamProtocol != null && userUpn != null) {
			DataSession dataSession = new DataSession(sessionId, dataSourceId, streamProtocol, userUpn, runAsUserUpn, streamRequestOrigin);
			clusterDataSessionsMap.put(sessionId, dataSession);
		}
		else {
			LOG.debug("Session [{}] is lacking either a data source id, a stream protocol, or a UPN. Not adding entry to clustered data sessions.", sessionId);
		}
	}
}
