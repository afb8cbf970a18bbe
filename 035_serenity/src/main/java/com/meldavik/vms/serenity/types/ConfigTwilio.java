package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * Settings of the Twilio account the system sends SMS notifications through. The auth token is
 * accepted in patches but never returned.
 */
public class ConfigTwilio extends SerenityResource {

    /**
     * JSON names of the fields.
     */
    public static final class Field {
        public static final String ACCOUNT_SID = "account_sid";
        public static final String AUTH_TOKEN = "auth_token";
        public static final String ENABLED = "enabled";
        public static final String FROM = "from";
    }

    public enum FieldEnum implements SerenityField<ConfigTwilio> {

        ACCOUNT_SID(Field.ACCOUNT_SID, String.class, ConfigTwilio::getAccountSid, ReadWriteEnum.RW),

        AUTH_TOKEN(Field.AUTH_TOKEN, String.class, ConfigTwilio::getAuthToken, ReadWriteEnum.W),

        ENABLED(Field.ENABLED, Boolean.class, ConfigTwilio::isEnabled, ReadWriteEnum.RW),

        FROM(Field.FROM, String.class, ConfigTwilio::getFrom, ReadWriteEnum.RW),

        ;

        private final String name;

        private final Class<?> type;

        private final Function<ConfigTwilio, Object> accessor;

        private final ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<ConfigTwilio, Object> accessor, ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Class<?> getType() {
            return type;
        }

        @Override
        public Function<ConfigTwilio, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * Partial update of the writable fields. The patch key set records which fields were supplied,
     * so a field explicitly set to null differs from a field that was left out.
     */
    public static class Patch extends SerenityPatch {

        private String accountSid;

        private String authToken;

        private Boolean enabled;

        private String from;

        @JsonCreator
        protected Patch() {
            super(new HashSet<>());
        }

        public Patch(Set<String> patchKeys, String accountSid, String authToken, Boolean enabled, String from) {
            super(patchKeys);
            this.accountSid = accountSid;
            this.authToken = authToken;
            this.enabled = enabled;
            this.from = from;
        }

        @JsonProperty(Field.ACCOUNT_SID)
        public Patch setAccountSid(String accountSid) {
            addKey(Field.ACCOUNT_SID);
            this.accountSid = accountSid;
            return this;
        }

        @JsonProperty(Field.AUTH_TOKEN)
        public Patch setAuthToken(String authToken) {
            addKey(Field.AUTH_TOKEN);
            this.authToken = authToken;
            return this;
        }

        @JsonProperty(Field.ENABLED)
        public Patch setEnabled(Boolean enabled) {
            addKey(Field.ENABLED);
            this.enabled = enabled;
            return this;
        }

        @JsonProperty(Field.FROM)
        public Patch setFrom(String from) {
            addKey(Field.FROM);
            this.from = from;
            return this;
        }

        public boolean isAccountSidSet() {
            return isSet(Field.ACCOUNT_SID);
        }

        public OptionallySet<String> getAccountSid() {
            return OptionallySet.of(accountSid, isSet(Field.ACCOUNT_SID));
        }

        public boolean isAuthTokenSet() {
            return isSet(Field.AUTH_TOKEN);
        }

        public OptionallySet<String> getAuthToken() {
            return OptionallySet.of(authToken, isSet(Field.AUTH_TOKEN));
        }

        public boolean isEnabledSet() {
            return isSet(Field.ENABLED);
        }

        public OptionallySet<Boolean> isEnabled() {
            return OptionallySet.of(enabled, isSet(Field.ENABLED));
        }

        public boolean isFromSet() {
            return isSet(Field.FROM);
        }

        public OptionallySet<String> getFrom() {
            return OptionallySet.of(from, isSet(Field.FROM));
        }

