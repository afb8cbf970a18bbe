package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.DatabindContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.annotation.JsonTypeIdResolver;
import com.fasterxml.jackson.databind.jsontype.impl.TypeIdResolverBase;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityRel;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * Base of every resource of the serenity API. It holds the envelope that all resources share:
 * "_type", "_last_modified", "_system_id", "_tenant_id", "_links", "_embedded", "_limits" and
 * "_trash". Only the type is required.
 *
 * A resource is read by its "_type": asking Jackson for a SerenityResource (or a map or list of
 * them) gives the class that type names.
 *
 * Links are kept under the relation objects they were given with (the shared SerenityRelationEnum
 * or a resource's own Rel enum); getLinkUri also finds a link given under another relation object
 * of the same name. Embedded resources may be added after construction by link expansion, which
 * runs several fetches at once, so that map is concurrent and is not part of equality.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CUSTOM, include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = SerenityResource.BaseField.TYPE, visible = true)
@JsonTypeIdResolver(SerenityResource.TypeResolver.class)
public abstract class SerenityResource {

    public static final class BaseField {
        public static final String TYPE = "_type";
        public static final String LAST_MODIFIED = "_last_modified";
        public static final String SYSTEM_ID = "_system_id";
        public static final String TENANT_ID = "_tenant_id";
        public static final String LINKS = "_links";
        public static final String EMBEDDED = "_embedded";
        public static final String LIMITS = "_limits";
        public static final String TRASH = "_trash";
    }

    /**
     * The envelope fields; all are set by the server, so a patch may name none of them.
     */
    @SuppressWarnings("rawtypes")
    public enum BaseFieldEnum implements SerenityField {
        TYPE(BaseField.TYPE, ResourceTypeEnum.class, SerenityResource::getResourceType),
        LAST_MODIFIED(BaseField.LAST_MODIFIED, DateTime.class, SerenityResource::getLastModified),
        SYSTEM_ID(BaseField.SYSTEM_ID, String.class, SerenityResource::getSystemId),
        TENANT_ID(BaseField.TENANT_ID, String.class, SerenityResource::getTenantId),
        LINKS(BaseField.LINKS, ImmutableMap.class, SerenityResource::getLinks),
        EMBEDDED(BaseField.EMBEDDED, Map.class, SerenityResource::getEmbedded),
        LIMITS(BaseField.LIMITS, ImmutableMap.class, SerenityResource::getLimits),
        TRASH(BaseField.TRASH, Boolean.class, SerenityResource::isTrash);

        private final String name;
        private final Class<?> type;
        private final Function<SerenityResource, Object> accessor;

        BaseFieldEnum(String name, Class<?> type, Function<SerenityResource, Object> accessor) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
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
        public Function<SerenityResource, Object> getAccessor() {
            return accessor;
        }

        @Override
        public SerenityField.ReadWriteEnum getReadWrite() {
            return SerenityField.ReadWriteEnum.R;
        }
    }

    /**
     * Relations any resource may carry, for resources that declare no relations of their own.
     */
    public enum BaseRel implements SerenityRel {
        SELF("self", CrudOperationEnum.READ),
        EDIT("edit", CrudOperationEnum.UPDATE),
        DELETE("/meldavik/rel/delete", CrudOperationEnum.DELETE),
        NEXT("next", CrudOperationEnum.READ),
        SUBSCRIBE("/meldavik/rel/subscribe", CrudOperationEnum.CREATE),
        UNSUBSCRIBE("/meldavik/rel/unsubscribe", CrudOperationEnum.DELETE);

        static final EnumUtil<BaseRel> util = new EnumUtil<>(values());

        private final String rel;
        private final CrudOperationEnum crud;

        BaseRel(String rel, CrudOperationEnum crud) {
            this.rel = rel;
            this.crud = crud;
        }

        @Override
        public String toString() {
            return rel;
        }

        @Override
        public ResourceTypeEnum getRelationResourceType() {
            return ResourceTypeEnum.NONE;
        }

