/*
 * Maps a relay output to a row of relay_output, keyed by a sequence-generated number and also
 * carrying a string id, an owning device and a set of tags. A Field enum describes each property
 * to the generic data layer, and each setter passes old and new values to modified before it
 * assigns. Builder supplies defaults and feeds the required-field constructor. shadow() makes a
 * copy without the key or associations, and merge() copies scalar fields from another relay.
 * identity() selects the row by the generated key.
 */
package com.meldavik.vms.vxs.db.types;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static javax.persistence.FetchType.EAGER;
import static javax.persistence.FetchType.LAZY;
import static javax.persistence.GenerationType.SEQUENCE;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.serenity.types.RelayStateEnum;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;
import org.joda.time.DateTime;

@Entity
@Table(name = "relay_output")
@BatchSize(size = 555)
public class RelayOutputInfo extends EntityWithDdid implements Taggable
{
  /**
   * Surrogate key drawn from the sequence one value per insert (allocationSize 1). It is null
   * until the row is inserted, which is why its getter returns an Optional and the constructor
   * does not require it.
   */
  @Id
  @SequenceGenerator(name = "relay_output_relay_output_id_seq",
    sequenceName = "relay_output_relay_output_id_seq",
    allocationSize = 1)
  @GeneratedValue(strategy = SEQUENCE,
    generator = "relay_output_relay_output_id_seq")
  @Column(name = "relay_output_id")
  private Long relayOutputId;

  /**
   * String id, kept separate from the numeric key; the constructor requires it, and it is what
   * ResourceRefHelper uses as the resource reference id.
   */
  private String id;

  private String ddid;

  @Column(name = "positional_index")
  private Integer positionalIndex;

  /**
   * Owning device, loaded eagerly together with the relay through device_id. The constructor
   * requires it, but equals and hashCode ignore it.
   */
  @BatchSize(size = 555)
  @ManyToOne(fetch = EAGER)
  @JoinColumn(name = "device_id")
  private DeviceInfo parent;

  private String description;

  private String name;

  private Boolean enabled;

  @Convert(converter = Converters.RelayStateEnumConverter.class)
  private RelayStateEnum state;

  /**
   * Inverse side of a many-to-many association owned by TagInfo's relays property, so under JPA
   * the join rows are written from that side; the set is loaded lazily.
   */
  @BatchSize(size = 555)
  @ManyToMany(fetch = LAZY, mappedBy = "relays")
  private Set<TagInfo> tags;

  @Convert(converter = DateTimeConverter.class)
  @Column(name = "last_modified")
  private DateTime lastModified;

  /**
   * Describes each persistent property for the generic data layer: its name, its Java type,
   * whether it may be null (optional), whether it is an association (isJoin), and how to read and
   * write it.
   */
  public enum Field implements DbField<RelayOutputInfo>
  {
    /**
     * This accessor returns an Optional rather than the raw Long, and so do the accessors for
     * DDID, POSITIONAL_INDEX, DESCRIPTION and NAME; callers must unwrap the result.
     */
    RELAY_OUTPUT_ID("relayOutputId", Long.class, true, false, RelayOutputInfo::getRelayOutputId, RelayOutputInfo::setRelayOutputId),

    ID("id", String.class, false, false, RelayOutputInfo::getId, RelayOutputInfo::setId),

    DDID("ddid", String.class, true, false, RelayOutputInfo::getDdid, RelayOutputInfo::setDdid),

    POSITIONAL_INDEX("positionalIndex", Integer.class, true, false, RelayOutputInfo::getPositionalIndex, RelayOutputInfo::setPositionalIndex),

    PARENT("parent", DeviceInfo.class, false, true, RelayOutputInfo::getParent, RelayOutputInfo::setParent),

    DESCRIPTION("description", String.class, true, false, RelayOutputInfo::getDescription, RelayOutputInfo::setDescription),

    NAME("name", String.class, true, false, RelayOutputInfo::getName, RelayOutputInfo::setName),

    ENABLED("enabled", Boolean.class, false, false, RelayOutputInfo::isEnabled, RelayOutputInfo::setEnabled),

    STATE("state", RelayStateEnum.class, false, false, RelayOutputInfo::getState, RelayOutputInfo::setState),

    /**
     * TAGS has no setter, so getSetter returns null for it; the tag set changes only through
     * addTags, removeTags, clearTags and setTags.
     */
    TAGS("tags", Set.class, false, true, RelayOutputInfo::getTags, null),

    LAST_MODIFIED("lastModified", DateTime.class, false, false, RelayOutputInfo::getLastModified, RelayOutputInfo::setLastModified),

    ;

    private final String name;
    private final Class<?> type;
    private final Function<RelayOutputInfo, Object> accessor;
    private final BiConsumer<RelayOutputInfo, Object> setter;
    private final boolean optional;
    private final boolean isJoin;

