package com.meldavik.vms.media.access.api;

import com.meldavik.vms.session.management.api.VmsSession;

import java.util.Optional;

/**
 * Distinguishes live from recorded media access through getType().
 */
public interface MediaClientSession extends VmsSession {
    enum AccessType {
        LIVE, RECORDED
    }

    /**
     * Get the username for this media session if available.
     * This field should be used for query filtering and serialized outward.
     */
    Optional<String> getUser();

    /**
     * Get the run-as username for this media session if available.
     * This field should be used for query filtering and serialized outward.
     */
    Optional<String> getRunAsUser();

    /**
     * The id of the remote system a run-as session was opened for, where the session records it.
     */
    default Optional<String> getRemoteSystemId() {
        return Optional.empty();
    }

    /**
     * Either LIVE or RECORDED; these are the only two AccessType values.
     */
    AccessType getType();

    /** Datasource ID */
    @Override
    String getDataSourceId();
}
