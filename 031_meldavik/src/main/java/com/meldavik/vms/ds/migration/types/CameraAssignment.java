/*
 * Maps rows of the CameraAssignment table to a JPA entity, with a Field enum that lets generic
 * data store code read, write and query each column. Setters pass each change to modified before
 * assigning. merge copies the non-key fields through those same setters, so merged changes are
 * reported the same way. The public constructor, and the Builder that calls it, require the key,
 * the type and the disabled flag; shadow and the protected constructor bypass that check.
 */
package com.meldavik.vms.ds.migration.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.util.expressions.Operation;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;

/**
 * BatchSize lets Hibernate load up to 555 of these entities in one query when fetching them
 * lazily.
 */
@Entity
@Table(name = "CameraAssignment")
@BatchSize(size = 555)
public class CameraAssignment extends EntityBase {
    /**
     * allocationSize 1 makes the provider fetch one sequence value for each inserted row.
     */
    @Id
    @SequenceGenerator(name = "CameraAssignment_CameraID_seq", sequenceName = "CameraAssignment_CameraID_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "CameraAssignment_CameraID_seq")
    @Column(name = "CameraID")
    private Long pk;
    @Column(name = "CameraTypeID")
    private Integer type;
    /** Optional friendly name for the camera assignment. */
    @Column(name = "DisplayText")
    private String name;
    /** Camera currently disabled */
    @Column(name = "Disabled")
    private Boolean disabled;

    /**
     * Each constant pairs a property name, its Java type, whether it may be null and whether it is
     * a join, with getter and setter references for generic access. For DISPLAYTEXT the accessor
     * returns the Optional from getName, while the setter expects a plain String.
     */
    public enum Field implements DbField<CameraAssignment> {
        CAMERAID("pk", Long.class, false, false, CameraAssignment::getPk, CameraAssignment::setPk),
        CAMERATYPEID("type", Integer.class, false, false, CameraAssignment::getType, CameraAssignment::setType),
        /** Optional friendly name for the camera assignment. */
        DISPLAYTEXT("name", String.class, true, false, CameraAssignment::getName, CameraAssignment::setName),
        /** Camera currently disabled */
        DISABLED("disabled", Boolean.class, false, false, CameraAssignment::isDisabled, CameraAssignment::setDisabled),
        ;

        private final String name;
        private final Class<?> type;
        private final Function<CameraAssignment, Object> accessor;
        private final BiConsumer<CameraAssignment, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        /**
         * The casts widen the function types to Object so generic callers can use them; a setter
         * given a value of the wrong type fails with ClassCastException only when it is invoked.
         */
        @SuppressWarnings("unchecked")
        private Field(String name,Class<?> type, boolean optional, boolean isJoin, Function<CameraAssignment, ?> accessor, BiConsumer<CameraAssignment, ?> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = (Function<CameraAssignment, Object>) accessor;
            this.setter = (BiConsumer<CameraAssignment, Object>) setter;
        }

        public String getName() {
            return name;
        }

        public Class<?> getType() {
            return type;
        }

        public boolean isOptional() {
            return optional;
        }

        public boolean isJoin() {
            return isJoin;
        }

        public Class<CameraAssignment> getEntityClass() {
            return CameraAssignment.class;
        }

        public Function<CameraAssignment, Object> getAccessor() {
            return accessor;
        }

        public BiConsumer<CameraAssignment, Object> getSetter() {
            return setter;
        }
    }

    /**
     * No-argument constructor needed by JPA to create instances; it leaves every field null and is
     * also used by shadow.
     */
    protected CameraAssignment() {
        super();
    }

    /**
     * checkNotNull throws NullPointerException with the given message when pk, type or disabled is
     * null; only name may be null.
     */
    public CameraAssignment(Long pk, Integer type, String name, Boolean disabled) {
        super();
        Preconditions.checkNotNull(pk, "pk (Long) is a required field");
        this.pk = pk;
        Preconditions.checkNotNull(type, "type (Integer) is a required field");
        this.type = type;
        this.name = name;
        Preconditions.checkNotNull(disabled, "disabled (Boolean) is a required field");
        this.disabled = disabled;
    }

    public Long getPk() {
        return pk;
    }

    public Integer getType() {
        return type;
    }

    /**
     * Wraps the nullable column, so a missing display name comes back as an empty Optional.
     */
    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    public Boolean isDisabled() {
        return disabled;
    }

    /**
     * modified receives the prior value, which would be lost if the field were assigned first;
     * every setter keeps this order.
     */
    public CameraAssignment setPk(final Long value) {
        modified(this.pk, value, Field.CAMERAID);
        this.pk = value;
        return this;
    }

    public CameraAssignment setType(final Integer value) {
        modified(this.type, value, Field.CAMERATYPEID);
        this.type = value;
        return this;
    }

    public CameraAssignment setName(final String value) {
        modified(this.name, value, Field.DISPLAYTEXT);
        this.name = value;
        return this;
    }

    public CameraAssignment setDisabled(final Boolean value) {
        modified(this.disabled, value, Field.DISABLED);
        this.disabled = value;
        return this;
    }

    /**
     * Mutable CameraAssignment Builder
     */
    public static class Builder {
        private Long pk;
        private Integer type;
        private String name;
        private Boolean disabled;

        public Builder() {
            super();
        }

        /**
         * Copies every field, turning getName's Optional back into null, so build produces an
         * entity equal to the original.
         */
        public Builder(final CameraAssignment original) {
            super();
            this.pk = original.getPk();
            this.type = original.getType();
            this.name = original.getName().orElse(null);
            this.disabled = original.isDisabled();
        }

        public Builder pk(final Long pk) {
            this.pk = pk;
            return this;
        }

        public Builder type(final Integer type) {
            this.type = type;
            return this;
        }

        public Builder name(final String name) {
            this.name = name;
            return this;
        }

        public Builder disabled(final Boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        /**
         * Goes through the checked constructor, so building without pk, type or disabled throws
         * NullPointerException.
         */
        public CameraAssignment build() {
            return new CameraAssignment(pk, type, name, disabled);
        }
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CameraAssignment)) {
            return false;
        }
        CameraAssignment that = (CameraAssignment) other;
        // All four fields take part, including pk, so a shadow, whose pk is null, is never equal
        // to a source that has a key.
        return Objects.equal(this.pk, that.pk) && Objects.equal(this.type, that.type) && Objects.equal(this.name, that.name)
                && Objects.equal(this.disabled, that.disabled);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(pk, type, name, disabled);
    }

