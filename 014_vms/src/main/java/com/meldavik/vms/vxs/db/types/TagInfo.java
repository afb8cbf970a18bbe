package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.joda.time.DateTime;

/**
 * JPA entity for a tag, stored in table "tag". tagId is the database key and id is the string
 * identity used by other layers; both appear in equals and identity.
 */
@Entity
@Table(name = "tag")
public class TagInfo extends EntityWithId {

  /**
   * Describes each persisted property for the query layer: its property name, value type, whether
   * it may be absent, and how to read it from an instance. The optional flag mirrors the getters:
   * fields whose getter returns Optional (tagId, name, owner) are flagged optional, and the others
   * are not.
   */
  public enum Field implements DbField<TagInfo> {
    TAG_ID("tagId", Long.class, true, TagInfo::getTagId),
    ID("id", String.class, false, TagInfo::getId),
    NAME("name", String.class, true, TagInfo::getName),
    INTERNAL("internal", Boolean.class, false, TagInfo::isInternal),
    OWNER("owner", UserInfo.class, true, TagInfo::getOwner),
    /**
     * Collection fields report the raw Set type, so element types are not carried here.
     */
    DATA_SOURCES("dataSources", Set.class, false, TagInfo::getDataSources),
    DEVICES("devices", Set.class, false, TagInfo::getDevices),
    DRAWINGS("drawings", Set.class, false, TagInfo::getDrawings),
    USERS("users", Set.class, false, TagInfo::getUsers),
    LAST_MODIFIED("lastModified", DateTime.class, false, TagInfo::getLastModified);

    private final String name;
    private final Class<?> type;
    private final Function<TagInfo, Object> accessor;
    private final boolean optional;

    Field(final String name, final Class<?> type, final boolean optional,
        final Function<TagInfo, Object> accessor) {
      this.name = name;
      this.type = type;
      this.optional = optional;
      this.accessor = accessor;
    }

    public String getName() {
      return this.name;
    }

    @Override
    public Class<?> getType() {
      return this.type;
    }

    @Override
    public boolean isOptional() {
      return this.optional;
    }

    @Override
    public Class<TagInfo> getEntityClass() {
      return TagInfo.class;
    }

    public Function<TagInfo, Object> getAccessor() {
      return accessor;
    }
  }

  // *****************************************************************************************