    /**
     * The setter is cast unchecked to take Object, so a caller of getSetter must pass a value of
     * the field's declared type, or a ClassCastException arises when the setter runs.
     */
    @SuppressWarnings("unchecked")
    <V> Field(String name, Class<?> type, boolean optional, boolean isJoin, Function<RelayOutputInfo, Object> accessor, BiConsumer<RelayOutputInfo, V> setter)
    {
      this.name = name;
      this.type = type;
      this.optional = optional;
      this.isJoin = isJoin;
      this.accessor = accessor;
      this.setter = (BiConsumer<RelayOutputInfo, Object>) setter;
    }

    @Override
    public String getName()
    {
      return name;
    }

    @Override
    public Class<?> getType()
    {
      return type;
    }

    @Override
    public boolean isOptional()
    {
      return optional;
    }

    @Override
    public boolean isJoin()
    {
      return isJoin;
    }

    @Override
    public Class<RelayOutputInfo> getEntityClass()
    {
      return RelayOutputInfo.class;
    }

    public Function<RelayOutputInfo, Object> getAccessor()
    {
      return accessor;
    }

    @Override
    public BiConsumer<RelayOutputInfo, Object> getSetter()
    {
      return setter;
    }

  }

  /**
   * No-argument constructor for JPA and for shadow(); no null checks apply, so every field starts
   * as null.
   */
  protected RelayOutputInfo()
  {
  }

  /**
   * Required arguments are id, parent, enabled, state, tags and lastModified, and each null one
   * throws NullPointerException. They are checked in parameter order, so the first missing one is
   * the one reported. The tags set is stored as given, not copied.
   */
  public RelayOutputInfo(
    Long relayOutputId
  , String id
  , String ddid
  , Integer positionalIndex
  , DeviceInfo parent
  , String description
  , String name
  , Boolean enabled
  , RelayStateEnum state
  , Set<TagInfo> tags
  , DateTime lastModified
  )
  {
    this.relayOutputId = relayOutputId;
    checkNotNull(id, "id (String) is a required field");
    this.id = id;
    this.ddid = ddid;
    this.positionalIndex = positionalIndex;
    checkNotNull(parent, "parent (DeviceInfo) is a required field");
    this.parent = parent;
    this.description = description;
    this.name = name;
    checkNotNull(enabled, "enabled (Boolean) is a required field");
    this.enabled = enabled;
    checkNotNull(state, "state (RelayStateEnum) is a required field");
    this.state = state;
    checkNotNull(tags, "tags (Set<TagInfo>) is a required field");
    this.tags = tags;
    checkNotNull(lastModified, "lastModified (DateTime) is a required field");
    this.lastModified = lastModified;
  }

  public Optional<Long> getRelayOutputId()
  {
    return Optional.ofNullable(relayOutputId);
  }

  @Override
  public String getId()
  {
    return id;
  }

  @Override
  public Optional<String> getDdid()
  {
    return Optional.ofNullable(ddid);
  }

  @Override
  public Optional<Integer> getPositionalIndex()
  {
    return Optional.ofNullable(positionalIndex);
  }

  public DeviceInfo getParent()
  {
    return parent;
  }

  public Optional<String> getDescription()
  {
    return Optional.ofNullable(description);
  }

  public Optional<String> getName()
  {
    return Optional.ofNullable(name);
  }

  public Boolean isEnabled()
  {
    return enabled;
  }

  public RelayStateEnum getState()
  {
    return state;
  }

  @Override
  public Set<TagInfo> getTags()
  {
    // Returns a read-only view over the live set, so later changes made through addTags and the
    // other tag methods show through it. On a shadow, where tags is null, this throws
    // NullPointerException.
    return Collections.unmodifiableSet(tags);
  }

  public DateTime getLastModified()
  {
    return lastModified;
  }

  public RelayOutputInfo setRelayOutputId(Long relayOutputId)
  {
    // modified receives the old value first, and only then is the field overwritten.
    modified(this.relayOutputId, relayOutputId, Field.RELAY_OUTPUT_ID);
    this.relayOutputId = relayOutputId;
    return this;
  }

  @Override
  public RelayOutputInfo setId(String id)
  {
    modified(this.id, id, Field.ID);
    this.id = id;
    return this;
  }

  @Override
  public RelayOutputInfo setDdid(String ddid)
  {
    modified(this.ddid, ddid, Field.DDID);
    this.ddid = ddid;
    return this;
  }

  @Override
  public RelayOutputInfo setPositionalIndex(Integer positionalIndex)
  {
    modified(this.positionalIndex, positionalIndex, Field.POSITIONAL_INDEX);
    this.positionalIndex = positionalIndex;
    return this;
  }

