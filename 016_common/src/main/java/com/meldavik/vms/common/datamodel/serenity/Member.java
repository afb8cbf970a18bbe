package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;
import com.meldavik.vms.common.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.types.MemberStateEnum;

import java.net.URI;

/**
 * A member system joined to this one: where it is reached, the account used for it and its
 * state. Every field is required.
 */
public class Member extends SerenityResource {

    public static final class Field {
        public static final String BANDWIDTH = "bandwidth";
        public static final String HOST = "host";
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String PASSWORD = "password";
        public static final String PORT = "port";
        public static final String STATE = "state";
        public static final String USERNAME = "username";
    }

    private final Integer bandwidth;
    private final String host;
    private final String id;
    private final String name;
    private final String password;
    private final Integer port;
    private final MemberStateEnum state;
    private final String username;

    @JsonCreator
    private Member(@JsonProperty(Field.BANDWIDTH) final Integer bandwidth,
                   @JsonProperty(Field.HOST) final String host,
                   @JsonProperty(Field.ID) final String id,
                   @JsonProperty(Field.NAME) final String name,
                   @JsonProperty(Field.PASSWORD) final String password,
                   @JsonProperty(Field.PORT) final Integer port,
                   @JsonProperty(Field.STATE) final MemberStateEnum state,
                   @JsonProperty(Field.USERNAME) final String username,
                   @JsonProperty("_links") final ImmutableMap<SerenityRelationEnum, URI> links) {
        super(ResourceTypeEnum.MEMBER, NULL_ETAG, links);
        this.bandwidth = Preconditions.checkNotNull(bandwidth, Field.BANDWIDTH);
        this.host = Preconditions.checkNotNull(host, Field.HOST);
        this.id = Preconditions.checkNotNull(id, Field.ID);
        this.name = Preconditions.checkNotNull(name, Field.NAME);
        this.password = Preconditions.checkNotNull(password, Field.PASSWORD);
        this.port = Preconditions.checkNotNull(port, Field.PORT);
        this.state = Preconditions.checkNotNull(state, Field.STATE);
        this.username = Preconditions.checkNotNull(username, Field.USERNAME);
    }

    @JsonProperty(Field.BANDWIDTH)
    public Integer getBandwidth() {
        return bandwidth;
    }

    @JsonProperty(Field.HOST)
    public String getHost() {
        return host;
    }

    @JsonProperty(Field.ID)
    public String getId() {
        return id;
    }

    @JsonProperty(Field.NAME)
    public String getName() {
        return name;
    }

    @JsonProperty(Field.PASSWORD)
    public String getPassword() {
        return password;
    }

    @JsonProperty(Field.PORT)
    public Integer getPort() {
        return port;
    }

    @JsonProperty(Field.STATE)
    public MemberStateEnum getState() {
        return state;
    }

    @JsonProperty(Field.USERNAME)
    public String getUsername() {
        return username;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Member)) {
            return false;
        }
        final Member that = (Member) other;
        return super.equals(other)
                && Objects.equal(bandwidth, that.bandwidth)
                && Objects.equal(host, that.host)
                && Objects.equal(id, that.id)
                && Objects.equal(name, that.name)
                && Objects.equal(password, that.password)
                && Objects.equal(port, that.port)
                && Objects.equal(state, that.state)
                && Objects.equal(username, that.username);
    }

    @Override
    public int hashCode() {
        return super.hashCode() + Objects.hashCode(bandwidth, host, id, name, password, port, state, username);
    }

    /**
     * The password is left out.
     */
    @Override
    public String toString() {
        return toStringHelper()
                .add(Field.BANDWIDTH, bandwidth)
                .add(Field.HOST, host)
                .add(Field.ID, id)
                .add(Field.NAME, name)
                .add(Field.PORT, port)
                .add(Field.STATE, state)
                .add(Field.USERNAME, username)
                .toString();
    }
}
