/*
 * Maps one row of the report_field table to a JPA entity, and its nested Field enum describes each
 * column so generic db code can read and write any of them through the constant's accessor and
 * setter. Each setter passes the old value, the new value and its Field constant to the inherited
 * modified method before assigning, so changes are tracked per column. Instances come from the
 * null-checking constructor, usually through Builder, or from the protected constructor used by
 * JPA and by shadow. merge copies a chosen subset of scalar columns from another instance onto
 * this one and leaves the generated key and both associations as they are.
 */
package com.meldavik.vms.pelcotools.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.pelcotools.grpc.ReportField.Type;
import com.meldavik.vms.util.expressions.Operation;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;

@Entity
@Table(name = "report_field")
@BatchSize(size = 555)
public class ReportFieldDBObject extends EntityWithId {

    /**
     * Each constant pairs a property name and Java type with two flags, whether the value may be
     * absent and whether it is a many-to-one link, plus method references to read and write it.
     * FIELD_ID and PARENT_FIELD are the optional ones, and TEMPLATE and PARENT_FIELD are the
     * joins.
     */
    public enum Field implements DbField<ReportFieldDBObject> {
        FIELD_ID("fieldId", Long.class, true, false, ReportFieldDBObject::getFieldId, ReportFieldDBObject::setFieldId),
        ID("id", String.class, false, false, ReportFieldDBObject::getId, ReportFieldDBObject::setId),
        TEMPLATE("template", ReportTemplateDBObject.class, false, true, ReportFieldDBObject::getTemplate, ReportFieldDBObject::setTemplate),
        FIELD_NAME("name", String.class, false, false, ReportFieldDBObject::getName, ReportFieldDBObject::setName),
        SELECTED("selected", Boolean.class, false, false, ReportFieldDBObject::isSelected, ReportFieldDBObject::setSelected),
        FIELD_TYPE("type", Type.class, false, false, ReportFieldDBObject::getType, ReportFieldDBObject::setType),
        PARENT_FIELD("parentField", ReportFieldDBObject.class, true, true, ReportFieldDBObject::getParentField, ReportFieldDBObject::setParentField);

        private final String name;
        private final Class<?> type;
        private final Function<ReportFieldDBObject, Object> accessor;
        private final BiConsumer<ReportFieldDBObject, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        <V> Field(String name,
              Class<?> type,
              boolean optional,
              boolean isJoin,
              Function<ReportFieldDBObject, Object> accessor,
              BiConsumer<ReportFieldDBObject, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            // The cast drops the setter's value type. Because V is erased it never fails here, and
            // a value of the wrong class fails with ClassCastException only when the stored setter
            // is later invoked.
            this.setter = (BiConsumer<ReportFieldDBObject, Object>) setter;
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

        public Class<ReportFieldDBObject> getEntityClass() {
            return ReportFieldDBObject.class;
        }

        public Function<ReportFieldDBObject, Object> getAccessor() {
            return accessor;
        }

        public BiConsumer<ReportFieldDBObject, Object> getSetter() {
            return setter;
        }
    }

    /**
     * The key comes from its own database sequence, and allocationSize 1 makes every insert draw
     * the next sequence value instead of reserving a block. The constructor accepts null here, so
     * getFieldId wraps the value in Optional.
     */
    @Id
    @SequenceGenerator(name = "report_field_field_id_seq",
                       sequenceName = "report_field_field_id_seq",
                       allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "report_field_field_id_seq")
    @Column(name = "field_id")
    private Long fieldId;
    private String id;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "template_id")
    @BatchSize(size = 555)
    private ReportTemplateDBObject template;
    @Column(name = "field_name")
    private String name;
    private Boolean selected;
    @Enumerated(EnumType.STRING)
    @Column(name = "field_type")
    private Type type;
    /**
     * This optional link to another field of the same table nests fields under a parent. It is
     * null for a field without a parent and is read through getParentField as an Optional.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parent_field_id")
    @BatchSize(size = 555)
    private ReportFieldDBObject parentField;

    /**
     * JPA needs this constructor to instantiate rows. It skips the null checks, which lets shadow
     * build a copy whose key and links are null.
     */
    protected ReportFieldDBObject() {
    }

    /**
     * The checks run in parameter order and throw NullPointerException with the given message at
     * the first null among id, template, name, selected and type. fieldId and parentField may be
     * null.
     */
    public ReportFieldDBObject(Long fieldId, String id, ReportTemplateDBObject template, String name, Boolean selected, Type type, ReportFieldDBObject parentField) {
        this.fieldId = fieldId;
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        Preconditions.checkNotNull(template, "template (ReportTemplateDBObject) is a required field");
        this.template = template;
        Preconditions.checkNotNull(name, "name (String) is a required field");
        this.name = name;
        Preconditions.checkNotNull(selected, "selected (Boolean) is a required field");
        this.selected = selected;
        Preconditions.checkNotNull(type, "type (Type) is a required field");
        this.type = type;
        this.parentField = parentField;
    }

    public Optional<Long> getFieldId() {
        return Optional.ofNullable(fieldId);
    }

    @Override
    public String getId() {
        return id;
    }

    public ReportTemplateDBObject getTemplate() {
        return template;
    }

    public String getName() {
        return name;
    }

    public Boolean isSelected() {
        return selected;
    }

    public Type getType() {
        return type;
    }

    public Optional<ReportFieldDBObject> getParentField() {
        return Optional.ofNullable(parentField);
    }

    /**
     * Every setter here reports the current value to modified before overwriting it, so the old
     * value is still available there, and returns this so calls can be chained.
     */
    public ReportFieldDBObject setFieldId(Long fieldId) {
        modified(this.fieldId, fieldId, Field.FIELD_ID);
        this.fieldId = fieldId;
        return this;
    }

