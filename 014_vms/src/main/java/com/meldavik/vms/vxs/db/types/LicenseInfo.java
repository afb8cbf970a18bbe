/*
 * Maps one row of the license table to a JPA entity and keeps its license feature rows as an
 * eagerly loaded child list that is saved and deleted with it. Every setter and every features
 * change reports to modified() before the field changes, using the Field constants to name what
 * changed. shadow() takes a snapshot of the column values, and merge() copies chosen column values
 * from another entity through those same setters. The nested Builder fills defaults for
 * installation time, features and fulfilled and then calls the checking constructor, so only id
 * and activationId must be supplied.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.util.expressions.Operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;
import org.joda.time.DateTime;

/**
 * Entity POJO with builder
 */
@Entity
@Table(name = "license")
@BatchSize(size = 555)
public class LicenseInfo extends EntityWithId {

    /**
     * Because allocationSize is 1, each insert draws one value from license_license_id_seq; until
     * the provider assigns it, the key is null and getLicenseId is empty.
     */
    @Id
    @SequenceGenerator(name = "license_license_id_seq", sequenceName = "license_license_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "license_license_id_seq")
    @Column(name = "license_id")
    private Long licenseId;

    /**
     * This column is what getId and setId, which override the parent's versions, read and write;
     * it is separate from the numeric key licenseId.
     */
    @Column
    private String id;

    @Column(name = "activation_id")
    private String activationId;

    /**
     * Stored through DateTimeConverter. The Builder defaults this to the moment the Builder was
     * created, not the moment build() runs.
     */
    @Convert(converter=DateTimeConverter.class)
    @Column
    private DateTime installation;

    /**
     * license_id is the foreign key column on the feature side. With orphanRemoval, a feature
     * dropped from this list has its row deleted at flush, and with CascadeType.ALL, saving or
     * deleting the licence does the same to its features.
     */
    @JoinColumn(name = "license_id")
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    private List<LicenseFeatureInfo> features;

    @Column
    private Boolean fulfilled;

    /**
     * The capability request made for this activation, kept so it can be fetched again; absent for licences
     * installed without one.
     */
    @Column(name = "capability_request")
    private byte[] capabilityRequest;

    /**
     * Describes each persistent property for the query and change-tracking API: property name,
     * Java type, whether it may be null, whether it is a join, and how to read and write it. The
     * accessors for LICENSE_ID and CAPABILITY_REQUEST return the Optional their getters give,
     * while their setters take the bare value. FEATURES reads the read-only view and has no
     * setter.
     */
    public enum Field implements DbField<LicenseInfo> {
        LICENSE_ID("licenseId", Long.class, true, false, LicenseInfo::getLicenseId, LicenseInfo::setLicenseId),
        ID("id", String.class, false, false, LicenseInfo::getId, LicenseInfo::setId),
        ACTIVATION_ID("activationId", String.class, false, false, LicenseInfo::getActivationId, LicenseInfo::setActivationId),
        INSTALLATION("installation", DateTime.class, false, false, LicenseInfo::getInstallation, LicenseInfo::setInstallation),
        FEATURES("features", List.class, false, true, LicenseInfo::getFeatures, null),
        FULFILLED("fulfilled", Boolean.class, false, false, LicenseInfo::isFulfilled, LicenseInfo::setFulfilled),
        CAPABILITY_REQUEST("capabilityRequest", byte[].class, true, false, LicenseInfo::getCapabilityRequest, LicenseInfo::setCapabilityRequest);

        private final String name;
        private final Class<?> type;
        private final Function<LicenseInfo, Object> accessor;
        private final BiConsumer<LicenseInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        /**
         * Fields without a setter (the collections, changed through the add/remove/set methods) pass null.
         * The setter cast is unchecked: a value of another type fails when the setter runs.
         */
        @SuppressWarnings("unchecked")
        private <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
                Function<LicenseInfo, Object> accessor, BiConsumer<LicenseInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            // V is inferred for each constant from its method reference, for example String for
            // setId, so every constant type-checks; erasure makes this cast a no-op at run time.
            this.setter = (BiConsumer<LicenseInfo, Object>) setter;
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
        public boolean isOptional() {
            return optional;
        }

        @Override
        public boolean isJoin() {
            return isJoin;
        }

        @Override
        public Class<LicenseInfo> getEntityClass() {
            return LicenseInfo.class;
        }

        @Override
        public Function<LicenseInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<LicenseInfo, Object> getSetter() {
            return setter;
        }
    }

    /**
     * For the persistence provider and shadow(): every field starts null.
     */
    protected LicenseInfo() {
    }

    /**
     * Every argument but the optional ones (licenseId) must be non-null, or a NullPointerException names it.
     * Collections are kept as passed, not copied.
     */
    public LicenseInfo(Long licenseId, String id, String activationId, DateTime installation, List<LicenseFeatureInfo> features, Boolean fulfilled) {
        this.licenseId = licenseId;
        // Checks run in argument order, so when several arguments are null the message names the
        // first of id, activationId, installation, features and fulfilled.
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        Preconditions.checkNotNull(activationId, "activationId (String) is a required field");
        this.activationId = activationId;
        Preconditions.checkNotNull(installation, "installation (DateTime) is a required field");
        this.installation = installation;
        Preconditions.checkNotNull(features, "features (List<LicenseFeatureInfo>) is a required field");
        this.features = features;
        Preconditions.checkNotNull(fulfilled, "fulfilled (Boolean) is a required field");
        this.fulfilled = fulfilled;
    }

    /**
     * Empty until the persistence provider assigns the key or setLicenseId is called.
     */
    public Optional<Long> getLicenseId() {
        return Optional.ofNullable(licenseId);
    }

    @Override
    public String getId() {
        return id;
    }

    public String getActivationId() {
        return activationId;
    }

    public DateTime getInstallation() {
        return installation;
    }

    /**
     * Read-only view of the live collection; changes go through the add/remove/clear/set methods.
     */
    public List<LicenseFeatureInfo> getFeatures() {
        // On a shadow, where features is null, Collections.unmodifiableList throws
        // NullPointerException.
        return Collections.unmodifiableList(features);
    }

    public Boolean isFulfilled() {
        return fulfilled;
    }

    public LicenseInfo setLicenseId(Long licenseId) {
        // The old value is passed before the assignment; swapping these two lines would hand
        // modified() the new value twice. The other setters keep the same order.
        modified(this.licenseId, licenseId, Field.LICENSE_ID);
        this.licenseId = licenseId;
        return this;
    }

    @Override
    public LicenseInfo setId(String id) {
        modified(this.id, id, Field.ID);
        this.id = id;
        return this;
    }

    public LicenseInfo setActivationId(String activationId) {
        modified(this.activationId, activationId, Field.ACTIVATION_ID);
        this.activationId = activationId;
        return this;
    }

    public LicenseInfo setInstallation(DateTime installation) {
        modified(this.installation, installation, Field.INSTALLATION);
        this.installation = installation;
        return this;
    }

    public LicenseInfo addFeatures(LicenseFeatureInfo features) {
        // The list is changed in place, so the one-argument form of modified() is used, with no
        // before and after values.
        modified(Field.FEATURES);
        this.features.add(features);
        return this;
    }

    public LicenseInfo addFeatures(Collection<LicenseFeatureInfo> features) {
        modified(Field.FEATURES);
        this.features.addAll(features);
        return this;
    }

    public LicenseInfo removeFeatures(LicenseFeatureInfo features) {
        modified(Field.FEATURES);
        // List.remove drops only the first element equal to the argument and does nothing when
        // there is none; the field is marked modified either way.
        this.features.remove(features);
        return this;
    }

    public LicenseInfo clearFeatures() {
        modified(Field.FEATURES);
        features.clear();
        return this;
    }

    public LicenseInfo setFeatures(List<LicenseFeatureInfo> features) {
        // The passed list becomes the live collection, so later changes the caller makes to it
        // reach the entity without being marked modified. Null is accepted here, unlike in the
        // constructor.
        modified(this.features, features, Field.FEATURES);
        this.features = features;
        return this;
    }

    public LicenseInfo setFulfilled(Boolean fulfilled) {
        modified(this.fulfilled, fulfilled, Field.FULFILLED);
        this.fulfilled = fulfilled;
        return this;
    }

    public Optional<byte[]> getCapabilityRequest() {
        return Optional.ofNullable(capabilityRequest);
    }

    public LicenseInfo setCapabilityRequest(byte[] capabilityRequest) {
        modified(this.capabilityRequest, capabilityRequest, Field.CAPABILITY_REQUEST);
        this.capabilityRequest = capabilityRequest;
        return this;
    }

    public static class Builder {
        private Long licenseId;
        private String id;
        private String activationId;
        /**
         * With these defaults, a bare Builder needs only id and activationId before build().
         */
        private DateTime installation = DateTime.now();
        private List<LicenseFeatureInfo> features = new ArrayList<>();
        private Boolean fulfilled = false;
        private byte[] capabilityRequest;

        public Builder() {
        }

        /**
         * Copies the original's values; its collections are copied element by element into this builder's own.
         */
        public Builder(LicenseInfo original) {
            // The Optional key is unwrapped back to null, so an unsaved original gives an unsaved
            // copy.
            licenseId = original.getLicenseId().orElse(null);
            id = original.id;
            activationId = original.activationId;
            installation = original.installation;
            // This goes through getFeatures, so building from a shadow, whose features is null,
            // throws NullPointerException.
            addFeatures(original.getFeatures());
            fulfilled = original.fulfilled;
            capabilityRequest = original.capabilityRequest;
        }

        public Builder licenseId(Long licenseId) {
            this.licenseId = licenseId;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder activationId(String activationId) {
            this.activationId = activationId;
            return this;
        }

        public Builder installation(DateTime installation) {
            this.installation = installation;
            return this;
        }

        public Builder addFeatures(LicenseFeatureInfo features) {
            this.features.add(features);
            return this;
        }

        public Builder addFeatures(Collection<LicenseFeatureInfo> features) {
            this.features.addAll(features);
            return this;
        }

        public Builder removeFeatures(LicenseFeatureInfo features) {
            this.features.remove(features);
            return this;
        }

        public Builder clearFeatures() {
            features.clear();
            return this;
        }

        public Builder fulfilled(Boolean fulfilled) {
            this.fulfilled = fulfilled;
            return this;
        }

        public Builder capabilityRequest(byte[] capabilityRequest) {
            this.capabilityRequest = capabilityRequest;
            return this;
        }

        /**
         * The builder's collections are handed to the entity. Throws NullPointerException when a required field is
         * missing.
         */
        public LicenseInfo build() {
            // Example: builder().id("x").build() throws with the activationId message, because the
            // defaults cover installation, features and fulfilled. Calling build twice gives two
            // entities that share one features list.
            LicenseInfo built = new LicenseInfo(licenseId, id, activationId, installation, features, fulfilled);
            // capabilityRequest is not a constructor argument, so it is written to the field
            // directly and never passes through setCapabilityRequest or modified().
            built.capabilityRequest = capabilityRequest;
            return built;
        }
    }

    /**
     * Compares the key and the column values; relations and collections are left out, so comparing never loads them.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LicenseInfo)) {
            return false;
        }
        LicenseInfo that = (LicenseInfo) other;
        // licenseId takes part, so two entities with the same column values are equal while both
        // are unsaved and differ once their keys differ. capabilityRequest is left out as well.
        return Objects.equal(licenseId, that.licenseId)
                && Objects.equal(id, that.id)
                && Objects.equal(activationId, that.activationId)
                && Objects.equal(installation, that.installation)
                && Objects.equal(fulfilled, that.fulfilled);
    }

    @Override
    public int hashCode() {
        // Uses the same five values as equals, so equal entities hash alike; the hash changes
        // whenever one of those values is set, including when the key is assigned.
        return Objects.hashCode(licenseId, id, activationId, installation, fulfilled);
    }

    @Override
    public String toString() {
        // omitNullValues drops unset values, so an unsaved licence prints without licenseId.
        // Features and capabilityRequest are never printed.
        return MoreObjects.toStringHelper(LicenseInfo.class)
                .add("licenseId", licenseId)
                .add("id", id)
                .add("activationId", activationId)
                .add("installation", installation)
                .add("fulfilled", fulfilled)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(LicenseInfo copy) {
        return new Builder(copy);
    }

    /**
     * Identity is the database key.
     */
    @Override
    public Operation<LicenseInfo> identity() {
        // Matches the row whose key equals this entity's licenseId.
        return Field.LICENSE_ID.isEqualTo(licenseId);
    }

    /**
     * A detached copy of the key, the column values and the references to related entities, taken before
     * changes. The collections are left null: the shadow is read, never changed.
     */
    @Override
    public LicenseInfo shadow() {
        LicenseInfo shadow = new LicenseInfo();
        shadow.licenseId = licenseId;
        shadow.id = id;
        shadow.activationId = activationId;
        shadow.installation = installation;
        shadow.fulfilled = fulfilled;
        // The array reference is shared, not copied, so changing its bytes in place also changes
        // what the shadow holds.
        shadow.capabilityRequest = capabilityRequest;
        return shadow;
    }

    @Override
    public LicenseInfo merge(EntityBase that) {
        // Any other type fails with IllegalArgumentException, and so does null, since instanceof
        // is false for null.
        Preconditions.checkArgument(that instanceof LicenseInfo);
        return merge((LicenseInfo) that);
    }

    public LicenseInfo merge(LicenseInfo that) {
        // allOf also includes LICENSE_ID and FEATURES, which the next overload ignores, so the
        // effect is to copy the five column values.
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies the listed fields of that entity through the setters, so the changed ones count as modified. The key
     * and the collections are never copied.
     */
    public LicenseInfo merge(LicenseInfo that, Set<Field> fieldsToMerge) {
        // An empty set returns this without reading that. Otherwise, a null that throws
        // NullPointerException at the first listed field.
        if (fieldsToMerge.contains(Field.ID)) {
            setId(that.id);
        }
        if (fieldsToMerge.contains(Field.ACTIVATION_ID)) {
            setActivationId(that.activationId);
        }
        if (fieldsToMerge.contains(Field.INSTALLATION)) {
            setInstallation(that.installation);
        }
        if (fieldsToMerge.contains(Field.FULFILLED)) {
            setFulfilled(that.fulfilled);
        }
        if (fieldsToMerge.contains(Field.CAPABILITY_REQUEST)) {
            setCapabilityRequest(that.capabilityRequest);
        }
        return this;
    }
}
