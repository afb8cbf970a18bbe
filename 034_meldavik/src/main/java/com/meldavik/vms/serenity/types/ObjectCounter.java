/*
 * Describes an object counter by a required start point and end point and an optional intersection
 * area, along with the common resource metadata that is handed to the superclass. Jackson builds
 * instances through the annotated constructor, and the annotated getters serialise the same keys.
 * The nested Builder stores each value in a mutable field and passes everything to that
 * constructor in build(), copying links and limits into immutable maps on the way. Unlike builders
 * that fill in defaults, build() checks nothing itself, so the constructor's null checks are what
 * enforce the required points. FieldEnum exposes each field's name, type and getter for generic
 * access.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * An object counter analytic.
 */

public class ObjectCounter extends SerenityResource
{
    /**
     * These constants name the JSON properties in both the constructor and the getters, and they
     * supply the names in FieldEnum, so a change here renames the key everywhere.
     */
    public static final class Field
    {
        // constants shared between FieldEnum and instance variable names
        public static final String END_POINT = "end_point";
        public static final String INTERSECTION_AREA = "intersection_area";
        public static final String START_POINT = "start_point";
    }

    /**
     * Each of the three constants links a JSON name, a declared class, a getter and the flag
     * ReadWriteEnum.R, so callers can read a field by iterating values() instead of calling
     * getters by name.
     */
    public enum FieldEnum implements SerenityField<ObjectCounter> {
        END_POINT(Field.END_POINT, Point.class, ObjectCounter::getEndPoint, ReadWriteEnum.R),
        INTERSECTION_AREA(Field.INTERSECTION_AREA, IntersectionAreaEnum.class, ObjectCounter::getIntersectionArea, ReadWriteEnum.R),
        START_POINT(Field.START_POINT, Point.class, ObjectCounter::getStartPoint, ReadWriteEnum.R);


        private String name;
        private Class<?> type;
        private Function<ObjectCounter, Object> accessor;
        private ReadWriteEnum rw;


        FieldEnum(String name, Class<?> type, Function<ObjectCounter, Object> accessor, ReadWriteEnum rw) {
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
        public Function<ObjectCounter, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }

    }

    /**
     * Never null after construction, because the constructor checks it; startPoint follows the
     * same rule.
     */
    private final Point endPoint;
    /**
     * The only optional field; it stays null when the JSON omits it or the builder never sets it.
     */
    private final IntersectionAreaEnum intersectionArea;
    private final Point startPoint;

    /**
     * Jackson passes the underscore-prefixed metadata straight to the superclass. If either point
     * is missing from the JSON, it arrives as null and the matching precondition throws a
     * NullPointerException naming that field. endPoint is checked first, so when both are missing
     * the message names endPoint.
     */
    @JsonCreator
    public ObjectCounter( @JsonProperty("_type") ResourceTypeEnum resourceType
                        , @JsonProperty("_last_modified") DateTime lastModified
                        , @JsonProperty("_system_id") String systemId
                        , @JsonProperty("_tenant_id") String tenantId
                        , @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links
                        , @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded
                        , @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits
                        , @JsonProperty("_trash") Boolean trash
                        , @JsonProperty(ObjectCounter.Field.END_POINT) Point endPoint
                        , @JsonProperty(ObjectCounter.Field.INTERSECTION_AREA) IntersectionAreaEnum intersectionArea
                        , @JsonProperty(ObjectCounter.Field.START_POINT) Point startPoint
                       )
    {
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        Preconditions.checkNotNull( endPoint, "endPoint (Point) is a required field");
        this.endPoint = endPoint;
        this.intersectionArea = intersectionArea;
        Preconditions.checkNotNull( startPoint, "startPoint (Point) is a required field");
        this.startPoint = startPoint;
    }

    @JsonProperty(Field.END_POINT)
    public Point getEndPoint() { return endPoint; }

    /**
     * Wraps the nullable area in an Optional; NON_EMPTY lets Jackson leave the key out when no
     * area is set.
     */
    @JsonProperty(Field.INTERSECTION_AREA)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<IntersectionAreaEnum> getIntersectionArea() { return Optional.ofNullable(intersectionArea); }

    @JsonProperty(Field.START_POINT)
    public Point getStartPoint() { return startPoint; }




    /**
     * Holds values in plain fields until build(); setters return this for chaining, and the two
     * points must be set before build() or the constructor throws.
     */
    public static class Builder
    {
        /**
         * Defaults to OBJECT_COUNTER; only the protected setter or the copy constructor replaces
         * it.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.OBJECT_COUNTER;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private Point endPoint;
        private IntersectionAreaEnum intersectionArea;
        private Point startPoint;

        public Builder() {

        }

        /**
         * Optional metadata and the optional area are unwrapped to null, and the two required
         * points are copied directly. Map entries go into this builder's own maps, so removing a
         * link here does not touch the original.
         */
        public Builder( ObjectCounter original ) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            addLinks( original.getLinks() );
            addEmbedded( original.getEmbedded() );
            addLimits( original.getLimits() );
            this.trash = original.isTrash().orElse(null);
            this.endPoint = original.getEndPoint();
            this.intersectionArea = original.getIntersectionArea().orElse(null);
            this.startPoint = original.getStartPoint();
        }