        @Override
        public CrudOperationEnum getCrudOperationEnum() {
            return crud;
        }

        public static Optional<BaseRel> fromString(String value) {
            return util.toEnum(value);
        }
    }

    private final ResourceTypeEnum resourceType;
    private final DateTime lastModified;
    private final String systemId;
    private final String tenantId;
    private final ImmutableMap<? extends SerenityRel, URI> links;
    protected final Map<SerenityRel, SerenityResource> embedded = new ConcurrentHashMap<>();
    private final ImmutableMap<String, SerenityResource> limits;
    private final Boolean trash;

    protected SerenityResource(ResourceTypeEnum resourceType,
                               DateTime lastModified,
                               String systemId,
                               ImmutableMap<? extends SerenityRel, URI> links,
                               Map<? extends SerenityRel, ? extends SerenityResource> embedded,
                               ImmutableMap<String, ? extends SerenityResource> limits,
                               Boolean trash) {
        this(resourceType, lastModified, systemId, null, links, embedded, limits, trash);
    }

    /**
     * Absent links, embedded resources and limits are kept as empty maps; entries with a null
     * resource are dropped from the embedded map.
     */
    protected SerenityResource(ResourceTypeEnum resourceType,
                               DateTime lastModified,
                               String systemId,
                               String tenantId,
                               ImmutableMap<? extends SerenityRel, URI> links,
                               Map<? extends SerenityRel, ? extends SerenityResource> embedded,
                               ImmutableMap<String, ? extends SerenityResource> limits,
                               Boolean trash) {
        this.resourceType = com.google.common.base.Preconditions.checkNotNull(resourceType,
                "resourceType (ResourceTypeEnum) is a required field");
        this.lastModified = lastModified;
        this.systemId = systemId;
        this.tenantId = tenantId;
        this.links = links != null ? links : ImmutableMap.of();
        if (embedded != null) {
            embedded.forEach((rel, resource) -> {
                if (rel != null && resource != null) {
                    this.embedded.put(rel, resource);
                }
            });
        }
        this.limits = limits != null ? ImmutableMap.copyOf(limits) : ImmutableMap.of();
        this.trash = trash;
    }

    @JsonProperty(BaseField.TYPE)
    public ResourceTypeEnum getResourceType() {
        return resourceType;
    }

    @JsonProperty(BaseField.LAST_MODIFIED)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<DateTime> getLastModified() {
        return Optional.ofNullable(lastModified);
    }

    @JsonProperty(BaseField.SYSTEM_ID)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getSystemId() {
        return Optional.ofNullable(systemId);
    }

    @JsonProperty(BaseField.TENANT_ID)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getTenantId() {
        return Optional.ofNullable(tenantId);
    }

    /**
     * The links as given, keyed by the relation type the caller works with: the shared
     * SerenityRelationEnum for most resources, SerenityRel for resources with relations of their
     * own.
     */
    @JsonProperty(BaseField.LINKS)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @SuppressWarnings("unchecked")
    public <R extends SerenityRel> ImmutableMap<R, URI> getLinks() {
        return (ImmutableMap<R, URI>) links;
    }

    /**
     * A read-only view; it shows resources embedded later by putEmbedded.
     */
    @JsonProperty(BaseField.EMBEDDED)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @SuppressWarnings("unchecked")
    public <R extends SerenityRel> Map<R, SerenityResource> getEmbedded() {
        return (Map<R, SerenityResource>) Collections.unmodifiableMap(embedded);
    }

    @JsonProperty(BaseField.LIMITS)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public ImmutableMap<String, SerenityResource> getLimits() {
        return limits;
    }

    /**
     * The limit given for a field (its allowed range or values), keyed by the field's JSON name;
     * empty when the resource names none for it.
     */
    public Optional<SerenityResource> getLimit(String fieldName) {
        return Optional.ofNullable(limits.get(fieldName));
    }

    @JsonProperty(BaseField.TRASH)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isTrash() {
        return Optional.ofNullable(trash);
    }

