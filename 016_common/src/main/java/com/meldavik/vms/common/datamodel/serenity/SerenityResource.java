/*
 * Holds the fields every Serenity resource shares: a non-null resource type, an optional etag, and
 * optional link, limit and embedded maps that Jackson writes under "_type", "_links", "_limits"
 * and "_embedded" through annotated methods. Constructors receive limits and embedded values
 * inside container objects and fall back to shared empty containers when these are null or not
 * given. A list form of the links is built once, at construction, from the link map. All state is
 * fixed after construction except the embedded map, which putEmbedded replaces under a lock.
 * Subclasses extend equality, hashing and the toStringHelper output.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.common.datamodel.JsonDbProperty;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;
import com.meldavik.vms.common.serenity.SerenityRelationEnum;

import java.net.URI;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An immutable resource with a specific Serenity type. Many attributes are common to or shared among multiple
 * {@link ResourceTypeEnum}s. Therefore, the design here is to have a base resource type here, with various attributes
 * that will be in common among all Serenity resources.
 *
 */
public class SerenityResource {

    /**
     * Wire names of the reserved underscore-prefixed fields; the same strings are repeated in the
     * constants below.
     */
    public static class BaseField {
        public static final String LINKS = "_links";
        public static final String TYPE = "_type";
        public static final String LIMITS = "_limits";
        public static final String EMBEDDED = "_embedded";
    }
    
    public static final String TYPE_PROPERTY_NAME = "_type";
    public static final String LINKS_PROPERTY_NAME = "_links";
    protected static final String ETAG = "etag";
    protected static final String NULL_ETAG = null;

    protected static final String LIMITS_PROPERTY_NAME = "_limits";
    protected static final String EMBEDDED_PROPERTY_NAME = "_embedded";
    protected static final String COLLECTION_HEADER_PROPERTY_NAME = "collection_header";

    private static final Logger log = LoggerFactory.getLogger(SerenityResource.class);

    /**
     * Shared empty defaults that the getters return when the matching Optional is absent, so
     * callers never receive null.
     */
    private static final ImmutableMap<SerenityRelationEnum, URI> EMPTY_LINKS = ImmutableMap.of();
    /**
     * Fallback containers used when a constructor gets no limits or embedded argument, or a null
     * one.
     */
    private static final EmbeddedContainer ABSENT_EMBEDDED = new EmbeddedContainer();
    private static final ImmutableMap<SerenityRelationEnum, SerenityResource> EMPTY_EMBEDDED = ImmutableMap.of();
    private static final LimitsContainer ABSENT_LIMITS = new LimitsContainer();
    private static final ImmutableMap<String, SerenityResource> EMPTY_LIMITS = ImmutableMap.of();

    /**
     * etag may be null, while links, limits and embedded are Optionals that are absent when not
     * supplied. embedded is not final because putEmbedded swaps in a larger map.
     */
    protected final String etag;
    protected final Optional<ImmutableMap<SerenityRelationEnum, URI>> links;
    protected final Optional<ImmutableMap<String, SerenityResource>> limits;
    protected Optional<ImmutableMap<SerenityRelationEnum, SerenityResource>> embedded;

    private final ResourceTypeEnum type;
    /**
     * List form of links, built from the map once at construction and never updated afterwards.
     */
    private final ImmutableList<SerenityLink> serenityLinks;

    /**
     * Builds a resource with no links, limits or embedded values, and a null type fails with
     * NullPointerException. serenityLinks is derived last because createSerenityLinksList reads
     * links, so here the list is always empty.
     */
    protected SerenityResource(ResourceTypeEnum type, String etag) {
        Preconditions.checkNotNull(type);

        this.type = type;
        this.etag = etag;
        this.links = Optional.absent();
        this.embedded = Optional.absent();
        this.limits = Optional.absent();
        this.serenityLinks = createSerenityLinksList();
    }

    protected SerenityResource(ResourceTypeEnum type, String etag, ImmutableMap<SerenityRelationEnum, URI> links) {
        this(type, etag, links, ABSENT_LIMITS, ABSENT_EMBEDDED);
    }

    protected SerenityResource(ResourceTypeEnum type, String etag, ImmutableMap<SerenityRelationEnum, URI> links, LimitsContainer limits) {
        this(type, etag, links, limits, ABSENT_EMBEDDED);
    }

    protected SerenityResource(ResourceTypeEnum type, String etag, ImmutableMap<SerenityRelationEnum, URI> links, EmbeddedContainer embedded) {
        this(type, etag, links, ABSENT_LIMITS, embedded);
    }

    /**
     * Every other constructor that takes links delegates here. A null links map becomes an absent
     * Optional, and null containers are replaced by the shared empty ones. The link list must be
     * built after links is assigned.
     */
    protected SerenityResource(ResourceTypeEnum type, String etag, ImmutableMap<SerenityRelationEnum, URI> links, LimitsContainer limits, EmbeddedContainer embedded) {
        Preconditions.checkNotNull(type);

        this.type = type;
        this.etag = etag;
        this.links = Optional.fromNullable(links);
        this.embedded = (embedded != null) ? embedded.getEmbedded() : ABSENT_EMBEDDED.getEmbedded();
        this.limits = (limits != null) ? limits.getLimits() : ABSENT_LIMITS.getLimits();
        this.serenityLinks = createSerenityLinksList();
    }

    @JsonProperty("_type")
    public String getSerenityResourceType() {
        return type.toString();
    }

