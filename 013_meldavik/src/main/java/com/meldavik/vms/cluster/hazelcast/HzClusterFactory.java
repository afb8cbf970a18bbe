/*
 * Builds Hazelcast cluster members and clients from a ClusterConfig, with each per-cluster
 * Optional setting taking priority over the factory-wide HzConfig read in start(). Member and
 * client paths run the same way: load an embedded XML file from the classpath, set a unique
 * instance name, ICMP settings and group credentials over it, apply network and SSL settings, then
 * start Hazelcast. Started members are kept in a static map keyed by cluster name, and entries
 * leave it when the Resource given to HazelcastCluster runs. The shell commands read that map.
 * start() must run before any build method, because every init step reads the config field.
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
import com.meldavik.vms.cluster.api.ClusterConfig;
import com.meldavik.vms.cluster.api.ClusterFactory;
import com.meldavik.vms.cluster.api.ClusterSslConfig;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.shell.api.SubShell;
import com.meldavik.vms.util.OptionalUtil;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.NetworkUtil;
import com.meldavik.vms.util.osgi.ConfigUtil;
import com.meldavik.vms.util.shell.Command;
import com.meldavik.vms.util.shell.CommandHandlerUtil;
import com.meldavik.vms.util.shell.ShellPrintWriter;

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
 * Members come from buildCluster and clients from buildClusterClient, and only members are
 * recorded for the shell commands.
 */
@Component
public class HzClusterFactory implements ClusterFactory {

    private static final Logger LOG = LoggerFactory.getLogger(HzClusterFactory.class);

    /**
     * Static, so it is shared by every factory instance in the JVM; buildCluster adds entries and
     * the removal Resource drops them, keyed by ClusterConfig name.
     */
    private static final Map<String, HazelcastInstance> instances = new ConcurrentHashMap<>();

    /**
     * Stays null until start() runs; the init methods dereference it for defaults, so building a
     * cluster before activation throws NullPointerException.
     */
    private HzConfig config;

    private InterfaceConfig interfaceConfig;

    @Inject
    public HzClusterFactory(InterfaceConfig interfaceConfig) {
        this.interfaceConfig = interfaceConfig;
    }

    @Activate
    public void start() {
        // Reads settings under the key com.meldavik.hazelcast into an HzConfig, passing a
        // builder-default HzConfig as the last argument.
        this.config = ConfigUtil.readConfig(
                "com.meldavik.hazelcast", HzConfig.class, HzConfig.builder().build());
        // Registers this object's @Command methods, listInstances and hzDiag, as shell handlers.
        CommandHandlerUtil.registerHandlers(this);
    }

    protected HazelcastInstance initHazelcast(ClusterConfig clusterConfig) {
        String hazelcastXmlPath = "config/hazelcast-judi.xml";

        LOG.info("Attempting to use the embedded hazelcast XML config file '{}'.", hazelcastXmlPath);
        InputStream is = this.getClass().getClassLoader()
                .getResourceAsStream(hazelcastXmlPath);
        // Fails fast with IllegalStateException when the XML resource is absent from the
        // classpath, before any Hazelcast work starts.
        Preconditions.checkState(is != null, "No hazelcast xml included in the jar");
        // The stream is closed when the block exits, on success or failure, after the builder has
        // read it.
        try (InputStream closeMe = is) {

            Config hazelcastConfig = new XmlConfigBuilder(is).build();
            hazelcastConfig.setClassLoader(this.getClass().getClassLoader());
            // Hazelcast instance names must be unique within a JVM, so the random UUID suffix lets
            // several members start in one process without a name clash.
            hazelcastConfig.setInstanceName("HzClusterMember-" + UUID.randomUUID().toString());
            // ICMP properties are set only when enabled; timeout and TTL are passed as decimal
            // strings, e.g. 1000 becomes "1000".
            if (this.config.isIcmpPingEnabled()) {
                hazelcastConfig.setProperty("hazelcast.icmp.enabled", "true");
                hazelcastConfig.setProperty("hazelcast.icmp.timeout", Integer.toString(this.config.getIcmpPingTimeoutMs()));
                hazelcastConfig.setProperty("hazelcast.icmp.ttl", Integer.toString(this.config.getIcmpPingTtl()));
            }

            // The group built from the cluster name and password replaces any group from the XML,
            // so members whose names differ do not join each other.
            GroupConfig groupConfig = new GroupConfig();
            groupConfig.setName(clusterConfig.getName());
            groupConfig.setPassword(clusterConfig.getPassword());
            hazelcastConfig.setGroupConfig(groupConfig);

            initHazelcastNetworkConfig(hazelcastConfig, clusterConfig);

            return HazelcastInstanceFactory.newHazelcastInstance(hazelcastConfig);

        } catch (HazelcastException ex) {
            LOG.error("Hazelcast configuration resource file at [{}] contains invalid content. "
                    + "Aborting cluster startup.", hazelcastXmlPath);
            throw new RuntimeException(ex);
        } catch (IOException | InterruptedException ex) {
            throw new RuntimeException(ex);
        }

    }

