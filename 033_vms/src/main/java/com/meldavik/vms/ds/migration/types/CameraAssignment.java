/*
 * Maps one row of the CameraAssignment table to a JPA entity with five columns, and pairs it with
 * a Field enum that gives the database layer each column's property name, type, optional flag,
 * getter and setter. Instances come from the checked constructor, the Builder, or JPA through the
 * protected no-argument constructor. Every setter reports the old value, the new value and its
 * Field constant to EntityBase's modified before storing, and merge reuses those setters, so
 * copies between instances follow the same path. shadow and merge leave the key alone, while
 * equals and hashCode include it.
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
 * Hibernate fetches lazily loaded instances of this entity in batches of up to 555.
 */
@Entity
@Table(name = "CameraAssignment")
@BatchSize(size = 555)
public class CameraAssignment extends EntityBase {
    /**
     * Keys come from the CameraAssignment_CameraID_seq database sequence; allocationSize=1 makes
     * JPA ask the sequence for each new key rather than reserving a block.
     */
    @Id
    @SequenceGenerator(name = "CameraAssignment_CameraID_seq", sequenceName = "CameraAssignment_CameraID_seq", allocationSize=1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "CameraAssignment_CameraID_seq")
    @Column(name = "CameraID")
    private Long pk;

    @Column(name = "CameraTypeID")
    private Integer type;

    @Column(name = "CameraType")
    private String typeName;

    @Column(name = "DisplayText")
    private String name;

    @Column(name = "Disabled")
    private Boolean disabled;


    /**
     * The flags line up with the constructor: only DISPLAYTEXT is marked optional, matching the
     * one field the constructor lets be null and the one getter that returns Optional, and no
     * constant is a join. The first argument is the Java property name, not the column name, e.g.
     * DISPLAYTEXT refers to the name property stored in column DisplayText.
     */
    public enum Field implements DbField<CameraAssignment> {
        CAMERAID("pk", Long.class, false, false, (accessor) -> accessor.getPk(), (accessor, value) -> accessor.setPk((Long) value)),
        CAMERATYPEID("type", Integer.class, false, false, (accessor) -> accessor.getType(), (accessor, value) -> accessor.setType((Integer) value)),
        CAMERATYPE("typeName", String.class, false, false, (accessor) -> accessor.getTypeName(), (accessor, value) -> accessor.setTypeName((String) value)),
        /**
         * The accessor returns the Optional<String> from getName rather than the raw string, so
         * code reading through getAccessor gets an Optional for this field.
         */
        DISPLAYTEXT("name", String.class, true, false, (accessor) -> accessor.getName(), (accessor, value) -> accessor.setName((String) value)),
        DISABLED("disabled", Boolean.class, false, false, (accessor) -> accessor.isDisabled(), (accessor, value) -> accessor.setDisabled((Boolean) value));

        private final String name;
        private final Class<?> type;
        private final Function<CameraAssignment, Object> accessor;
        private final BiConsumer<CameraAssignment, Object> setter;

        private final boolean optional;
        private final boolean isJoin;

        private Field(String name, final Class<?> type, boolean optional, boolean isJoin,
                        final Function<CameraAssignment, Object> accessor, final BiConsumer<CameraAssignment, ?> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            // The setters are declared with a wildcard value type so each lambda can cast to its
            // own type; after this unchecked cast any Object can be passed, and a value of the
            // wrong type fails with ClassCastException only when the lambda runs.
            this.setter = (BiConsumer<CameraAssignment, Object>) setter;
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
        public Class<CameraAssignment> getEntityClass() {
            return CameraAssignment.class;
        }

        @Override
        public Function<CameraAssignment, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<CameraAssignment, Object> getSetter() {
            return setter;
        }
    }

    /**
     * Used by JPA and by shadow; it skips the null checks, so every field starts out null.
     */
    protected CameraAssignment() {
    }

