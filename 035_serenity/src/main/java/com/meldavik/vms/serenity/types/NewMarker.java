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
 * A new marker resource.
 */
public class NewMarker extends SerenityResource
{
  /**
   * JSON property names shared by the constructor parameters, the getters and FieldEnum. Changing
   * a value here changes the wire name in both reading and writing.
   */
  public static final class Field
  {
    public static final String DIRECTION = "direction";
    public static final String NAME = "name";
    public static final String RESOURCE_REF = "resource_ref";
    public static final String X = "x";
    public static final String Y = "y";
  }

  /**
   * Field descriptors, all read-only. For direction, name and resourceRef the accessor returns an
   * Optional; for x and y it returns the plain Double.
   */
  public enum FieldEnum implements SerenityField<NewMarker>
  {
    DIRECTION(Field.DIRECTION, Double.class, NewMarker::getDirection, ReadWriteEnum.R),
    NAME(Field.NAME, String.class, NewMarker::getName, ReadWriteEnum.R),
    RESOURCE_REF(Field.RESOURCE_REF, ResourceRef.class, NewMarker::getResourceRef, ReadWriteEnum.R),
    X(Field.X, Double.class, NewMarker::getX, ReadWriteEnum.R),
    Y(Field.Y, Double.class, NewMarker::getY, ReadWriteEnum.R);
    private String name;
    private Class<?> type;
    private Function<NewMarker, Object> accessor;
    private ReadWriteEnum rw;

    FieldEnum(String name, Class<?> type, Function<NewMarker, Object> accessor, ReadWriteEnum rw)
    {
      this.name = name;
      this.type = type;
      this.accessor = accessor;
      this.rw = rw;
    }

    public String getName()
    {
      return name;
    }

    public Class<?> getType()
    {
      return type;
    }

    @Override
    public Function<NewMarker, Object> getAccessor()
    {
      return accessor;
    }

    @Override
    public ReadWriteEnum getReadWrite()
    {
      return rw;
    }
  }

  private final Double direction;
  private final String name;
  private final ResourceRef resourceRef;
  private final Double x;
  private final Double y;

  /**
   * Jackson entry point, also used by Builder.build(). Only x and y are required; every other
   * argument may be null or missing from the JSON.
   */
  @JsonCreator
  public NewMarker(
      @JsonProperty("_type") ResourceTypeEnum resourceType,
      @JsonProperty("_last_modified") DateTime lastModified,
      @JsonProperty("_system_id") String systemId,
      @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
      @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
      @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
      @JsonProperty("_trash") Boolean trash,
      @JsonProperty(NewMarker.Field.DIRECTION) Double direction,
      @JsonProperty(NewMarker.Field.NAME) String name,
      @JsonProperty(NewMarker.Field.RESOURCE_REF) ResourceRef resourceRef,
      @JsonProperty(NewMarker.Field.X) Double x,
      @JsonProperty(NewMarker.Field.Y) Double y)
  {
    // The shared resource metadata (type, timestamp, links, embedded, limits, trash) is handled by
    // SerenityResource and takes part in equals and hashCode through super.
    super(resourceType, lastModified, systemId, links, embedded, limits, trash);
    // Optional fields are stored as null when absent and wrapped only in their getters.
    this.direction = direction;
    this.name = name;
    this.resourceRef = resourceRef;
    // A missing x or y makes deserialization or build() fail with NullPointerException, so getX()
    // and getY() never return null.
    this.x = Preconditions.checkNotNull(x, "x (Double) is a required field");
    this.y = Preconditions.checkNotNull(y, "y (Double) is a required field");
  }

  /**
   * The direction of the marker.
   */
  @JsonProperty(Field.DIRECTION)
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<Double> getDirection()
  {
    // With NON_EMPTY, an empty Optional is left out of the JSON instead of being written as null.
    return Optional.ofNullable(direction);
  }

  /**
   * The name of the marker.
   */
  @JsonProperty(Field.NAME)
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<String> getName()
  {
    return Optional.ofNullable(name);
  }