    /**
     * Each value uses the ClusterConfig Optional when present, otherwise the HzConfig value, and
     * the result overwrites what the XML set.
     */
    private void initHazelcastNetworkConfig(Config hazelcastConfig, ClusterConfig clusterConfig)
            throws InterruptedException {
        /*
         * Communication port
         */
        int commPort = clusterConfig.getCommunicationPort().orElse(this.config.getCommunicationPort());
        hazelcastConfig.getNetworkConfig().setPort(commPort);

        // With auto-increment on, Hazelcast tries successive ports from commPort, e.g. 5701 with a
        // count of 100 tries 5701 through 5800.
        boolean portAutoIncrement = clusterConfig.isPortAutoIncrement().orElse(this.config.isPortAutoIncrement());
        hazelcastConfig.getNetworkConfig().setPortAutoIncrement(portAutoIncrement);

        int portCount = clusterConfig.getPortCount().orElse(this.config.getPortCount());
        hazelcastConfig.getNetworkConfig().setPortCount(portCount);

        /*
         * Discovery port
         */
        int discoveryPort = clusterConfig.getDiscoveryPort().orElse(this.config.getDiscoveryPort());
        hazelcastConfig.getNetworkConfig().getJoin().getMulticastConfig().setMulticastPort(discoveryPort);
        LOG.info("Starting hz with {} and {}", commPort, discoveryPort);

        boolean multicastDiscoveryEnabled = clusterConfig.isMulticastEnabled()
                .orElse(this.config.isMulticastDiscoveryEnabled());
        LOG.debug("Hazelcast Multicast Discovery Enabled {}", multicastDiscoveryEnabled);
        hazelcastConfig.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(multicastDiscoveryEnabled);
        // Without IPv4 support, multicast joins use the IPv6 link-local group FF02::E instead of
        // the XML group.
        if (!NetworkUtil.supportsIpv4() && multicastDiscoveryEnabled) {
            LOG.info("Switching to IPv6 Multicast join");
            hazelcastConfig.getNetworkConfig().getJoin().getMulticastConfig().setMulticastGroup("FF02::E");
        }

        /*
         * TCP-IP join config
         */
        TcpIpConfig tcpIpConfig = hazelcastConfig.getNetworkConfig().getJoin().getTcpIpConfig()
                .setEnabled(!multicastDiscoveryEnabled);
        // TCP/IP join is on exactly when multicast is off. The member list comes from
        // ClusterConfig when non-empty, else from HzConfig, else it is empty.
        List<String> cfgAddrs = clusterConfig.getMemberAddresses();
        List<String> memberAddresses = cfgAddrs.isEmpty() ? this.config.getMemberAddresses().orElseGet(Collections::emptyList)
                : cfgAddrs;
        LOG.debug("Using Hazelcast TCP-IP Addresses {}", memberAddresses);

        // An empty list leaves any members from the XML in place rather than clearing them.
        if (!memberAddresses.isEmpty()) {
            tcpIpConfig.setMembers(memberAddresses);
        }
        LOG.trace("Hazelcast Multicast Config {}", hazelcastConfig.getNetworkConfig().getJoin().getMulticastConfig());
        LOG.trace("Hazelcast TCP-IP Config {}", hazelcastConfig.getNetworkConfig().getJoin().getTcpIpConfig());


        /*
         * Network Interfaces
         */
        List<String> cfgNics = clusterConfig.getNetworkInterfaces();

        // Interface restriction turns on if any one of three sources asks for it: cluster NICs,
        // the HzConfig flag, or a configured local address.
        boolean networkInterfacesEnabled = !cfgNics.isEmpty() || this.config.isNetworkInterfacesEnabled()
                || interfaceConfig.getConfiguredLocalAddress().isPresent();
        LOG.debug("Hazelcast Network Interfaces Enabled {}", networkInterfacesEnabled);
        hazelcastConfig.getNetworkConfig().getInterfaces().setEnabled(networkInterfacesEnabled);

        // Same order of choice as the member list: cluster NICs when present, else HzConfig, else
        // empty.
        List<String> networkInterfaces = cfgNics.isEmpty() ? this.config.getNetworkInterfaces().orElseGet(Collections::emptyList)
                : cfgNics;

        // If the interface list is empty, provide the local address of *this* host.
        if (networkInterfaces.isEmpty()) {
            // Without a configured local address, blocks until NetworkUtil reports a usable
            // external IP; this is the source of InterruptedException.
            if (!interfaceConfig.getConfiguredLocalAddress().isPresent()) {
                NetworkUtil.awaitValidExternalIp();
            }

            String localAddressToUse = selectLocalAddress(memberAddresses);

            // Pin hazelcast's local address to the selected one.
            hazelcastConfig.setProperty("hazelcast.local.localAddress", localAddressToUse);

            // Just add it neatly to the list.
            networkInterfaces = Collections.singletonList(localAddressToUse);
        }
        LOG.debug("Using Hazelcast Network Interfaces Address(es) {}", networkInterfaces);
        // Bind-any is the inverse of interface restriction: with interfaces disabled the server
        // socket binds to all addresses, even though an interface list is still set.
        hazelcastConfig.setProperty(GroupProperty.SOCKET_SERVER_BIND_ANY.getName(), Boolean.toString(!networkInterfacesEnabled));
        hazelcastConfig.getNetworkConfig().getInterfaces().setInterfaces(networkInterfaces);
        LOG.trace("Hazelcast Network Interfaces Config {}", hazelcastConfig.getNetworkConfig().getInterfaces());

        /*
         * SSL config
         */
        ClusterSslConfig sslConfig = clusterConfig.getSslConfig();
        // A fresh SSLConfig replaces any SSL section from the XML, so SSL here depends only on
        // ClusterSslConfig.
        SSLConfig hazelcastSslConfig = new SSLConfig();
        hazelcastSslConfig.setEnabled(sslConfig.isEnabled());
        if (hazelcastSslConfig.isEnabled()) {
            hazelcastSslConfig.getProperties().put("protocol", sslConfig.getProtocol());
            hazelcastSslConfig.getProperties().put("handshakeTimeout", sslConfig.getHandshakeTimeout());
            sslConfig.getKeyStore().ifPresent(v -> hazelcastSslConfig.getProperties().put("keyStore", v));
            sslConfig.getKeyStorePassword().ifPresent(v -> hazelcastSslConfig.getProperties().put("keyStorePassword", v));
            // Trust store and its password are each combined through OptionalUtil.or with the
            // key-store values, unlike the client path, which passes only the trust-store values.
            OptionalUtil.or(sslConfig.getTrustStore(), sslConfig.getKeyStore())
                    .ifPresent(v -> hazelcastSslConfig.getProperties().put("trustStore", v));
            OptionalUtil.or(sslConfig.getTrustStorePassword(), sslConfig.getKeyStorePassword())
                    .ifPresent(v -> hazelcastSslConfig.getProperties().put("trustStorePassword", v));
            sslConfig.getKeyManagerAlgorithm()
                    .ifPresent(v -> hazelcastSslConfig.getProperties().put("keyManagerAlgorithm", v));
            sslConfig.getTrustManagerAlgorithm()
                    .ifPresent(v -> hazelcastSslConfig.getProperties().put("trustManagerAlgorithm", v));
            // Cipher names are joined with commas, e.g. [A, B] becomes "A,B".
            sslConfig.getCiphers()
                    .ifPresent(ciphers -> hazelcastSslConfig.getProperties().put("ciphers", String.join(",", ciphers)));
        }
        hazelcastConfig.getNetworkConfig().setSSLConfig(hazelcastSslConfig);
    }

