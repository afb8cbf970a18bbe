package com.meldavik.camera.driver.capture;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

/**
 * Class representing a full exchange between a client and a camera. A conversation may consist of
 * more than one message exchanged in both directions.
 */
public class Conversation {
    /**
     * Original request sent to the remote endpoint.
     */
    private final Message request;

    /**
     * Resonse recieved from the endpoint.
     */
    private final Message response;

    /**
     * Name of the action performed by this conversation.
     */
    private final String action;

    /**
     * Recorded status code for the conversation.
     */
    private final Integer status;

    /**
     * URL path where the request was sent.
     */
    private final String path;

    /**
     * Host portion for the recorded request.
     */
    private final String host;

    /**
     * Property names shared by the Jackson creator parameters and the getters, so a JSON document
     * written from one instance reads back into an equal one. Renaming a constant changes the wire
     * format.
     */
    public static final class Field {
        /**
         * Original request sent to the remote endpoint.
         */
        public static final String REQUEST = "request";
        /**
         * Resonse recieved from the endpoint.
         */
        public static final String RESPONSE = "response";
        /**
         * Name of the action performed by this conversation.
         */
        public static final String ACTION = "action";
        /**
         * Recorded status code for the conversation.
         */
        public static final String STATUS = "status";
        /**
         * URL path where the request was sent.
         */
        public static final String PATH = "path";
        /**
         * Host portion for the recorded request.
         */
        public static final String HOST = "host";
    }

    /**
     * @param request Original request sent to the remote endpoint.
     * @param response Resonse recieved from the endpoint.
     * @param action Name of the action performed by this conversation.
     * @param status Recorded status code for the conversation.
     * @param path URL path where the request was sent.
     * @param host Host portion for the recorded request.
     */
    @JsonCreator
    public Conversation(
            @JsonProperty(Field.REQUEST) Message request,
            @JsonProperty(Field.RESPONSE) Message response,
            @JsonProperty(Field.ACTION) String action,
            @JsonProperty(Field.STATUS) Integer status,
            @JsonProperty(Field.PATH) String path,
            @JsonProperty(Field.HOST) String host) {
        // Every field is required: a null argument makes checkNotNull throw a NullPointerException
        // carrying the field name, so no Conversation can exist with a missing part. The
        // surrounding if only runs the check when it will fail.
        if (request == null) {
            com.google.common.base.Preconditions.checkNotNull(request, "request (Message) is a required field");
        }
        this.request = request;
        if (response == null) {
            com.google.common.base.Preconditions.checkNotNull(response, "response (Message) is a required field");
        }
        this.response = response;
        if (action == null) {
            com.google.common.base.Preconditions.checkNotNull(action, "action (String) is a required field");
        }
        this.action = action;
        if (status == null) {
            com.google.common.base.Preconditions.checkNotNull(status, "status (Integer) is a required field");
        }
        this.status = status;
        if (path == null) {
            com.google.common.base.Preconditions.checkNotNull(path, "path (String) is a required field");
        }
        this.path = path;
        if (host == null) {
            com.google.common.base.Preconditions.checkNotNull(host, "host (String) is a required field");
        }
        this.host = host;
    }
    /**
     * @return Original request sent to the remote endpoint.
     */
    @JsonProperty(Field.REQUEST)
    public Message getRequest() {
        return request;
    }
    /**
     * @return Resonse recieved from the endpoint.
     */
    @JsonProperty(Field.RESPONSE)
    public Message getResponse() {
        return response;
    }
    /**
     * @return Name of the action performed by this conversation.
     */
    @JsonProperty(Field.ACTION)
    public String getAction() {
        return action;
    }
    /**
     * @return Recorded status code for the conversation.
     */
    @JsonProperty(Field.STATUS)
    public Integer getStatus() {
        return status;
    }
    /**
     * @return URL path where the request was sent.
     */
    @JsonProperty(Field.PATH)
    public String getPath() {
        return path;
    }
    /**
     * @return Host portion for the recorded request.
     */
    @JsonProperty(Field.HOST)
    public String getHost() {
        return host;
    }

    /**
     * Mutable builder with no checks of its own; a field left unset stays null and is only
     * rejected when build() calls the constructor.
     */
    public static class Builder {
        private Message request;
        private Message response;
        private String action;
        private Integer status;
        private String path;
        private String host;

        public Builder() {

        }

        /**
         * Copies every field from an existing conversation so one or two values can be changed
         * with the setters before building a new instance.
         */
        public Builder(Conversation original) {
            this.request = original.getRequest();
            this.response = original.getResponse();
            this.action = original.getAction();
            this.status = original.getStatus();
            this.path = original.getPath();
            this.host = original.getHost();
        }

        /**
         * @param request Original request sent to the remote endpoint.
         * @return This instance, for chaining.
         */
        public Builder request(Message request) {
            this.request = request;
            return this;
        }

        /**
         * @param response Resonse recieved from the endpoint.
         * @return This instance, for chaining.
         */
        public Builder response(Message response) {
            this.response = response;
            return this;
        }

        /**
         * @param action Name of the action performed by this conversation.
         * @return This instance, for chaining.
         */
        public Builder action(String action) {
            this.action = action;
            return this;
        }

        /**
         * @param status Recorded status code for the conversation.
         * @return This instance, for chaining.
         */
        public Builder status(Integer status) {
            this.status = status;
            return this;
        }

        /**
         * @param path URL path where the request was sent.
         * @return This instance, for chaining.
         */
        public Builder path(String path) {
            this.path = path;
            return this;
        }

        /**
         * @param host Host portion for the recorded request.
         * @return This instance, for chaining.
         */
        public Builder host(String host) {
            this.host = host;
            return this;
        }

        /**
         * Throws NullPointerException if any of the six fields was never set or was set to null.
         */
        public Conversation build() {
            return new Conversation(
                request,
                response,
                action,
                status,
                path,
                host);
        }
    }

    /**
     * Two conversations are equal when all six fields are equal; this must stay in step with
     * hashCode, which hashes the same fields.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Conversation)) {
            return false;
        }
        Conversation that = ((Conversation) other);
        return java.util.Objects.equals(this.getRequest(), that.getRequest())
            && java.util.Objects.equals(this.getResponse(), that.getResponse())
            && java.util.Objects.equals(this.getAction(), that.getAction())
            && java.util.Objects.equals(this.getStatus(), that.getStatus())
            && java.util.Objects.equals(this.getPath(), that.getPath())
            && java.util.Objects.equals(this.getHost(), that.getHost());
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(
            request,
            response,
            action,
            status,
            path,
            host);
    }

    @Override
    public String toString() {
        // omitNullValues never drops anything for an instance built through the constructor, since
        // all fields are non-null there.
        return MoreObjects.toStringHelper(Conversation.class)
            .add("request", request)
            .add("response", response)
            .add("action", action)
            .add("status", status)
            .add("path", path)
            .add("host", host)
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(Conversation copy) {
        return new Builder(copy);
    }
}
