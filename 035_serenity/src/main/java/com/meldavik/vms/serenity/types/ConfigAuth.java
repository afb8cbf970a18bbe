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
 * Authentication settings of the system: whether local passwords expire, and after how many days.
 */
public class ConfigAuth extends SerenityResource {

    /**
     * JSON names of the fields.
     */
    public static final class Field {
        public static final String PASSWORD_EXPIRATION = "password_expiration";
        public static final String PASSWORD_EXPIRATION_ENABLED = "password_expiration_enabled";
    }

    public enum FieldEnum implements SerenityField<ConfigAuth> {

        PASSWORD_EXPIRATION(Field.PASSWORD_EXPIRATION, Integer.class, ConfigAuth::getPasswordExpiration, ReadWriteEnum.RW),

        PASSWORD_EXPIRATION_ENABLED(Field.PASSWORD_EXPIRATION_ENABLED, Boolean.class, ConfigAuth::isPasswordExpirationEnabled, ReadWriteEnum.RW),

        ;

        private final String name;

        private final Class<?> type;

        private final Function<ConfigAuth, Object> accessor;

        private final ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<ConfigAuth, Object> accessor, ReadWriteEnum rw) {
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
        public Function<ConfigAuth, Object> getAccessor() {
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

        private Integer passwordExpiration;

        private Boolean passwordExpirationEnabled;

        @JsonCreator
        protected Patch() {
            super(new HashSet<>());
        }

        public Patch(Set<String> patchKeys, Integer passwordExpiration, Boolean passwordExpirationEnabled) {
            super(patchKeys);
            this.passwordExpiration = passwordExpiration;
            this.passwordExpirationEnabled = passwordExpirationEnabled;
        }

        @JsonProperty(Field.PASSWORD_EXPIRATION)
        public Patch setPasswordExpiration(Integer passwordExpiration) {
            addKey(Field.PASSWORD_EXPIRATION);
            this.passwordExpiration = passwordExpiration;
            return this;
        }

        @JsonProperty(Field.PASSWORD_EXPIRATION_ENABLED)
        public Patch setPasswordExpirationEnabled(Boolean passwordExpirationEnabled) {
            addKey(Field.PASSWORD_EXPIRATION_ENABLED);
            this.passwordExpirationEnabled = passwordExpirationEnabled;
            return this;
        }

        public OptionallySet<Integer> getPasswordExpiration() {
            return OptionallySet.of(passwordExpiration, isSet(Field.PASSWORD_EXPIRATION));
        }

        public OptionallySet<Boolean> isPasswordExpirationEnabled() {
            return OptionallySet.of(passwordExpirationEnabled, isSet(Field.PASSWORD_EXPIRATION_ENABLED));
        }

        @Override
        protected void serializeHelper(BiConsumer<String, Object> out) {
            out.accept(Field.PASSWORD_EXPIRATION, this.passwordExpiration);
            out.accept(Field.PASSWORD_EXPIRATION_ENABLED, this.passwordExpirationEnabled);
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

    private final Integer passwordExpiration;
    private final Boolean passwordExpirationEnabled;

    @JsonCreator
    public ConfigAuth(@JsonProperty("_type") ResourceTypeEnum resourceType,
                      @JsonProperty("_last_modified") DateTime lastModified,
                      @JsonProperty("_system_id") String systemId,
                      @JsonProperty("_tenant_id") String tenantId,
                      @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                      @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                      @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                      @JsonProperty("_trash") Boolean trash,
                      @JsonProperty(Field.PASSWORD_EXPIRATION) Integer passwordExpiration,
                      @JsonProperty(Field.PASSWORD_EXPIRATION_ENABLED) Boolean passwordExpirationEnabled) {
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.passwordExpiration = passwordExpiration;
        this.passwordExpirationEnabled = passwordExpirationEnabled;
    }

    /**
     * Days after which a local password expires.
     */
    @JsonProperty(Field.PASSWORD_EXPIRATION)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getPasswordExpiration() {
        return Optional.ofNullable(passwordExpiration);
    }

    /**
     * Whether local passwords expire.
     */
    @JsonProperty(Field.PASSWORD_EXPIRATION_ENABLED)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isPasswordExpirationEnabled() {
        return Optional.ofNullable(passwordExpirationEnabled);
    }

    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.CONFIG_AUTH;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private Integer passwordExpiration;
        private Boolean passwordExpirationEnabled;

        public Builder() {
            // Nothing
        }

        public Builder(ConfigAuth original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            this.links.putAll(original.getLinks());
            this.embedded.putAll(original.getEmbedded());
            this.limits.putAll(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.passwordExpiration = original.getPasswordExpiration().orElse(null);
            this.passwordExpirationEnabled = original.isPasswordExpirationEnabled().orElse(null);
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

        public Builder passwordExpiration(Integer passwordExpiration) {
            this.passwordExpiration = passwordExpiration;
            return this;
        }

        public Builder passwordExpirationEnabled(Boolean passwordExpirationEnabled) {
            this.passwordExpirationEnabled = passwordExpirationEnabled;
            return this;
        }

        public ConfigAuth build() {
            return new ConfigAuth(resourceType,
                    lastModified,
                    systemId,
                    tenantId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    passwordExpiration,
                    passwordExpirationEnabled);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ConfigAuth)) {
            return false;
        }
        ConfigAuth that = (ConfigAuth) other;
        return super.equals(that)
                && Objects.equal(this.passwordExpiration, that.passwordExpiration)
                && Objects.equal(this.passwordExpirationEnabled, that.passwordExpirationEnabled);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), passwordExpiration, passwordExpirationEnabled);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(ConfigAuth.class)
                .add("passwordExpiration", passwordExpiration)
                .add("passwordExpirationEnabled", passwordExpirationEnabled)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(ConfigAuth copy) {
        return new Builder(copy);
    }
}
