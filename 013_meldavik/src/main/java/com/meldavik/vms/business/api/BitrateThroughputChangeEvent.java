package com.meldavik.vms.business.api;

import com.meldavik.vms.eventing.api.Event;

/**
 * Sent on the INTERNAL_BITRATE topic when the bitrate assigned to this recorder changes, so that
 * listeners (the volume manager) recompute what depends on the total throughput. It carries no data.
 */
public class BitrateThroughputChangeEvent implements Event {

    public static class Builder {
        public BitrateThroughputChangeEvent build() {
            return new BitrateThroughputChangeEvent();
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return "BitrateThroughputChangeEvent";
    }
}
