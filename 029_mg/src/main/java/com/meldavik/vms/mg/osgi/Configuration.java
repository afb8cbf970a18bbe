/*
 * Holds mutable runtime settings for a media server: one outer Configuration wraps a single nested
 * Server object, and Server extends an RTSP server configuration base. Server adds session-proxy
 * intervals, stream and bandwidth limits, Hazelcast cluster options and CPU thresholds, each
 * starting from a built-in default until a setter changes it. Callers reach the settings through
 * getServer() and change them in place. copy() gives a new outer object holding a new Server, but
 * both copies keep the same Hazelcast list instances. equals, hashCode and toString cover the
 * listed fields, though toString leaves out the group password.
 */
package com.meldavik.vms.mg.osgi;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;

import java.util.List;
import java.util.Objects;

/**
 * Owns exactly one Server, so equality, hashing, copying and printing of the outer object all
 * defer to that Server.
 */
public class Configuration {

    /**
     * The inherited port field is read and copied here alongside the fields declared below, so any
     * change to how port is stored in the base class affects copy, equals, hashCode and toString.
     */
    public static class Server extends com.meldavik.stargate.media.rtsp.server.Configuration {

        /**
         * Defaults seed the instance fields below; a Server built with new Server() and left
         * untouched reports exactly these values, for example 150 cleanup seconds and 30
         * health-check seconds.
         */
        private static final int RTSP_SERVER_DEFAULT_CLEANUP_INTERVAL = 150;
        private static final int RTSP_SERVER_DEFAULT_HEALTH_CHECK_INTERVAL = 30;
        private static final int DEFAULT_MAX_MEGABITS = 300;
        private static final int DEFAULT_RTSP_CLIENT_SESSION_TIMEOUT_SECONDS = 60;
        private static final double DEFAULT_MAX_CPU_USAGE_FOR_MJPEG_PULL = 80d;
        private static final int DEFAULT_MAX_CPU_USAGE_DATA_POINTS = 10;
        private static final int DEFAULT_CPU_USAGE_POLLING_INTERVAL = 2;
        private static final int DEFAULT_MEDIA_PERMISSIONS_CACHE_TIMEOUT_IN_SECONDS = 0;
        private static final int DEFAULT_LIVE_REPLICATOR_QUEUE_SIZE = 500;
        private static final int DEFAULT_MAX_MJPEG_STREAMS = 140;
        private static final int DEFAULT_COMMUNICATION_PORT = 6001;
        private static final int DEFAULT_DISCOVERY_PORT = 54327;

        /**
         * Cached and recorded session proxies start from the same 30-second health-check default,
         * but each has its own setter and can diverge.
         */
        private int cachedSessionProxyHealthCheckSeconds = RTSP_SERVER_DEFAULT_HEALTH_CHECK_INTERVAL;
        private int recordedSessionProxyHealthCheckSeconds = RTSP_SERVER_DEFAULT_HEALTH_CHECK_INTERVAL;
        private int cachedSessionProxyCleanupSeconds = RTSP_SERVER_DEFAULT_CLEANUP_INTERVAL;
        private int maximumStreamingMegabits = DEFAULT_MAX_MEGABITS;
        private int rtspClientSessionTimeoutSeconds = DEFAULT_RTSP_CLIENT_SESSION_TIMEOUT_SECONDS;
        /**
         * Absent until setHost is called; there is no setter that returns it to absent.
         */
        private Optional<String> host = Optional.absent();
        /**
         * Name and password are stored as plain nullable strings and only wrapped in Optional by
         * their getters, so null here means "not configured".
         */
        private String hazelcastGroupName;
        private String hazelcastGroupPassword;
        /**
         * Absent means never set, which callers can tell apart from an explicit false; once a
         * setter runs the value is always present.
         */
        private Optional<Boolean> hazelcastMulticastDiscoveryEnabled = Optional.absent();
        /**
         * Null until a setter runs; the setter keeps the caller's list reference rather than a
         * copy.
         */
        private List<String> hazelcastMemberAddresses;
        private Optional<Boolean> hazelcastNetworkInterfacesEnabled = Optional.absent();
        private List<String> hazelcastNetworkInterfaces;
        private int hazelcastCommunicationPort = DEFAULT_COMMUNICATION_PORT;
        private int hazelcastDiscoveryPort = DEFAULT_DISCOVERY_PORT;
        private int cpuUsagePollingSeconds = DEFAULT_CPU_USAGE_POLLING_INTERVAL;
        private int maximumCpuUsageDataPoints = DEFAULT_MAX_CPU_USAGE_DATA_POINTS;
        private double maximumCpuUsageForMjpegPull = DEFAULT_MAX_CPU_USAGE_FOR_MJPEG_PULL;