    /**
     * Wraps the nullable etag, so a resource built with a null etag reports absent.
     */
    @JsonDbProperty("etag")
    public Optional<String> getEtag() {
        return Optional.fromNullable(etag);
    }

    /**
     * These private accessors only let Jackson write the raw Optionals under the reserved names;
     * callers use the getters below, which never return null.
     */
    @JsonProperty("_links")
    private Optional<ImmutableMap<SerenityRelationEnum, URI>> serializeLinks() {
        return links;
    }

    @JsonProperty("_embedded")
    private Optional<ImmutableMap<SerenityRelationEnum, SerenityResource>> serializeEmbedded() {
        return embedded;
    }

    @JsonProperty("_limits")
    private Optional<ImmutableMap<String, SerenityResource>> serializeLimits() {
        return limits;
    }

    public ImmutableMap<SerenityRelationEnum, URI> getRelationEnumToUriMap() {
        return links.or(EMPTY_LINKS);
    }

    public ImmutableMap<SerenityRelationEnum, SerenityResource> getEmbedded() {
        return embedded.or(EMPTY_EMBEDDED);
    }

    public ImmutableMap<String, SerenityResource> getLimits() {
        return limits.or(EMPTY_LIMITS);
    }

    /**
     * Returns absent when there is no limits map or no entry for fieldName. For example, a
     * resource built without limits answers absent for any name.
     */
    public Optional<SerenityResource> getLimit(String fieldName) {
        SerenityResource limit = getLimits().get(fieldName);
        if (limit != null) {
            return Optional.of(limit);
        }
        return Optional.absent();
    }

    /**
     * Replaces the embedded map with a copy that has rel added, leaving earlier maps from
     * getEmbedded unchanged. The lock serializes concurrent callers so no addition is lost. If rel
     * is already present, or rel or resource is null, ImmutableMap's builder throws and the old
     * map is kept.
     */
    public void putEmbedded(SerenityRelationEnum rel, SerenityResource resource) {
        synchronized(this) {
            if (embedded.isPresent()) {
                embedded = Optional.of(ImmutableMap.<SerenityRelationEnum, SerenityResource>builder().putAll(embedded.get()).put(rel, resource).build());
            } else {
                embedded = Optional.of(ImmutableMap.<SerenityRelationEnum, SerenityResource>builder().put(rel, resource).build());
            }
        }
    }

    @Deprecated
    public ImmutableList<SerenityLink> getSerenityLinks() {
        return serenityLinks;
    }

    /**
     * Hashes the same three fields that equals compares, so the two stay consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(type, limits, links);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }

        if (! (other instanceof SerenityResource)) {
            return false;
        }

        SerenityResource that = (SerenityResource) other;

        return Objects.equal(this.type, that.type)
                && Objects.equal(this.limits, that.limits)
                && Objects.equal(this.links, that.links);
    }

    @Override
    @Deprecated
    public String toString() {
        // Prints only the class name with no field values; toStringHelper is the form that
        // subclasses extend.
        return MoreObjects.toStringHelper(SerenityResource.class).toString();
    }

    /**
     * Returns an open helper so subclasses can append their own fields before calling toString on
     * it, as Situation does.
     */
    public MoreObjects.ToStringHelper toStringHelper() {
        return MoreObjects.toStringHelper(this)
                .add(TYPE_PROPERTY_NAME, type)
                .add(LIMITS_PROPERTY_NAME, limits)
                .add(LINKS_PROPERTY_NAME, links)
                .add(EMBEDDED_PROPERTY_NAME, embedded);
    }

    /**
     * Turns each link map entry into a SerenityLink, in the map's iteration order. With no links
     * the result is an empty list.
     */
    private ImmutableList<SerenityLink> createSerenityLinksList() {
        if (!links.isPresent()) {
            return ImmutableList.of();
        }

        ImmutableList.Builder<SerenityLink> serenityLinksList = ImmutableList.<SerenityLink>builder();
        for (Map.Entry<SerenityRelationEnum, URI> entry : links.get().entrySet()) {
            serenityLinksList.add(SerenityLink.builder().rel(entry.getKey()).href(entry.getValue()).build());
        }

        return serenityLinksList.build();
    }

    /**
     * Converts a link list back into a map keyed by relation. Two links with the same relation
     * make build throw, and a null relation or href is rejected, because ImmutableMap allows
     * neither duplicates nor nulls.
     */
    protected static ImmutableMap<SerenityRelationEnum, URI> toMap(ImmutableList<SerenityLink> links) {
        Preconditions.checkNotNull(links);
        ImmutableMap.Builder<SerenityRelationEnum, URI> mappedLinksBuilder = ImmutableMap.<SerenityRelationEnum, URI>builder();
        for (SerenityLink link : links) {
            mappedLinksBuilder.put(link.getRel(), link.getHref());
        }
        return mappedLinksBuilder.build();
    }

    /**
     * Requires a non-null, non-empty link map and returns it unchanged, so it can be used inline
     * as a constructor argument, as Situation's constructor does.
     */
    static ImmutableMap<SerenityRelationEnum, URI> checkLinks(ImmutableMap<SerenityRelationEnum, URI> links) {
        Preconditions.checkNotNull(links);
        Preconditions.checkArgument(!links.isEmpty());
        return links;
    }

    /**
     * Absent both when the resource has no links and when the relation has no entry.
     */
    public Optional<URI> getLinkUri(SerenityRelationEnum serenityRelationEnum) {
        if (links.isPresent()) {
            return Optional.fromNullable(links.get().get(serenityRelationEnum));
        } else {
            return Optional.absent();
        }
    }

}
