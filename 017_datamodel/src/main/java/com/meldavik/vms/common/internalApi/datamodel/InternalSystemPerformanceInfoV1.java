/*
 * Holds one CPU usage reading as a plain mutable value with no frozen state, so it can be read and
 * set at any time.
 */
package com.meldavik.vms.common.internalApi.datamodel;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class InternalSystemPerformanceInfoV1 {
    private static final String SYSTEM_CPU_USAGE_PERCENT_PROPERTY_NAME = "system_cpu_usage_percent";

    @JsonProperty(SYSTEM_CPU_USAGE_PERCENT_PROPERTY_NAME)
    private double systemCpuUsagePercent;

    /**
     * No range check: any double, including a negative value or NaN, is stored as given.
     */
    @JsonCreator
    public InternalSystemPerformanceInfoV1(
        @JsonProperty(SYSTEM_CPU_USAGE_PERCENT_PROPERTY_NAME) double systemCpuUsagePercent) {
        this.systemCpuUsagePercent = systemCpuUsagePercent;
    }

    public double getSystemCpuUsagePercent() {
        return systemCpuUsagePercent;
    }

    public void setSystemCpuUsagePercent(double systemCpuUsagePercent) {
        this.systemCpuUsagePercent = systemCpuUsagePercent;
    }
}
