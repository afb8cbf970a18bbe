package com.meldavik.md.snmp.metric;

/**
 * The state of an operating system service as the services provider reports it.
 */
public enum ServiceStatusMetricEnum {
    SERVICE_RUNNING,
    SERVICE_STOPPED,
    SERVICE_NOT_INSTALLED
}