  public RelayOutputInfo setParent(DeviceInfo parent)
  {
    modified(this.parent, parent, Field.PARENT);
    this.parent = parent;
    return this;
  }

  public RelayOutputInfo setDescription(String description)
  {
    modified(this.description, description, Field.DESCRIPTION);
    this.description = description;
    return this;
  }

  public RelayOutputInfo setName(String name)
  {
    modified(this.name, name, Field.NAME);
    this.name = name;
    return this;
  }

  public RelayOutputInfo setEnabled(Boolean enabled)
  {
    modified(this.enabled, enabled, Field.ENABLED);
    this.enabled = enabled;
    return this;
  }

  public RelayOutputInfo setState(RelayStateEnum state)
  {
    modified(this.state, state, Field.STATE);
    this.state = state;
    return this;
  }

  @Override
  public RelayOutputInfo addTags(TagInfo tags)
  {
    // An in-place change to the set has no old/new pair, so the one-argument modified only names
    // TAGS. It is called before the change, even when the tag is already present.
    modified(Field.TAGS);
    this.tags.add(tags);
    return this;
  }

  public RelayOutputInfo addTags(Collection<TagInfo> tags)
  {
    modified(Field.TAGS);
    this.tags.addAll(tags);
    return this;
  }

  @Override
  public RelayOutputInfo removeTags(TagInfo tags)
  {
    modified(Field.TAGS);
    // The change is recorded even when the tag was not in the set and nothing is removed.
    this.tags.remove(tags);
    return this;
  }

  @Override
  public RelayOutputInfo clearTags()
  {
    modified(Field.TAGS);
    this.tags.clear();
    return this;
  }

  public RelayOutputInfo setTags(Set<TagInfo> tags)
  {
    // Replaces the set reference itself, unlike the add, remove and clear methods, which change
    // the current set in place.
    modified(this.tags, tags, Field.TAGS);
    this.tags = tags;
    return this;
  }

  @Override
  public RelayOutputInfo setLastModified(DateTime lastModified)
  {
    modified(this.lastModified, lastModified, Field.LAST_MODIFIED);
    this.lastModified = lastModified;
    return this;
  }

  /**
   * Defaults: enabled is FALSE, tags is an empty HashSet, and lastModified is the time the builder
   * was created, not the time build is called. id, parent and state have no default, so build
   * throws NullPointerException until they are set.
   */
  public static class Builder
  {
    private Long relayOutputId;
    private String id;
    private String ddid;
    private Integer positionalIndex;
    private DeviceInfo parent;
    private String description;
    private String name;
    private Boolean enabled = Boolean.FALSE;
    private RelayStateEnum state;
    private Set<TagInfo> tags = new HashSet<>();
    private DateTime lastModified = DateTime.now();

    public Builder()
    {
    }
    /**
     * Optional getters are unwrapped back to null. Tags are added into the builder's own fresh set
     * rather than sharing the original's, so later tag edits on the builder leave the original
     * alone. A shadow cannot be copied this way, because its getTags throws.
     */
    public Builder(RelayOutputInfo original)
    {
      relayOutputId = original.getRelayOutputId().orElse(null);
      id = original.getId();
      ddid = original.getDdid().orElse(null);
      positionalIndex = original.getPositionalIndex().orElse(null);
      parent = original.getParent();
      description = original.getDescription().orElse(null);
      name = original.getName().orElse(null);
      enabled = original.isEnabled();
      state = original.getState();
      this.addTags(original.getTags());
      lastModified = original.getLastModified();
    }

    public Builder relayOutputId(Long relayOutputId)
    {
      this.relayOutputId = relayOutputId;
      return this;
    }

    public Builder id(String id)
    {
      this.id = id;
      return this;
    }

    public Builder ddid(String ddid)
    {
      this.ddid = ddid;
      return this;
    }

    public Builder positionalIndex(Integer positionalIndex)
    {
      this.positionalIndex = positionalIndex;
      return this;
    }

    public Builder parent(DeviceInfo parent)
    {
      this.parent = parent;
      return this;
    }

    public Builder description(String description)
    {
      this.description = description;
      return this;
    }

    public Builder name(String name)
    {
      this.name = name;
      return this;
    }

    public Builder enabled(Boolean enabled)
    {
      this.enabled = enabled;
      return this;
    }

    public Builder state(RelayStateEnum state)
    {
      this.state = state;
      return this;
    }

    public Builder addTags(TagInfo tags)
    {
      this.tags.add(tags);
      return this;
    }

    public Builder addTags(Collection<TagInfo> tags)
    {
      this.tags.addAll(tags);
      return this;
    }

    public Builder removeTags(TagInfo tags)
    {
      this.tags.remove(tags);
      return this;
    }

