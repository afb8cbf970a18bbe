package com.meldavik.md.snmp;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;
import com.meldavik.md.snmp.metric.Metric;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.util.osgi.ConfigUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the metrics over SNMP: starts the agent on the address and read community of the
 * "com.meldavik.md.snmp" configuration (address, community, stateDir), registers every metric the
 * program binds and refreshes them each minute. Left out while that configuration is absent.
 */
@Component
@Condition(target = ConfigUtil.class, method = "configExists", args = SnmpAgentService.CONFIG_NAME)
public class SnmpAgentService {
    private static final Logger LOG = LoggerFactory.getLogger(SnmpAgentService.class);

    static final String CONFIG_NAME = "com.meldavik.md.snmp";
    private static final long UPDATE_MINUTES = 1;

    private final Set<Metric> metrics;
    private SNMPAgent agent;
    private ScheduledExecutorService updater;

    @Inject
    public SnmpAgentService(Set<Metric> metrics) {
        this.metrics = metrics;
    }

    @Activate
    public void start() throws IOException {
        Map<?, ?> config = ConfigUtil.readConfig(CONFIG_NAME, Map.class,
                ImmutableMap.of("address", "0.0.0.0/161", "community", "public", "stateDir", "snmp"));
        File stateDir = new File(String.valueOf(config.get("stateDir")));
        stateDir.mkdirs();
        agent = new SNMPAgent(String.valueOf(config.get("address")), String.valueOf(config.get("community")), stateDir);
        metrics.forEach(metric -> metric.register(agent));
        metrics.forEach(Metric::update);
        agent.start();
        updater = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setNameFormat("SnmpMetrics").setDaemon(true).build());
        updater.scheduleWithFixedDelay(() -> metrics.forEach(metric -> {
            try {
                metric.update();
            } catch (RuntimeException e) {
                LOG.warn("Failed to update SNMP metric {}", metric, e);
            }
        }), UPDATE_MINUTES, UPDATE_MINUTES, TimeUnit.MINUTES);
        LOG.info("Serving {} metrics over SNMP", metrics.size());
    }

    @Deactivate
    public void stop() {
        if (updater != null) {
            updater.shutdownNow();
        }
        if (agent != null) {
            agent.stop();
        }
    }
}