    @Override
    public ReportFieldDBObject setId(String id) {
        modified(this.id, id, Field.ID);
        this.id = id;
        return this;
    }

    public ReportFieldDBObject setTemplate(ReportTemplateDBObject template) {
        modified(this.template, template, Field.TEMPLATE);
        this.template = template;
        return this;
    }

    public ReportFieldDBObject setName(String name) {
        modified(this.name, name, Field.FIELD_NAME);
        this.name = name;
        return this;
    }

    public ReportFieldDBObject setSelected(Boolean selected) {
        modified(this.selected, selected, Field.SELECTED);
        this.selected = selected;
        return this;
    }

    public ReportFieldDBObject setType(Type type) {
        modified(this.type, type, Field.FIELD_TYPE);
        this.type = type;
        return this;
    }

    public ReportFieldDBObject setParentField(ReportFieldDBObject parentField) {
        modified(this.parentField, parentField, Field.PARENT_FIELD);
        this.parentField = parentField;
        return this;
    }

    //*** Object methods ***

    public static class Builder {
        private Long fieldId;
        private String id;
        private ReportTemplateDBObject template;
        private String name;
        /**
         * This defaults to true, so a built field is selected unless selected(false) is called.
         * Passing selected(null) makes build throw, and so does leaving id, template, name or type
         * unset.
         */
        private Boolean selected = true;
        private Type type;
        private ReportFieldDBObject parentField;

        public Builder() {
        }

        /**
         * This copies every value and unwraps the Optional getters back to null. So
         * builder(x).build() gives a new object equal to x that shares x's template and parent
         * references.
         */
        public Builder(ReportFieldDBObject original) {
            this.fieldId = original.getFieldId().orElse(null);
            this.id = original.getId();
            this.template = original.getTemplate();
            this.name = original.getName();
            this.selected = original.isSelected();
            this.type = original.getType();
            this.parentField = original.getParentField().orElse(null);
        }

        public Builder fieldId(Long fieldId) {
            this.fieldId = fieldId;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder template(ReportTemplateDBObject template) {
            this.template = template;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder selected(Boolean selected) {
            this.selected = selected;
            return this;
        }

        public Builder type(Type type) {
            this.type = type;
            return this;
        }

        public Builder parentField(ReportFieldDBObject parentField) {
            this.parentField = parentField;
            return this;
        }

        public ReportFieldDBObject build() {
            return new ReportFieldDBObject(this.fieldId, this.id, this.template, this.name, this.selected, this.type, this.parentField);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ReportFieldDBObject)) return false;
        ReportFieldDBObject that = (ReportFieldDBObject) other;
        // Only the key and the scalar columns are compared, so template and parentField play no
        // part. Two unsaved fields with null fieldId and identical values are therefore equal.
        return Objects.equal(fieldId, that.fieldId) &&
               Objects.equal(id, that.id) &&
               Objects.equal(name, that.name) &&
               Objects.equal(selected, that.selected) &&
               Objects.equal(type, that.type);
    }

    @Override
    public int hashCode() {
        // This hashes the same five values that equals compares, so equal objects hash alike.
        // Changing any of them, including assigning fieldId, changes the hash of an instance
        // already held in a hash-based collection.
        return Objects.hashCode(fieldId, id, name, selected, type);
    }

    @Override
    public String toString() {
        // Only the scalar columns are listed, and null entries are dropped, so an unsaved field
        // prints without fieldId. Neither association is read.
        return MoreObjects.toStringHelper(ReportFieldDBObject.class)
                          .add("fieldId", fieldId)
                          .add("id", id)
                          .add("name", name)
                          .add("selected", selected)
                          .add("type", type)
                          .omitNullValues()
                          .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(ReportFieldDBObject copy) {
        return new Builder(copy);
    }

    //*** EntityBase methods ***//

    public Operation<ReportFieldDBObject> identity() {
        // This builds a condition that matches this row by its generated key, using isEqualTo from
        // DbField, and the raw cast adapts the result's type parameter.
        return (Operation) Field.FIELD_ID.isEqualTo(this.fieldId);
    }

    @Override
    public ReportFieldDBObject shadow() {
        // The copy keeps id, name, selected and type but has no key, template or parent. It is
        // built with the protected constructor, so the required-template check is not applied.
        ReportFieldDBObject shadow = new ReportFieldDBObject();
        shadow.fieldId = null;
        shadow.id = this.id;
        shadow.template = null;
        shadow.name = this.name;
        shadow.selected = this.selected;
        shadow.type = this.type;
        shadow.parentField = null;
        return shadow;
    }

    @Override
    public ReportFieldDBObject merge(EntityBase that) {
        // Any other entity type, or null, fails instanceof and throws IllegalArgumentException.
        Preconditions.checkArgument(that instanceof ReportFieldDBObject);
        return merge((ReportFieldDBObject) that);
    }

    public ReportFieldDBObject merge(ReportFieldDBObject that) {
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Only ID, FIELD_NAME, SELECTED and FIELD_TYPE are acted on; FIELD_ID, TEMPLATE and
     * PARENT_FIELD in the set are ignored. Each copy goes through the setter, so it is reported to
     * modified, and null values are copied as they are. For example, a set holding only FIELD_NAME
     * changes name alone and returns this.
     */
    public ReportFieldDBObject merge(ReportFieldDBObject that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.ID)) {
            this.setId(that.id);
        }
        if (fieldsToMerge.contains(Field.FIELD_NAME)) {
            this.setName(that.name);
        }
        if (fieldsToMerge.contains(Field.SELECTED)) {
            this.setSelected(that.selected);
        }
        if (fieldsToMerge.contains(Field.FIELD_TYPE)) {
            this.setType(that.type);
        }
        return this;
    }
}
