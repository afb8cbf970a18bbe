package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.joda.time.DateTime;

/**
 * Twilio settings to try by sending a test message to the given number. Without an auth token
 * the stored one is used.
 */
public class TwilioInfo extends SerenityResource {

    /**
     * JSON names of the fields.
     */
    public static final class Field {
        public static final String ACCOUNT_SID = "account_sid";
        public static final String AUTH_TOKEN = "auth_token";
        public static final String FROM = "from";
        public static final String TO = "to";
    }

    private final String accountSid;
    private final String authToken;
    private final String from;
    private final String to;

    @JsonCreator
    public TwilioInfo(@JsonProperty("_type") ResourceTypeEnum resourceType,
                      @JsonProperty("_last_modified") DateTime lastModified,
                      @JsonProperty("_system_id") String systemId,
                      @JsonProperty("_tenant_id") String tenantId,
                      @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                      @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                      @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                      @JsonProperty("_trash") Boolean trash,
                      @JsonProperty(Field.ACCOUNT_SID) String accountSid,
                      @JsonProperty(Field.AUTH_TOKEN) String authToken,
                      @JsonProperty(Field.FROM) String from,
                      @JsonProperty(Field.TO) String to) {
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.accountSid = accountSid;
        this.authToken = authToken;
        this.from = from;
        this.to = to;
    }

    @JsonProperty(Field.ACCOUNT_SID)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getAccountSid() {
        return Optional.ofNullable(accountSid);
    }

    @JsonProperty(Field.AUTH_TOKEN)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getAuthToken() {
        return Optional.ofNullable(authToken);
    }

    @JsonProperty(Field.FROM)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getFrom() {
        return Optional.ofNullable(from);
    }

    /**
     * Phone number the test message is sent to; required.
     */
    @JsonProperty(Field.TO)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getTo() {
        return Optional.ofNullable(to);
    }

    /**
     * Checks the values against the limits of the API; a value out of bounds is a bad request.
     */
    public void validate() {
        SerenityPreconditions.checkLength(this.accountSid, 0, 64, Field.ACCOUNT_SID, SerenityPreconditions.BadRequest);
        SerenityPreconditions.checkLength(this.authToken, 0, 1024, Field.AUTH_TOKEN, SerenityPreconditions.BadRequest);
        SerenityPreconditions.checkLength(this.from, 0, 64, Field.FROM, SerenityPreconditions.BadRequest);
        SerenityPreconditions.checkLength(this.to, 1, 64, Field.TO, SerenityPreconditions.BadRequest);
        SerenityPreconditions.checkNotNull(this.to, SerenityPreconditions.BadRequest, "to is a required field");
    }

    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.TWILIO_INFO;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private String accountSid;
        private String authToken;
        private String from;
        private String to;

        public Builder() {
            // Nothing
        }

        public Builder(TwilioInfo original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            this.links.putAll(original.getLinks());
            this.embedded.putAll(original.getEmbedded());
            this.limits.putAll(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.accountSid = original.getAccountSid().orElse(null);
            this.authToken = original.getAuthToken().orElse(null);
            this.from = original.getFrom().orElse(null);
            this.to = original.getTo().orElse(null);
        }

        protected Builder resourceType(ResourceTypeEnum resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public Builder systemId(String systemId) {
            this.systemId = systemId;
            return this;
        }

        public Builder tenantId(String tenantId) {
            this.tenantId = tenantId;
            return this;
        }

        public Builder trash(Boolean trash) {
            this.trash = trash;
            return this;
        }

        public Builder addLinks(SerenityRelationEnum key, URI value) {
            this.links.put(key, value);
            return this;
        }

        public Builder addLinks(Map<? extends SerenityRelationEnum, URI> links) {
            this.links.putAll(links);
            return this;
        }

        public Builder removeLinks(SerenityRelationEnum key) {
            this.links.remove(key);
            return this;
        }

        public Builder clearLinks() {
            this.links.clear();
            return this;
        }

        /**
         * Replaces every existing link. With two links of the same rel, the later one wins.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        public Builder addEmbedded(SerenityRelationEnum key, SerenityResource value) {
            this.embedded.put(key, value);
            return this;
        }

        public Builder addEmbedded(Map<? extends SerenityRelationEnum, ? extends SerenityResource> embedded) {
            this.embedded.putAll(embedded);
            return this;
        }

        public Builder clearEmbedded() {
            this.embedded.clear();
            return this;
        }

        public Builder addLimits(String key, SerenityResource value) {
            this.limits.put(key, value);
            return this;
        }

        public Builder addLimits(Map<String, ? extends SerenityResource> limits) {
            this.limits.putAll(limits);
            return this;
        }

        public Builder accountSid(String accountSid) {
            this.accountSid = accountSid;
            return this;
        }

        public Builder authToken(String authToken) {
            this.authToken = authToken;
            return this;
        }

        public Builder from(String from) {
            this.from = from;
            return this;
        }

        public Builder to(String to) {
            this.to = to;
            return this;
        }

        public TwilioInfo build() {
            return new TwilioInfo(resourceType,
                    lastModified,
                    systemId,
                    tenantId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    accountSid,
                    authToken,
                    from,
                    to);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TwilioInfo)) {
            return false;
        }
        TwilioInfo that = (TwilioInfo) other;
        return super.equals(that)
                && Objects.equal(this.accountSid, that.accountSid)
                && Objects.equal(this.authToken, that.authToken)
                && Objects.equal(this.from, that.from)
                && Objects.equal(this.to, that.to);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), accountSid, authToken, from, to);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(TwilioInfo.class)
                .add("accountSid", accountSid)
                .add("authToken", authToken == null ? null : "****")
                .add("from", from)
                .add("to", to)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(TwilioInfo copy) {
        return new Builder(copy);
    }
}