  @Id
  @SequenceGenerator(name = "tag_tag_id_seq",
      sequenceName = "tag_tag_id_seq",
      allocationSize = 1)
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "tag_tag_id_seq")
  @Column(name = "tag_id")
  private Long tagId;
  private String id;
  private String name;
  private Boolean internal;
  @ManyToOne(fetch = FetchType.EAGER)
  @JoinColumn(name = "user_id")
  private UserInfo owner; // NOPMD: intence field not a tag collection

  /**
   * The four link sets are lazy, so reading them outside an open persistence context may fail. The
   * owner, by contrast, is loaded eagerly with the tag.
   */
  @ManyToMany(fetch = FetchType.LAZY)
  @JoinTable(name = "tag_data_source",
      joinColumns = @JoinColumn(name = "tag_id"),
      inverseJoinColumns = @JoinColumn(name = "data_source_id"))
  private Set<DataSourceInfo> dataSources; // NOPMD: intence field not a tag collection

  @ManyToMany(fetch = FetchType.LAZY)
  @JoinTable(name = "tag_device",
      joinColumns = @JoinColumn(name = "tag_id"),
      inverseJoinColumns = @JoinColumn(name = "device_id"))
  private Set<DeviceInfo> devices; // NOPMD: intence field not a tag collection

  @ManyToMany(fetch = FetchType.LAZY)
  @JoinTable(name = "tag_drawing",
      joinColumns = @JoinColumn(name = "tag_id"),
      inverseJoinColumns = @JoinColumn(name = "drawing_id"))
  private Set<DrawingInfo> drawings; // NOPMD: intence field not a tag collection

  @ManyToMany(fetch = FetchType.LAZY)
  @JoinTable(name = "tag_user",
      joinColumns = @JoinColumn(name = "tag_id"),
      inverseJoinColumns = @JoinColumn(name = "user_id"))
  private Set<UserInfo> users; // NOPMD: intence field not a tag collection

  @Column(name = "last_modified")
  @Convert(converter = DateTimeConverter.class)
  private DateTime lastModified;

  /**
   * Default constructor.
   */
  protected TagInfo() { // For JPA
    // purposefully blank
  }

  /**
   * Constructor.
   */
  public TagInfo(final Long tagId, final String id, final String name, final Boolean internal,
      final UserInfo owner, final Set<DataSourceInfo> dataSources, final Set<DeviceInfo> devices,
      final Set<DrawingInfo> drawings, final Set<UserInfo> users, final DateTime lastModified) {
    // tagId, name and owner may be null; the sequence assigns tagId on first persist. Every other
    // argument is rejected with a NullPointerException.
    this.tagId = tagId;
    Preconditions.checkNotNull(id, "id (String) is a required field");
    this.id = id;
    this.name = name;
    Preconditions.checkNotNull(internal, "internal (Boolean) is a required field");
    this.internal = internal;
    this.owner = owner;
    Preconditions.checkNotNull(dataSources,
        "dataSources (Set<DataSourceInfo>) is a required field");
    // The caller's set is kept as is, not copied. Later add/remove calls on this tag therefore
    // mutate that same set, and the set must be mutable.
    this.dataSources = dataSources; // NOPMD: intence field not a tag collection
    Preconditions.checkNotNull(devices, "devices (Set<DeviceInfo>) is a required field");
    this.devices = devices; // NOPMD: intence field not a tag collection
    Preconditions.checkNotNull(drawings, "drawings (Set<DrawingInfo>) is a required field");
    this.drawings = drawings; // NOPMD: intence field not a tag collection
    Preconditions.checkNotNull(users, "users (Set<UserInfo>) is a required field");
    this.users = users; // NOPMD: intence field not a tag collection
    Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
    this.lastModified = lastModified;
  }

  public Optional<Long> getTagId() {
    return Optional.ofNullable(tagId);
  }

  @Override
  public String getId() {
    return this.id;
  }

  public Optional<String> getName() {
    return Optional.ofNullable(name);
  }

  public Boolean isInternal() {
    return this.internal;
  }

  public Optional<UserInfo> getOwner() {
    return Optional.ofNullable(owner);
  }

  /**
   * Read-only view backed by the live set: changes made through addDataSources and the others show
   * up in a view already handed out.
   */
  public Set<DataSourceInfo> getDataSources() {
    return Collections.unmodifiableSet(dataSources);
  }

  public Set<DeviceInfo> getDevices() {
    return Collections.unmodifiableSet(devices);
  }

  public Set<DrawingInfo> getDrawings() {
    return Collections.unmodifiableSet(drawings);
  }

  public Set<UserInfo> getUsers() {
    return Collections.unmodifiableSet(users);
  }

  public DateTime getLastModified() {
    return this.lastModified;
  }

  /**
   * Sets tagId and returns this.
   */
  public TagInfo setTagId(final Long tagId) {
    this.tagId = tagId;
    return this;
  }

  /**
   * Sets id and returns this.
   */
  public TagInfo setId(final String id) {
    this.id = id;
    return this;
  }

  /**
   * Sets name and returns this.
   */
  public TagInfo setName(final String name) {
    this.name = name;
    return this;
  }

  /**
   * Sets internal and returns this.
   */
  public TagInfo setInternal(final Boolean internal) {
    this.internal = internal;
    return this;
  }

  /**
   * Sets owner and returns this.
   */
  public TagInfo setOwner(final UserInfo owner) {
    this.owner = owner;
    return this;
  }

  /**
   * Adds dataSources and returns this.
   */
  public TagInfo addDataSources(final DataSourceInfo dataSources) {
    this.dataSources.add(dataSources);
    return this;
  }

  /**
   * Adds dataSources collection and returns this.
   */
  public TagInfo addDataSources(final Collection<DataSourceInfo> dataSources) {
    this.dataSources.addAll(dataSources);
    return this;
  }

  /**
   * Remove dataSources and returns this.
   */
  public TagInfo removeDataSources(final DataSourceInfo dataSources) {
    this.dataSources.remove(dataSources);
    return this;
  }

  /**.
   * clear dataSources
   * @return this
   */
  public TagInfo clearDataSources() {
    this.dataSources.clear();
    return this;
  }

  /**
   * Adds devices and returns this.
   */
  public TagInfo addDevices(final DeviceInfo devices) {
    this.devices.add(devices);
    return this;
  }

  /**
   * Adds devices collection and returns this.
   */
  public TagInfo addDevices(final Collection<DeviceInfo> devices) {
    this.devices.addAll(devices);
    return this;
  }

  /**
   * Remove devices and returns this.
   */
  public TagInfo removeDevices(final DeviceInfo devices) {
    this.devices.remove(devices);
    return this;
  }

  /**.
   * clear devices
   * @return this
   */
  public TagInfo clearDevices() {
    this.devices.clear();
    return this;
  }

  /**
   * Adds drawings and returns this.
   */
  public TagInfo addDrawings(final DrawingInfo drawings) {
    this.drawings.add(drawings);
    return this;
  }

  /**
   * Adds drawings collection and returns this.
   */
  public TagInfo addDrawings(final Collection<DrawingInfo> drawings) {
    this.drawings.addAll(drawings);
    return this;
  }

  /**
   * Remove drawings and returns this.
   */
  public TagInfo removeDrawings(final DrawingInfo drawings) {
    this.drawings.remove(drawings);
    return this;
  }

  /**.
   * clear drawings
   * @return this
   */
  public TagInfo clearDrawings() {
    this.drawings.clear();
    return this;
  }

  /**
   * Adds users and returns this.
   */
  public TagInfo addUsers(final UserInfo users) {
    this.users.add(users);
    return this;
  }

  /**
   * Adds users collection and returns this.
   */
  public TagInfo addUsers(final Collection<UserInfo> users) {
    this.users.addAll(users);
    return this;
  }

  /**
   * Remove users and returns this.
   */
  public TagInfo removeUsers(final UserInfo users) {
    this.users.remove(users);
    return this;
  }

  /**.
   * clear users
   * @return this
   */
  public TagInfo clearUsers() {
    this.users.clear();
    return this;
  }

  /**
   * Sets lastModified and returns this.
   */
  public TagInfo setLastModified(final DateTime lastModified) {
    this.lastModified = lastModified;
    return this;
  }

  // *****************************************************************************************

  /**.
   * Builder for TagInfo
   */
  public static class Builder {
    private Long tagId;
    private String id;
    private String name;
    private Boolean internal = true;
    private UserInfo owner; // NOPMD: intence field not a tag collection
    private Set<DataSourceInfo> dataSources = new HashSet<>();
    private Set<DeviceInfo> devices = new HashSet<>();
    private Set<DrawingInfo> drawings = new HashSet<>();
    private Set<UserInfo> users = new HashSet<>();
    private DateTime lastModified = DateTime.now();

    /**
     * Default (blank) constructor.
     */
    public Builder() {
      // purposefully blank
    }

    /**
     * Builder from immutable TagInfo instance.
     */
    public Builder(final TagInfo original) {
      // Copies the link collections into the builder's own sets. The sets are copied, but the
      // linked entities inside them are shared with the original.
      this.tagId = original.getTagId().orElse(null);
      this.id = original.getId();
      this.name = original.getName().orElse(null);
      this.internal = original.isInternal();
      this.owner = original.getOwner().orElse(null);
      addDataSources(original.getDataSources());
      addDevices(original.getDevices());
      addDrawings(original.getDrawings());
      addUsers(original.getUsers());
      this.lastModified = original.getLastModified();
    }

    /**
     * Sets tagId and returns this Builder.
     */
    public Builder tagId(final Long tagId) {
      this.tagId = tagId;
      return this;
    }

    /**
     * Sets id and returns this Builder.
     */
    public Builder id(final String id) {
      this.id = id;
      return this;
    }

    /**
     * Sets name and returns this Builder.
     */
    public Builder name(final String name) {
      this.name = name;
      return this;
    }

    /**
     * Sets internal and returns this Builder.
     */
    public Builder internal(final Boolean internal) {
      this.internal = internal;
      return this;
    }

    /**
     * Sets owner and returns this Builder.
     */
    public Builder owner(final UserInfo owner) {
      this.owner = owner;
      return this;
    }

    /**
     * Adds dataSources and returns this Builder.
     */
    public Builder addDataSources(final DataSourceInfo dataSources) {
      this.dataSources.add(dataSources);
      return this;
    }

    /**
     * Adds dataSources collection and returns this Builder.
     */
    public Builder addDataSources(final Collection<DataSourceInfo> dataSources) {
      this.dataSources.addAll(dataSources);
      return this;
    }

    /**
     * Remove dataSources and returns this builder.
     */
    public Builder removeDataSources(final DataSourceInfo dataSources) {
      this.dataSources.remove(dataSources);
      return this;
    }

    /**.
     * clears dataSources
     */
    public Builder clearDataSources() {
      this.dataSources.clear();
      return this;
    }

    /**
     * Adds devices and returns this Builder.
     */
    public Builder addDevices(final DeviceInfo devices) {
      this.devices.add(devices);
      return this;
    }

    /**
     * Adds devices collection and returns this Builder.
     */
    public Builder addDevices(final Collection<DeviceInfo> devices) {
      this.devices.addAll(devices);
      return this;
    }

    /**
     * Remove devices and returns this builder.
     */
    public Builder removeDevices(final DeviceInfo devices) {
      this.devices.remove(devices);
      return this;
    }

    /**.
     * clears devices
     */
    public Builder clearDevices() {
      this.devices.clear();
      return this;
    }

    /**
     * Adds drawings and returns this Builder.
     */
    public Builder addDrawings(final DrawingInfo drawings) {
      this.drawings.add(drawings);
      return this;
    }

    /**
     * Adds drawings collection and returns this Builder.
     */
    public Builder addDrawings(final Collection<DrawingInfo> drawings) {
      this.drawings.addAll(drawings);
      return this;
    }

    /**
     * Remove drawings and returns this builder.
     */
    public Builder removeDrawings(final DrawingInfo drawings) {
      this.drawings.remove(drawings);
      return this;
    }

    /**.
     * clears drawings
     */
    public Builder clearDrawings() {
      this.drawings.clear();
      return this;
    }

    /**
     * Adds users and returns this Builder.
     */
    public Builder addUsers(final UserInfo users) {
      this.users.add(users);
      return this;
    }

    /**
     * Adds users collection and returns this Builder.
     */
    public Builder addUsers(final Collection<UserInfo> users) {
      this.users.addAll(users);
      return this;
    }

    /**
     * Remove users and returns this builder.
     */
    public Builder removeUsers(final UserInfo users) {
      this.users.remove(users);
      return this;
    }

    /**.
     * clears users
     */
    public Builder clearUsers() {
      this.users.clear();
      return this;
    }

    /**
     * Sets lastModified and returns this Builder.
     */
    public Builder lastModified(final DateTime lastModified) {
      this.lastModified = lastModified;
      return this;
    }

    /**
     * Builds the TagInfo instance.
     */
    public TagInfo build() {
      // The builder's own sets are passed in without a copy. Changing the builder after build(),
      // or building twice, therefore shares and mutates the same sets across instances.
      return new TagInfo(tagId, id, name, internal, owner, dataSources, devices, drawings, users,
          lastModified);
    }
  }

  // *****************************************************************************************

  @Override
  public boolean equals(final Object other) {
    if (this == other) { // NOPMD: literally compares for same TagInfo instance
      return true;
    }
    if (!(other instanceof TagInfo)) { // NOPMD: intentionally dynamic class type usage
      return false;
    }
    final TagInfo that = (TagInfo) other;
    return Objects.equal(this.tagId, that.tagId) && Objects.equal(this.id, that.id)
        && Objects.equal(this.name, that.name) && Objects.equal(this.internal, that.internal)
        && Objects.equal(this.lastModified, that.lastModified);
  }

  @Override
  public int hashCode() {
    // Covers the same fields as equals. Changing tagId, id, name, internal or lastModified while
    // the tag sits in a hash set makes it unfindable.
    return Objects.hashCode(this.tagId, this.id, this.name, this.internal, this.lastModified);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(TagInfo.class)
        .add("tagId", this.tagId)
        .add("id", this.id)
        .add("name", this.name)
        .add("internal", this.internal)
        .add("lastModified", this.lastModified)
        .omitNullValues()
        .toString();
  }

  // *****************************************************************************************

  /**
   * Constructs a new Builder instance.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Constructs a new Builder based on an existing TagInfo instance.
   */
  public static Builder builder(final TagInfo copy) {
    return new Builder(copy);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  @Override
  public Operation<TagInfo> identity() {
    return (Operation)Field.TAG_ID.isEqualTo(this.tagId);
  }

}
