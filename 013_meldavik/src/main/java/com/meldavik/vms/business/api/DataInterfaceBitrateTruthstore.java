package com.meldavik.vms.business.api;

/**
 * The bitrate last measured on a data interface of a data source.
 */
public interface DataInterfaceBitrateTruthstore {
    /**
     * In bits per second.
     */
    int getBitRate(String dataSourceId, int dataInterfaceNumber);
}