    @Override
    public String toString() {
        // omitNullValues drops null fields; an entity without a name prints with no name entry.
        return MoreObjects.toStringHelper(CameraAssignment.class).add("pk", pk).add("type", type).add("name", name).add("disabled", disabled)
                .omitNullValues().toString();
    }

    public static Builder builder() {
    return new Builder();
    }

    public static Builder builder(CameraAssignment copy) {
    return new Builder(copy);
    }

    /**
     * Builds a query condition that matches the row by primary key alone.
     */
    public Operation<CameraAssignment> identity() {
        return Field.CAMERAID.isEqualTo(pk);
    }

    @Override
    public CameraAssignment shadow() {
        // Copies type, name and disabled but leaves pk null. Fields are assigned directly, so
        // modified is not called and no required-field check runs.
        CameraAssignment shadowInstance = new CameraAssignment();
        shadowInstance.pk = null;
        shadowInstance.type = this.type;
        shadowInstance.name = this.name;
        shadowInstance.disabled = this.disabled;
        return shadowInstance;
    }

    @Override
    @SuppressWarnings("unchecked")
    public CameraAssignment merge(final EntityBase that) {
        // checkArgument throws IllegalArgumentException when that is any other entity type.
        Preconditions.checkArgument(that instanceof CameraAssignment);
        return this.merge((CameraAssignment) that);
    }

    public CameraAssignment merge(final CameraAssignment that) {
        // The set includes CAMERAID, but the three-argument merge never copies pk, so the key is
        // never merged.
        return this.merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies only the listed non-key fields; passing EnumSet.of(Field.DISABLED) changes just the
     * disabled flag. Each copy goes through a setter, so modified is called once for each copied
     * field.
     */
    public CameraAssignment merge(final CameraAssignment that, final Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.CAMERATYPEID)) {
            this.setType(that.type);
        }
        if (fieldsToMerge.contains(Field.DISPLAYTEXT)) {
            this.setName(that.name);
        }
        if (fieldsToMerge.contains(Field.DISABLED)) {
            this.setDisabled(that.disabled);
        }
        return this;
    }
}
