package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.EmbedDeserializer;
import com.meldavik.vms.serenity.RelsDeserializer;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityRel;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * Collection resource holding the saved report templates plus, when asked for, one template per
 * report type the caller may use as a starting point.
 */
public class ReportTemplates extends SerenityResource {

    /**
     * JSON names of the fields.
     */
    public static final class Field {
        public static final String REPORT_TEMPLATES = "report_templates";
        public static final String AVAILABLE_REPORT_TEMPLATES = "available_report_templates";
        public static final String COLLECTION_HEADER = "collection_header";
    }

    public enum FieldEnum implements SerenityField<ReportTemplates> {

        REPORT_TEMPLATES(Field.REPORT_TEMPLATES, ImmutableList.class, ReportTemplates::getReportTemplates, ReadWriteEnum.R),

        AVAILABLE_REPORT_TEMPLATES(Field.AVAILABLE_REPORT_TEMPLATES, ImmutableList.class, ReportTemplates::getAvailableReportTemplates, ReadWriteEnum.R),

        COLLECTION_HEADER(Field.COLLECTION_HEADER, CollectionHeader.class, ReportTemplates::getCollectionHeader, ReadWriteEnum.R),

        ;

        private final String name;

        private final Class<?> type;

        private final Function<ReportTemplates, Object> accessor;

        private final ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<ReportTemplates, Object> accessor, ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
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
        public Function<ReportTemplates, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * The relations this resource links to, besides the shared ones (self, edit ...).
     */
    public enum Rel implements SerenityRel {
        ADD_REPORT_TEMPLATE("/meldavik/rel/add_report_template", ResourceTypeEnum.REPORT_TEMPLATE, CrudOperationEnum.CREATE);

        static final EnumUtil<Rel> util = new EnumUtil<>(values());

        private final String rel;
        private final ResourceTypeEnum relType;
        private final CrudOperationEnum crud;

        Rel(String rel, ResourceTypeEnum relType, CrudOperationEnum crud) {
            this.rel = rel;
            this.relType = relType;
            this.crud = crud;
        }

        @Override
        public String toString() {
            return rel;
        }

        @Override
        public ResourceTypeEnum getRelationResourceType() {
            return relType;
        }

        @Override
        public CrudOperationEnum getCrudOperationEnum() {
            return crud;
        }

        public static Optional<Rel> fromString(String value) {
            return util.toEnum(value);
        }
    }

    public static class RelDeserializer extends RelsDeserializer<Rel> {
        private static final long serialVersionUID = 1L;

        public RelDeserializer() {
            super(Rel.util);
        }
    }

    public static class EmbedRelDeserializer extends EmbedDeserializer<Rel> {
        private static final long serialVersionUID = 1L;

        public EmbedRelDeserializer() {
            super(Rel.util);
        }
    }

    private final ImmutableList<ReportTemplate> reportTemplates;
    private final ImmutableList<ReportTemplate> availableReportTemplates;
    private final CollectionHeader collectionHeader;

