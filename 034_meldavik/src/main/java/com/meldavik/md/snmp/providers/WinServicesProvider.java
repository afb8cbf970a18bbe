package com.meldavik.md.snmp.providers;

import com.meldavik.md.snmp.metric.ServiceNameMetricEnum;
import com.meldavik.md.snmp.metric.ServiceStatusMetricEnum;

/**
 * Reads the state of the operating system's services.
 */
public interface WinServicesProvider {

    ServiceStatusMetricEnum getStatus(ServiceNameMetricEnum service);
}
