/*
 * Wraps a list of InternalDataSessionV1 under the single JSON key data_sessions and keeps that
 * field from ever being null. The default empty list survives a null constructor argument, and the
 * setter rejects null.
 */
package com.meldavik.vms.common.internalApi.datamodel;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import static com.google.common.base.Preconditions.checkNotNull;
import com.google.common.collect.Lists;

import java.util.List;

public class InternalDataSessionsV1 {
    private static final String DATA_SESSIONS_PROPERTY_NAME = "data_sessions";

    @JsonProperty(DATA_SESSIONS_PROPERTY_NAME)
    private List<InternalDataSessionV1> dataSessions = Lists.newArrayList();

    @JsonCreator
    public InternalDataSessionsV1(
        @JsonProperty(DATA_SESSIONS_PROPERTY_NAME) List<InternalDataSessionV1> dataSessions) {

        // A JSON body without data_sessions passes null here, which keeps the empty ArrayList, so
        // getDataSessions returns an empty list rather than null.
        if (dataSessions != null) {
            this.dataSessions = dataSessions;
        }
    }

    public List<InternalDataSessionV1> getDataSessions() {
        return dataSessions;
    }

    public void setDataSessions(List<InternalDataSessionV1> dataSessions) {
        this.dataSessions = checkNotNull(dataSessions);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add(DATA_SESSIONS_PROPERTY_NAME, dataSessions)
                .toString();
    }
}
