/*
 * Models a paged collection of DataSession entries as a resource: the shared base fields go to the
 * superclass, and this class adds an optional collection header and a required, immutable list of
 * sessions. Jackson builds instances through the annotated constructor, and code builds them
 * through the Builder, whose mutable maps and list are turned into immutable copies by build().
 * FieldEnum exposes both fields by JSON name, type and accessor so generic code can read them
 * without knowing this class. A Builder can also start from an existing instance, which copies
 * every value, header included, into the builder.
 */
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
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;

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
 * A parent object type containing a collection of DataSession entries and additional pagination properties.
 *
 */
public class DataSessions extends SerenityResource
{
  /**
   * May be null; callers only see it through getCollectionHeader(), which wraps it in an Optional.
   */
  private final CollectionHeader collectionHeader;

  /**
   * Never null after construction, because the constructor rejects a null list.
   */
  private final ImmutableList<DataSession> dataSessions;

  /**
   * JSON property names, used by the constructor, the getters and FieldEnum so all three agree on
   * the same keys.
   */
  public static final class Field
  {
    public static final String COLLECTION_HEADER = "collection_header";

    public static final String DATA_SESSIONS = "data_sessions";
  }

  /**
   * Both constants are marked read-only (R), and each accessor is a method reference to the
   * matching getter of this class.
   */
  public enum FieldEnum implements SerenityField<DataSessions>
  {
    COLLECTION_HEADER(Field.COLLECTION_HEADER, CollectionHeader.class, DataSessions::getCollectionHeader,
        ReadWriteEnum.R), DATA_SESSIONS(Field.DATA_SESSIONS, ImmutableList.class, DataSessions::getDataSessions,
            ReadWriteEnum.R);

    private String name;
    private Class<?> type;
    private Function<DataSessions, Object> accessor;
    private ReadWriteEnum rw;

    FieldEnum(String name, Class<?> type, Function<DataSessions, Object> accessor, ReadWriteEnum rw)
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
    public Function<DataSessions, Object> getAccessor()
    {
      return accessor;
    }

    @Override
    public ReadWriteEnum getReadWrite()
    {
      return rw;
    }
  }

