/*
 * An immutable description of one report column that Jackson reads and writes under fixed property
 * names. Enabled and type are required, while name and subfields may be absent and come back
 * wrapped in Optional. A mutable Builder holds subfields in an ArrayList while they are edited and
 * freezes them into an ImmutableList in build. Every instance, whether from JSON or from the
 * Builder, passes the constructor's null checks. Equality, hashing and the text form all use the
 * same four values.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * A field (column) of a report template: its type, the name it is shown under, whether it is in
 * the report, and for a field group the fields it holds.
 */
public class ReportField {

    /**
     * JSON names of the fields.
     */
    public static final class Field {
        /**
         * The constructor parameters and the getters share these constants, so renaming one
         * changes both the JSON that is read and the JSON that is written.
         */
        public static final String ENABLED = "enabled";
        public static final String NAME = "name";
        public static final String SUBFIELDS = "subfields";
        public static final String TYPE = "type";
    }

    private final Boolean enabled;
    private final String name;
    private final ImmutableList<ReportField> subfields;
    private final ReportFieldTypeEnum type;

    @JsonCreator
    public ReportField(@JsonProperty(Field.ENABLED) Boolean enabled,
                       @JsonProperty(Field.NAME) String name,
                       @JsonProperty(Field.SUBFIELDS) ImmutableList<ReportField> subfields,
                       @JsonProperty(Field.TYPE) ReportFieldTypeEnum type) {
        // A missing or null enabled value, from JSON or a builder, fails here with a
        // NullPointerException carrying this message.
        this.enabled = Preconditions.checkNotNull(enabled, "enabled (Boolean) is a required field");
        this.name = name;
        // Subfields are not checked for null, so a null list means the field has no nested fields.
        this.subfields = subfields;
        this.type = Preconditions.checkNotNull(type, "type (ReportFieldTypeEnum) is a required field");
    }

    @JsonProperty(Field.ENABLED)
    public Boolean isEnabled() {
        return enabled;
    }

    /**
     * Name the field is shown under; the schema's own when absent.
     */
    @JsonProperty(Field.NAME)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    @JsonProperty(Field.SUBFIELDS)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<ReportField>> getSubfields() {
        return Optional.ofNullable(subfields);
    }

    @JsonProperty(Field.TYPE)
    public ReportFieldTypeEnum getType() {
        return type;
    }

    public static class Builder {

        private Boolean enabled;
        private String name;
        private List<ReportField> subfields;
        private ReportFieldTypeEnum type;

        public Builder() {
            // Nothing
        }

        /**
         * The subfields are copied into a fresh ArrayList so that later addSubfields calls work
         * instead of hitting the original's immutable list.
         */
        public Builder(ReportField original) {
            this.enabled = original.isEnabled();
            this.name = original.getName().orElse(null);
            this.subfields = original.getSubfields().map(ArrayList::new).orElse(null);
            this.type = original.getType();
        }

        public Builder enabled(Boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder addSubfields(ReportField subfields) {
            // The list is created lazily so that null stays distinct from empty:
            // subfields(emptyList) builds an empty ImmutableList, which is not equal to a field
            // with no subfields.
            if (this.subfields == null) {
                this.subfields = new ArrayList<>();
            }
            this.subfields.add(subfields);
            return this;
        }

        public Builder addSubfields(Collection<ReportField> subfields) {
            if (this.subfields == null) {
                this.subfields = new ArrayList<>();
            }
            // Passing a null collection throws a NullPointerException from addAll.
            this.subfields.addAll(subfields);
            return this;
        }

        public Builder subfields(Collection<? extends ReportField> subfields) {
            // Copying the collection keeps later changes to the caller's collection out of this
            // builder.
            this.subfields = subfields == null ? null : new ArrayList<>(subfields);
            return this;
        }

        public Builder clearSubfields() {
            this.subfields = null;
            return this;
        }

        public Builder type(ReportFieldTypeEnum type) {
            this.type = type;
            return this;
        }

        /**
         * Nothing is validated before the constructor runs, so builder().type(t).build() throws
         * because enabled was never set.
         */
        public ReportField build() {
            return new ReportField(enabled,
                    name,
                    subfields == null ? null : ImmutableList.copyOf(subfields),
                    type);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ReportField)) {
            return false;
        }
        ReportField that = (ReportField) other;
        // Because subfields are compared directly, a null list and an empty list make two fields
        // unequal.
        return Objects.equal(this.enabled, that.enabled)
                && Objects.equal(this.name, that.name)
                && Objects.equal(this.subfields, that.subfields)
                && Objects.equal(this.type, that.type);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(enabled, name, subfields, type);
    }

    @Override
    public String toString() {
        // omitNullValues leaves an absent name or subfield list out of the text.
        return MoreObjects.toStringHelper(ReportField.class)
                .add("enabled", enabled)
                .add("name", name)
                .add("subfields", subfields)
                .add("type", type)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The new builder starts from the given field's values and copies its subfields, so editing
     * them leaves that field unchanged.
     */
    public static Builder builder(ReportField copy) {
        return new Builder(copy);
    }
}