        protected Builder resourceType( ResourceTypeEnum resourceType ) {
            this.resourceType = resourceType;
            return this;
        }

        public Builder lastModified( DateTime lastModified ) {
            this.lastModified = lastModified;
            return this;
        }

        public Builder systemId( String systemId ) {
            this.systemId = systemId;
            return this;
        }

        public Builder tenantId( String tenantId ) {
            this.tenantId = tenantId;
            return this;
        }

        /**
         * Replaces any URI already stored for the same relation.
         */
        public Builder addLinks( SerenityRelationEnum k, URI v ) {
            links.put( k, v );
            return this;
        }

        /**
         * Entries from the argument override existing keys; a null map throws a
         * NullPointerException from HashMap.putAll.
         */
        public Builder addLinks( Map<SerenityRelationEnum, URI> links) {
            this.links.putAll( links );
            return this;
        }

        public Builder removeLinks( SerenityRelationEnum links ) {
            this.links.remove( links );
            return this;
        }

        public Builder clearLinks() {
            links.clear();
            return this;
        }

        public Builder addEmbedded( SerenityRelationEnum k, SerenityResource v ) {
            embedded.put( k, v );
            return this;
        }

        public Builder addEmbedded( Map<SerenityRelationEnum, SerenityResource> embedded) {
            this.embedded.putAll( embedded );
            return this;
        }

        public Builder removeEmbedded( SerenityRelationEnum embedded ) {
            this.embedded.remove( embedded );
            return this;
        }

        public Builder clearEmbedded() {
            embedded.clear();
            return this;
        }

        public Builder addLimits( String k, SerenityResource v ) {
            limits.put( k, v );
            return this;
        }

        public Builder addLimits( Map<String, SerenityResource> limits) {
            this.limits.putAll( limits );
            return this;
        }

        public Builder removeLimits( String limits ) {
            this.limits.remove( limits );
            return this;
        }

        public Builder clearLimits() {
            limits.clear();
            return this;
        }

        public Builder trash( Boolean trash ) {
            this.trash = trash;
            return this;
        }

        /**
         * Passing null here is accepted, but it makes the later build() throw.
         */
        public Builder endPoint( Point endPoint ) {
            this.endPoint = endPoint;
            return this;
        }

        /**
         * May be null; the built object then reports an empty Optional for the area.
         */
        public Builder intersectionArea( IntersectionAreaEnum intersectionArea ) {
            this.intersectionArea = intersectionArea;
            return this;
        }

        public Builder startPoint( Point startPoint ) {
            this.startPoint = startPoint;
            return this;
        }

        /**
         * Replaces all links, where addLinks merges: each rel maps to its href, and the last
         * duplicate rel wins. Null is rejected before clearing, so a failed call keeps the current
         * links.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);

            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        /**
         * No defaults are filled in here; a null point or a null link or limit entry surfaces as a
         * NullPointerException, from the constructor's checks or from ImmutableMap.copyOf.
         */
        public ObjectCounter build() {

            return new ObjectCounter( resourceType
                                  , lastModified
                                  , systemId
                                  , tenantId
                                  , ImmutableMap.copyOf( links )
                                  , embedded
                                  , ImmutableMap.copyOf( limits )
                                  , trash
                                  , endPoint
                                  , intersectionArea
                                  , startPoint
                                  );
        }
    }

    /**
     * The instanceof check accepts subclass instances; superclass state is compared first, then
     * both points and the area.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ObjectCounter)) return false;

        final ObjectCounter that = (ObjectCounter) other;
        return super.equals(that)
                    && Objects.equal( this.endPoint, that.endPoint )
                    && Objects.equal( this.intersectionArea, that.intersectionArea )
                    && Objects.equal( this.startPoint, that.startPoint );
    }

    @Override
    public int hashCode() {
        // Combines the superclass hash with the three fields that equals compares, so equal
        // objects produce equal hashes.
        return Objects.hashCode(super.hashCode()
                               , endPoint
                               , intersectionArea
                               , startPoint
                               );
    }

    @Override
    public String toString() {
        // omitNullValues leaves out intersectionArea when it is unset; the superclass's string
        // appears under "super".
        return MoreObjects.toStringHelper(ObjectCounter.class)
                          .add("endPoint", endPoint )
                          .add("intersectionArea", intersectionArea )
                          .add("startPoint", startPoint )
                          .add("super", super.toString())
                          .omitNullValues()
                          .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns a builder seeded from copy, so that one field can change while everything else
     * carries over.
     */
    public static Builder builder( ObjectCounter copy ) {
        return new Builder( copy );
    }


}