  /**
   * Properties with a leading underscore are handed unchanged to the superclass, while the two
   * names from Field fill this class; a missing collection_header is accepted, but a missing
   * data_sessions makes construction fail.
   */
  @JsonCreator
  public DataSessions(@JsonProperty("_type") ResourceTypeEnum resourceType,
      @JsonProperty("_last_modified") DateTime lastModified,
      @JsonProperty("_system_id") String systemId,
      @JsonDeserialize(
          using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
      @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
      @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
      @JsonProperty("_trash") Boolean trash,
      @JsonProperty(Field.COLLECTION_HEADER) CollectionHeader collectionHeader,
      @JsonProperty(Field.DATA_SESSIONS) ImmutableList<DataSession> dataSessions)
  {
    super(resourceType, lastModified, systemId, links, embedded, limits, trash);

    this.collectionHeader = collectionHeader;
    // checkNotNull throws a NullPointerException carrying this message when the list is null.
    this.dataSessions = Preconditions.checkNotNull(dataSessions,
        "dataSessions (ImmutableList<DataSession>) is a required field");
  }

  /**
   * NON_EMPTY tells Jackson to leave the property out when the returned value counts as empty.
   */
  @JsonProperty(Field.COLLECTION_HEADER)
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<CollectionHeader> getCollectionHeader()
  {
    return Optional.ofNullable(collectionHeader);
  }

  @JsonProperty(Field.DATA_SESSIONS)
  public ImmutableList<DataSession> getDataSessions()
  {
    return dataSessions;
  }

  public static class Builder
  {
    /**
     * Starts as DATA_SESSIONS and can only be changed through the protected resourceType method.
     */
    private ResourceTypeEnum resourceType = ResourceTypeEnum.DATA_SESSIONS;

    private DateTime lastModified;

    private String systemId;

    /**
     * The maps and list below start empty and mutable, so calling build() with no setup gives
     * empty links, embedded, limits and sessions.
     */
    private Map<SerenityRelationEnum, URI> links = new HashMap<>();

    private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();

    private Map<String, SerenityResource> limits = new HashMap<>();

    private Boolean trash;

    private CollectionHeader collectionHeader;

    private List<DataSession> dataSessions = new ArrayList<>();

    public Builder()
    {
      // empty constructor
    }

    /**
     * Optional values are unwrapped to null, and the collections are added into this builder's own
     * containers. Because the header is copied too, build() will not derive a new one: copying an
     * instance with a header of total 3 and then adding two sessions still gives total 3 unless
     * collectionHeader(null) is called.
     */
    public Builder(DataSessions original)
    {
      this.resourceType = original.getResourceType();
      this.lastModified = original.getLastModified().orElse(null);
      this.systemId = original.getSystemId().orElse(null);
      this.addLinks(original.getLinks());
      this.addEmbedded(original.getEmbedded());
      this.addLimits(original.getLimits());
      this.trash = original.isTrash().orElse(null);

      this.collectionHeader = original.getCollectionHeader().orElse(null);
      this.addDataSessions(original.getDataSessions());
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

    /**
     * A key that is already present has its URI replaced, so each relation keeps at most one link.
     */
    public Builder addLinks(SerenityRelationEnum k, URI v)
    {
      this.links.put(k, v);
      return this;
    }

    /**
     * Entries in the given map overwrite existing entries with the same key, and other keys are
     * kept.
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
      this.links.clear();
      return this;
    }

    public Builder addEmbedded(SerenityRelationEnum k, SerenityResource v)
    {
      this.embedded.put(k, v);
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
      this.embedded.clear();
      return this;
    }

    public Builder addLimits(String k, SerenityResource v)
    {
      this.limits.put(k, v);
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
      this.limits.clear();
      return this;
    }

    public Builder trash(Boolean trash)
    {
      this.trash = trash;
      return this;
    }

    public Builder collectionHeader(CollectionHeader collectionHeader)
    {
      this.collectionHeader = collectionHeader;
      return this;
    }

    /**
     * Duplicates are allowed because the sessions are kept in a list, and the order of adding is
     * the order of the built list.
     */
    public Builder addDataSessions(DataSession dataSessions)
    {
      this.dataSessions.add(dataSessions);
      return this;
    }

    public Builder addDataSessions(Collection<DataSession> dataSessions)
    {
      this.dataSessions.addAll(dataSessions);
      return this;
    }

    /**
     * List.remove(Object) drops only the first equal element, so a session added twice stays in
     * the list once.
     */
    public Builder removeDataSessions(DataSession dataSessions)
    {
      this.dataSessions.remove(dataSessions);
      return this;
    }

    public Builder clearDataSessions()
    {
      this.dataSessions.clear();
      return this;
    }

    /**
     * Replaces every existing link rather than merging with them. Links are applied in iteration
     * order, so when two links share a rel the later href wins.
     */
    public Builder links(Collection<SerenityLink> links)
    {
      Preconditions.checkNotNull(links);
      this.links.clear();
      links.forEach(link -> {
        URI uri = Builder.this.links.put(link.getRel(), link.getHref());
      });
      return this;
    }

    /**
     * Links, limits and sessions are copied into Guava immutable collections, which throw a
     * NullPointerException on null keys, values or elements. A null DataSession added earlier
     * therefore fails here and not when it was added.
     */
    public DataSessions build()
    {
      CollectionHeader collectionHeader = this.collectionHeader;
      if (collectionHeader == null)
      {
        // With no header set, one is derived from the list as it stands now, starting at index 0,
        // so three added sessions give total items 3.
        collectionHeader = CollectionHeader.builder().totalItems(dataSessions.size()).startIndex(0).build();
      }

      // Passing a null sessions list is impossible here, so the constructor's null check always
      // passes on this path.
      return new DataSessions(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded,
          ImmutableMap.copyOf(limits), trash, collectionHeader, ImmutableList.copyOf(dataSessions));
    }
  }

  /**
   * Uses instanceof, so an instance of a subclass can compare equal; the superclass compares the
   * shared resource fields.
   */
  @Override
  public boolean equals(Object other)
  {
    if (this == other)
    {
      return true;
    }

    if (!(other instanceof DataSessions))
    {
      return false;
    }

    DataSessions that = (DataSessions) other;
    // Compares the raw header field, not the Optional, so two instances that both have no header
    // are equal.
    return super.equals(that) && Objects.equal(collectionHeader, that.collectionHeader)
        && Objects.equal(dataSessions, that.dataSessions);

  }

  /**
   * Hashes the same fields that equals compares, which keeps equal instances at equal hash codes.
   */
  @Override
  public int hashCode()
  {
    return Objects.hashCode(super.hashCode(), collectionHeader, dataSessions);
  }

  @Override
  public String toString()
  {
    // omitNullValues drops the header from the text when it is null.
    return MoreObjects.toStringHelper(DataSessions.class).add("collectionHeader", collectionHeader)
        .add("dataSessions", dataSessions).add("super", super.toString()).omitNullValues().toString();
  }

  public static Builder builder()
  {
    return new Builder();
  }

  /**
   * Equivalent to new Builder(copy) and inherits that constructor's header behaviour.
   */
  public static Builder builder(DataSessions copy)
  {
    return new Builder(copy);
  }
}
