package com.meldavik.vms.common.internalApi.datamodel;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import static com.google.common.base.Preconditions.checkState;

/**
 * Cluster configuration pushed to a gateway: the virtual address of the core, absent when the
 * core has none. Read from JSON frozen.
 */
public class InternalClusterConfigV1 extends InternalResource {
    private static final String CORE_VIP_PROPERTY_NAME = "core_vip";

    @JsonProperty(CORE_VIP_PROPERTY_NAME)
    private String coreVip;

    @JsonCreator
    private InternalClusterConfigV1(@JsonProperty(CORE_VIP_PROPERTY_NAME) String coreVip) {
        this.coreVip = coreVip;
        this.frozen = true;
    }

    @Override
    public void freeze() {
        this.frozen = true;
    }

    public Optional<String> getCoreVip() {
        checkState(frozen);
        return Optional.fromNullable(coreVip);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add(CORE_VIP_PROPERTY_NAME, coreVip)
                .toString();
    }
}