    /**
     * Returns the first member address that resolves to an address of this host, else the address
     * from InterfaceConfig.getConfiguredOrDefaultAddress(); the member list may be empty.
     */
    private String selectLocalAddress(List<String> memberAddresses) {
        // Null == we don't have one.
        String localAddressToUse = null;

        // Prefer a member address that belongs to this host.
        for (String member : memberAddresses) {
            // A member that cannot be parsed or checked is logged at debug and skipped, so one bad
            // entry does not end the scan.
            try {
                if (NetworkUtil.isThisMyLocalIpAddress(new Host(member).toAddress())) {
                    localAddressToUse = member;
                    break;
                }
            } catch (Exception ex) {
                LOG.debug("Failed to assess whether {} is a local address", member, ex);
            }
        }

        // Otherwise fall back to the configured or default address.
        if (localAddressToUse == null) {
            // Reached when no member matched, including when the list is empty; a warning is
            // logged before falling back.
            localAddressToUse = interfaceConfig.getConfiguredOrDefaultAddress();
            LOG.warn("There does not appear to be a local address in the member list, "
                    + "attempting to proceed with default {}", localAddressToUse);

        }
        return localAddressToUse;
    }

    /**
     * Starts a member and records it under the cluster name. The Resource handed to
     * HazelcastCluster removes that entry, keyed by name, when it runs.
     */
    public Cluster buildCluster(ClusterConfig config) {
        HazelcastInstance hzInstance = initHazelcast(config);
        instances.put(config.getName(), hzInstance);
        Resource hz = () -> instances.remove(config.getName());
        return new HazelcastCluster(hzInstance, config, hz);
    }

