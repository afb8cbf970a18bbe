/*
 * Builds Hazelcast cluster members and external clients for a ClusterConfig. Each starts from an
 * XML config bundled on the classpath, is overridden by per-cluster values, and falls back to the
 * HzConfig read in start when a per-cluster value is absent. start must run first, since both
 * build paths read that config. Members from buildCluster are registered in a static map keyed by
 * cluster name; getInstances exposes that map to the diagnostic handler, and the returned
 * cluster's Resource clears the entry, while clients are never registered. Member and client setup
 * share the group, ICMP and SSL steps; members also set ports, discovery and bind interfaces,
 * while clients list member addresses with a port.
 */
package com.meldavik.vms.cluster.hazelcast;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.client.config.XmlClientConfigBuilder;
import com.hazelcast.config.Config;
import com.hazelcast.config.GroupConfig;
import com.hazelcast.config.SSLConfig;
import com.hazelcast.config.TcpIpConfig;
import com.hazelcast.config.XmlConfigBuilder;
import com.hazelcast.core.HazelcastException;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.instance.HazelcastInstanceFactory;
import com.hazelcast.spi.properties.GroupProperty;
import com.meldavik.vms.business.api.InterfaceConfig;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.cluster.api.ClusterClient;
import com.meldavik.vms.cluster.api.ClusterConfig;
import com.meldavik.vms.cluster.api.ClusterFactory;
import com.meldavik.vms.cluster.api.ClusterSslConfig;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.network.NetworkUtil;
import com.meldavik.vms.util.osgi.ConfigUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the {@link ClusterFactory} that uses hazelcast.
 */
@Component
public class HzClusterFactory implements ClusterFactory {

    private static final Logger LOG = LoggerFactory.getLogger(HzClusterFactory.class);

    /**
     * Static, so every factory object shares one registry; ConcurrentHashMap allows building and
     * diagnostic reads to overlap across threads.
     */
    private static final Map<String, HazelcastInstance> instances = new ConcurrentHashMap<>();

    /**
     * Null until start() runs.
     */
    private HzConfig config;
    /**
     * Supplies the configured or default local address used in the member's binding decisions.
     */
    private InterfaceConfig interfaceConfig;

    @Inject
    public HzClusterFactory(InterfaceConfig interfaceConfig) {
        this.interfaceConfig = interfaceConfig;
    }

    @Activate
    public void start() {
        // When no "com.meldavik.hazelcast" config exists, the builder defaults apply. Both init
        // methods read config, so start must run before any cluster is built.
        config = ConfigUtil.readConfig("com.meldavik.hazelcast", HzConfig.class, HzConfig.builder().build());
    }