    /**
     * Throws NullPointerException with the given message if pk, type, typeName or disabled is
     * null; name alone may be null.
     */
    public CameraAssignment(Long pk, Integer type, String typeName, String name, Boolean disabled) {
        Preconditions.checkNotNull(pk, "pk (Long) is a required field");
        this.pk = pk;

        Preconditions.checkNotNull(type, "type (Integer) is a required field");
        this.type = type;

        Preconditions.checkNotNull(typeName, "typeName (String) is a required field");
        this.typeName = typeName;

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

    public String getTypeName() {
        return typeName;
    }

    /**
     * Wraps the nullable name, so callers get Optional.empty() when DisplayText is null.
     */
    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    public Boolean isDisabled() {
        return disabled;
    }

    /**
     * Each setter passes the previous value, the new value and its Field constant to modified
     * before assigning, and returns this for chaining; setters do no null checks, unlike the
     * constructor.
     */
    public CameraAssignment setPk(Long pk) {
        modified(this.pk, pk, Field.CAMERAID);
        this.pk = pk;
        return this;
    }

    public CameraAssignment setType(Integer type) {
        modified(this.type, type, Field.CAMERATYPEID);
        this.type = type;
        return this;
    }

    public CameraAssignment setTypeName(String typeName) {
        modified(this.typeName, typeName, Field.CAMERATYPE);
        this.typeName = typeName;
        return this;
    }

    public CameraAssignment setName(String name) {
        modified(this.name, name, Field.DISPLAYTEXT);
        this.name = name;
        return this;
    }

    public CameraAssignment setDisabled(Boolean disabled) {
        modified(this.disabled, disabled, Field.DISABLED);
        this.disabled = disabled;
        return this;
    }


    /**
     * Collects values without checks; build hands them to the public constructor, so a missing
     * required value shows up as NullPointerException only at build time.
     */
    public static class Builder {
        private Long pk;
        private Integer type;
        private String typeName;
        private String name;
        private Boolean disabled;

        public Builder() {
        }

        /**
         * Copies an existing instance and turns an absent name back into null, so
         * builder(copy).build() yields an equal object.
         */
        public Builder(CameraAssignment original) {
            this.pk = original.getPk();
            this.type = original.getType();
            this.typeName = original.getTypeName();
            this.name = original.getName().orElse(null);
            this.disabled = original.isDisabled();
        }

        public Builder pk(Long pk) {
            this.pk = pk;
            return this;
        }

        public Builder type(Integer type) {
            this.type = type;
            return this;
        }

        public Builder typeName(String typeName) {
            this.typeName = typeName;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder disabled(Boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public CameraAssignment build() {
            return new CameraAssignment(pk, type, typeName, name, disabled);
        }
    }


    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CameraAssignment)) {
            return false;
        }
        CameraAssignment that = (CameraAssignment) other;
        // Compares all five fields including pk, so two assignments with the same content but
        // different keys are unequal; hashCode uses the same five fields.
        return Objects.equal(this.pk, that.pk)
            && Objects.equal(this.type, that.type)
            && Objects.equal(this.typeName, that.typeName)
            && Objects.equal(this.name, that.name)
            && Objects.equal(this.disabled, that.disabled);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(pk, type, typeName, name, disabled);
    }

    @Override
    public String toString() {
        // omitNullValues drops null fields, so an assignment with no name prints without a name
        // entry.
        return MoreObjects.toStringHelper(CameraAssignment.class)
            .add("pk", pk)
            .add("type", type)
            .add("typeName", typeName)
            .add("name", name)
            .add("disabled", disabled)
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(CameraAssignment copy) {
        return new Builder(copy);
    }

    /**
     * Builds a query condition matching the row whose CameraID equals this instance's pk.
     */
    public Operation<CameraAssignment> identity() {
        return Field.CAMERAID.isEqualTo(pk);
    }

    @Override
    public CameraAssignment shadow() {
        // Goes through the unchecked constructor so the copy can hold a null pk; every other field
        // refers to the same value as the original.
        CameraAssignment shadow = new CameraAssignment();
        shadow.pk = null;
        shadow.type = this.type;
        shadow.typeName = this.typeName;
        shadow.name = this.name;
        shadow.disabled = this.disabled;
        return shadow;
    }

    @Override
    public CameraAssignment merge(EntityBase that) {
        // A null argument or another entity type fails here with IllegalArgumentException before
        // the cast.
        Preconditions.checkArgument(that instanceof CameraAssignment);
        return merge((CameraAssignment) that);
    }

    public CameraAssignment merge(CameraAssignment that) {
        // Requests every field, yet pk is never copied because the field-set version has no branch
        // for CAMERAID.
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies only the listed fields from that, through the setters so each change reaches
     * modified; CAMERAID in the set is ignored. For example, merging with
     * EnumSet.of(Field.DISABLED) changes only disabled and leaves type, typeName and name as they
     * were.
     */
    public CameraAssignment merge(CameraAssignment that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.CAMERATYPEID)) {
            this.setType(that.type);
        }
        if (fieldsToMerge.contains(Field.CAMERATYPE)) {
            this.setTypeName(that.typeName);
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