    @JsonCreator
    public ReportTemplates(@JsonProperty("_type") ResourceTypeEnum resourceType,
                           @JsonProperty("_last_modified") DateTime lastModified,
                           @JsonProperty("_system_id") String systemId,
                           @JsonProperty("_tenant_id") String tenantId,
                           @JsonDeserialize(using = RelDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRel, URI> links,
                           @JsonDeserialize(using = EmbedRelDeserializer.class) @JsonProperty("_embedded") Map<SerenityRel, SerenityResource> embedded,
                           @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                           @JsonProperty("_trash") Boolean trash,
                           @JsonProperty(Field.REPORT_TEMPLATES) ImmutableList<ReportTemplate> reportTemplates,
                           @JsonProperty(Field.AVAILABLE_REPORT_TEMPLATES) ImmutableList<ReportTemplate> availableReportTemplates,
                           @JsonProperty(Field.COLLECTION_HEADER) CollectionHeader collectionHeader) {
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.reportTemplates = Preconditions.checkNotNull(reportTemplates, "reportTemplates (ImmutableList<ReportTemplate>) is a required field");
        this.availableReportTemplates = availableReportTemplates;
        this.collectionHeader = collectionHeader;
    }

    @JsonProperty(Field.REPORT_TEMPLATES)
    public ImmutableList<ReportTemplate> getReportTemplates() {
        return reportTemplates;
    }

    @JsonProperty(Field.AVAILABLE_REPORT_TEMPLATES)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<ReportTemplate>> getAvailableReportTemplates() {
        return Optional.ofNullable(availableReportTemplates);
    }

    @JsonProperty(Field.COLLECTION_HEADER)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<CollectionHeader> getCollectionHeader() {
        return Optional.ofNullable(collectionHeader);
    }

    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.REPORT_TEMPLATES;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRel, URI> links = new HashMap<>();
        private Map<SerenityRel, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private List<ReportTemplate> reportTemplates = new ArrayList<>();
        private List<ReportTemplate> availableReportTemplates;
        private CollectionHeader collectionHeader;

        public Builder() {
            // Nothing
        }

        public Builder(ReportTemplates original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            this.links.putAll(original.getLinks());
            this.embedded.putAll(original.getEmbedded());
            this.limits.putAll(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.reportTemplates = original.getReportTemplates() == null ? null : new ArrayList<>(original.getReportTemplates());
            this.availableReportTemplates = original.getAvailableReportTemplates().map(ArrayList::new).orElse(null);
            this.collectionHeader = original.getCollectionHeader().orElse(null);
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

        public Builder addLinks(SerenityRel key, URI value) {
            this.links.put(key, value);
            return this;
        }

        public Builder addLinks(Map<? extends SerenityRel, URI> links) {
            this.links.putAll(links);
            return this;
        }

        public Builder removeLinks(SerenityRel key) {
            this.links.remove(key);
            return this;
        }

        public Builder clearLinks() {
            this.links.clear();
            return this;
        }

        public Builder addEmbedded(SerenityRel key, SerenityResource value) {
            this.embedded.put(key, value);
            return this;
        }

        public Builder addEmbedded(Map<? extends SerenityRel, ? extends SerenityResource> embedded) {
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

        public Builder addReportTemplates(ReportTemplate reportTemplates) {
            if (this.reportTemplates == null) {
                this.reportTemplates = new ArrayList<>();
            }
            this.reportTemplates.add(reportTemplates);
            return this;
        }

        public Builder addReportTemplates(Collection<ReportTemplate> reportTemplates) {
            if (this.reportTemplates == null) {
                this.reportTemplates = new ArrayList<>();
            }
            this.reportTemplates.addAll(reportTemplates);
            return this;
        }

        public Builder reportTemplates(Collection<? extends ReportTemplate> reportTemplates) {
            this.reportTemplates = reportTemplates == null ? null : new ArrayList<>(reportTemplates);
            return this;
        }

        public Builder clearReportTemplates() {
            this.reportTemplates = new ArrayList<>();
            return this;
        }

        public Builder addAvailableReportTemplates(ReportTemplate availableReportTemplates) {
            if (this.availableReportTemplates == null) {
                this.availableReportTemplates = new ArrayList<>();
            }
            this.availableReportTemplates.add(availableReportTemplates);
            return this;
        }

        public Builder addAvailableReportTemplates(Collection<ReportTemplate> availableReportTemplates) {
            if (this.availableReportTemplates == null) {
                this.availableReportTemplates = new ArrayList<>();
            }
            this.availableReportTemplates.addAll(availableReportTemplates);
            return this;
        }

        public Builder availableReportTemplates(Collection<? extends ReportTemplate> availableReportTemplates) {
            this.availableReportTemplates = availableReportTemplates == null ? null : new ArrayList<>(availableReportTemplates);
            return this;
        }

        public Builder clearAvailableReportTemplates() {
            this.availableReportTemplates = null;
            return this;
        }

        public Builder collectionHeader(CollectionHeader collectionHeader) {
            this.collectionHeader = collectionHeader;
            return this;
        }

        public ReportTemplates build() {
            return new ReportTemplates(resourceType,
                    lastModified,
                    systemId,
                    tenantId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    reportTemplates == null ? null : ImmutableList.copyOf(reportTemplates),
                    availableReportTemplates == null ? null : ImmutableList.copyOf(availableReportTemplates),
                    collectionHeader);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ReportTemplates)) {
            return false;
        }
        ReportTemplates that = (ReportTemplates) other;
        return super.equals(that)
                && Objects.equal(this.reportTemplates, that.reportTemplates)
                && Objects.equal(this.availableReportTemplates, that.availableReportTemplates)
                && Objects.equal(this.collectionHeader, that.collectionHeader);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), reportTemplates, availableReportTemplates, collectionHeader);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(ReportTemplates.class)
                .add("reportTemplates", reportTemplates)
                .add("availableReportTemplates", availableReportTemplates)
                .add("collectionHeader", collectionHeader)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(ReportTemplates copy) {
        return new Builder(copy);
    }
}
