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
 * A filter of a report template: the report covers only the resources of this type with these ids.
 */
public class ReportFilter {

    /**
     * JSON names of the fields.
     */
    public static final class Field {
        public static final String FILTER_IDS = "filter_ids";
        public static final String TYPE = "type";
    }

    private final ImmutableList<String> filterIds;
    private final ResourceTypeEnum type;

    @JsonCreator
    public ReportFilter(@JsonProperty(Field.FILTER_IDS) ImmutableList<String> filterIds,
                        @JsonProperty(Field.TYPE) ResourceTypeEnum type) {
        this.filterIds = filterIds;
        this.type = Preconditions.checkNotNull(type, "type (ResourceTypeEnum) is a required field");
    }

    @JsonProperty(Field.FILTER_IDS)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<String>> getFilterIds() {
        return Optional.ofNullable(filterIds);
    }

    @JsonProperty(Field.TYPE)
    public ResourceTypeEnum getType() {
        return type;
    }

    public static class Builder {

        private List<String> filterIds;
        private ResourceTypeEnum type;

        public Builder() {
            // Nothing
        }

        public Builder(ReportFilter original) {
            this.filterIds = original.getFilterIds().map(ArrayList::new).orElse(null);
            this.type = original.getType();
        }

        public Builder addFilterIds(String filterIds) {
            if (this.filterIds == null) {
                this.filterIds = new ArrayList<>();
            }
            this.filterIds.add(filterIds);
            return this;
        }

        public Builder addFilterIds(Collection<String> filterIds) {
            if (this.filterIds == null) {
                this.filterIds = new ArrayList<>();
            }
            this.filterIds.addAll(filterIds);
            return this;
        }

        public Builder filterIds(Collection<? extends String> filterIds) {
            this.filterIds = filterIds == null ? null : new ArrayList<>(filterIds);
            return this;
        }

        public Builder clearFilterIds() {
            this.filterIds = null;
            return this;
        }

        public Builder type(ResourceTypeEnum type) {
            this.type = type;
            return this;
        }

        public ReportFilter build() {
            return new ReportFilter(filterIds == null ? null : ImmutableList.copyOf(filterIds),
                    type);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ReportFilter)) {
            return false;
        }
        ReportFilter that = (ReportFilter) other;
        return Objects.equal(this.filterIds, that.filterIds)
                && Objects.equal(this.type, that.type);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(filterIds, type);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(ReportFilter.class)
                .add("filterIds", filterIds)
                .add("type", type)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(ReportFilter copy) {
        return new Builder(copy);
    }
}
