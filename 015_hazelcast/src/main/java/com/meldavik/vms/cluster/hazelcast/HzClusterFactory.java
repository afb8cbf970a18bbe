/*
 * Creates Hazelcast-backed Cluster objects. start reads the optional OSGi settings into an
 * HzConfig and must run before buildCluster. buildCluster loads the bundled XML config, overlays
 * group, ICMP and network settings, starts the instance and records it in a static registry keyed
 * by cluster name. The Resource passed to each HazelcastCluster removes that registry entry, and
 * the diagnostic handler reads the registry through getInstances.
 */
package com.meldavik.vms.cluster.hazelcast;

import com.google.common.base.Preconditions;
import com.hazelcast.config.Config;
import com.hazelcast.config.GroupConfig;
import com.hazelcast.config.TcpIpConfig;
import com.hazelcast.config.XmlConfigBuilder;
import com.hazelcast.core.HazelcastException;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.instance.HazelcastInstanceFactory;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.cluster.api.ClusterConfig;
import com.meldavik.vms.cluster.api.ClusterFactory;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.network.NetworkUtil;
import com.meldavik.vms.util.osgi.ConfigUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
        service = {HzClusterFactory.class, ClusterFactory.class}
)
public class HzClusterFactory implements ClusterFactory {
    private static final Logger LOG = LoggerFactory.getLogger(HzClusterFactory.class);

    // Static, so shared by every factory object; a second cluster with the same name replaces the
    // first entry.
    private static final Map<String, HazelcastInstance> instances = new ConcurrentHashMap<>();
    private HzConfig config;

    @Activate
    public void start() {
        // Falls back to builder defaults when no "com.meldavik.hazelcast" configuration exists.
        this.config = ConfigUtil.readConfig("com.meldavik.hazelcast", HzConfig.class, HzConfig.builder().build());
    }