    protected HazelcastInstance initHazelcast(ClusterConfig clusterConfig) {
        final String hazelcastXmlPath = "config/hazelcast-judi.xml";

        LOG.info("Attempting to use the embedded hazelcast XML config file '{}'.", hazelcastXmlPath);
        // Loaded through this class's loader; a missing resource fails fast with
        // IllegalStateException from checkState.
        InputStream is = this.getClass().getClassLoader().getResourceAsStream(hazelcastXmlPath);
        Preconditions.checkState(is != null, "No hazelcast xml included in the jar");

        // Closing the stream is the only source of the IOException caught below.
        try (InputStream pleaseCloseMe = is) {
            Config hazelcastConfig = new XmlConfigBuilder(is).build();
            // Hazelcast then resolves classes through the same loader that loaded this class.
            hazelcastConfig.setClassLoader(getClass().getClassLoader());

            // Unique, but defined instance name to make working with multiple instances easier.
            hazelcastConfig.setInstanceName("HzClusterMember-" + UUID.randomUUID().toString());

            // Enable ICMP ping detection if configured
            if (config.isIcmpPingEnabled()) {
                // Hazelcast properties are strings, so the numeric settings are converted; a
                // timeout of 1000 becomes "1000".
                hazelcastConfig.setProperty("hazelcast.icmp.enabled", "true");
                hazelcastConfig.setProperty("hazelcast.icmp.timeout", Integer.toString(config.getIcmpPingTimeoutMs()));
                hazelcastConfig.setProperty("hazelcast.icmp.ttl", Integer.toString(config.getIcmpPingTtl()));
            }

            // define the config from our configured values
            GroupConfig groupConfig = new GroupConfig();
            // The group name is also the key buildCluster registers under and the name the
            // diagnostic links are built from.
            groupConfig.setName(clusterConfig.getName());
            groupConfig.setPassword(clusterConfig.getPassword());

            hazelcastConfig.setGroupConfig(groupConfig);

            initHazelcastNetworkConfig(hazelcastConfig, clusterConfig);

            // Startup failures raised as HazelcastException are logged as bad config content and
            // rethrown unchecked.
            return HazelcastInstanceFactory.newHazelcastInstance(hazelcastConfig);
        } catch (HazelcastException ex) {
            LOG.error("Hazelcast configuration resource file at [{}] contains invalid content. Aborting cluster startup.",
                            hazelcastXmlPath);
            throw new RuntimeException(ex);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    // Sets up the member's ports, join/discovery, network interfaces and SSL from the cluster and hz configs.
    private void initHazelcastNetworkConfig(
        Config hazelcastConfig,
        ClusterConfig clusterConfig
    ) {
        // Set the configured serenity communication port. Also will become the base port if hz is configured
        // for multiple instances within an individual node. (IE. Multiple hz clients).
        int commPort = clusterConfig.getCommunicationPort().orElse(config.getCommunicationPort());
        // Each setting below prefers the Optional from ClusterConfig and falls back to HzConfig.
        // For example, an empty port in the cluster config with an HzConfig port of 5701 gives
        // 5701.
        hazelcastConfig.getNetworkConfig().setPort(commPort);

        // Set if we can port hunt if commPort is taken. Will check up to the port count values.
        boolean portAutoIncrement = clusterConfig.isPortAutoIncrement().orElse(config.isPortAutoIncrement());
        hazelcastConfig.getNetworkConfig().setPortAutoIncrement(portAutoIncrement);

        // How many ports to try to bind to for serenity or user hz instances if they have multiple created on a node?
        int portCount = clusterConfig.getPortCount().orElse(config.getPortCount());
        // With auto-increment on, at most this many ports are tried, starting from commPort.
        hazelcastConfig.getNetworkConfig().setPortCount(portCount);

        // Discovery/Multicast port.
        int discoveryPort = clusterConfig.getDiscoveryPort().orElse(config.getDiscoveryPort());
        // Set even when multicast ends up disabled below.
        hazelcastConfig.getNetworkConfig().getJoin().getMulticastConfig()
                .setMulticastPort(discoveryPort);

        LOG.info("Starting hz with {} and {}", commPort, discoveryPort);

        // Enabled/Disable Multicast Discovery, IE if we only want to do TCP-IP, then disable multicast
        boolean multicastDiscoveryEnabled = clusterConfig.isMulticastEnabled()
                .orElse(config.isMulticastDiscoveryEnabled());
        LOG.debug("Hazelcast Multicast Discovery Enabled {}", multicastDiscoveryEnabled);
        hazelcastConfig.getNetworkConfig().getJoin().getMulticastConfig()
                .setEnabled(multicastDiscoveryEnabled);
        // The IPv6 group is chosen only when multicast is on and the host lacks IPv4 support.
        if (!NetworkUtil.supportsIpv4() && multicastDiscoveryEnabled) {
            LOG.info("Switching to IPv6 Multicast join");
            hazelcastConfig.getNetworkConfig().getJoin().getMulticastConfig()
                    .setMulticastGroup("FF02::E");
        }

        // If we're not doing Multicast Discovery, use TCPIP.
        TcpIpConfig tcpIpConfig = hazelcastConfig.getNetworkConfig().getJoin().getTcpIpConfig()
                .setEnabled(!multicastDiscoveryEnabled);

        // Cluster addresses win when non-empty, then HzConfig's optional list, then an empty list.
        // TCP-IP join is on exactly when multicast is off.
        List<String> cfgAddrs = clusterConfig.getMemberAddresses();
        List<String> memberAddresses = cfgAddrs.isEmpty() ?
                config.getMemberAddresses().orElseGet(Collections::emptyList) : cfgAddrs;

        LOG.debug("Using Hazelcast TCP-IP Addresses {}", memberAddresses);
        // An empty list leaves whatever members the XML defined.
        if (!memberAddresses.isEmpty()) {
            tcpIpConfig.setMembers(memberAddresses);
        }

        LOG.trace("Hazelcast Multicast Config {}", hazelcastConfig.getNetworkConfig().getJoin().getMulticastConfig());
        LOG.trace("Hazelcast TCP-IP Config {}", hazelcastConfig.getNetworkConfig().getJoin().getTcpIpConfig());

        List<String> cfgNics = clusterConfig.getNetworkInterfaces();

        boolean networkInterfacesEnabled = !cfgNics.isEmpty() || config.isNetworkInterfacesEnabled() ||
                interfaceConfig.getConfiguredLocalAddress().isPresent();
        // Interfaces are enabled if the cluster lists interfaces, HzConfig turns them on, or a
        // local address is configured.
        LOG.debug("Hazelcast Network Interfaces Enabled {}", networkInterfacesEnabled);
        hazelcastConfig.getNetworkConfig().getInterfaces().setEnabled(networkInterfacesEnabled);

        // Same fallback as member addresses: cluster list, then HzConfig list, then empty.
        List<String> networkInterfaces = cfgNics.isEmpty() ?
                config.getNetworkInterfaces().orElseGet(Collections::emptyList) : cfgNics;

        // With no interfaces configured anywhere, the configured or default address becomes the
        // sole interface, and the localAddress property is set only when an address was explicitly
        // configured.
        if (networkInterfaces.isEmpty()) {

            // If there is a configured local address, than we need to pass that along to the cluster to set. This way it will bind to it
            interfaceConfig.getConfiguredLocalAddress().ifPresent(configuredAddress ->
                    hazelcastConfig.setProperty("hazelcast.local.localAddress", configuredAddress));

            networkInterfaces = Collections.singletonList(interfaceConfig.getConfiguredOrDefaultAddress());
        }

        LOG.debug("Using Hazelcast Network Interfaces Address(es) {}", networkInterfaces);

        // If network Interfaces are enabled, the cluster binds to those addresses. Otherwise, it binds to 'Any'.
        hazelcastConfig.setProperty(GroupProperty.SOCKET_SERVER_BIND_ANY.getName(),
                Boolean.toString(!networkInterfacesEnabled));

        // The list is stored even when interfaces are disabled; in that case the bind-any property
        // set above is true.
        hazelcastConfig.getNetworkConfig().getInterfaces().setInterfaces(networkInterfaces);

        LOG.trace("Hazelcast Network Interfaces Config {}", hazelcastConfig.getNetworkConfig().getInterfaces());

        // SSL Config
        ClusterSslConfig sslConfig = clusterConfig.getSslConfig();
        // A fresh SSLConfig replaces any SSL settings from the XML; optional values are added only
        // when present.
        SSLConfig hazelcastSslConfig = new SSLConfig();
        hazelcastSslConfig.setEnabled(sslConfig.isEnabled());
        if (hazelcastSslConfig.isEnabled()) {
            hazelcastSslConfig.getProperties().put("protocol", sslConfig.getProtocol());
            hazelcastSslConfig.getProperties().put("handshakeTimeout", sslConfig.getHandshakeTimeout());
            sslConfig.getKeyStore().ifPresent(v -> hazelcastSslConfig.getProperties().put("keyStore", v));
            sslConfig.getKeyStorePassword().ifPresent(v -> hazelcastSslConfig.getProperties().put("keyStorePassword", v));
            sslConfig.getTrustStore().ifPresent(v -> hazelcastSslConfig.getProperties().put("trustStore", v));
            sslConfig.getTrustStorePassword().ifPresent(v -> hazelcastSslConfig.getProperties().put("trustStorePassword", v));
            sslConfig.getKeyManagerAlgorithm().ifPresent(v -> hazelcastSslConfig.getProperties().put("keyManagerAlgorithm", v));
            sslConfig.getTrustManagerAlgorithm().ifPresent(v -> hazelcastSslConfig.getProperties().put("trustManagerAlgorithm", v));
            // Cipher names are comma-joined, so [A, B] becomes "A,B".
            sslConfig.getCiphers().ifPresent(ciphers -> hazelcastSslConfig.getProperties().put("ciphers", String.join(",", ciphers)));
        }
        hazelcastConfig.getNetworkConfig().setSSLConfig(hazelcastSslConfig);
    }

    @Override
    public Cluster buildCluster(ClusterConfig config) {
        // Initializes and starts the member first; the map entry is made only after startup
        // succeeds.
        HazelcastInstance hzInstance = initHazelcast(config);
        // A second cluster with the same name replaces the earlier entry.
        instances.put(config.getName(), hzInstance);
        // When released, this removes the entry for the cluster name, whichever instance is
        // registered under it at that moment.
        Resource hz = () -> {
            HazelcastInstance instance = instances.remove(config.getName());
        };
        return new HazelcastCluster(hzInstance, config, hz);
    }

    // Running member instances, keyed by cluster name.
    Map<String, HazelcastInstance> getInstances() {
        // Returns the live shared map, so callers see later registrations and removals.
        return instances;
    }

    /**
     * Mirrors initHazelcast but reads the client XML and starts a HazelcastClient; the ICMP and
     * group steps are the same.
     */
    protected HazelcastInstance initHazelcastClient(ClusterConfig clusterConfig) {
        final String hazelcastXmlPath = "config/hazelcast-client.xml";

        LOG.info("Attempting to use the embedded hazelcast client XML config file '{}'.", hazelcastXmlPath);
        InputStream is = this.getClass().getClassLoader().getResourceAsStream(hazelcastXmlPath);
        Preconditions.checkState(is != null, "No hazelcast client xml included in the jar");

        try (InputStream pleaseCloseMe = is) {
            ClientConfig hazelcastConfig = new XmlClientConfigBuilder(is).build();
            hazelcastConfig.setClassLoader(getClass().getClassLoader());

            // Unique, but defined instance name to make working with multiple instances easier.
            hazelcastConfig.setInstanceName("HzClusterMember-" + UUID.randomUUID().toString());

            // Enable ICMP ping detection if configured
            if (config.isIcmpPingEnabled()) {
                hazelcastConfig.setProperty("hazelcast.icmp.enabled", "true");
                hazelcastConfig.setProperty("hazelcast.icmp.timeout", Integer.toString(config.getIcmpPingTimeoutMs()));
                hazelcastConfig.setProperty("hazelcast.icmp.ttl", Integer.toString(config.getIcmpPingTtl()));
            }

            // define the config from our configured values
            GroupConfig groupConfig = new GroupConfig();
            groupConfig.setName(clusterConfig.getName());
            groupConfig.setPassword(clusterConfig.getPassword());

            hazelcastConfig.setGroupConfig(groupConfig);

            initHazelcastClientNetworkConfig(hazelcastConfig, clusterConfig);
            return HazelcastClient.newHazelcastClient(hazelcastConfig);
        } catch (HazelcastException ex) {
            LOG.error("Hazelcast configuration resource file at [{}] contains invalid content. Aborting cluster startup.",
                            hazelcastXmlPath);
            throw new RuntimeException(ex);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    // Network config for the hz external client.
    private void initHazelcastClientNetworkConfig(ClientConfig hazelcastConfig, ClusterConfig clusterConfig) {
        // Addresses use the same fallback as members: cluster list, then HzConfig list, then
        // empty.
        List<String> cfgAddrs = clusterConfig.getMemberAddresses();

        List<String> memberAddresses = cfgAddrs.isEmpty() ?
                config.getMemberAddresses().orElseGet(Collections::emptyList) : cfgAddrs;

        final int commPort = clusterConfig.getCommunicationPort().orElse(config.getCommunicationPort());

        LOG.debug("Using Hazelcast TCP-IP Addresses {}, port {}", memberAddresses, commPort);
        // The shared port is appended to each address, so "host-a" with port 5701 becomes
        // "host-a:5701"; an empty list adds nothing.
        memberAddresses.forEach(ma -> hazelcastConfig.getNetworkConfig().addAddress(ma + ":" + commPort));

        hazelcastConfig.getNetworkConfig().setConnectionAttemptLimit(0);

        // SSL Config
        ClusterSslConfig sslConfig = clusterConfig.getSslConfig();
        // Built the same way as the member SSL config and likewise replaces any SSL settings from
        // the client XML.
        SSLConfig hazelcastSslConfig = new SSLConfig();
        hazelcastSslConfig.setEnabled(sslConfig.isEnabled());
        if (hazelcastSslConfig.isEnabled()) {
            hazelcastSslConfig.getProperties().put("protocol", sslConfig.getProtocol());
            hazelcastSslConfig.getProperties().put("handshakeTimeout", sslConfig.getHandshakeTimeout());
            sslConfig.getKeyStore().ifPresent(v -> hazelcastSslConfig.getProperties().put("keyStore", v));
            sslConfig.getKeyStorePassword().ifPresent(v -> hazelcastSslConfig.getProperties().put("keyStorePassword", v));
            sslConfig.getTrustStore().ifPresent(v -> hazelcastSslConfig.getProperties().put("trustStore", v));
            sslConfig.getTrustStorePassword().ifPresent(v -> hazelcastSslConfig.getProperties().put("trustStorePassword", v));
            sslConfig.getKeyManagerAlgorithm().ifPresent(v -> hazelcastSslConfig.getProperties().put("keyManagerAlgorithm", v));
            sslConfig.getTrustManagerAlgorithm().ifPresent(v -> hazelcastSslConfig.getProperties().put("trustManagerAlgorithm", v));
            sslConfig.getCiphers().ifPresent(ciphers -> hazelcastSslConfig.getProperties().put("ciphers", String.join(",", ciphers)));
        }
        hazelcastConfig.getNetworkConfig().setSSLConfig(hazelcastSslConfig);
    }

    @Override
    public ClusterClient buildClusterClient(ClusterConfig config) {
        // Clients are not put into the instances map, so the diagnostic handler never lists their
        // objects.
        HazelcastInstance hzInstance = initHazelcastClient(config);
        return new HazelcastClusterClient(hzInstance);
    }
}
