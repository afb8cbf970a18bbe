/*
 * A resource that carries the common SerenityResource fields plus one required Integer, wakeup.
 * The constructor is used both by Jackson and by Builder.build(), and it rejects a null wakeup, so
 * neither path can yield an instance without one. The nested Field class holds the JSON name that
 * is shared by the constructor parameter and the getter annotation. FieldEnum exposes wakeup as a
 * read-only SerenityField, with its name, type and accessor, for code that handles fields
 * generically. The Builder mirrors EventAck's, with an extra wakeup setter and copy step.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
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
import java.util.function.Function;

import org.joda.time.DateTime;

public class EventSilence extends SerenityResource {

  /**
   * Never null on a constructed instance, because the constructor checks it after the superclass
   * has been initialized.
   */
  private final Integer wakeup;

  @JsonCreator
  public EventSilence(
      @JsonProperty("_type") ResourceTypeEnum resourceType,
      @JsonProperty("_last_modified") DateTime lastModified,
      @JsonProperty("_system_id") String systemId,
      @JsonProperty("_tenant_id") String tenantId,
      @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
      @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
      @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
      @JsonProperty("_trash") Boolean trash,
      @JsonProperty(Field.WAKEUP) Integer wakeup) {
    super(
        resourceType,
        lastModified,
        systemId,
        tenantId,
        links,
        embedded,
        limits,
        trash);
    // When the wakeup property is absent from JSON, Jackson by default passes null for it, so a
    // missing field also fails here with this message.
    Preconditions.checkNotNull(wakeup, "wakeup (Integer) is a required field");
    this.wakeup = wakeup;
  }

  /**
   * This field is required.
   * @return The value of the {@code wakeup} attribute
   */
  @JsonProperty(EventSilence.Field.WAKEUP)
  public Integer getWakeup() {
    return wakeup;
  }

  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof EventSilence
        && equalTo((EventSilence) another);
  }

  private boolean equalTo(EventSilence another) {
    // Superclass fields are compared first; wakeup is then compared with Guava's null-tolerant
    // Objects.equal.
    return super.equals(another)
        && Objects.equal(wakeup, another.wakeup);
  }

  @Override
  public int hashCode() {
    // Array-style hashing: with a superclass hash of 5 and wakeup 10, the result is (31 + 5) * 31
    // + 10 = 1126.
    return Objects.hashCode(super.hashCode(), wakeup);
  }

  @Override
  public String toString() {
    // wakeup is added before the superclass text, so it appears first in the output.
    return MoreObjects.toStringHelper(EventSilence.class)
        .add("wakeup", wakeup)
        .add("super", super.toString())
        .omitNullValues()
        .toString();
  }

  public static final class Field {
    public static final String WAKEUP = "wakeup";
  }

  /**
   * Enumeration of the fields available in EventSilence.
   */
  public enum FieldEnum implements SerenityField<EventSilence> {
    /**
     * R marks the field read-only; the accessor is the getter itself, so it returns the same
     * Integer.
     */
    WAKEUP("wakeup", Integer.class, EventSilence::getWakeup, SerenityField.ReadWriteEnum.R);

    private String name;
    private Class<?> type;
    private Function<EventSilence, Object> accessor;
    private SerenityField.ReadWriteEnum rw;

    private FieldEnum(String name, Class<?> type, Function<EventSilence, Object> accessor, SerenityField.ReadWriteEnum rw) {
      this.name = name;
      this.type = type;
      this.accessor = accessor;
      this.rw = rw;
    }

    /**
     * @return the resource's field name as a string
     */
    @Override
    public String getName() {
      return name;
    }

    /**
     * @return the field's datatype class
     */
    @Override
    public Class<?> getType() {
      return type;
    }

    /**
     * @return the accessor for reading the field from an EventSilence
     */
    @Override
    public Function<EventSilence, Object> getAccessor() {
      return accessor;
    }

    /**
     * @return whether the field is read-only or also writable
     */
    @Override
    public SerenityField.ReadWriteEnum getReadWrite() {
      return rw;
    }
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Creates a builder pre-filled with the values of the given instance.
   */
  public static Builder builder(EventSilence copy) {
    return new Builder(copy);
  }

  /**
   * Builds instances of {@link EventSilence}.
   */
  public static class Builder {
    private ResourceTypeEnum resourceType = ResourceTypeEnum.EVENT_SILENCE;
    private DateTime lastModified;
    private String systemId;
    private String tenantId;
    private Map<SerenityRelationEnum, URI> links = new HashMap<>();
    private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
    private Map<String, SerenityResource> limits = new HashMap<>();
    private Boolean trash;
    /**
     * Starts null, so build() throws unless wakeup() is called or the value is copied from an
     * existing instance.
     */
    private Integer wakeup;

    public Builder() {
    }

    public Builder(EventSilence original) {
      resourceType = original.getResourceType();
      lastModified = original.getLastModified().orElse(null);
      systemId = original.getSystemId().orElse(null);
      tenantId = original.getTenantId().orElse(null);
      addLinks(original.getLinks());
      addEmbedded(original.getEmbedded());
      addLimits(original.getLimits());
      trash = original.isTrash().orElse(null);
      // A constructed original always holds a non-null wakeup, so a builder made from a copy
      // builds without further setup.
      wakeup = original.getWakeup();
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

    public Builder addLinks(SerenityRelationEnum key, URI value) {
      links.put(key, value);
      return this;
    }

    public Builder addLinks(Map<SerenityRelationEnum, URI> links) {
      this.links.putAll(links);
      return this;
    }

    public Builder removeLinks(SerenityRelationEnum links) {
      this.links.remove(links);
      return this;
    }

    public Builder clearLinks() {
      links.clear();
      return this;
    }

    public Builder addEmbedded(SerenityRelationEnum key, SerenityResource value) {
      embedded.put(key, value);
      return this;
    }

    public Builder addEmbedded(Map<SerenityRelationEnum, SerenityResource> embedded) {
      this.embedded.putAll(embedded);
      return this;
    }

    public Builder removeEmbedded(SerenityRelationEnum embedded) {
      this.embedded.remove(embedded);
      return this;
    }

    public Builder clearEmbedded() {
      embedded.clear();
      return this;
    }

    public Builder addLimits(String key, SerenityResource value) {
      limits.put(key, value);
      return this;
    }

    public Builder addLimits(Map<String, SerenityResource> limits) {
      this.limits.putAll(limits);
      return this;
    }

    public Builder removeLimits(String limits) {
      this.limits.remove(limits);
      return this;
    }

    public Builder clearLimits() {
      limits.clear();
      return this;
    }

    public Builder trash(Boolean trash) {
      this.trash = trash;
      return this;
    }

    /**
     * Null is accepted here and is rejected only when build() reaches the constructor.
     */
    public Builder wakeup(Integer wakeup) {
      this.wakeup = wakeup;
      return this;
    }

    /**
     * Replaces all links with the relation/href pairs of the given links.
     */
    public Builder links(Collection<SerenityLink> links) {
      Preconditions.checkNotNull(links);
      this.links.clear();
      links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
      return this;
    }

    /**
     * Builds a new {@link EventSilence EventSilence}.
     * @return A new EventSilence instance
     * @throws NullPointerException if wakeup was not set
     */
    public EventSilence build() {
      // Links and limits become immutable snapshots, so later builder changes do not reach the
      // instance built; the constructor then validates wakeup.
      return new EventSilence(
          resourceType,
          lastModified,
          systemId,
          tenantId,
          ImmutableMap.copyOf(links),
          embedded,
          ImmutableMap.copyOf(limits),
          trash,
          wakeup);
    }
  }
}