        private int mediaPermissionsCacheTimeoutInSeconds = DEFAULT_MEDIA_PERMISSIONS_CACHE_TIMEOUT_IN_SECONDS;
        private int liveReplicatorQueueSize = DEFAULT_LIVE_REPLICATOR_QUEUE_SIZE;
        private int maxMjpegStreams = DEFAULT_MAX_MJPEG_STREAMS;

        @Override
        public Server copy() {
            // Field-by-field copy onto a fresh Server; any new field must be added here, in
            // hashCode, in equals and in toString, or copies will silently lose it and still
            // compare unequal.
            Server copy = new Server();
            copy.host = host;
            // The only base-class field carried over explicitly by this copy.
            copy.port = port;
            copy.cachedSessionProxyHealthCheckSeconds = cachedSessionProxyHealthCheckSeconds;
            copy.recordedSessionProxyHealthCheckSeconds = recordedSessionProxyHealthCheckSeconds;
            copy.cachedSessionProxyCleanupSeconds = cachedSessionProxyCleanupSeconds;
            copy.maximumStreamingMegabits = maximumStreamingMegabits;
            copy.rtspClientSessionTimeoutSeconds = rtspClientSessionTimeoutSeconds;
            copy.hazelcastGroupName = hazelcastGroupName;
            copy.hazelcastGroupPassword = hazelcastGroupPassword;
            copy.hazelcastMulticastDiscoveryEnabled = hazelcastMulticastDiscoveryEnabled;
            // Only the list reference is copied, so the copy and the original share one list and a
            // change made through either is seen by both.
            copy.hazelcastMemberAddresses = hazelcastMemberAddresses;
            copy.hazelcastNetworkInterfacesEnabled = hazelcastNetworkInterfacesEnabled;
            copy.hazelcastNetworkInterfaces = hazelcastNetworkInterfaces;
            copy.hazelcastCommunicationPort = hazelcastCommunicationPort;
            copy.hazelcastDiscoveryPort = hazelcastDiscoveryPort;
            copy.cpuUsagePollingSeconds = cpuUsagePollingSeconds;
            copy.maximumCpuUsageDataPoints = maximumCpuUsageDataPoints;
            copy.maximumCpuUsageForMjpegPull = maximumCpuUsageForMjpegPull;
            copy.mediaPermissionsCacheTimeoutInSeconds = mediaPermissionsCacheTimeoutInSeconds;
            copy.liveReplicatorQueueSize = liveReplicatorQueueSize;
            copy.maxMjpegStreams = maxMjpegStreams;
            return copy;
        }

        public Optional<String> getHost() {
            return host;
        }

        /**
         * Guava's Optional.of throws NullPointerException on null, so a null host is rejected
         * rather than turning host absent.
         */
        public void setHost(String host) {
            this.host = Optional.of(host);
        }

        /**
         * The field is an int, and this getter widens it to long, while the setter still takes an
         * int; the cleanup getter below does the same.
         */
        public long getCachedSessionProxyHealthCheckSeconds() {
            return cachedSessionProxyHealthCheckSeconds;
        }

        public void setCachedSessionProxyHealthCheckSeconds(int cachedSessionProxyHealthCheckSeconds) {
            this.cachedSessionProxyHealthCheckSeconds = cachedSessionProxyHealthCheckSeconds;
        }

        public int getRecordedSessionProxyHealthCheckSeconds() {
            return recordedSessionProxyHealthCheckSeconds;
        }

