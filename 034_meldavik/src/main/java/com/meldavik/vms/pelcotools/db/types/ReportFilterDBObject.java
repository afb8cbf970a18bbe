/*
 * Maps one row of the report_filter table to a JPA entity that ties a filter type and a character
 * large object of data filter ids to a report template. The nested Field enum exposes each
 * column's name, type, flags, getter and setter for generic db code. Each setter passes the old
 * and new values with its constant to the inherited modified method before assigning. Instances
 * come from the null-checking constructor or Builder, while JPA and shadow use the protected
 * constructor. merge copies id, type and data filter ids from another instance but never the key
 * or the template.
 */
package com.meldavik.vms.pelcotools.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.pelcotools.grpc.ReportFilter.DataFilterType;
import com.meldavik.vms.util.expressions.Operation;

import java.sql.Clob;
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
@Table(name = "report_filter")
@BatchSize(size = 555)
public class ReportFilterDBObject extends EntityWithId {

    /**
     * Each constant names a property and its Java type and holds method references to read and
     * write it. Of the two flags, only FILTER_ID may be absent and only TEMPLATE is a many-to-one
     * link.
     */
    public enum Field implements DbField<ReportFilterDBObject> {
        FILTER_ID("filterId", Long.class, true, false, ReportFilterDBObject::getFilterId, ReportFilterDBObject::setFilterId),
        ID("id", String.class, false, false, ReportFilterDBObject::getId, ReportFilterDBObject::setId),
        TEMPLATE("template", ReportTemplateDBObject.class, false, true, ReportFilterDBObject::getTemplate, ReportFilterDBObject::setTemplate),
        FILTER_TYPE("type", DataFilterType.class, false, false, ReportFilterDBObject::getType, ReportFilterDBObject::setType),
        DATA_FILTER_IDS("dataFilterIds", Clob.class, false, false, ReportFilterDBObject::getDataFilterIds, ReportFilterDBObject::setDataFilterIds);

        private final String name;
        private final Class<?> type;
        private final Function<ReportFilterDBObject, Object> accessor;
        private final BiConsumer<ReportFilterDBObject, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        <V> Field(String name,
              Class<?> type,
              boolean optional,
              boolean isJoin,
              Function<ReportFilterDBObject, Object> accessor,
              BiConsumer<ReportFilterDBObject, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            // The cast drops the setter's value type. Because V is erased it never fails here, and
            // a value of the wrong class fails with ClassCastException only when the stored setter
            // is invoked.
            this.setter = (BiConsumer<ReportFilterDBObject, Object>) setter;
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

        public Class<ReportFilterDBObject> getEntityClass() {
            return ReportFilterDBObject.class;
        }

        public Function<ReportFilterDBObject, Object> getAccessor() {
            return accessor;
        }

        public BiConsumer<ReportFilterDBObject, Object> getSetter() {
            return setter;
        }
    }

    /**
     * The key comes from its own sequence, and allocationSize 1 makes each insert draw the next
     * value. It may be null before saving, so getFilterId returns an Optional.
     */
    @Id
    @SequenceGenerator(name = "report_filter_filter_id_seq",
                       sequenceName = "report_filter_filter_id_seq",
                       allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "report_filter_filter_id_seq")
    @Column(name = "filter_id")
    private Long filterId;
    private String id;
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "template_id")
    @BatchSize(size = 555)
    private ReportTemplateDBObject template;
    @Enumerated(EnumType.STRING)
    @Column(name = "filter_type")
    private DataFilterType type;
    /**
     * The value is held as a JDBC Clob, a handle to character data that is read through the Clob
     * API rather than kept as a String. The constructor requires it to be non-null.
     */
    @Column(name = "data_filter_ids")
    private Clob dataFilterIds;

    protected ReportFilterDBObject() {
    }

    /**
     * The checks run in parameter order and throw NullPointerException with the given message at
     * the first null among id, template, type and dataFilterIds. Only filterId may be null.
     */
    public ReportFilterDBObject(Long filterId, String id, ReportTemplateDBObject template, DataFilterType type, Clob dataFilterIds) {
        this.filterId = filterId;
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        Preconditions.checkNotNull(template, "template (ReportTemplateDBObject) is a required field");
        this.template = template;
        Preconditions.checkNotNull(type, "type (DataFilterType) is a required field");
        this.type = type;
        Preconditions.checkNotNull(dataFilterIds, "dataFilterIds (Clob) is a required field");
        this.dataFilterIds = dataFilterIds;
    }

    public Optional<Long> getFilterId() {
        return Optional.ofNullable(filterId);
    }

    @Override
    public String getId() {
        return id;
    }

    public ReportTemplateDBObject getTemplate() {
        return template;
    }

    public DataFilterType getType() {
        return type;
    }

    public Clob getDataFilterIds() {
        return dataFilterIds;
    }

    /**
     * Every setter here reports the current value to modified before overwriting it, so the old
     * value is still seen there, and returns this for chaining.
     */
    public ReportFilterDBObject setFilterId(Long filterId) {
        modified(this.filterId, filterId, Field.FILTER_ID);
        this.filterId = filterId;
        return this;
    }

