package com.meldavik.camera.driver.api;

import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * An alarm input or relay output of a device: its id, its idle (inactive) electrical state and
 * its current state.
 */
public abstract class IODevice {

    private final String id;
    private final IOIdleState idleState;
    private volatile IOState state;

    protected IODevice(String id, IOIdleState idleState, IOState state) {
        this.id = Objects.requireNonNull(id);
        this.idleState = Objects.requireNonNull(idleState);
        this.state = Objects.requireNonNull(state);
    }

    public String getId() {
        return id;
    }

    public IOIdleState getIdleState() {
        return idleState;
    }

    public IOState getState() {
        return state;
    }

    /**
     * Records a state the device reported or was set to.
     */
    protected void updateState(IOState state) {
        this.state = Objects.requireNonNull(state);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("id", id).add("idleState", idleState).add("state", state)
                .toString();
    }
}