        public void setRecordedSessionProxyHealthCheckSeconds(int recordedSessionProxyHealthCheckSeconds) {
            this.recordedSessionProxyHealthCheckSeconds = recordedSessionProxyHealthCheckSeconds;
        }

        public long getCachedSessionProxyCleanupSeconds() {
            return cachedSessionProxyCleanupSeconds;
        }

        public void setCachedSessionProxyCleanupSeconds(int cachedSessionProxyCleanupSeconds) {
            this.cachedSessionProxyCleanupSeconds = cachedSessionProxyCleanupSeconds;
        }

        public int getMaximumStreamingMegabits() {
            return maximumStreamingMegabits;
        }

        public void setMaximumStreamingMegabits(int megabits) {
            maximumStreamingMegabits = megabits;
        }

        public int getRtspClientSessionTimeoutSeconds() {
            return rtspClientSessionTimeoutSeconds;
        }

        public void setRtspClientSessionTimeoutSeconds(int rtspClientSessionTimeoutSeconds) {
            this.rtspClientSessionTimeoutSeconds = rtspClientSessionTimeoutSeconds;
        }

        public void setHazelcastGroupName(String name) {
            hazelcastGroupName = name;
        }

        public void setHazelcastGroupPassword(String pw) {
            hazelcastGroupPassword = pw;
        }

        /**
         * Takes a primitive, so after any call the Optional is present and holds true or false;
         * the same holds for the network-interfaces flag below.
         */
        public void setHazelcastMulticastDiscoveryEnabled(boolean enabled) {
            this.hazelcastMulticastDiscoveryEnabled = Optional.of(enabled);
        }

        /**
         * Passing null here makes getHazelcastMemberAddresses report absent again, because that
         * getter wraps the field with fromNullable.
         */
        public void setHazelcastMemberAddresses(List<String> members) {
            this.hazelcastMemberAddresses = members;
        }

        public void setHazelcastNetworkInterfacesEnabled(boolean enabled) {
            this.hazelcastNetworkInterfacesEnabled = Optional.of(enabled);
        }

        public void setHazelcastNetworkInterfaces(List<String> interfaces) {
            this.hazelcastNetworkInterfaces = interfaces;
        }
        
        public void setHazelcastCommunicationPort(int port) {
            this.hazelcastCommunicationPort = port;
        }
        
        public void setHazelcastDiscoveryPort(int port) {
            this.hazelcastDiscoveryPort = port;
        }

        public int getHazelcastCommunicationPort() {
            return hazelcastCommunicationPort;
        }

        public int getHazelcastDiscoveryPort() {
            return hazelcastDiscoveryPort;
        }

        /**
         * fromNullable maps a null field to absent, so a name that was never set, or that was set
         * to null, both come back as absent.
         */
        public Optional<String> getHazelcastGroupName() {
            return Optional.fromNullable(this.hazelcastGroupName);
        }

        public Optional<String> getHazelcastGroupPassword() {
            return Optional.fromNullable(this.hazelcastGroupPassword);
        }

        public Optional<Boolean> getHazelcastMulticastDiscoveryEnabled() {
            return hazelcastMulticastDiscoveryEnabled;
        }

        public Optional<List<String>> getHazelcastMemberAddresses() {
            return Optional.fromNullable(this.hazelcastMemberAddresses);
        }

        public Optional<Boolean> getHazelcastNetworkInterfacesEnabled() {
            return hazelcastNetworkInterfacesEnabled;
        }

        public Optional<List<String>> getHazelcastNetworkInterfaces() {
            return Optional.fromNullable(this.hazelcastNetworkInterfaces);
        }

        public int getCpuUsagePollingSeconds() {
            return cpuUsagePollingSeconds;
        }

        public void setCpuUsagePollingSeconds(int cpuUsagePollingSeconds) {
            this.cpuUsagePollingSeconds = cpuUsagePollingSeconds;
        }

        public int getMaximumCpuUsageDataPoints() {
            return maximumCpuUsageDataPoints;
        }

        public void setMaximumCpuUsageDataPoints(int maximumCpuUsageDataPoints) {
            this.maximumCpuUsageDataPoints = maximumCpuUsageDataPoints;
        }