  /**
   * The resource the marker refers to.
   */
  @JsonProperty(Field.RESOURCE_REF)
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<ResourceRef> getResourceRef()
  {
    return Optional.ofNullable(resourceRef);
  }

  /**
   * The x position of the marker.
   */
  @JsonProperty(Field.X)
  public Double getX()
  {
    // Never null, because the constructor rejects a null x.
    return x;
  }

  /**
   * The y position of the marker.
   */
  @JsonProperty(Field.Y)
  public Double getY()
  {
    return y;
  }

  /**
   * Creates builder to build {@link NewMarker}.
   *
   * @return created builder
   */
  public static Builder builder()
  {
    return new Builder();
  }

  /**
   * Creates builder to build {@link NewMarker} and initialize it with the given object.
   *
   * @param copy to copy from.
   * @return created builder
   */
  public static Builder builder(NewMarker copy)
  {
    return new Builder(copy);
  }

  /**
   * Builder to build {@link NewMarker}.
   */
  public static class Builder
  {
    /**
     * Builders start with the type for this class; only subclasses in the package may change it
     * through resourceType().
     */
    private ResourceTypeEnum resourceType = ResourceTypeEnum.NEW_MARKER;
    private DateTime lastModified;
    private String systemId;
    private Map<SerenityRelationEnum, URI> links = new HashMap<>();
    private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
    private Map<String, SerenityResource> limits = new HashMap<>();
    private Boolean trash;
    private Double direction;
    private String name;
    private ResourceRef resourceRef;
    private Double x;
    private Double y;

    public Builder()
    {
    }

    /**
     * Copies every field, so build() on an unchanged copy gives an object equal to the source.
     */
    public Builder(NewMarker resource)
    {
      this.resourceType = resource.getResourceType();
      // Optionals are unwrapped back to null so that build() passes absence on unchanged.
      this.lastModified = resource.getLastModified().orElse(null);
      this.systemId = resource.getSystemId().orElse(null);
      // Goes through addLinks and the other adders so the builder owns its own mutable maps rather
      // than the resource's maps.
      addLinks(resource.getLinks());
      addEmbedded(resource.getEmbedded());
      addLimits(resource.getLimits());
      this.trash = resource.isTrash().orElse(null);
      this.direction = resource.getDirection().orElse(null);
      this.name = resource.getName().orElse(null);
      this.resourceRef = resource.getResourceRef().orElse(null);
      // Taken as is, because the source instance already guarantees a non-null value.
      this.x = resource.getX();
      this.y = resource.getY();
    }

    protected Builder resourceType(ResourceTypeEnum resourceType)
    {
      this.resourceType = resourceType;
      return this;
    }

    public Builder lastModified(DateTime lastModified)
    {
      this.lastModified = lastModified;
      return this;
    }

    public Builder systemId(String systemId)
    {
      this.systemId = systemId;
      return this;
    }

    public Builder addLinks(SerenityRelationEnum k, URI v)
    {
      links.put(k, v);
      return this;
    }

    /**
     * Keys already present are overwritten; keys not present in the argument are kept.
     */
    public Builder addLinks(Map<SerenityRelationEnum, URI> links)
    {
      this.links.putAll(links);
      return this;
    }

    public Builder removeLinks(SerenityRelationEnum links)
    {
      this.links.remove(links);
      return this;
    }

    public Builder clearLinks()
    {
      links.clear();
      return this;
    }

    public Builder addEmbedded(SerenityRelationEnum k, SerenityResource v)
    {
      embedded.put(k, v);
      return this;
    }

    public Builder addEmbedded(Map<SerenityRelationEnum, SerenityResource> embedded)
    {
      this.embedded.putAll(embedded);
      return this;
    }

    public Builder removeEmbedded(SerenityRelationEnum embedded)
    {
      this.embedded.remove(embedded);
      return this;
    }

    public Builder clearEmbedded()
    {
      embedded.clear();
      return this;
    }

    public Builder addLimits(String k, SerenityResource v)
    {
      limits.put(k, v);
      return this;
    }

