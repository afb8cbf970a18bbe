package com.meldavik.vms.common.internalApi.datamodel;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import com.meldavik.vms.common.datamodel.serenity.DeviceStateEnum;

/**
 * One streaming interface of a data source: the endpoint it is streamed from and whether that
 * endpoint is online. Read from JSON frozen, like the other internal resources.
 */
public class InternalDataInterfaceV1 extends InternalResource {
    private static final String ENDPOINT_PROPERTY_NAME = "endpoint";
    private static final String STATE_PROPERTY_NAME = "state";

    @JsonProperty(ENDPOINT_PROPERTY_NAME)
    private String endpoint;

    @JsonProperty(STATE_PROPERTY_NAME)
    private DeviceStateEnum state;

    @JsonCreator
    public InternalDataInterfaceV1(
        @JsonProperty(ENDPOINT_PROPERTY_NAME) String endpoint,
        @JsonProperty(STATE_PROPERTY_NAME) DeviceStateEnum state) {

        this.endpoint = endpoint;
        this.state = state;
        this.frozen = true;
    }

    @Override
    public void freeze() {
        checkNotNull(endpoint);
        checkNotNull(state);

        this.frozen = true;
    }

    public String getEndpoint() {
        checkState(frozen);
        return endpoint;
    }

    public DeviceStateEnum getState() {
        checkState(frozen);
        return state;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add(ENDPOINT_PROPERTY_NAME, endpoint)
                .add(STATE_PROPERTY_NAME, state)
                .toString();
    }
}
