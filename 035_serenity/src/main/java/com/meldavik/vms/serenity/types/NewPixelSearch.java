package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Request to search the recorded motion of a data source for changes in zones of the image. The
 * image is divided into a grid of columns by rows and the zones are rectangles of that grid.
 */
public class NewPixelSearch extends SerenityResource {

    /**
     * JSON names of the fields.
     */
    public static final class Field {
        public static final String COLUMNS = "columns";
        public static final String ROWS = "rows";
        public static final String SEARCH_END_TIME = "search_end_time";
        public static final String SEARCH_START_TIME = "search_start_time";
        public static final String ZONES = "zones";
    }

    private final Integer columns;
    private final Integer rows;
    private final DateTime searchEndTime;
    private final DateTime searchStartTime;
    private final ImmutableList<Rectangle> zones;

    @JsonCreator
    public NewPixelSearch(@JsonProperty("_type") ResourceTypeEnum resourceType,
                          @JsonProperty("_last_modified") DateTime lastModified,
                          @JsonProperty("_system_id") String systemId,
                          @JsonProperty("_tenant_id") String tenantId,
                          @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                          @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                          @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                          @JsonProperty("_trash") Boolean trash,
                          @JsonProperty(Field.COLUMNS) Integer columns,
                          @JsonProperty(Field.ROWS) Integer rows,
                          @JsonProperty(Field.SEARCH_END_TIME) DateTime searchEndTime,
                          @JsonProperty(Field.SEARCH_START_TIME) DateTime searchStartTime,
                          @JsonProperty(Field.ZONES) ImmutableList<Rectangle> zones) {
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.columns = Preconditions.checkNotNull(columns, "columns (Integer) is a required field");
        this.rows = Preconditions.checkNotNull(rows, "rows (Integer) is a required field");
        this.searchEndTime = Preconditions.checkNotNull(searchEndTime, "searchEndTime (DateTime) is a required field");
        this.searchStartTime = Preconditions.checkNotNull(searchStartTime, "searchStartTime (DateTime) is a required field");
        this.zones = Preconditions.checkNotNull(zones, "zones (ImmutableList<Rectangle>) is a required field");
    }

    @JsonProperty(Field.COLUMNS)
    public Integer getColumns() {
        return columns;
    }

    @JsonProperty(Field.ROWS)
    public Integer getRows() {
        return rows;
    }

    @JsonProperty(Field.SEARCH_END_TIME)
    public DateTime getSearchEndTime() {
        return searchEndTime;
    }

    @JsonProperty(Field.SEARCH_START_TIME)
    public DateTime getSearchStartTime() {
        return searchStartTime;
    }

    @JsonProperty(Field.ZONES)
    public ImmutableList<Rectangle> getZones() {
        return zones;
    }

    /**
     * Checks the values against the limits of the API; a value out of bounds is a bad request.
     */
    public void validate() {
        SerenityPreconditions.checkValueInRange(this.columns, 1L, Field.COLUMNS, SerenityPreconditions.BadRequest);
        SerenityPreconditions.checkValueInRange(this.rows, 1L, Field.ROWS, SerenityPreconditions.BadRequest);
        SerenityPreconditions.checkValid(!this.searchEndTime.isBefore(this.searchStartTime), Field.SEARCH_END_TIME);
    }

    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.NEW_PIXEL_SEARCH;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private Integer columns;
        private Integer rows;
        private DateTime searchEndTime;
        private DateTime searchStartTime;
        private List<Rectangle> zones = new ArrayList<>();

        public Builder() {
            // Nothing
        }

        public Builder(NewPixelSearch original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            this.links.putAll(original.getLinks());
            this.embedded.putAll(original.getEmbedded());
            this.limits.putAll(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.columns = original.getColumns();
            this.rows = original.getRows();
            this.searchEndTime = original.getSearchEndTime();
            this.searchStartTime = original.getSearchStartTime();
            this.zones = original.getZones() == null ? null : new ArrayList<>(original.getZones());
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

        public Builder columns(Integer columns) {
            this.columns = columns;
            return this;
        }

        public Builder rows(Integer rows) {
            this.rows = rows;
            return this;
        }

        public Builder searchEndTime(DateTime searchEndTime) {
            this.searchEndTime = searchEndTime;
            return this;
        }

        public Builder searchStartTime(DateTime searchStartTime) {
            this.searchStartTime = searchStartTime;
            return this;
        }

        public Builder addZones(Rectangle zones) {
            if (this.zones == null) {
                this.zones = new ArrayList<>();
            }
            this.zones.add(zones);
            return this;
        }

        public Builder addZones(Collection<Rectangle> zones) {
            if (this.zones == null) {
                this.zones = new ArrayList<>();
            }
            this.zones.addAll(zones);
            return this;
        }

        public Builder zones(Collection<? extends Rectangle> zones) {
            this.zones = zones == null ? null : new ArrayList<>(zones);
            return this;
        }

        public Builder clearZones() {
            this.zones = new ArrayList<>();
            return this;
        }

        public NewPixelSearch build() {
            return new NewPixelSearch(resourceType,
                    lastModified,
                    systemId,
                    tenantId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    columns,
                    rows,
                    searchEndTime,
                    searchStartTime,
                    zones == null ? null : ImmutableList.copyOf(zones));
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NewPixelSearch)) {
            return false;
        }
        NewPixelSearch that = (NewPixelSearch) other;
        return super.equals(that)
                && Objects.equal(this.columns, that.columns)
                && Objects.equal(this.rows, that.rows)
                && Objects.equal(this.searchEndTime, that.searchEndTime)
                && Objects.equal(this.searchStartTime, that.searchStartTime)
                && Objects.equal(this.zones, that.zones);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), columns, rows, searchEndTime, searchStartTime, zones);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(NewPixelSearch.class)
                .add("columns", columns)
                .add("rows", rows)
                .add("searchEndTime", searchEndTime)
                .add("searchStartTime", searchStartTime)
                .add("zones", zones)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(NewPixelSearch copy) {
        return new Builder(copy);
    }
}