    /**
     * Package-private; returns the live shared map itself, so changes by callers reach every
     * factory.
     */
    Map<String, HazelcastInstance> getInstances() {
        return instances;
    }

    /**
     * Client counterpart of initHazelcast, using the client XML. No InterruptedException is
     * possible here because the client network setup does not wait for an external IP.
     */
    protected HazelcastInstance initHazelcastClient(ClusterConfig clusterConfig) {
        String hazelcastXmlPath = "config/hazelcast-client.xml";

        LOG.info("Attempting to use the embedded hazelcast client XML config file '{}'.", hazelcastXmlPath);
        InputStream is = this.getClass().getClassLoader()
                .getResourceAsStream(hazelcastXmlPath);
        Preconditions.checkState(is != null, "No hazelcast client xml included in the jar");
        try (InputStream closeMe = is) {

            ClientConfig hazelcastConfig = new XmlClientConfigBuilder(is).build();
            hazelcastConfig.setClassLoader(this.getClass().getClassLoader());
            hazelcastConfig.setInstanceName("HzClusterMember-" + UUID.randomUUID().toString());
            if (this.config.isIcmpPingEnabled()) {
                hazelcastConfig.setProperty("hazelcast.icmp.enabled", "true");
                hazelcastConfig.setProperty("hazelcast.icmp.timeout", Integer.toString(this.config.getIcmpPingTimeoutMs()));
                hazelcastConfig.setProperty("hazelcast.icmp.ttl", Integer.toString(this.config.getIcmpPingTtl()));
            }

            GroupConfig groupConfig = new GroupConfig();
            groupConfig.setName(clusterConfig.getName());
            groupConfig.setPassword(clusterConfig.getPassword());
            hazelcastConfig.setGroupConfig(groupConfig);

            initHazelcastClientNetworkConfig(hazelcastConfig, clusterConfig);

            return HazelcastClient.newHazelcastClient(hazelcastConfig);

        } catch (HazelcastException ex) {
            LOG.error("Hazelcast configuration resource file at [{}] contains invalid content. "
                    + "Aborting cluster startup.", hazelcastXmlPath);
            throw new RuntimeException(ex);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

    }

    /**
     * Clients need only member endpoints, a connection-attempt policy and SSL; ports, join and
     * interface settings apply only to members.
     */
    private void initHazelcastClientNetworkConfig(ClientConfig hazelcastConfig, ClusterConfig clusterConfig) {
        /*
         * Member addresses to connect to
         */
        List<String> cfgAddrs = clusterConfig.getMemberAddresses();
        List<String> memberAddresses = cfgAddrs.isEmpty() ? this.config.getMemberAddresses()
            .orElseGet(Collections::emptyList) : cfgAddrs;
        int commPort = clusterConfig.getCommunicationPort().orElse(this.config.getCommunicationPort());
        LOG.debug("Using Hazelcast TCP-IP Addresses {}, port {}", memberAddresses, commPort);
        // Every member address gets the same communication port appended after
        // NetworkUtil.getUriSafeHost formats the host, e.g. host h with port 5701 becomes
        // "h:5701".
        memberAddresses.forEach(ma -> hazelcastConfig.getNetworkConfig().addAddress(
            NetworkUtil.getUriSafeHost(ma) + ":" + commPort));

        boolean allowTimeout = clusterConfig.isAllowConnectTimeout().orElse(false);
        // In this Hazelcast client API an attempt limit of 0 retries without end, while 1 makes a
        // single attempt, so a connection timeout surfaces as a failure only when allowed.
        hazelcastConfig.getNetworkConfig().setConnectionAttemptLimit(allowTimeout ? 1 : 0);

        /*
         * SSL config
         */
        ClusterSslConfig sslConfig = clusterConfig.getSslConfig();
        SSLConfig hazelcastSslConfig = new SSLConfig();
        hazelcastSslConfig.setEnabled(sslConfig.isEnabled());
        if (hazelcastSslConfig.isEnabled()) {
            hazelcastSslConfig.getProperties().put("protocol", sslConfig.getProtocol());
            hazelcastSslConfig.getProperties().put("handshakeTimeout", sslConfig.getHandshakeTimeout());
            sslConfig.getKeyStore().ifPresent(v -> hazelcastSslConfig.getProperties().put("keyStore", v));
            sslConfig.getKeyStorePassword().ifPresent(v -> hazelcastSslConfig.getProperties().put("keyStorePassword", v));
            // Trust store and password are passed only when set, with no fallback to the key-store
            // values.
            sslConfig.getTrustStore().ifPresent(v -> hazelcastSslConfig.getProperties().put("trustStore", v));
            sslConfig.getTrustStorePassword().ifPresent(v -> hazelcastSslConfig.getProperties().put("trustStorePassword", v));
            sslConfig.getKeyManagerAlgorithm()
                    .ifPresent(v -> hazelcastSslConfig.getProperties().put("keyManagerAlgorithm", v));
            sslConfig.getTrustManagerAlgorithm()
                    .ifPresent(v -> hazelcastSslConfig.getProperties().put("trustManagerAlgorithm", v));
            sslConfig.getCiphers()
                    .ifPresent(ciphers -> hazelcastSslConfig.getProperties().put("ciphers", String.join(",", ciphers)));
        }
        hazelcastConfig.getNetworkConfig().setSSLConfig(hazelcastSslConfig);
    }

    @Override
    public HazelcastClusterClient buildClusterClient(ClusterConfig config) {
        // Clients are not put in the instances map, so listInstances and hzDiag never see them.
        HazelcastInstance hzInstance = initHazelcastClient(config);
        return new HazelcastClusterClient(hzInstance);
    }

    @Command
    public void listInstances(ShellPrintWriter printer) {
        // Prints each recorded cluster name on its own line; the output is empty when no member
        // has been built.
        instances.keySet().forEach(printer::println);
    }

    @Command
    public SubShell hzDiag(String instanceId) {
        // Looks up the member by cluster name; an unknown name passes null to HzDiagShell.
        return new HzDiagShell(instances.get(instanceId));
    }

}
