/*
 * Holds a snapshot of session state: two client session counts, a set of client session ids, a map
 * from URI keys to string values for backend sessions, and a set of recorder URIs. Jackson builds
 * it through the annotated constructor, which rejects any missing property. Jackson writes it back
 * through the annotated getters, which hand out read-only views of the three collections. The
 * nested Builder gathers values in mutable HashSet and HashMap fields and passes them to the same
 * constructor, so the null checks there apply to code-built instances too. equals, hashCode and
 * toString all cover the same five fields.
 */
package com.meldavik.vms.internalapi.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class InternalDataSessionsSummaryV1 {

    /**
     * Being boxed, a count missing from the JSON reaches the constructor as null, where its check
     * rejects it.
     */
    private final Integer mjpegClientSessionCount;

    private final Integer rtspClientSessionCount;

    private final Set<String> clientSessionIds;

    /**
     * Each URI key maps to exactly one string; adding an existing key again through the builder
     * replaces its value.
     */
    private final Map<URI, String> backendSessions;

    private final Set<URI> recorderSessions;

    public static final class Field {

        public static final String MJPEG_CLIENT_SESSION_COUNT = "mjpeg_client_session_count";

        public static final String RTSP_CLIENT_SESSION_COUNT = "rtsp_client_session_count";

        public static final String CLIENT_SESSION_IDS = "client_session_ids";

        public static final String BACKEND_SESSIONS = "backend_sessions";

        public static final String RECORDER_SESSIONS = "recorder_sessions";
    }

    /**
     * Creates an instance of InternalDataSessionsSummaryV1 with all constructor parameters
     */
    @JsonCreator
    public InternalDataSessionsSummaryV1(@JsonProperty("mjpeg_client_session_count") Integer mjpegClientSessionCount,
                                         @JsonProperty("rtsp_client_session_count") Integer rtspClientSessionCount,
                                         @JsonProperty("client_session_ids") Set<String> clientSessionIds,
                                         @JsonProperty("backend_sessions") Map<URI, String> backendSessions,
                                         @JsonProperty("recorder_sessions") Set<URI> recorderSessions) {
    // Each value is checked before it is stored, so an instance never holds a null field. The
    // first null found throws NullPointerException with the message given, and when Jackson is
    // calling this constructor, that failure ends deserialization.
    Preconditions.checkNotNull(mjpegClientSessionCount, "mjpegClientSessionCount (Integer) is a required field");
        this.mjpegClientSessionCount = mjpegClientSessionCount;

    Preconditions.checkNotNull(rtspClientSessionCount, "rtspClientSessionCount (Integer) is a required field");
        this.rtspClientSessionCount = rtspClientSessionCount;

    // The set is stored by reference, not copied, so whoever passed it still shares it with this
    // instance.
    Preconditions.checkNotNull(clientSessionIds, "clientSessionIds (Set<String>) is a required field");
            this.clientSessionIds = clientSessionIds;

    Preconditions.checkNotNull(backendSessions, "backendSessions (Map<URI, String>) is a required field");
            this.backendSessions = backendSessions;

    Preconditions.checkNotNull(recorderSessions, "recorderSessions (Set<URI>) is a required field");
            this.recorderSessions = recorderSessions;

    }

    @JsonProperty("mjpeg_client_session_count")
    public Integer getMjpegClientSessionCount() {
        return mjpegClientSessionCount;
    }

    @JsonProperty("rtsp_client_session_count")
    public Integer getRtspClientSessionCount() {
        return rtspClientSessionCount;
    }

    @JsonProperty("client_session_ids")
    public Set<String> getClientSessionIds() {
        // Returns a read-only view: add, remove or clear on the result throws
        // UnsupportedOperationException, while the view still reflects the stored set.
        return Collections.unmodifiableSet(clientSessionIds);
    }

    @JsonProperty("backend_sessions")
    public Map<URI, String> getBackendSessions() {
        return Collections.unmodifiableMap(backendSessions);
    }

    @JsonProperty("recorder_sessions")
    public Set<URI> getRecorderSessions() {
        return Collections.unmodifiableSet(recorderSessions);
    }

    //////////////////////////////// Builder ////////////////////////////////

    public static class Builder {

        /**
         * Starts null with no default, so build() throws unless mjpegClientSessionCount(...) was
         * called or the builder was copied from an instance; rtspClientSessionCount below behaves
         * the same way.
         */
        private Integer mjpegClientSessionCount;

        private Integer rtspClientSessionCount;

        /**
         * The collections start empty rather than null, so an untouched builder passes the
         * constructor's checks for them; for example,
         * builder().mjpegClientSessionCount(0).rtspClientSessionCount(0).build() yields an
         * instance with an empty set, map and set.
         */
        private Set<String> clientSessionIds = new HashSet<>();

        private Map<URI, String> backendSessions = new HashMap<>();

        private Set<URI> recorderSessions = new HashSet<>();

        /**
         * Creates a builder for {@link InternalDataSessionsSummaryV1}
         */
        public Builder() {
        }

        /**
         * Creates a builder for {@link InternalDataSessionsSummaryV1} initialized with the given instance.
         */
        public Builder(InternalDataSessionsSummaryV1 original) {
            // The counts are copied by value. The three calls below addAll or putAll from the
            // original's read-only views into this builder's own HashSet and HashMap, so later
            // edits to the builder leave the original unchanged.
            mjpegClientSessionCount = original.getMjpegClientSessionCount();
            rtspClientSessionCount = original.getRtspClientSessionCount();
            addClientSessionIds(original.getClientSessionIds());
            addBackendSessions(original.getBackendSessions());
            addRecorderSessions(original.getRecorderSessions());
        }

        public Builder mjpegClientSessionCount(Integer mjpegClientSessionCount) {
            this.mjpegClientSessionCount = mjpegClientSessionCount;
            return this;
        }

        public Builder rtspClientSessionCount(Integer rtspClientSessionCount) {
            this.rtspClientSessionCount = rtspClientSessionCount;
            return this;
        }

        /**
         * Adding an id that is already present leaves the set unchanged, since a HashSet ignores
         * duplicates.
         */
        public Builder addClientSessionIds(String clientSessionIds) {
            this.clientSessionIds.add(clientSessionIds);
            return this;
        }

        public Builder addClientSessionIds(Collection<String> clientSessionIds) {
            this.clientSessionIds.addAll(clientSessionIds);
            return this;
        }

        public Builder removeClientSessionIds(String clientSessionIds) {
            this.clientSessionIds.remove(clientSessionIds);
            return this;
        }

        public Builder clearClientSessionIds() {
            this.clientSessionIds.clear();
            return this;
        }

        /**
         * put replaces any value already stored under k; adding the same URI with "a" and then "b"
         * leaves only "b".
         */
        public Builder addBackendSessions(URI k, String v) {
            this.backendSessions.put(k, v);
            return this;
        }

        /**
         * Entries from the given map overwrite entries with the same key that are already held.
         */
        public Builder addBackendSessions(Map<URI, String> backendSessions) {
            this.backendSessions.putAll(backendSessions);
            return this;
        }

        public Builder removeBackendSessions(URI backendSessions) {
            this.backendSessions.remove(backendSessions);
            return this;
        }

        public Builder clearBackendSessions() {
            this.backendSessions.clear();
            return this;
        }

        public Builder addRecorderSessions(URI recorderSessions) {
            this.recorderSessions.add(recorderSessions);
            return this;
        }

        public Builder addRecorderSessions(Collection<URI> recorderSessions) {
            this.recorderSessions.addAll(recorderSessions);
            return this;
        }

        public Builder removeRecorderSessions(URI recorderSessions) {
            this.recorderSessions.remove(recorderSessions);
            return this;
        }

        public Builder clearRecorderSessions() {
            this.recorderSessions.clear();
            return this;
        }

        /**
         * Returns a {@code InternalDataSessionsSummaryV1} built from the parameters previously set.
         */
        public InternalDataSessionsSummaryV1 build() {
            // Passes the builder's own collections rather than copies, so the built instance and
            // this builder share them, and later add, remove or clear calls on the builder change
            // what the instance's getters show.
            return new InternalDataSessionsSummaryV1(mjpegClientSessionCount, rtspClientSessionCount, clientSessionIds, backendSessions, recorderSessions);
        }
    }

    //////////////////////////////// Object ////////////////////////////////

    @Override
    public boolean equals(Object other) {
        // Same reference is equal at once; anything that fails instanceof is unequal, and that
        // includes null.
        if (this == other) {
            return true;
        }
        if (!(other instanceof InternalDataSessionsSummaryV1)) {
            return false;
        }
        InternalDataSessionsSummaryV1 that = (InternalDataSessionsSummaryV1) other;
        // Sets and maps compare by contents, so instances holding the same ids in sets of
        // different implementation or iteration order are equal.
        return Objects.equal(mjpegClientSessionCount, that.mjpegClientSessionCount)
                && Objects.equal(rtspClientSessionCount, that.rtspClientSessionCount)
                && Objects.equal(clientSessionIds, that.clientSessionIds)
                && Objects.equal(backendSessions, that.backendSessions)
                && Objects.equal(recorderSessions, that.recorderSessions);

    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal instances get equal hash codes.
        return Objects.hashCode(mjpegClientSessionCount, rtspClientSessionCount, clientSessionIds, backendSessions, recorderSessions);
    }

    @Override
    public String toString() {
        // omitNullValues has nothing to drop here because the constructor forbids nulls, so all
        // five fields always appear.
        return MoreObjects.toStringHelper(InternalDataSessionsSummaryV1.class)
                .add("mjpegClientSessionCount", mjpegClientSessionCount)
                .add("rtspClientSessionCount", rtspClientSessionCount)
                .add("clientSessionIds", clientSessionIds)
                .add("backendSessions", backendSessions)
                .add("recorderSessions", recorderSessions)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new InternalDataSessionsSummaryV1.Builder();
    }

    /**
     * Same as new Builder(copy); later builder calls do not alter copy.
     */
    public static Builder builder(InternalDataSessionsSummaryV1 copy) {
        return new InternalDataSessionsSummaryV1.Builder(copy);
    }
}
