/*
 * Models a storage resource with a required id and type, an optional name and an optional failover
 * flag, on top of the SerenityResource metadata. Jackson creates instances through the annotated
 * constructor, and code creates them through Builder or through builder(copy). The nested Patch
 * describes a partial update that can touch only the name: it records which keys a request named,
 * so a name that is explicitly null can be told apart from one that was left out. Its validate()
 * checks the name length, and serializeHelper() emits the name. In FieldEnum, NAME is the only
 * field marked RW, which matches the single property that Patch can carry.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.joda.time.DateTime;

@SuppressWarnings("all")
public class DataStorage extends SerenityResource {
  
  /**
   * These are the JSON key strings, reused as the keys Patch records and as the field name
   * reported by validation.
   */
  public static final class Field {
    public static final String FAILOVER = "failover";
    
    public static final String ID = "id";
    
    public static final String NAME = "name";
    
    public static final String TYPE = "type";
  }
  
  /**
   * Only NAME is RW. The other three fields are marked R and have no setter in Patch.
   */
  public static enum FieldEnum implements SerenityField<DataStorage> {
    FAILOVER("failover", Boolean.class,  DataStorage::isFailover, SerenityField.ReadWriteEnum.R),
    
    ID("id", String.class,  DataStorage::getId, SerenityField.ReadWriteEnum.R),
    
    NAME("name", String.class,  DataStorage::getName, SerenityField.ReadWriteEnum.RW),
    
    TYPE("type", DataStorageTypeEnum.class,  DataStorage::getType, SerenityField.ReadWriteEnum.R);
    
    private String name;
    
    private Class<?> type;
    
    private Function<DataStorage, Object> accessor;
    
    private SerenityField.ReadWriteEnum rw;
    
    FieldEnum(final String name, final Class<?> type, final Function<DataStorage, Object> accessor, final ReadWriteEnum rw) {
      this.name = name;
      this.type = type;
      this.accessor = accessor;
      this.rw = rw;
    }
    
    public String getName() {
      return this.name;
    }
    
    public Class<?> getType() {
      return this.type;
    }
    
    public Function<DataStorage, Object> getAccessor() {
      return this.accessor;
    }
    
    public SerenityField.ReadWriteEnum getReadWrite() {
      return this.rw;
    }
  }
  
  /**
   * The key set held by SerenityPatch is what distinguishes "set to null" from "not mentioned", so
   * every setter records its key as well as its value.
   */
  public static class Patch extends SerenityPatch {
    private String name;
    
    /**
     * Jackson starts from an empty key set and then calls setName for "name" and setUnknown for
     * any other key, and each of those calls records its key.
     */
    @JsonCreator
    protected Patch() {
      super(new HashSet<String>());
    }
    
    /**
     * This constructor takes the keys as given and does not add "name" itself. A name passed with
     * a key set that lacks "name" therefore reports as not set.
     */
    public Patch(final Set<String> patchKeys, final String name) {
      super(patchKeys);
      this.name = name;
    }
    
    /**
     * The key is recorded before the value is stored, so JSON containing "name": null still gives
     * isNameSet() true with a null value.
     */
    @JsonProperty("name")
    public Patch setName(final String name) {
      addKey("name");
      this.name = name;
      return this;
    }
    
    public boolean isNameSet() {
      return isSet("name");
    }
    
    /**
     * The result carries both the value and whether it was set, so a caller can keep a missing
     * name apart from a null one.
     */
    public OptionallySet<String> getName() {
      return OptionallySet.of(name, isSet("name"));
    }
    
    public static class Builder {
      private Set<String> patchKeys = new HashSet<>();
      
      private String name;
      
      public Builder() {
      }
      
      /**
       * The keys are copied before the value, so the original's "name" flag survives. A name that
       * was never set arrives as null, together with no key.
       */
      public Builder(final Patch original) {
        addPatchKeys(original.getPatchKeys());
        name = original.getName().orElse(null);
      }
      
      public Builder addPatchKeys(final String patchKeys) {
        this.patchKeys.add(patchKeys);
        return this;
      }
      
      public Builder addPatchKeys(final Collection<String> patchKeys) {
        this.patchKeys.addAll(patchKeys);
        return this;
      }
      
      public Builder removePatchKeys(final String patchKeys) {
        this.patchKeys.remove(patchKeys);
        return this;
      }
      
      public Builder clearPatchKeys() {
        this.patchKeys.clear();
        return this;
      }
      
      /**
       * Unlike setting the field directly, this also records the key, so name(null) produces a
       * patch that sets the name to null.
       */
      public Builder name(final String name) {
        addPatchKeys("name");
        this.name = name;
        return this;
      }
      
      public Patch build() {
        return new Patch(patchKeys, name);
      }
    }
    
    /**
     * The base class comparison is combined with name, and hashCode mixes in the same two parts.
     */
    @Override
    public boolean equals(final Object other) {
      if (this == other) {
        return true;
      }
      if (!(other instanceof Patch)) {
        return false;
      }
      final Patch that = (Patch)other;
      return super.equals(that) &&
        Objects.equal(name, that.name);
    }
    
    @Override
    public int hashCode() {
      return Objects.hashCode(
        super.hashCode(),
        name);
    }
    
    @Override
    public String toString() {
      return MoreObjects.toStringHelper(Patch.class)
        .add("name", name)
        .add("super", super.toString())
        .omitNullValues()
        .toString();
    }
    
    public static Builder builder() {
      return new Builder();
    }
    
    public static Builder builder(final Patch copy) {
        return new Builder(copy);
    }
    
    /**
     * Refuses, with INVALID_VALUE on the field, a name longer than 64 characters.
     */
    public void validate() {
        // The lower bound of 0 accepts an empty name. This check does not look at whether the name
        // was marked as set.
        SerenityPreconditions.checkLength(name, 0, 64, Field.NAME, SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, Field.NAME));
    }

    /**
     * The name, which may be null, is handed to the consumer under its JSON key.
     */
    @Override
    protected void serializeHelper(final BiConsumer<String, Object> out) {
      out.accept(Field.NAME, name);
    }
    
    /**
     * Jackson calls this for any property that it cannot bind, instead of failing. The key is
     * recorded as set, but its value is discarded.
     */
    @JsonAnySetter
    protected void setUnknown(final String key, final Object value) {
      addKey(key);
    }
  }
  
  /**
   * failover and name may be null and are exposed as Optionals, while id and type are checked as
   * non-null in the constructor.
   */
  private final Boolean failover;
  
  private final String id;
  
  private final String name;
  
  private final DataStorageTypeEnum type;
  
  /**
   * id and type are required, and a null for either throws a NullPointerException naming the
   * field. failover and name are stored as they come.
   */
  @JsonCreator
  public DataStorage(@JsonProperty("_type") final ResourceTypeEnum resourceType,
      @JsonProperty("_last_modified") final DateTime lastModified,
      @JsonProperty("_system_id") final String systemId,
      @JsonDeserialize(using = LinksDeserializer.class)
      @JsonProperty("_links") final ImmutableMap<SerenityRelationEnum, URI> links,
      @JsonProperty("_embedded") final Map<SerenityRelationEnum, SerenityResource> embedded,
      @JsonProperty("_limits") final ImmutableMap<String, SerenityResource> limits,
      @JsonProperty("_trash") final Boolean trash,
      @JsonProperty("failover") final Boolean failover,
      @JsonProperty("id") final String id,
      @JsonProperty("name") final String name,
      @JsonProperty("type") final DataStorageTypeEnum type) {
      super(resourceType, lastModified, systemId, links, embedded, limits, trash);
    this.failover = failover;
    Preconditions.checkNotNull(id, "id (String) is a required field");
    this.id = id;
    this.name = name;
    Preconditions.checkNotNull(type, "type (DataStorageTypeEnum) is a required field");
    this.type = type;
  }
  
  /**
   * With NON_EMPTY, the failover key is left out of the JSON when the flag is null.
   */
  @JsonProperty("failover")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<Boolean> isFailover() {
    return Optional.ofNullable(this.failover);
  }
  
  @JsonProperty("id")
  public String getId() {
    return this.id;
  }
  
  /**
   * The name is omitted from the output when it is null, in the same way as failover.
   */
  @JsonProperty("name")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<String> getName() {
    return Optional.ofNullable(this.name);
  }
  
  @JsonProperty("type")
  public DataStorageTypeEnum getType() {
    return this.type;
  }
  
  /**
   * resourceType defaults to DATA_STORAGE, but id and type start as null, so calling build()
   * without setting both fails in the constructor.
   */
  public static class Builder {
    private ResourceTypeEnum resourceType = ResourceTypeEnum.DATA_STORAGE;
    
    private DateTime lastModified;
    
    private String systemId;
    
    private Map<SerenityRelationEnum, URI> links = new HashMap<>();
    
    private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
    
    private Map<String, SerenityResource> limits = new HashMap<>();
    
    private Boolean trash;
    
    private Boolean failover;
    
    private String id;
    
    private String name;
    
    private DataStorageTypeEnum type;
    
    public Builder() {
    }
    
    /**
     * Each Optional getter is unwrapped back to null. id and type are copied directly because they
     * are never null on a built instance.
     */
    public Builder(final DataStorage original) {
      resourceType = original.getResourceType();
      lastModified = original.getLastModified().orElse(null);
      systemId = original.getSystemId().orElse(null);
      addLinks(original.getLinks());
      addEmbedded(original.getEmbedded());
      addLimits(original.getLimits());
      trash = original.isTrash().orElse(null);
      failover = original.isFailover().orElse(null);
      id = original.getId();
      name = original.getName().orElse(null);
      type = original.getType();
    }
    
    /**
     * This is protected, so outside callers keep the DATA_STORAGE default.
     */
    protected Builder resourceType(final ResourceTypeEnum resourceType) {
      this.resourceType = resourceType;
      return this;
    }
    
    public Builder lastModified(final DateTime lastModified) {
      this.lastModified = lastModified;
      return this;
    }
    
    public Builder systemId(final String systemId) {
      this.systemId = systemId;
      return this;
    }
    
    public Builder addLinks(final SerenityRelationEnum k, final URI v) {
      this.links.put(k, v);
      return this;
    }
    
    public Builder addLinks(final Map<SerenityRelationEnum, URI> links) {
      this.links.putAll(links);
      return this;
    }
    
    public Builder removeLinks(final SerenityRelationEnum links) {
      this.links.remove(links);
      return this;
    }
    
    public Builder clearLinks() {
      this.links.clear();
      return this;
    }
    
    public Builder addEmbedded(final SerenityRelationEnum k, final SerenityResource v) {
      this.embedded.put(k, v);
      return this;
    }
    
    public Builder addEmbedded(final Map<SerenityRelationEnum, SerenityResource> embedded) {
      this.embedded.putAll(embedded);
      return this;
    }
    
    public Builder removeEmbedded(final SerenityRelationEnum embedded) {
      this.embedded.remove(embedded);
      return this;
    }
    
    public Builder clearEmbedded() {
      this.embedded.clear();
      return this;
    }
    
    public Builder addLimits(final String k, final SerenityResource v) {
      this.limits.put(k, v);
      return this;
    }
    
    public Builder addLimits(final Map<String, SerenityResource> limits) {
      this.limits.putAll(limits);
      return this;
    }
    
    public Builder removeLimits(final String limits) {
      this.limits.remove(limits);
      return this;
    }
    
    public Builder clearLimits() {
      this.limits.clear();
      return this;
    }
    
    public Builder trash(final Boolean trash) {
      this.trash = trash;
      return this;
    }
    
    public Builder failover(final Boolean failover) {
      this.failover = failover;
      return this;
    }
    
    public Builder id(final String id) {
      this.id = id;
      return this;
    }
    
    public Builder name(final String name) {
      this.name = name;
      return this;
    }
    
    public Builder type(final DataStorageTypeEnum type) {
      this.type = type;
      return this;
    }
    
    /**
     * This clears the existing links only after the null check passes. For links that share a rel,
     * the last one wins.
     */
    public Builder links(final Collection<SerenityLink> links) {
      Preconditions.checkNotNull(links);
      this.links.clear();;
      links.forEach(link -> {
        this.links.put(link.getRel(), link.getHref());
      });
      return this;
    }
    
    /**
     * Links and limits are copied into immutable maps, while the embedded map is passed over
     * without copying.
     */
    public DataStorage build() {
      return new DataStorage(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash, failover, id, name, type);
    }
  }
  
  /**
   * Because of the instanceof test, subclasses can compare equal. All four fields are added to the
   * base class comparison, and hashCode uses the same four fields.
   */
  @Override
  public boolean equals(final Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof DataStorage)) {
      return false;
    }
    final DataStorage that = (DataStorage)other;
    return super.equals(that) &&
      Objects.equal(failover, that.failover) &&
      Objects.equal(id, that.id) &&
      Objects.equal(name, that.name) &&
      Objects.equal(type, that.type);
  }
  
  @Override
  public int hashCode() {
    return Objects.hashCode(
      super.hashCode(),
      failover,
      id,
      name,
      type);
  }
  
  /**
   * Null fields such as an absent name or failover are left out of the text.
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(DataStorage.class)
      .add("failover", failover)
      .add("id", id)
      .add("name", name)
      .add("type", type)
      .add("super", super.toString())
      .omitNullValues()
      .toString();
  }
  
  public static Builder builder() {
    return new Builder();
  }
  
  public static Builder builder(final DataStorage copy) {
      return new Builder(copy);
  }
}