        public double getMaximumCpuUsageForMjpegPull() {
            return maximumCpuUsageForMjpegPull;
        }

        public void setMaximumCpuUsageForMjpegPull(double maximumCpuUsageForMjpegPull) {
            this.maximumCpuUsageForMjpegPull = maximumCpuUsageForMjpegPull;
        }

        public int getMediaPermissionsCacheTimeoutInSeconds() {
            return mediaPermissionsCacheTimeoutInSeconds;
        }

        public void setMediaPermissionsCacheTimeoutInSeconds(int mediaPermissionsCacheTimeoutInSeconds) {
            this.mediaPermissionsCacheTimeoutInSeconds = mediaPermissionsCacheTimeoutInSeconds;
        }

        public int getLiveReplicatorQueueSize() {
            return liveReplicatorQueueSize;
        }

        public void setLiveReplicatorQueueSize(int liveReplicatorQueueSize) {
            this.liveReplicatorQueueSize = liveReplicatorQueueSize;
        }

        public int getMaxMjpegStreams() {
            return maxMjpegStreams;
        }

        public void setMaxMjpegStreams(int maxMjpegStreams) {
            this.maxMjpegStreams = maxMjpegStreams;
        }

        @Override
        public int hashCode() {
            // Objects.hash boxes each primitive, so the double threshold hashes through
            // Double.hashCode, which agrees with the Double.compare test used in equals.
            return Objects.hash(
                host,
                port,
                cachedSessionProxyHealthCheckSeconds,
                recordedSessionProxyHealthCheckSeconds,
                cachedSessionProxyCleanupSeconds,
                maximumStreamingMegabits,
                rtspClientSessionTimeoutSeconds,
                hazelcastGroupName,
                hazelcastGroupPassword,
                hazelcastMulticastDiscoveryEnabled,
                hazelcastMemberAddresses,
                hazelcastNetworkInterfacesEnabled,
                hazelcastNetworkInterfaces,
                hazelcastCommunicationPort,
                hazelcastDiscoveryPort,
                cpuUsagePollingSeconds,
                maximumCpuUsageDataPoints,
                maximumCpuUsageForMjpegPull,
                mediaPermissionsCacheTimeoutInSeconds,
                liveReplicatorQueueSize,
                maxMjpegStreams);
        }

        @Override
        public boolean equals(Object obj) {
            // Identity and null checks run before the cast so that the cast to Server below cannot
            // fail.
            if (obj == this) {
                return true;
            }

            if (obj == null) {
                return false;
            }

            if (!(obj instanceof Server)) {
                return false;
            }

            // The instanceof test lets subclasses of Server pass this check and be compared on the
            // fields listed below.
            Server comp = (Server) obj;

            // super.equals runs first and short-circuits the rest; later, Double.compare treats
            // two NaN thresholds as equal and 0.0 and -0.0 as different, and the boxed
            // Objects.equals checks on the three int fields compare values just as == would.
            return super.equals(obj)
                && this.cachedSessionProxyHealthCheckSeconds == comp.cachedSessionProxyHealthCheckSeconds
                && this.recordedSessionProxyHealthCheckSeconds == comp.recordedSessionProxyHealthCheckSeconds
                && this.cachedSessionProxyCleanupSeconds == comp.cachedSessionProxyCleanupSeconds
                && this.maximumStreamingMegabits == comp.maximumStreamingMegabits
                && this.rtspClientSessionTimeoutSeconds == comp.rtspClientSessionTimeoutSeconds
                && Objects.equals(this.host, comp.host)
                && this.port == comp.port
                && Objects.equals(this.hazelcastGroupName, comp.hazelcastGroupName)
                && Objects.equals(this.hazelcastGroupPassword, comp.hazelcastGroupPassword)
                && Objects.equals(this.hazelcastMulticastDiscoveryEnabled, comp.hazelcastMulticastDiscoveryEnabled)
                && Objects.equals(this.hazelcastMemberAddresses, comp.hazelcastMemberAddresses)
                && Objects.equals(this.hazelcastNetworkInterfacesEnabled, comp.hazelcastNetworkInterfacesEnabled)
                && Objects.equals(this.hazelcastNetworkInterfaces, comp.hazelcastNetworkInterfaces)
                && this.hazelcastCommunicationPort == comp.hazelcastCommunicationPort
                && this.hazelcastDiscoveryPort == comp.hazelcastDiscoveryPort
                && this.cpuUsagePollingSeconds == comp.cpuUsagePollingSeconds
                && this.maximumCpuUsageDataPoints == comp.maximumCpuUsageDataPoints
                && Double.compare(this.maximumCpuUsageForMjpegPull, comp.maximumCpuUsageForMjpegPull) == 0
                && Objects.equals(this.mediaPermissionsCacheTimeoutInSeconds, comp.mediaPermissionsCacheTimeoutInSeconds)
                && Objects.equals(this.liveReplicatorQueueSize, comp.liveReplicatorQueueSize)
                && Objects.equals(this.maxMjpegStreams, comp.maxMjpegStreams);
        }