    public Builder addLimits(Map<String, SerenityResource> limits)
    {
      this.limits.putAll(limits);
      return this;
    }

    public Builder removeLimits(String limits)
    {
      this.limits.remove(limits);
      return this;
    }

    public Builder clearLimits()
    {
      limits.clear();
      return this;
    }

    public Builder trash(Boolean trash)
    {
      this.trash = trash;
      return this;
    }

    /**
     * Sets the {@code direction} and returns a reference to this Builder so that the methods can be chained
     * together.
     *
     * @param direction the {@code direction} to set.
     * @return a reference to this Builder
     */
    public Builder direction(Double direction)
    {
      this.direction = direction;
      return this;
    }

    /**
     * Sets the {@code name} and returns a reference to this Builder so that the methods can be chained
     * together.
     *
     * @param name the {@code name} to set.
     * @return a reference to this Builder
     */
    public Builder name(String name)
    {
      this.name = name;
      return this;
    }

    /**
     * Sets the {@code resourceRef} and returns a reference to this Builder so that the methods can be chained
     * together.
     *
     * @param resourceRef the {@code resourceRef} to set.
     * @return a reference to this Builder
     */
    public Builder resourceRef(ResourceRef resourceRef)
    {
      this.resourceRef = resourceRef;
      return this;
    }

    /**
     * Sets the {@code x} and returns a reference to this Builder so that the methods can be chained
     * together.
     *
     * @param x the {@code x} to set.
     * @return a reference to this Builder
     */
    public Builder x(Double x)
    {
      this.x = x;
      return this;
    }

    /**
     * Sets the {@code y} and returns a reference to this Builder so that the methods can be chained
     * together.
     *
     * @param y the {@code y} to set.
     * @return a reference to this Builder
     */
    public Builder y(Double y)
    {
      this.y = y;
      return this;
    }

    /**
     * Replaces all links with the given ones, keyed by their relation.
     */
    public Builder links(Collection<SerenityLink> links)
    {
      // Unlike addLinks, this drops all earlier links first. A null collection throws before
      // anything is cleared. If two links share a relation, the later one wins.
      Preconditions.checkNotNull(links);
      this.links.clear();
      links.forEach(link ->
      {
        URI uri = this.links.put(link.getRel(), link.getHref());
      });

      return this;
    }

    public NewMarker build()
    {
      // Links and limits are snapshotted, so later changes to the builder do not reach the built
      // object. Building twice gives two independent, equal instances. A missing x or y fails
      // here.
      return new NewMarker(
          resourceType,
          lastModified,
          systemId,
          ImmutableMap.copyOf(links),
          embedded,
          ImmutableMap.copyOf(limits),
          trash,
          direction,
          name,
          resourceRef,
          x,
          y);
    }
  }

  @Override
  public boolean equals(Object other)
  {
    if (this == other)
    {
      return true;
    }

    if (!(other instanceof NewMarker))
    {
      return false;
    }

    NewMarker that = (NewMarker) other;

    // Both the superclass state and all five fields must match. An absent optional field equals
    // only another absent one.
    return super.equals(that) &&
           Objects.equal(this.direction, that.direction) &&
           Objects.equal(this.name, that.name) &&
           Objects.equal(this.resourceRef, that.resourceRef) &&
           Objects.equal(this.x, that.x) &&
           Objects.equal(this.y, that.y);
  }

  @Override
  public int hashCode()
  {
    // Uses the same fields as equals, so equal markers hash alike.
    return Objects.hashCode(super.hashCode(),
        direction,
        name,
        resourceRef,
        x,
        y);
  }

  @Override
  public String toString()
  {
    // With omitNullValues, absent optional fields are left out of the text.
    return MoreObjects.toStringHelper(NewMarker.class)
        .add("direction", direction)
        .add("name", name)
        .add("resourceRef", resourceRef)
        .add("x", x)
        .add("y", y)
        .add("super", super.toString())
        .omitNullValues()
        .toString();
  }
}