    /**
     * The URI of the link with this relation: the link given under this very relation, else one
     * given under another relation object with the same name (a resource read from JSON keys "self"
     * as the shared SELF even when the server built it with its own).
     */
    public Optional<URI> getLinkUri(SerenityRel rel) {
        URI uri = links.get(rel);
        if (uri == null && rel != null) {
            String name = rel.toString();
            uri = links.entrySet().stream()
                    .filter(e -> e.getKey().toString().equals(name))
                    .map(Map.Entry::getValue)
                    .findFirst()
                    .orElse(null);
        }
        return Optional.ofNullable(uri);
    }

    /**
     * Same lookup as getLinkUri, for callers holding a relation of a type the resource was not
     * built with.
     */
    public Optional<URI> getLinkUnchecked(SerenityRel rel) {
        return getLinkUri(rel);
    }

    /**
     * getLinkUri for resources that offer a lookup by their own Rel enum.
     */
    protected Optional<URI> getRelLink(SerenityRel rel) {
        return getLinkUri(rel);
    }

    /**
     * The resource embedded under this relation, found like getLinkUri finds a link (the very
     * relation, else another relation object of the same name); null when none is embedded.
     */
    public SerenityResource getEmbedded(SerenityRel rel) {
        SerenityResource resource = rel != null ? embedded.get(rel) : null;
        if (resource == null && rel != null) {
            String name = rel.toString();
            resource = embedded.entrySet().stream()
                    .filter(e -> e.getKey().toString().equals(name))
                    .map(Map.Entry::getValue)
                    .findFirst()
                    .orElse(null);
        }
        return resource;
    }

    /**
     * Adds or replaces an embedded resource; safe to call from several threads at once.
     */
    public void putEmbedded(SerenityRel rel, SerenityResource resource) {
        embedded.put(rel, resource);
    }

    /**
     * Drops every embedded resource, e.g. once a caller has taken what it needs from them.
     */
    public void clearEmbedded() {
        embedded.clear();
    }

    /**
     * Equality covers the envelope except embedded resources, which link expansion adds later.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SerenityResource)) {
            return false;
        }
        SerenityResource that = (SerenityResource) other;
        return Objects.equal(this.resourceType, that.resourceType)
                && Objects.equal(this.lastModified, that.lastModified)
                && Objects.equal(this.systemId, that.systemId)
                && Objects.equal(this.tenantId, that.tenantId)
                && Objects.equal(this.links, that.links)
                && Objects.equal(this.limits, that.limits)
                && Objects.equal(this.trash, that.trash);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(resourceType, lastModified, systemId, tenantId, links, limits, trash);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(SerenityResource.class)
                .add("resourceType", resourceType)
                .add("lastModified", lastModified)
                .add("systemId", systemId)
                .add("tenantId", tenantId)
                .add("links", links.isEmpty() ? null : links)
                .add("embedded", embedded.isEmpty() ? null : embedded)
                .add("limits", limits.isEmpty() ? null : limits)
                .add("trash", trash)
                .omitNullValues()
                .toString();
    }

    /**
     * Maps "_type" to the class its ResourceTypeEnum names. A type with no class (or an unknown
     * type) resolves to nothing, which Jackson reports as an invalid type id.
     */
    public static class TypeResolver extends TypeIdResolverBase {

        @Override
        public String idFromValue(Object value) {
            return ((SerenityResource) value).getResourceType().toString();
        }

        @Override
        public String idFromValueAndType(Object value, Class<?> suggestedType) {
            return value != null ? idFromValue(value) : ResourceTypeEnum.fromRelClass(suggestedType).toString();
        }

        @Override
        public JavaType typeFromId(DatabindContext context, String id) {
            return ResourceTypeEnum.fromString(id).getRelationClass()
                    .map(context::constructType)
                    .orElse(null);
        }

        @Override
        public JsonTypeInfo.Id getMechanism() {
            return JsonTypeInfo.Id.CUSTOM;
        }
    }
}
