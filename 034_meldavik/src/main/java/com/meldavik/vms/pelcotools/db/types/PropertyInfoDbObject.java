/*
 * Maps one row of the property table, a string key paired with a string value, with the same
 * Field, Builder, equality, shadow and merge helpers as the other entity types. The key has no
 * generator, so every instance must be given its id by the caller, and the public constructor
 * rejects null for both id and value. Setters hand the old value, the new value and the Field key
 * to the inherited modified method before assigning. Merging copies only the value, so the key of
 * the target never changes through merge.
 */
package com.meldavik.vms.pelcotools.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.util.expressions.Operation;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;

@Entity
@Table(
    name = "property")
@BatchSize(size = 555)
public class PropertyInfoDbObject
    extends EntityWithId
{

    @Id
    private String id;
    private String value;

    public enum Field
        implements DbField<PropertyInfoDbObject>
    {


        /**
         * Neither entry is optional or a join, matching the constructor's null checks on both
         * fields.
         */
        ID("id", String.class, false, false, PropertyInfoDbObject::getId, PropertyInfoDbObject::setId),
        VALUE("value", String.class, false, false, PropertyInfoDbObject::getValue, PropertyInfoDbObject::setValue);
        private final String name;
        private final Class<?> type;
        private final Function<PropertyInfoDbObject, Object> accessor;
        private final BiConsumer<PropertyInfoDbObject, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        /**
         * The unchecked cast widens the String setter references to accept Object, so a non-String
         * given to the setter from getSetter fails with ClassCastException only when applied.
         */
        private <T> Field(String name, Class<?> type, boolean optional, boolean isJoin, Function<PropertyInfoDbObject, Object> accessor, BiConsumer<PropertyInfoDbObject, T> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<PropertyInfoDbObject, Object>) setter;
        }

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public Class<?> getType() {
            return this.type;
        }

        @Override
        public boolean isOptional() {
            return this.optional;
        }

        @Override
        public boolean isJoin() {
            return this.isJoin;
        }

        @Override
        public Class<PropertyInfoDbObject> getEntityClass() {
            return PropertyInfoDbObject.class;
        }

        @Override
        public Function<PropertyInfoDbObject, Object> getAccessor() {
            return this.accessor;
        }

        @Override
        public BiConsumer<PropertyInfoDbObject, Object> getSetter() {
            return this.setter;
        }
    }

    /**
     * Left protected for the persistence provider; it skips the null checks of the public
     * constructor.
     */
    protected PropertyInfoDbObject() {
    }

    public PropertyInfoDbObject(String id, String value) {
        this.id = Preconditions.checkNotNull(id, "id (String) is a required field");
        this.value = Preconditions.checkNotNull(value, "value (String) is a required field");
    }

    public String getId() {
        return this.id;
    }

    public String getValue() {
        return this.value;
    }

    public PropertyInfoDbObject setId(String id) {
        modified(this.id, id, Field.ID);
        this.id = id;
        return this;
    }

    public PropertyInfoDbObject setValue(String value) {
        modified(this.value, value, Field.VALUE);
        this.value = value;
        return this;
    }

    /**
     * No defaults, so build() throws NullPointerException unless both id and value were set.
     */
    public static class Builder {

        private String id;
        private String value;

        public Builder() {
        }

        /**
         * Copies both fields, so builder(p).value("x").build() yields a new object with p's id and
         * value "x", leaving p untouched.
         */
        public Builder(PropertyInfoDbObject original) {
            this.id = original.getId();
            this.value = original.getValue();
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder value(String value) {
            this.value = value;
            return this;
        }

        public PropertyInfoDbObject build() {
            return new PropertyInfoDbObject(this.id, this.value);
        }
    }

    /**
     * Equality and hash use both fields, so two properties with the same id but different values
     * are not equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PropertyInfoDbObject)) {
            return false;
        }
        PropertyInfoDbObject that = (PropertyInfoDbObject) other;
        return Objects.equal(this.id, that.id) &&
            Objects.equal(this.value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.id, this.value);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(PropertyInfoDbObject.class)
            .add("id", this.id)
            .add("value", this.value)
            .omitNullValues()
            .toString();
    }
    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(PropertyInfoDbObject copy) {
        return new Builder(copy);
    }

    /**
     * Equality condition on ID with this object's id.
     */
    public Operation<PropertyInfoDbObject> identity() {
        return (Operation) Field.ID.isEqualTo(this.id);
    }

    /**
     * Keeps the value and drops the id, so the shadow has no key.
     */
    @Override
    public PropertyInfoDbObject shadow() {
        PropertyInfoDbObject shadow = new PropertyInfoDbObject();
        shadow.id = null;
        shadow.value = this.value;
        return shadow;
    }

    /**
     * checkArgument throws IllegalArgumentException for any other entity type and for null.
     */
    @Override
    public PropertyInfoDbObject merge(EntityBase that) {
        Preconditions.checkArgument(that instanceof PropertyInfoDbObject);
        return merge((PropertyInfoDbObject) that);
    }

    public PropertyInfoDbObject merge(PropertyInfoDbObject that) {
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Only VALUE is copied; ID in fieldsToMerge is ignored. A null value from that is set as well,
     * since setValue does not check.
     */
    public PropertyInfoDbObject merge(PropertyInfoDbObject that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.VALUE)) {
            setValue(that.value);
        }
        return this;
    }
}
