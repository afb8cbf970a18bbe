/*
 * Carries session counts and identifiers as one JSON object with five snake_case keys. Jackson
 * fills it through the annotated constructor. Every value is stored exactly as passed, with no
 * null checks and no copies. Each getter hands back the same reference, so callers share the
 * collections with this object.
 */
package com.meldavik.vms.common.internalApi.datamodel;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.util.Map;
import java.util.Set;

public class InternalDataSessionsSummaryV1 {
    /**
     * Each constant holds a JSON key and names both a field and its constructor parameter.
     */
    private static final String IP_PROPERTY_MJPEG_CLIENT_SESSION_COUNT = "mjpeg_client_session_count";
    private static final String IP_PROPERTY_RTSP_CLIENT_SESSION_COUNT = "rtsp_client_session_count";
    private static final String IP_PROPERTY_CLIENT_SESSION_IDS = "client_session_ids";
    private static final String IP_PROPERTY_BACKEND_SESSIONS = "backend_sessions";
    private static final String IP_PROPERTY_RECORDER_SESSIONS = "recorder_sessions";


    /**
     * Primitive counts cannot be null; under Jackson's default settings a missing key leaves 0.
     */
    @JsonProperty(IP_PROPERTY_MJPEG_CLIENT_SESSION_COUNT)
    private int mjpegClientSessionCount;

    @JsonProperty(IP_PROPERTY_RTSP_CLIENT_SESSION_COUNT)
    private int rtspClientSessionCount;

    @JsonProperty(IP_PROPERTY_CLIENT_SESSION_IDS)
    private Set<String> clientSessionIds;

    /**
     * Keyed by URI; nothing here checks keys or values, and a missing key in the JSON leaves the
     * map null.
     */
    @JsonProperty(IP_PROPERTY_BACKEND_SESSIONS)
    private Map<URI, String> backendSessions;

    @JsonProperty(IP_PROPERTY_RECORDER_SESSIONS)
    private Set<URI> recorderSessions;

    @JsonCreator
    public InternalDataSessionsSummaryV1(
        @JsonProperty(IP_PROPERTY_MJPEG_CLIENT_SESSION_COUNT) int mjpegClientSessionCount,
        @JsonProperty(IP_PROPERTY_RTSP_CLIENT_SESSION_COUNT) int rtspClientSessionCount,
        @JsonProperty(IP_PROPERTY_CLIENT_SESSION_IDS) Set<String> clientSessionIds,
        @JsonProperty(IP_PROPERTY_BACKEND_SESSIONS) Map<URI, String> backendSessions,
        @JsonProperty(IP_PROPERTY_RECORDER_SESSIONS) Set<URI> recorderSessions ) {

                this.mjpegClientSessionCount = mjpegClientSessionCount;
                this.rtspClientSessionCount = rtspClientSessionCount;
                // Collections are assigned by reference, so later changes to the caller's set or
                // map show up here, and a null argument stays null.
                this.clientSessionIds = clientSessionIds;
                this.backendSessions = backendSessions;
                this.recorderSessions = recorderSessions;
    }

    public int getMjpegClientSessionCount() {
        return mjpegClientSessionCount;
    }

    public void setMjpegClientSessionCount(int mjpegClientSessionCount) {
        this.mjpegClientSessionCount = mjpegClientSessionCount;
    }

    public int getRtspClientSessionCount() {
        return rtspClientSessionCount;
    }

    public void setRtspClientSessionCount(int rtspClientSessionCount) {
        this.rtspClientSessionCount = rtspClientSessionCount;
    }

    public Set<String> getClientSessionIds() {
        return clientSessionIds;
    }

    /**
     * Replaces the set held under the client_session_ids key; null is accepted.
     */
    public void setClientSessions(Set<String> clientSessions) {
        this.clientSessionIds = clientSessions;
    }

    public Map<URI, String> getBackendSessions() {
        return backendSessions;
    }

    public void setBackendSessions(Map<URI, String> backendSessions) {
        this.backendSessions = backendSessions;
    }

    public Set<URI> getRecorderSessions() {
        return recorderSessions;
    }

    public void setRecorderSessions(Set<URI> recorderSessions) {
        this.recorderSessions = recorderSessions;
    }
}
