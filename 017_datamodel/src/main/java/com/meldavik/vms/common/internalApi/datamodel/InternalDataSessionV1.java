/*
 * Holds one data session record as a JSON object, using the snake_case keys kept in the constants;
 * Jackson builds it through the annotated constructor. Four values are required and two are
 * optional. The constructor and every setter apply the same null rule, so a null required value
 * throws NullPointerException both at creation and on update. The two optional values read back as
 * Guava Optional.
 */
package com.meldavik.vms.common.internalApi.datamodel;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import static com.google.common.base.Preconditions.checkNotNull;
import com.meldavik.vms.common.datamodel.serenity.StreamProtocolEnum;

public class InternalDataSessionV1 {
    /**
     * Each key constant is shared by a field annotation, the matching constructor parameter and
     * toString, so renaming one changes the JSON key and the printed label together.
     */
    private static final String ID_PROPERTY_NAME = "id";
    private static final String DATA_SOURCE_ID_PROPERTY_NAME = "data_source_id";
    private static final String STREAM_PROTOCOL_PROPERTY_NAME = "stream_protocol";
    private static final String USER_UPN_PROPERTY_NAME = "user_upn";
    private static final String RUN_AS_USER_UPN_PROPERTY_NAME = "runasuser_upn";
    private static final String STREAM_REQUEST_ORIGIN_PROPERTY_NAME = "stream_request_origin";

    @JsonProperty(ID_PROPERTY_NAME)
    private String id;

    @JsonProperty(DATA_SOURCE_ID_PROPERTY_NAME)
    private String dataSourceId;

    @JsonProperty(STREAM_PROTOCOL_PROPERTY_NAME)
    private StreamProtocolEnum streamProtocol;

    @JsonProperty(USER_UPN_PROPERTY_NAME)
    private String userUpn;

    @JsonProperty(RUN_AS_USER_UPN_PROPERTY_NAME)
    private String runAsUserUpn;

    @JsonProperty(STREAM_REQUEST_ORIGIN_PROPERTY_NAME)
    private String streamRequestOrigin;

    @JsonCreator
    public InternalDataSessionV1(
        @JsonProperty(ID_PROPERTY_NAME) String id,
        @JsonProperty(DATA_SOURCE_ID_PROPERTY_NAME) String dataSourceId,
        @JsonProperty(STREAM_PROTOCOL_PROPERTY_NAME) StreamProtocolEnum streamProtocol,
        @JsonProperty(USER_UPN_PROPERTY_NAME) String userUpn,
        @JsonProperty(RUN_AS_USER_UPN_PROPERTY_NAME) String runAsUserUpn,
        @JsonProperty(STREAM_REQUEST_ORIGIN_PROPERTY_NAME) String streamRequestOrigin) {

        // checkNotNull throws NullPointerException on null, so JSON lacking "id",
        // "data_source_id", "stream_protocol" or "user_upn" fails deserialization instead of
        // producing a partial session.
        this.id = checkNotNull(id);
        this.dataSourceId = checkNotNull(dataSourceId);
        this.streamProtocol = checkNotNull(streamProtocol);
        this.userUpn = checkNotNull(userUpn);
        // These two values may stay null; their getters turn null into Optional.absent().
        this.runAsUserUpn = runAsUserUpn;
        this.streamRequestOrigin = streamRequestOrigin;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = checkNotNull(id);
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(String dataSourceId) {
        this.dataSourceId = checkNotNull(dataSourceId);
    }

    public StreamProtocolEnum getStreamProtocol() {
        return streamProtocol;
    }

    public void setStreamProtocol(StreamProtocolEnum streamProtocol) {
        this.streamProtocol = checkNotNull(streamProtocol);
    }

    public String getUserUpn() {
        return userUpn;
    }

    public void setUserUpn(String userUpn) {
        this.userUpn = checkNotNull(userUpn);
    }

    /**
     * Wraps the stored value on each call: a session built with runAsUserUpn null returns
     * Optional.absent(), while "svc" returns Optional.of("svc").
     */
    public Optional<String> getRunAsUserUpn() {
        return Optional.fromNullable(runAsUserUpn);
    }

    /**
     * Unlike the setters for required values, this one accepts null, which clears the value.
     */
    public void setRunAsUserUpn(String runAsUserUpn) {
        this.runAsUserUpn = runAsUserUpn;
    }

    public Optional<String> getStreamRequestOrigin() {
        return Optional.fromNullable(streamRequestOrigin);
    }

    public void setStreamRequestOrigin(String streamRequestOrigin) {
        this.streamRequestOrigin = streamRequestOrigin;
    }

    @Override
    public String toString() {
        // Prints every field, null optional ones included, each labelled with its JSON key, e.g.
        // InternalDataSessionV1{id=..., data_source_id=..., ...}.
        return MoreObjects.toStringHelper(this)
                .add(ID_PROPERTY_NAME, id)
                .add(DATA_SOURCE_ID_PROPERTY_NAME, dataSourceId)
                .add(STREAM_PROTOCOL_PROPERTY_NAME, streamProtocol)
                .add(USER_UPN_PROPERTY_NAME, userUpn)
                .add(RUN_AS_USER_UPN_PROPERTY_NAME, runAsUserUpn)
                .add(STREAM_REQUEST_ORIGIN_PROPERTY_NAME, streamRequestOrigin)
                .toString();
    }
}