        /**
         * Checks the values supplied; an unset or null field passes. A bad value is answered with
         * INVALID_VALUE naming the field.
         */
        public void validate() {
            SerenityPreconditions.checkLength(this.accountSid, 0, 64, Field.ACCOUNT_SID, SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, Field.ACCOUNT_SID));
            SerenityPreconditions.checkLength(this.authToken, 0, 1024, Field.AUTH_TOKEN, SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, Field.AUTH_TOKEN));
            SerenityPreconditions.checkLength(this.from, 0, 64, Field.FROM, SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, Field.FROM));
        }

        public static class Builder {

            private Set<String> patchKeys = new HashSet<>();

            private String accountSid;

            private String authToken;

            private Boolean enabled;

            private String from;

            public Builder() {
                // Nothing
            }

            public Builder(Patch original) {
                this.patchKeys.addAll(original.getPatchKeys());
                this.accountSid = original.getAccountSid().orElse(null);
                this.authToken = original.getAuthToken().orElse(null);
                this.enabled = original.isEnabled().orElse(null);
                this.from = original.getFrom().orElse(null);
            }

            public Builder accountSid(String accountSid) {
                this.patchKeys.add(Field.ACCOUNT_SID);
                this.accountSid = accountSid;
                return this;
            }

            public Builder authToken(String authToken) {
                this.patchKeys.add(Field.AUTH_TOKEN);
                this.authToken = authToken;
                return this;
            }

            public Builder enabled(Boolean enabled) {
                this.patchKeys.add(Field.ENABLED);
                this.enabled = enabled;
                return this;
            }

            public Builder from(String from) {
                this.patchKeys.add(Field.FROM);
                this.from = from;
                return this;
            }

            public Patch build() {
                return new Patch(patchKeys, accountSid, authToken, enabled, from);
            }
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Patch)) {
                return false;
            }
            Patch that = (Patch) other;
            return super.equals(that)
                    && Objects.equal(this.accountSid, that.accountSid)
                    && Objects.equal(this.authToken, that.authToken)
                    && Objects.equal(this.enabled, that.enabled)
                    && Objects.equal(this.from, that.from);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(super.hashCode(), accountSid, authToken, enabled, from);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(Patch.class)
                    .add("accountSid", accountSid)
                    .add("authToken", authToken == null ? null : "****")
                    .add("enabled", enabled)
                    .add("from", from)
                    .add("super", super.toString())
                    .omitNullValues()
                    .toString();
        }

        public static Builder builder() {
            return new Builder();
        }

        public static Builder builder(Patch copy) {
            return new Builder(copy);
        }

        @Override
        protected void serializeHelper(BiConsumer<String, Object> out) {
            out.accept(Field.ACCOUNT_SID, this.accountSid);
            out.accept(Field.AUTH_TOKEN, this.authToken);
            out.accept(Field.ENABLED, this.enabled);
            out.accept(Field.FROM, this.from);
        }

        /**
         * An unknown property is recorded as a patch key, so patch validation can refuse it; its
         * value is dropped.
         */
        @JsonAnySetter
        protected void setUnknown(String key, Object value) {
            addKey(key);
        }
    }

    private final String accountSid;
    private final String authToken;
    private final Boolean enabled;
    private final String from;

    @JsonCreator
    public ConfigTwilio(@JsonProperty("_type") ResourceTypeEnum resourceType,
                        @JsonProperty("_last_modified") DateTime lastModified,
                        @JsonProperty("_system_id") String systemId,
                        @JsonProperty("_tenant_id") String tenantId,
                        @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                        @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                        @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                        @JsonProperty("_trash") Boolean trash,
                        @JsonProperty(Field.ACCOUNT_SID) String accountSid,
                        @JsonProperty(Field.AUTH_TOKEN) String authToken,
                        @JsonProperty(Field.ENABLED) Boolean enabled,
                        @JsonProperty(Field.FROM) String from) {
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.accountSid = accountSid;
        this.authToken = authToken;
        this.enabled = Preconditions.checkNotNull(enabled, "enabled (Boolean) is a required field");
        this.from = from;
    }

    /**
     * Twilio account SID.
     */
    @JsonProperty(Field.ACCOUNT_SID)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getAccountSid() {
        return Optional.ofNullable(accountSid);
    }

    /**
     * Twilio auth token; never returned.
     */
    @JsonProperty(value = Field.AUTH_TOKEN, access = JsonProperty.Access.WRITE_ONLY)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getAuthToken() {
        return Optional.ofNullable(authToken);
    }

    /**
     * Whether SMS notifications are sent.
     */
    @JsonProperty(Field.ENABLED)
    public Boolean isEnabled() {
        return enabled;
    }

    /**
     * Phone number the messages are sent from.
     */
    @JsonProperty(Field.FROM)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getFrom() {
        return Optional.ofNullable(from);
    }

    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.CONFIG_TWILIO;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private String accountSid;
        private String authToken;
        private Boolean enabled;
        private String from;

        public Builder() {
            // Nothing
        }

        public Builder(ConfigTwilio original) {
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
            this.enabled = original.isEnabled();
            this.from = original.getFrom().orElse(null);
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

        public Builder enabled(Boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder from(String from) {
            this.from = from;
            return this;
        }

        public ConfigTwilio build() {
            return new ConfigTwilio(resourceType,
                    lastModified,
                    systemId,
                    tenantId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    accountSid,
                    authToken,
                    enabled,
                    from);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ConfigTwilio)) {
            return false;
        }
        ConfigTwilio that = (ConfigTwilio) other;
        return super.equals(that)
                && Objects.equal(this.accountSid, that.accountSid)
                && Objects.equal(this.authToken, that.authToken)
                && Objects.equal(this.enabled, that.enabled)
                && Objects.equal(this.from, that.from);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), accountSid, authToken, enabled, from);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(ConfigTwilio.class)
                .add("accountSid", accountSid)
                .add("authToken", authToken == null ? null : "****")
                .add("enabled", enabled)
                .add("from", from)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(ConfigTwilio copy) {
        return new Builder(copy);
    }
}