    @Override
    public ReportFilterDBObject setId(String id) {
        modified(this.id, id, Field.ID);
        this.id = id;
        return this;
    }

    public ReportFilterDBObject setTemplate(ReportTemplateDBObject template) {
        modified(this.template, template, Field.TEMPLATE);
        this.template = template;
        return this;
    }

    public ReportFilterDBObject setType(DataFilterType type) {
        modified(this.type, type, Field.FILTER_TYPE);
        this.type = type;
        return this;
    }

    public ReportFilterDBObject setDataFilterIds(Clob dataFilterIds) {
        modified(this.dataFilterIds, dataFilterIds, Field.DATA_FILTER_IDS);
        this.dataFilterIds = dataFilterIds;
        return this;
    }

    //*** Object methods ***

    public static class Builder {
        /**
         * Every value starts null, so build throws NullPointerException unless id, template, type
         * and dataFilterIds have all been set.
         */
        private Long filterId;
        private String id;
        private ReportTemplateDBObject template;
        private DataFilterType type;
        private Clob dataFilterIds;

        public Builder() {
        }

        /**
         * This copies each value and unwraps the key's Optional back to null. The new builder
         * shares the same template and Clob objects as the original.
         */
        public Builder(ReportFilterDBObject original) {
            this.filterId = original.getFilterId().orElse(null);
            this.id = original.getId();
            this.template = original.getTemplate();
            this.type = original.getType();
            this.dataFilterIds = original.getDataFilterIds();
        }

        public Builder filterId(Long filterId) {
            this.filterId = filterId;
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

        public Builder type(DataFilterType type) {
            this.type = type;
            return this;
        }

        public Builder dataFilterIds(Clob dataFilterIds) {
            this.dataFilterIds = dataFilterIds;
            return this;
        }

        public ReportFilterDBObject build() {
            return new ReportFilterDBObject(this.filterId, this.id, this.template, this.type, this.dataFilterIds);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ReportFilterDBObject)) return false;
        ReportFilterDBObject that = (ReportFilterDBObject) other;
        // The template is left out of the comparison. dataFilterIds is compared with the Clob
        // object's own equals, not by reading its characters.
        return Objects.equal(filterId, that.filterId) &&
               Objects.equal(id, that.id) &&
               Objects.equal(type, that.type) &&
               Objects.equal(dataFilterIds, that.dataFilterIds);
    }

    @Override
    public int hashCode() {
        // This hashes the same four values that equals compares, so equal filters hash alike.
        // Changing any of them alters the hash of an instance already held in a hash-based
        // collection.
        return Objects.hashCode(filterId, id, type, dataFilterIds);
    }

    @Override
    public String toString() {
        // Unlike equals, this includes the template, so printing a filter also prints its
        // template. dataFilterIds appears through the Clob's own toString, and null entries are
        // dropped.
        return MoreObjects.toStringHelper(ReportFilterDBObject.class)
                          .add("filterId", filterId)
                          .add("id", id)
                          .add("template", template)
                          .add("type", type)
                          .add("dataFilterIds", dataFilterIds)
                          .omitNullValues()
                          .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(ReportFilterDBObject copy) {
        return new Builder(copy);
    }

    //*** EntityBase methods ***//

    public Operation<ReportFilterDBObject> identity() {
        // This builds a condition that matches this row by its generated key through DbField's
        // isEqualTo, and the raw cast adapts the type parameter.
        return (Operation) Field.FILTER_ID.isEqualTo(this.filterId);
    }

    @Override
    public ReportFilterDBObject shadow() {
        // The copy keeps id and type and refers to the same Clob object, but has no key or
        // template. The protected constructor skips the null checks.
        ReportFilterDBObject shadow = new ReportFilterDBObject();
        shadow.filterId = null;
        shadow.id = this.id;
        shadow.template = null;
        shadow.type = this.type;
        shadow.dataFilterIds = this.dataFilterIds;
        return shadow;
    }

    @Override
    public ReportFilterDBObject merge(EntityBase that) {
        // Another entity type, or null, fails instanceof and throws IllegalArgumentException.
        Preconditions.checkArgument(that instanceof ReportFilterDBObject);
        return merge((ReportFilterDBObject) that);
    }

    public ReportFilterDBObject merge(ReportFilterDBObject that) {
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Only ID, FILTER_TYPE and DATA_FILTER_IDS are acted on, and FILTER_ID or TEMPLATE in the set
     * are ignored. Each copy goes through the setter and is reported to modified. Afterwards both
     * objects hold the same Clob object. For example, a set holding only FILTER_TYPE changes the
     * type alone.
     */
    public ReportFilterDBObject merge(ReportFilterDBObject that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.ID)) {
            this.setId(that.id);
        }
        if (fieldsToMerge.contains(Field.FILTER_TYPE)) {
            this.setType(that.type);
        }
        if (fieldsToMerge.contains(Field.DATA_FILTER_IDS)) {
            this.setDataFilterIds(that.dataFilterIds);
        }
        return this;
    }
}