    protected HazelcastInstance initHazelcast(final ClusterConfig clusterConfig) {

        final String hazelcastXmlPath = "config/hazelcast-judi.xml";

        LOG.info("Attempting to use the embedded hazelcast XML config file '{}'.", hazelcastXmlPath);

        InputStream is = getClass()
                .getClassLoader()
                .getResourceAsStream(hazelcastXmlPath);

        Preconditions.checkState(is != null, "No hazelcast xml included in the jar");

        // The resource block closes the stream once the config is built, whether or not building
        // succeeds.
        try (InputStream pleaseCloseMe = is) {
            final XmlConfigBuilder builder = new XmlConfigBuilder(is);
            final Config hazelcastConfig = builder.build();
            hazelcastConfig.setClassLoader(this.getClass().getClassLoader());
            // A random suffix keeps instance names unique when several clusters run in one JVM.
            hazelcastConfig.setInstanceName("HzClusterMember-" + UUID.randomUUID().toString());

            //check if we should enable icmp pings
            if (config.isIcmpPingEnabled()) {
                // ICMP properties are written only when enabled; otherwise the XML's values stand.
                hazelcastConfig.setProperty("hazelcast.icmp.enabled", "true");
                hazelcastConfig.setProperty("hazelcast.icmp.timeout", Integer.toString(config.getIcmpPingTimeoutMs()));
                hazelcastConfig.setProperty("hazelcast.icmp.ttl", Integer.toString(config.getIcmpPingTtl()));
            }

            // Group name and password come from the cluster config; the name is also the registry
            // key and the instance segment in diagnostic links.
            final GroupConfig groupConfig = new GroupConfig();
            groupConfig.setName(clusterConfig.getName());
            groupConfig.setPassword(clusterConfig.getPassword());
            hazelcastConfig.setGroupConfig(groupConfig);

            initHazelcastNetworkConfig(hazelcastConfig,clusterConfig);

            return HazelcastInstanceFactory.newHazelcastInstance(hazelcastConfig);

        } catch (HazelcastException ex) {
            // A HazelcastException from building the config or starting the instance is logged as
            // a config error and rethrown unchecked, so buildCluster fails.
            LOG.error("Hazelcast configuration resource file at [{}] contains invalid content. Aborting RTSP server startup.", hazelcastXmlPath);
            throw new RuntimeException(ex);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    private void initHazelcastNetworkConfig(final Config hazelcastConfig, final ClusterConfig clusterConfig) {
        // Each Optional setting in the cluster config overrides the HzConfig value; for example,
        // an empty communication port falls back to HzConfig's port.
        int commPort = clusterConfig.getCommunicationPort().orElse(config.getCommunicationPort());
        hazelcastConfig.getNetworkConfig().setPort(commPort);
        
        int discoveryPort = clusterConfig.getDiscoveryPort().orElse(config.getDiscoveryPort());
        hazelcastConfig.getNetworkConfig().getJoin().getMulticastConfig().setMulticastPort(discoveryPort);
        LOG.info("Starting hz with {} and {}", commPort, discoveryPort);
        
        boolean multicastDiscoveryEnabled = clusterConfig.isMulticastEnabled().orElse(config.isMulticastDiscoveryEnabled());
        LOG.debug("Hazelcast Multicast Discovery Enabled {}", multicastDiscoveryEnabled);
        hazelcastConfig.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(multicastDiscoveryEnabled);
        
        // TCP-IP join is enabled exactly when multicast is disabled, so only one join method is
        // active.
        TcpIpConfig tcpIpConfig = hazelcastConfig.getNetworkConfig()
                .getJoin()
                .getTcpIpConfig()
                .setEnabled(!multicastDiscoveryEnabled);
        
        List<String> cfgAddrs = clusterConfig.getMemberAddresses();
        // A non-empty cluster list wins; otherwise HzConfig's list or an empty one is used, and an
        // empty list leaves the XML's TCP-IP members as they are.
        List<String> memberAddresses = cfgAddrs.isEmpty() ? config.getMemberAddresses().orElseGet(Collections::emptyList) : cfgAddrs;

        // Only supply the tcp config members if not empty
        LOG.debug("Using Hazelcast TCP-IP Addresses {}", memberAddresses);
        if (!memberAddresses.isEmpty() ) {
            tcpIpConfig.setMembers(memberAddresses);
        }
        LOG.trace("Hazelcast Multicast Config {}", hazelcastConfig.getNetworkConfig().getJoin().getMulticastConfig());
        LOG.trace("Hazelcast TCP-IP Config {}", hazelcastConfig.getNetworkConfig().getJoin().getTcpIpConfig());

        List<String> cfgNics = clusterConfig.getNetworkInterfaces();
        // Enabled if the cluster config lists interfaces, else use the config value
        boolean networkInterfacesEnabled = !cfgNics.isEmpty() || config.isNetworkInterfacesEnabled();
        LOG.debug("Hazelcast Network Interfaces Enabled {}", networkInterfacesEnabled);
        hazelcastConfig.getNetworkConfig()
            .getInterfaces()
            .setEnabled(networkInterfacesEnabled);

        // The interface list is set even when interface matching is disabled; when both sources
        // are empty, the local primary address is used.
        List<String> networkInterfaces = cfgNics.isEmpty() ? config.getNetworkInterfaces().orElseGet(Collections::emptyList) : cfgNics;
        LOG.debug("Using Hazelcast Network Interfaces Address(es) {}", networkInterfaces);
        if (networkInterfaces.isEmpty()) {
            // fall back to the local primary address
            try {
                // Any exception from the lookup or from its get is wrapped in
                // IllegalStateException, so startup stops.
                InetAddress address = NetworkUtil.getLocalPrimaryAddress().get();
                networkInterfaces = Collections.singletonList(address.getHostAddress());
            } catch (Exception ex) {
                throw new IllegalStateException("Unable to get local primary host address", ex);
            }
        }
        hazelcastConfig.getNetworkConfig()
                .getInterfaces()
                .setInterfaces(networkInterfaces);
        LOG.trace("Hazelcast Network Interfaces Config {}", hazelcastConfig.getNetworkConfig().getInterfaces());
    }

    @Override
    public Cluster buildCluster(ClusterConfig config) {
        final HazelcastInstance hzInstance = initHazelcast(config);
        instances.put(config.getName(), hzInstance);
        // Only removes the registry entry; HazelcastCluster.close shuts down the instance itself
        // just before this runs.
        Resource hz = () -> {
            HazelcastInstance instance = instances.remove(config.getName());
        };

        return new HazelcastCluster(hzInstance, config, hz);
    }

    Map<String, HazelcastInstance> getInstances() {
        // Returns the live concurrent map, not a copy; the diagnostic handler reads it directly.
        return instances;
    }
}
