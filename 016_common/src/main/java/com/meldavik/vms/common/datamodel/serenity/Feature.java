/*
 * Describes one licensed feature as a FEATURE resource with links. It records the name, activation
 * id, count, number used, version, installation and expiration times, and whether the feature is
 * still pending. The private constructor, reached by Jackson or by Builder.build, enforces which
 * fields must be present, and those rules depend on the pending flag and on whether the name is
 * one of the two grace-period features. The etag is always the superclass's NULL_ETAG, since
 * neither JSON nor the Builder supplies one. The Field constants name the JSON properties and
 * label the toString output.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;
import com.meldavik.vms.common.serenity.SerenityRelationEnum;

import java.net.URI;

import org.joda.time.DateTime;

public class Feature extends SerenityResource {
    private final String activationId;
    /**
     * Boxed, so a missing count reaches the constructor as null and is rejected there; expiration,
     * by contrast, may stay null.
     */
    private final Integer count;
    private final DateTime expiration;
    private final DateTime installation;
    private final FeatureNameEnum name;
    /**
     * pending and used are primitives, so when JSON omits them Jackson passes false and 0 by
     * default.
     */
    private final boolean pending;
    private final int used;
    private final String version;

    public static final class Field {
        public static final String ACTIVATION_ID = "activation_id";
        public static final String COUNT = "count";
        public static final String EXPIRATION = "expiration";
        public static final String INSTALLATION = "installation";
        public static final String NAME = "name";
        public static final String PENDING = "pending";
        public static final String USED = "used";
        public static final String VERSION = "version";
    }

    /**
     * Jackson and Builder.build both call this, so both paths face the same checks; a failed check
     * throws NullPointerException or IllegalArgumentException.
     */
    @JsonCreator
    private Feature(
            @JsonProperty(Field.ACTIVATION_ID) final String activationId,
            @JsonProperty(Field.COUNT) final Integer count,
            @JsonProperty(Field.EXPIRATION) final DateTime expiration,
            @JsonProperty(Field.INSTALLATION) final DateTime installation,
            @JsonProperty(Field.NAME) final FeatureNameEnum name,
            @JsonProperty(Field.PENDING) final boolean pending,
            @JsonProperty(Field.USED) final int used,
            @JsonProperty(Field.VERSION) final String version,
            @JsonProperty("_links") final ImmutableMap<SerenityRelationEnum, URI> links) {

        super(ResourceTypeEnum.FEATURE, NULL_ETAG, links);

        Preconditions.checkNotNull(count);
        Preconditions.checkNotNull(installation);
        Preconditions.checkNotNull(pending);
        Preconditions.checkNotNull(used);

        // For a pending feature only a non-empty activation id is required, so name and version
        // may still be null; for example pending=true, activationId="A1", name=null passes.
        if (pending) {
            Preconditions.checkArgument(!Preconditions.checkNotNull(activationId).isEmpty());
        } else {
            // An installed feature needs a name and a non-empty version. The activation id is also
            // required unless the name is one of the two grace features: name=VX_SITE_GRACE,
            // version="1", activationId=null passes, while name=ENT_CORE with the same values
            // throws NullPointerException.
            Preconditions.checkNotNull(name);
            Preconditions.checkArgument(!Preconditions.checkNotNull(version).isEmpty());
            // grace-period features carry no activation id
            if (!name.equals(FeatureNameEnum.VX_DEVICE_GRACE) && !name.equals(FeatureNameEnum.VX_SITE_GRACE)) {
                Preconditions.checkArgument(!Preconditions.checkNotNull(activationId).isEmpty());
            }
        }

        this.activationId = activationId;
        this.count = count;
        this.expiration = expiration;
        this.installation = installation;
        this.name = name;
        this.pending = pending;
        this.used = used;
        this.version = version;
    }

    @JsonProperty(Field.ACTIVATION_ID)
    public String getActivationId() {
        return activationId;
    }

    @JsonProperty(Field.COUNT)
    public Integer getCount() {
        return count;
    }

    @JsonProperty(Field.EXPIRATION)
    public DateTime getExpiration() {
        return expiration;
    }

    @JsonProperty(Field.INSTALLATION)
    public DateTime getInstallation() {
        return installation;
    }

    @JsonProperty(Field.NAME)
    public FeatureNameEnum getName() {
        return name;
    }

    @JsonProperty(Field.PENDING)
    public boolean isPending() {
        return pending;
    }

    @JsonProperty(Field.USED)
    public int getUsed() {
        return used;
    }

    @JsonProperty(Field.VERSION)
    public String getVersion() {
        return version;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof Feature)) {
            return false;
        }

        final Feature that = (Feature) other;

        return super.equals(other)
                && Objects.equal(this.activationId, that.activationId)
                && Objects.equal(this.count, that.count)
                && Objects.equal(this.expiration, that.expiration)
                && Objects.equal(this.installation, that.installation)
                && Objects.equal(this.name, that.name)
                && Objects.equal(this.pending, that.pending)
                && Objects.equal(this.used, that.used)
                && Objects.equal(this.version, that.version);
    }

    @Override
    public int hashCode() {
        // Sum of the superclass hash and the hash of all eight fields, matching the fields that
        // equals compares.
        return super.hashCode() + Objects.hashCode(activationId, count, expiration, installation, name, pending, used,
            version);
    }

    @Override
    public String toString() {
        return super.toStringHelper()
                .add(Field.ACTIVATION_ID, activationId)
                .add(Field.COUNT, count)
                .add(Field.EXPIRATION, expiration)
                .add(Field.INSTALLATION, installation)
                .add(Field.NAME, name)
                .add(Field.PENDING, pending)
                .add(Field.USED, used)
                .add(Field.VERSION, version)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Primitive fields default to pending=false and used=0, so a builder that never sets pending
     * goes through the installed-feature checks and must be given a name, a version, a count and
     * an installation time.
     */
    public static final class Builder {
        private String activationId;
        private Integer count;
        private DateTime expiration;
        private DateTime installation;
        private FeatureNameEnum name;
        private boolean pending;
        private int used;
        private String version;
        private ImmutableMap<SerenityRelationEnum, URI> links;

        private Builder() {
        }

        /**
         * Rejects a null source and copies every field, unwrapping the link Optional to a possibly
         * null map, so setters called afterwards change only the fields they name.
         */
        public Builder copy(final Feature existingInstance) {
            Preconditions.checkNotNull(existingInstance);
            this.activationId = existingInstance.activationId;
            this.count = existingInstance.count;
            this.expiration = existingInstance.expiration;
            this.installation = existingInstance.installation;
            this.name = existingInstance.name;
            this.pending = existingInstance.pending;
            this.used = existingInstance.used;
            this.version = existingInstance.version;
            this.links = existingInstance.links.orNull();
            return this;
        }

        public Feature build() {
            return new Feature(activationId, count, expiration, installation, name, pending, used, version, links);
        }

        public Builder activationId(final String activationId) {
            this.activationId = activationId;
            return this;
        }

        public Builder count(final Integer count) {
            this.count = count;
            return this;
        }

        public Builder expiration(final DateTime expiration) {
            this.expiration = expiration;
            return this;
        }

        public Builder installation(final DateTime installation) {
            this.installation = installation;
            return this;
        }

        public Builder name(final FeatureNameEnum name) {
            this.name = name;
            return this;
        }

        public Builder pending(final boolean pending) {
            this.pending = pending;
            return this;
        }

        public Builder used(final int used) {
            this.used = used;
            return this;
        }

        public Builder version(final String version) {
            this.version = version;
            return this;
        }

        /**
         * A null list is rejected immediately; otherwise toMap turns it into the relation-to-URI
         * map the constructor takes.
         */
        public Builder links(final ImmutableList<SerenityLink> links) {
            this.links = toMap(Preconditions.checkNotNull(links));
            return this;
        }
    }
}
