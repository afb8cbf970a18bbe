package com.meldavik.md.snmp.metric;

import com.meldavik.md.snmp.SNMPAgent;

/**
 * One metric the SNMP agent serves: registers its managed objects with the agent and refreshes
 * their values.
 */
public interface Metric {

    void register(SNMPAgent agent);

    /**
     * Reads the current values into the metric's managed objects.
     */
    void update();
}