        @Override
        public String toString() {
            // Uses a mix of snake_case and camelCase keys, and omits hazelcastGroupPassword, so
            // the printed form never includes the password even when one is set.
            return MoreObjects.toStringHelper(this)
                .add("host", host)
                .add("port", port)
                .add("cached_session_proxy_health_check_seconds", cachedSessionProxyHealthCheckSeconds)
                .add("recorded_session_proxy_health_check_seconds", recordedSessionProxyHealthCheckSeconds)
                .add("cached_session_proxy_cleanup_seconds", cachedSessionProxyCleanupSeconds)
                .add("rtspClientSessionTimeoutSeconds", rtspClientSessionTimeoutSeconds)
                .add("maximumStreamingMegabits", maximumStreamingMegabits)
                .add("hazelcastGroupName", hazelcastGroupName)
                .add("hazelcastMulticastDiscoveryEnabled", hazelcastMulticastDiscoveryEnabled)
                .add("hazelcastMemberAddresses", hazelcastMemberAddresses)
                .add("hazelcastNetworkInterfacesEnabled", hazelcastNetworkInterfacesEnabled)
                .add("hazelcastNetworkInterfaces", hazelcastNetworkInterfaces)
                .add("hazelcastCommunicationPort", hazelcastCommunicationPort)
                .add("hazelcastDiscoveryPort", hazelcastDiscoveryPort)
                .add("cpuUsagePollingSeconds", cpuUsagePollingSeconds)
                .add("maximumCpuUsageDataPoints", maximumCpuUsageDataPoints)
                .add("maximumCpuUsageForMjpegPull", maximumCpuUsageForMjpegPull)
                .add("mediaPermissionsCacheTimeoutInSeconds", mediaPermissionsCacheTimeoutInSeconds)
                .add("liveReplicatorQueueSize", liveReplicatorQueueSize)
                .add("maxMjpegStreams", maxMjpegStreams)
                .toString();
        }

    }

    /**
     * Created eagerly and replaced only inside copy(), so it is never null for any instance built
     * through the public constructor.
     */
    private Server server = new Server();

    @Override
    public int hashCode() {
        // Objects.hashCode would give 0 for a null server, but server is always set, so this
        // equals server.hashCode().
        return Objects.hashCode(server);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }

        if (other == null) {
            return false;
        }

        if (!(other instanceof Configuration)) {
            return false;
        }

        Configuration comp = (Configuration) other;
        // Two configurations are equal exactly when their Server objects are equal, including the
        // base-class comparison that Server.equals performs.
        return this.server.equals(comp.server);
    }

    /**
     * Delegates to Server.copy(), so the new configuration gets its own Server while any Hazelcast
     * lists are still shared with this one.
     */
    public Configuration copy() {
        Configuration copy = new Configuration();
        copy.server = server.copy();
        return copy;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("Server", server)
            .toString();
    }

    /**
     * Returns the live instance rather than a copy, so setters called on the result change this
     * configuration and its equals and hashCode.
     */
    public Server getServer() {
        return server;
    }
}
