/*
 * Carries a single wakeup time in seconds as an event-silence resource, serialized under the
 * "wakeup" property and compared by value together with the superclass state.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;

/**
 * Value object to represent the wakeup time for event silence
 */
public class EventSilence extends SerenityResource {

    private static final String WAKEUP = "wakeup";

    private final int wakeupTimeInSecs;

    @JsonCreator
    public EventSilence(@JsonProperty(WAKEUP) final int wakeupTimeInSecs) {
        // Uses the two-argument superclass constructor with a null etag, so no etag or links are
        // supplied.
        super(ResourceTypeEnum.EVENT_SILENCE, null /* etag */);
        this.wakeupTimeInSecs = wakeupTimeInSecs;
    }

    @JsonProperty(WAKEUP)
    public int getWakeupTimeInSecs() {
        return wakeupTimeInSecs;
    }

    @Override
    public String toString() {
        return super.toStringHelper().add(WAKEUP, wakeupTimeInSecs).toString();
    }

    /**
     * Equality also requires the superclass state to match, and hashCode adds the superclass hash
     * so that equal objects hash alike.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof EventSilence)) {
            return false;
        }
        final EventSilence that = (EventSilence) other;
        return super.equals(other) && Objects.equal(wakeupTimeInSecs, that.wakeupTimeInSecs);
    }

    @Override
    public int hashCode() {
        return super.hashCode() + Objects.hashCode(wakeupTimeInSecs);
    }

}