    public Builder clearTags()
    {
      this.tags.clear();
      return this;
    }

    public Builder lastModified(DateTime lastModified)
    {
      this.lastModified = lastModified;
      return this;
    }

    public RelayOutputInfo build()
    {
      // The builder's own tag set is passed to the entity, so the built entity and the builder
      // share one set.
      return new RelayOutputInfo(relayOutputId, id, ddid, positionalIndex, parent, description, name, enabled, state, tags, lastModified);
    }
  }
  @Override
  public boolean equals(Object other)
  {
    if (this == other)
    {
      return true;
    }
    if (!(other instanceof RelayOutputInfo))
    {
      return false;
    }

    RelayOutputInfo that = (RelayOutputInfo) other;
    // parent and tags are left out, so two relays that differ only in device or tags compare
    // equal. hashCode uses the same nine fields and so stays consistent with equals.
    return
      Objects.equal(relayOutputId, that.relayOutputId)
      && Objects.equal(id, that.id)
      && Objects.equal(ddid, that.ddid)
      && Objects.equal(positionalIndex, that.positionalIndex)
      && Objects.equal(description, that.description)
      && Objects.equal(name, that.name)
      && Objects.equal(enabled, that.enabled)
      && Objects.equal(state, that.state)
      && Objects.equal(lastModified, that.lastModified)
      ;
  }

  @Override
  public int hashCode()
  {
    return Objects.hashCode(
      relayOutputId
    , id
    , ddid
    , positionalIndex
    , description
    , name
    , enabled
    , state
    , lastModified
    );
  }

  @Override
  public String toString()
  {
    // Includes parent, whose own toString is called, but not tags; null fields are skipped.
    return MoreObjects.toStringHelper(RelayOutputInfo.class)
        .add("relayOutputId", relayOutputId)
        .add("id", id)
        .add("ddid", ddid)
        .add("positionalIndex", positionalIndex)
        .add("parent", parent)
        .add("description", description)
        .add("name", name)
        .add("enabled", enabled)
        .add("state", state)
        .add("lastModified", lastModified)
        .omitNullValues()
        .toString();
  }
  public static Builder builder()
  {
    return new Builder();
  }

  public static Builder builder(RelayOutputInfo copy)
  {
    return new Builder(copy);
  }

  @Override
  public Operation<RelayOutputInfo> identity()
  {
    // Identity rests on the generated numeric key rather than on the string id.
    return Field.RELAY_OUTPUT_ID.isEqualTo(relayOutputId);
  }

  @Override
  public RelayOutputInfo shadow()
  {
    // Copies the scalar fields but sets the generated key and both associations (parent and tags)
    // to null. It uses the no-argument constructor, so the constructor's required-field checks do
    // not apply.
    RelayOutputInfo shadow = new RelayOutputInfo();
    shadow.relayOutputId = null;
    shadow.id = id;
    shadow.ddid = ddid;
    shadow.positionalIndex = positionalIndex;
    shadow.parent = null;
    shadow.description = description;
    shadow.name = name;
    shadow.enabled = enabled;
    shadow.state = state;
    shadow.tags = null;
    shadow.lastModified = lastModified;
    return shadow;
  }

  @Override
  public RelayOutputInfo merge(EntityBase that) {
    // Throws IllegalArgumentException for null or for any non-relay entity.
    checkArgument(that instanceof RelayOutputInfo);
    return merge((RelayOutputInfo) that);
  }

  public RelayOutputInfo merge(RelayOutputInfo that) {
    return merge(that, EnumSet.allOf(Field.class));
  }

  /**
   * Copies up to eight scalar fields named in fieldsToMerge; RELAY_OUTPUT_ID, PARENT and TAGS are
   * never copied, even when listed. Each copy goes through its setter, so modified records it. For
   * example, EnumSet.of(Field.NAME, Field.PARENT) changes only the name.
   */
  public RelayOutputInfo merge(RelayOutputInfo that, Set<Field> fieldsToMerge) {

    if(fieldsToMerge.contains(Field.ID)) setId(that.id);
    if(fieldsToMerge.contains(Field.DDID)) setDdid(that.ddid);
    if(fieldsToMerge.contains(Field.POSITIONAL_INDEX)) setPositionalIndex(that.positionalIndex);
    if(fieldsToMerge.contains(Field.DESCRIPTION)) setDescription(that.description);
    if(fieldsToMerge.contains(Field.NAME)) setName(that.name);
    if(fieldsToMerge.contains(Field.ENABLED)) setEnabled(that.enabled);
    if(fieldsToMerge.contains(Field.STATE)) setState(that.state);
    if(fieldsToMerge.contains(Field.LAST_MODIFIED)) setLastModified(that.lastModified);

    return this;
  }
}
