/*
 * Maps one row of the situation table, plus its property strings, linked notifications and two
 * one-to-one resources, onto a mutable JPA entity. Instances come from the Builder, which supplies
 * defaults and calls the checked public constructor, or from JPA through the protected no-argument
 * constructor. After creation, each setter and collection mutator passes the change to the
 * inherited modified method before writing the field. merge copies a chosen set of fields from
 * another instance through those same setters. The nested Field enum describes each property by
 * name, type, flags, accessor and setter, so generic code can read and write fields without naming
 * methods; shadow and identity give that code an id-less copy and an id-based Operation.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.FlatMapConverter;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;
import org.joda.time.DateTime;

/**
 * The class-level BatchSize lets Hibernate initialise up to 555 lazy SituationInfo proxies in one
 * query; each association below repeats the same size.
 */
@Entity
@Table(name = "situation")
@BatchSize(size = 555)
public class SituationInfo extends EntityBase {
  /**
   * With allocationSize 1, each new row takes its id straight from situation_situation_id_seq and
   * no block of ids is held in memory. A new entity therefore has a null id until JPA persists it,
   * which getSituationId wraps in Optional.
   */
  @Id
  @SequenceGenerator(name = "situation_situation_id_seq", sequenceName = "situation_situation_id_seq", allocationSize = 1)
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "situation_situation_id_seq")
  @Column(name = "situation_id")
  private Long situationId;
  @Column(name = "ack_needed")
  private Boolean ackNeeded;
  @Column(name = "audible_loop_delay")
  private Integer audibleLoopDelay;
  @Column(name = "audible_notify")
  private Boolean audibleNotify;
  @Column(name = "audible_play_count")
  private Integer audiblePlayCount;
  /**
   * Under JPA rules, CascadeType.REMOVE deletes the binary resource row along with this situation.
   * orphanRemoval also deletes it once the reference is replaced or set to null, and optional true
   * allows a null column.
   */
  @BatchSize(size = 555)
  @JoinColumn(name = "audio_binary_id")
  @OneToOne(fetch = FetchType.LAZY, cascade =  CascadeType.REMOVE, orphanRemoval = true, optional = true)
  private BinaryResourceInfo audioResource;
  @Column(name = "auto_ack")
  private Integer autoAck;
  @Column(name = "expand_banner")
  private Boolean expandBanner;
  /**
   * log, name, severity and type carry no Column annotation, so JPA maps them to columns named
   * after the fields.
   */
  private Boolean log;
  private String name;
  @Column(name = "notify")
  private Boolean notify;
  @Column(name = "popup_banner")
  private Boolean popupBanner;
  /**
   * Loaded eagerly from situation_property, one row per string keyed by situation_id; being a Set,
   * a repeated string is kept once.
   */
  @BatchSize(size = 555)
  @ElementCollection(fetch = FetchType.EAGER)
  @CollectionTable(name = "situation_property", joinColumns = @JoinColumn(name = "situation_id"))
  @Column(name = "property")
  private Set<String> properties;
  /**
   * This side declares the situation_notification join table and is loaded lazily.
   * Field.NOTIFICATIONS names NotificationInfo.Field.SITUATIONS as the other side.
   */
  @BatchSize(size = 555)
  @ManyToMany(fetch = FetchType.LAZY)
  @JoinTable(name = "situation_notification", joinColumns = {
          @JoinColumn(name = "situation_id")}, inverseJoinColumns = {
          @JoinColumn(name = "notification_id")})
  private Set<NotificationInfo> notifications;
  private Integer severity;
  /**
   * The whole map is written to the single snooze_intervals column through FlatMapConverter, and
   * it may be null.
   */
  @Column(name = "snooze_intervals")
  @Convert(converter = FlatMapConverter.class)
  private Map<Integer, Integer> snoozeIntervals;
  @Column(name = "source_device_id")
  private String sourceDeviceId;
  @Column(name = "service_property_id")
  private String servicePropertyId;
  private String type;
  @BatchSize(size = 555)
  @JoinColumn(name = "resource_tag_id")
  @OneToOne(fetch = FetchType.LAZY, cascade =  CascadeType.REMOVE, orphanRemoval = true, optional = true)
  private TagInfo resources;
  /**
   * Stored through DateTimeConverter. It takes part in equals and hashCode, so two instances that
   * differ only in this timestamp are unequal.
   */
  @Column(name = "last_modified")
  @Convert(converter = DateTimeConverter.class)
  private DateTime lastModified;

  /**
   * For fields whose getter returns Optional, the accessor yields the Optional wrapper
   * (SITUATION_ID gives Optional<Long>), while the setter takes the bare value. For PROPERTIES and
   * NOTIFICATIONS the accessor yields the read-only view and the setter slot is null, so generic
   * code cannot replace those sets through getSetter.
   */
  public static enum Field implements DbField<SituationInfo> {
    SITUATION_ID("situationId", Long.class, true, false, SituationInfo::getSituationId, SituationInfo::setSituationId),
    ACK_NEEDED("ackNeeded", Boolean.class, false, false, SituationInfo::isAckNeeded, SituationInfo::setAckNeeded),
    AUDIBLE_LOOP_DELAY("audibleLoopDelay", Integer.class, false, false, SituationInfo::getAudibleLoopDelay, SituationInfo::setAudibleLoopDelay),
    AUDIBLE_NOTIFY("audibleNotify", Boolean.class, false, false, SituationInfo::isAudibleNotify, SituationInfo::setAudibleNotify),
    AUDIBLE_PLAY_COUNT("audiblePlayCount", Integer.class, false, false, SituationInfo::getAudiblePlayCount, SituationInfo::setAudiblePlayCount),
    AUDIO_RESOURCE("audioResource", BinaryResourceInfo.class, true, true, SituationInfo::getAudioResource, SituationInfo::setAudioResource),
    AUTO_ACK("autoAck", Integer.class, false, false, SituationInfo::getAutoAck, SituationInfo::setAutoAck),
    EXPAND_BANNER("expandBanner", Boolean.class, false, false, SituationInfo::isExpandBanner, SituationInfo::setExpandBanner),
    LOG("log", Boolean.class, false, false, SituationInfo::isLog, SituationInfo::setLog),
    NAME("name", String.class, true, false, SituationInfo::getName, SituationInfo::setName),
    NOTIFY("notify", Boolean.class, false, false, SituationInfo::isNotify, SituationInfo::setNotify),
    POPUP_BANNER("popupBanner", Boolean.class, false, false, SituationInfo::isPopupBanner, SituationInfo::setPopupBanner),
    PROPERTIES("properties", Set.class, false, true, SituationInfo::getProperties, null),
    /**
     * Of the four join fields (AUDIO_RESOURCE, PROPERTIES, NOTIFICATIONS, RESOURCES), only
     * NOTIFICATIONS uses the eight-argument constructor. The other three therefore return empty
     * Optionals from getJoinType and getBackRef.
     */
    NOTIFICATIONS("notifications", Set.class, false, true, SituationInfo::getNotifications, null, NotificationInfo.class, NotificationInfo.Field.SITUATIONS),
    SEVERITY("severity", Integer.class, false, false, SituationInfo::getSeverity, SituationInfo::setSeverity),
    SNOOZE_INTERVALS("snoozeIntervals", Map.class, true, false, SituationInfo::getSnoozeIntervals, SituationInfo::setSnoozeIntervals),
    SOURCE_DEVICE_ID("sourceDeviceId", String.class, true, false, SituationInfo::getSourceDeviceId, SituationInfo::setSourceDeviceId),
    SERVICE_PROPERTY_ID("servicePropertyId", String.class, true, false, SituationInfo::getServicePropertyId, SituationInfo::setServicePropertyId),
    TYPE("type", String.class, false, false, SituationInfo::getType, SituationInfo::setType),
    RESOURCES("resources", TagInfo.class, true, true, SituationInfo::getResources, SituationInfo::setResources),
    LAST_MODIFIED("lastModified", DateTime.class, false, false, SituationInfo::getLastModified, SituationInfo::setLastModified);

    private final String name;
    private final Class<?> type;
    private final Function<SituationInfo, Object> accessor;
    private final BiConsumer<SituationInfo, Object> setter;
    private final boolean optional;
    private final boolean isJoin;
    /**
     * Not final because the six-argument constructor leaves them null; the getters turn that null
     * into an empty Optional.
     */
    private Class<EntityBase> joinType;
    private DbField<EntityBase> backRef;

    /**
     * The unchecked casts widen the typed setter to take Object and the join type and back
     * reference to EntityBase, so this class does not check the type of a value handed to
     * getSetter.
     */
    private <V> Field(final String name, final Class<?> type, final boolean optional, final boolean isJoin, final Function<SituationInfo, Object> accessor, final BiConsumer<SituationInfo, V> setter, final Class<? extends EntityBase> joinType, final DbField<? extends EntityBase> backRef) {
      this.name = name;
      this.type = type;
      this.optional = optional;
      this.isJoin = isJoin;
      this.accessor = accessor;
      this.setter = (BiConsumer<SituationInfo, Object>) setter;
      this.joinType  = (Class<EntityBase>) joinType;
      this.backRef  = (DbField<EntityBase>) backRef;
    }

    /**
     * Used by every constant except NOTIFICATIONS; joinType and backRef stay null.
     */
    private <V> Field(final String name, final Class<?> type, final boolean optional, final boolean isJoin, final Function<SituationInfo, Object> accessor, final BiConsumer<SituationInfo, V> setter) {
      this.name = name;
      this.type = type;
      this.optional = optional;
      this.isJoin = isJoin;
      this.accessor = accessor;
      this.setter = (BiConsumer<SituationInfo, Object>) setter;
    }

    /**
     * Returns the camelCase property name such as "situationId", not the enum's built-in name()
     * "SITUATION_ID".
     */
    @Override
    public String getName() {
      return name;
    }

    @Override
    public Class<?> getType() {
      return type;
    }

    @Override
    public boolean isOptional() {
      return optional;
    }

    @Override
    public boolean isJoin() {
      return isJoin;
    }

    @Override
    public Class<SituationInfo> getEntityClass() {
      return SituationInfo.class;
    }

    public Function<SituationInfo, Object> getAccessor() {
      return accessor;
    }

    @Override
    public BiConsumer<SituationInfo, Object> getSetter() {
      return setter;
    }

    @Override
    public Optional<Class<EntityBase>> getJoinType() {
      return Optional.ofNullable(joinType);
    }

    @Override
    public Optional<DbField<EntityBase>> getBackRef() {
      return Optional.ofNullable(backRef);
    }

  }

  /**
   * Leaves every field null and runs no precondition checks. JPA fills the fields when loading a
   * row, and shadow assigns them directly, so no modified calls happen on this path.
   */
  protected SituationInfo() {
    super();
  }

  /**
   * Throws NullPointerException with the quoted message for the first null required field, checked
   * in parameter order, and accepts null only for the seven fields marked optional in Field. The
   * sets and the map are stored as given, not copied, and modified is not called. Example: a
   * Builder whose type was never set passes every earlier check and then fails at the type check.
   */
  public SituationInfo(final Long situationId, final Boolean ackNeeded, final Integer audibleLoopDelay, final Boolean audibleNotify, final Integer audiblePlayCount, final BinaryResourceInfo audioResource, final Integer autoAck, final Boolean expandBanner, final Boolean log, final String name, final Boolean notify, final Boolean popupBanner, final Set<String> properties, final Set<NotificationInfo> notifications, final Integer severity, final Map<Integer, Integer> snoozeIntervals, final String sourceDeviceId, final String servicePropertyId, final String type, final TagInfo resources, final DateTime lastModified) {
    super();
    this.situationId = situationId;
    Preconditions.checkNotNull(ackNeeded, "ackNeeded (Boolean) is a required field");
    this.ackNeeded = ackNeeded;
    Preconditions.checkNotNull(audibleLoopDelay, "audibleLoopDelay (Integer) is a required field");
    this.audibleLoopDelay = audibleLoopDelay;
    Preconditions.checkNotNull(audibleNotify, "audibleNotify (Boolean) is a required field");
    this.audibleNotify = audibleNotify;
    Preconditions.checkNotNull(audiblePlayCount, "audiblePlayCount (Integer) is a required field");
    this.audiblePlayCount = audiblePlayCount;
    this.audioResource = audioResource;
    Preconditions.checkNotNull(autoAck, "autoAck (Integer) is a required field");
    this.autoAck = autoAck;
    Preconditions.checkNotNull(expandBanner, "expandBanner (Boolean) is a required field");
    this.expandBanner = expandBanner;
    Preconditions.checkNotNull(log, "log (Boolean) is a required field");
    this.log = log;
    this.name = name;
    Preconditions.checkNotNull(notify, "notify (Boolean) is a required field");
    this.notify = notify;
    Preconditions.checkNotNull(popupBanner, "popupBanner (Boolean) is a required field");
    this.popupBanner = popupBanner;
    Preconditions.checkNotNull(properties, "properties (Set<String>) is a required field");
    this.properties = properties;
    Preconditions.checkNotNull(notifications, "notifications (Set<NotificationInfo>) is a required field");
    this.notifications = notifications;
    Preconditions.checkNotNull(severity, "severity (Integer) is a required field");
    this.severity = severity;
    this.snoozeIntervals = snoozeIntervals;
    this.sourceDeviceId = sourceDeviceId;
    this.servicePropertyId = servicePropertyId;
    Preconditions.checkNotNull(type, "type (String) is a required field");
    this.type = type;
    this.resources = resources;
    Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
    this.lastModified = lastModified;
  }

  /**
   * The seven optional fields are returned as Optional; the other getters return the raw value.
   * The public constructor rejects null for those, but setters and merge do not check.
   */
  public Optional<Long> getSituationId() {
    return Optional.ofNullable(situationId);
  }

  public Boolean isAckNeeded() {
    return ackNeeded;
  }

  public Integer getAudibleLoopDelay() {
    return audibleLoopDelay;
  }

  public Boolean isAudibleNotify() {
    return audibleNotify;
  }

  public Integer getAudiblePlayCount() {
    return audiblePlayCount;
  }

  public Optional<BinaryResourceInfo> getAudioResource() {
    return Optional.ofNullable(audioResource);
  }

  public Integer getAutoAck() {
    return autoAck;
  }

  public Boolean isExpandBanner() {
    return expandBanner;
  }

  public Boolean isLog() {
    return log;
  }

  public Optional<String> getName() {
    return Optional.ofNullable(name);
  }

  public Boolean isNotify() {
    return notify;
  }

  public Boolean isPopupBanner() {
    return popupBanner;
  }

  /**
   * Returns a read-only view of the live set: later add or remove calls on this entity show
   * through it, while writes through the view throw UnsupportedOperationException.
   */
  public Set<String> getProperties() {
    return Collections.unmodifiableSet(properties);
  }

  public Set<NotificationInfo> getNotifications() {
    return Collections.unmodifiableSet(notifications);
  }

  public Integer getSeverity() {
    return severity;
  }

  public Optional<Map<Integer, Integer>> getSnoozeIntervals() {
    return Optional.ofNullable(snoozeIntervals);
  }

  public Optional<String> getSourceDeviceId() {
    return Optional.ofNullable(sourceDeviceId);
  }

  public Optional<String> getServicePropertyId() {
    return Optional.ofNullable(servicePropertyId);
  }

  public String getType() {
    return type;
  }

  public Optional<TagInfo> getResources() {
    return Optional.ofNullable(resources);
  }

  public DateTime getLastModified() {
    return lastModified;
  }

  /**
   * Each setter passes the old value, the new value and its Field to the inherited modified method
   * before assigning, then returns this for chaining. None checks for null, unlike the
   * constructor.
   */
  public SituationInfo setSituationId(final Long situationId) {
    modified(this.situationId, situationId, Field.SITUATION_ID);
    this.situationId = situationId;
    return this;
  }

  public SituationInfo setAckNeeded(final Boolean ackNeeded) {
    modified(this.ackNeeded, ackNeeded, Field.ACK_NEEDED);
    this.ackNeeded = ackNeeded;
    return this;
  }

  public SituationInfo setAudibleLoopDelay(final Integer audibleLoopDelay) {
    modified(this.audibleLoopDelay, audibleLoopDelay, Field.AUDIBLE_LOOP_DELAY);
    this.audibleLoopDelay = audibleLoopDelay;
    return this;
  }

  public SituationInfo setAudibleNotify(final Boolean audibleNotify) {
    modified(this.audibleNotify, audibleNotify, Field.AUDIBLE_NOTIFY);
    this.audibleNotify = audibleNotify;
    return this;
  }

  public SituationInfo setAudiblePlayCount(final Integer audiblePlayCount) {
    modified(this.audiblePlayCount, audiblePlayCount, Field.AUDIBLE_PLAY_COUNT);
    this.audiblePlayCount = audiblePlayCount;
    return this;
  }

  /**
   * Under the orphanRemoval mapping, the previously referenced resource becomes an orphan once
   * this reference changes.
   */
  public SituationInfo setAudioResource(final BinaryResourceInfo audioResource) {
    modified(this.audioResource, audioResource, Field.AUDIO_RESOURCE);
    this.audioResource = audioResource;
    return this;
  }

  public SituationInfo setAutoAck(final Integer autoAck) {
    modified(this.autoAck, autoAck, Field.AUTO_ACK);
    this.autoAck = autoAck;
    return this;
  }

  public SituationInfo setExpandBanner(final Boolean expandBanner) {
    modified(this.expandBanner, expandBanner, Field.EXPAND_BANNER);
    this.expandBanner = expandBanner;
    return this;
  }

  public SituationInfo setLog(final Boolean log) {
    modified(this.log, log, Field.LOG);
    this.log = log;
    return this;
  }

  public SituationInfo setName(final String name) {
    modified(this.name, name, Field.NAME);
    this.name = name;
    return this;
  }

  public SituationInfo setNotify(final Boolean notify) {
    modified(this.notify, notify, Field.NOTIFY);
    this.notify = notify;
    return this;
  }

  public SituationInfo setPopupBanner(final Boolean popupBanner) {
    modified(this.popupBanner, popupBanner, Field.POPUP_BANNER);
    this.popupBanner = popupBanner;
    return this;
  }

  /**
   * The collection mutators pass only the Field to the one-argument modified, because no single
   * old value exists. They call it before the change even when the set ends up the same, for
   * example when adding a string already present or removing one that is absent.
   */
  public SituationInfo addProperties(final String properties) {
    modified(Field.PROPERTIES);
    this.properties.add(properties);
    return this;
  }

  public SituationInfo addProperties(final Collection<String> properties) {
    modified(Field.PROPERTIES);
    this.properties.addAll(properties);
    return this;
  }

  public SituationInfo removeProperties(final String properties) {
    modified(Field.PROPERTIES);
    this.properties.remove(properties);
    return this;
  }

  public SituationInfo clearProperties() {
    modified(Field.PROPERTIES);
    this.properties.clear();
    return this;
  }

  /**
   * Stores the given set itself, so the entity and the caller then share one set object and later
   * changes by either side affect both.
   */
  public SituationInfo setProperties(final Set<String> properties) {
    modified(this.properties, properties, Field.PROPERTIES);
    this.properties = properties;
    return this;
  }

  /**
   * Changes only this side of the many-to-many link; nothing here updates the NotificationInfo at
   * the other end.
   */
  public SituationInfo addNotifications(final NotificationInfo notifications) {
    modified(Field.NOTIFICATIONS);
    this.notifications.add(notifications);
    return this;
  }

  public SituationInfo addNotifications(final Collection<NotificationInfo> notifications) {
    modified(Field.NOTIFICATIONS);
    this.notifications.addAll(notifications);
    return this;
  }

  public SituationInfo removeNotifications(final NotificationInfo notifications) {
    modified(Field.NOTIFICATIONS);
    this.notifications.remove(notifications);
    return this;
  }

  public SituationInfo clearNotifications() {
    modified(Field.NOTIFICATIONS);
    this.notifications.clear();
    return this;
  }

  public SituationInfo setNotifications(final Set<NotificationInfo> notifications) {
    modified(this.notifications, notifications, Field.NOTIFICATIONS);
    this.notifications = notifications;
    return this;
  }

  public SituationInfo setSeverity(final Integer severity) {
    modified(this.severity, severity, Field.SEVERITY);
    this.severity = severity;
    return this;
  }

  public SituationInfo setSnoozeIntervals(final Map<Integer, Integer> snoozeIntervals) {
    modified(this.snoozeIntervals, snoozeIntervals, Field.SNOOZE_INTERVALS);
    this.snoozeIntervals = snoozeIntervals;
    return this;
  }

  public SituationInfo setSourceDeviceId(final String sourceDeviceId) {
    modified(this.sourceDeviceId, sourceDeviceId, Field.SOURCE_DEVICE_ID);
    this.sourceDeviceId = sourceDeviceId;
    return this;
  }

  public SituationInfo setServicePropertyId(final String servicePropertyId) {
    modified(this.servicePropertyId, servicePropertyId, Field.SERVICE_PROPERTY_ID);
    this.servicePropertyId = servicePropertyId;
    return this;
  }

  public SituationInfo setType(final String type) {
    modified(this.type, type, Field.TYPE);
    this.type = type;
    return this;
  }

  public SituationInfo setResources(final TagInfo resources) {
    modified(this.resources, resources, Field.RESOURCES);
    this.resources = resources;
    return this;
  }

  /**
   * Overrides the EntityBase setter, so generic code can update the timestamp, and records the
   * change like every other setter.
   */
  @Override
  public SituationInfo setLastModified(final DateTime lastModified) {
    modified(this.lastModified, lastModified, Field.LAST_MODIFIED);
    this.lastModified = lastModified;
    return this;
  }

  /**
   * Defaults mean that build() with only type set yields ackNeeded false, audibleLoopDelay 0,
   * audiblePlayCount 1, autoAck -1, severity 5, and expandBanner, log and popupBanner true. It
   * also yields two empty sets and null optional fields. type has no default, so build() throws
   * NullPointerException until type is given.
   */
  public static class Builder {
    private Long situationId;
    private Boolean ackNeeded = Boolean.FALSE;
    private Integer audibleLoopDelay = 0;
    private Boolean audibleNotify = Boolean.FALSE;
    private Integer audiblePlayCount = 1;
    private BinaryResourceInfo audioResource;
    private Integer autoAck = -1;
    private Boolean expandBanner = Boolean.TRUE;
    private Boolean log = Boolean.TRUE;
    private String name;
    private Boolean notify = Boolean.FALSE;
    private Boolean popupBanner = Boolean.TRUE;
    private Set<String> properties = new HashSet<String>();
    private Set<NotificationInfo> notifications = new HashSet<NotificationInfo>();
    private Integer severity = 5;
    private Map<Integer, Integer> snoozeIntervals;
    private String sourceDeviceId;
    private String servicePropertyId;
    private String type;
    private TagInfo resources;
    /**
     * DateTime.now() runs when the Builder is created, not at build(), so a builder held for later
     * stamps its creation time.
     */
    private DateTime lastModified = DateTime.now();

    public Builder() {
      super();
    }

    /**
     * Copies the two sets element by element into the builder's own fresh HashSets, so editing
     * them leaves the original untouched. The snooze map and the relation objects are taken by
     * reference. The id is copied too, so the built object carries the same situationId, and the
     * creation-time lastModified is replaced by the original's.
     */
    public Builder(SituationInfo original) {
      super();
      this.situationId = original.getSituationId().orElse(null);
      this.ackNeeded = original.isAckNeeded();
      this.audibleLoopDelay = original.getAudibleLoopDelay();
      this.audibleNotify = original.isAudibleNotify();
      this.audiblePlayCount = original.getAudiblePlayCount();
      this.audioResource = original.getAudioResource().orElse(null);
      this.autoAck = original.getAutoAck();
      this.expandBanner = original.isExpandBanner();
      this.log = original.isLog();
      this.name = original.getName().orElse(null);
      this.notify = original.isNotify();
      this.popupBanner = original.isPopupBanner();
      this.addProperties(original.getProperties());
      this.addNotifications(original.getNotifications());
      this.severity = original.getSeverity();
      this.snoozeIntervals = original.getSnoozeIntervals().orElse(null);
      this.sourceDeviceId = original.getSourceDeviceId().orElse(null);
      this.servicePropertyId = original.getServicePropertyId().orElse(null);
      this.type = original.getType();
      this.resources = original.getResources().orElse(null);
      this.lastModified = original.getLastModified();
    }

    /**
     * Builder setters only store values; a null given here for a required field is rejected later,
     * inside build().
     */
    public Builder situationId(final Long situationId) {
      this.situationId = situationId;
      return this;
    }

    public Builder ackNeeded(final Boolean ackNeeded) {
      this.ackNeeded = ackNeeded;
      return this;
    }

    public Builder audibleLoopDelay(final Integer audibleLoopDelay) {
      this.audibleLoopDelay = audibleLoopDelay;
      return this;
    }

    public Builder audibleNotify(final Boolean audibleNotify) {
      this.audibleNotify = audibleNotify;
      return this;
    }

    public Builder audiblePlayCount(final Integer audiblePlayCount) {
      this.audiblePlayCount = audiblePlayCount;
      return this;
    }

    public Builder audioResource(final BinaryResourceInfo audioResource) {
      this.audioResource = audioResource;
      return this;
    }

    public Builder autoAck(final Integer autoAck) {
      this.autoAck = autoAck;
      return this;
    }

    public Builder expandBanner(final Boolean expandBanner) {
      this.expandBanner = expandBanner;
      return this;
    }

    public Builder log(final Boolean log) {
      this.log = log;
      return this;
    }

    public Builder name(final String name) {
      this.name = name;
      return this;
    }

    public Builder notify(final Boolean notify) {
      this.notify = notify;
      return this;
    }

    public Builder popupBanner(final Boolean popupBanner) {
      this.popupBanner = popupBanner;
      return this;
    }

    /**
     * These methods edit the builder's own sets. build() hands those same set objects to the
     * entity, so changing the builder after build(), or building twice, also changes the entities
     * already built.
     */
    public Builder addProperties(final String properties) {
      this.properties.add(properties);
      return this;
    }

    public Builder addProperties(final Collection<String> properties) {
      this.properties.addAll(properties);
      return this;
    }

    public Builder removeProperties(final String properties) {
      this.properties.remove(properties);
      return this;
    }

    public Builder clearProperties() {
      this.properties.clear();
      return this;
    }

    public Builder addNotifications(final NotificationInfo notifications) {
      this.notifications.add(notifications);
      return this;
    }

    public Builder addNotifications(final Collection<NotificationInfo> notifications) {
      this.notifications.addAll(notifications);
      return this;
    }

    public Builder removeNotifications(final NotificationInfo notifications) {
      this.notifications.remove(notifications);
      return this;
    }

    public Builder clearNotifications() {
      this.notifications.clear();
      return this;
    }

    public Builder severity(final Integer severity) {
      this.severity = severity;
      return this;
    }

    /**
     * The map is kept by reference, and build() passes that same reference on.
     */
    public Builder snoozeIntervals(final Map<Integer, Integer> snoozeIntervals) {
      this.snoozeIntervals = snoozeIntervals;
      return this;
    }

    public Builder sourceDeviceId(final String sourceDeviceId) {
      this.sourceDeviceId = sourceDeviceId;
      return this;
    }

    public Builder servicePropertyId(final String servicePropertyId) {
      this.servicePropertyId = servicePropertyId;
      return this;
    }

    public Builder type(final String type) {
      this.type = type;
      return this;
    }

    public Builder resources(final TagInfo resources) {
      this.resources = resources;
      return this;
    }

    public Builder lastModified(final DateTime lastModified) {
      this.lastModified = lastModified;
      return this;
    }

    /**
     * All validation happens in the public constructor; nothing is checked while the builder calls
     * are chained.
     */
    public SituationInfo build() {
      return new SituationInfo(situationId, ackNeeded, audibleLoopDelay, audibleNotify, audiblePlayCount, audioResource, autoAck, expandBanner, log, name, notify, popupBanner, properties, notifications, severity, snoozeIntervals, sourceDeviceId, servicePropertyId, type, resources, lastModified);
    }
  }

  /**
   * Compares 18 of the 21 persistent fields, leaving out audioResource, notifications and
   * resources, so two instances linked to different notifications can still be equal. situationId
   * is included, so a persisted entity with id 7 and its shadow with a null id are unequal.
   */
  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof SituationInfo)) {
      return false;
    }
    final SituationInfo that = (SituationInfo) other;
    return Objects.equal(this.situationId, that.situationId) && Objects.equal(this.ackNeeded, that.ackNeeded) && Objects.equal(this.audibleLoopDelay, that.audibleLoopDelay) && Objects.equal(this.audibleNotify, that.audibleNotify) && Objects.equal(this.audiblePlayCount, that.audiblePlayCount) && Objects.equal(this.autoAck, that.autoAck) && Objects.equal(this.expandBanner, that.expandBanner) && Objects.equal(this.log, that.log) && Objects.equal(this.name, that.name) && Objects.equal(this.notify, that.notify) && Objects.equal(this.popupBanner, that.popupBanner) && Objects.equal(this.properties, that.properties) && Objects.equal(this.severity, that.severity) && Objects.equal(this.snoozeIntervals, that.snoozeIntervals) && Objects.equal(this.sourceDeviceId, that.sourceDeviceId) && Objects.equal(this.servicePropertyId, that.servicePropertyId) && Objects.equal(this.type, that.type) && Objects.equal(this.lastModified, that.lastModified);
  }

  /**
   * Hashes the same 18 fields as equals, keeping the two consistent. Because those fields are
   * mutable, changing one while the entity sits in a HashSet or serves as a HashMap key leaves it
   * filed under its old hash.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(situationId, ackNeeded, audibleLoopDelay, audibleNotify, audiblePlayCount, autoAck, expandBanner, log, name, notify, popupBanner, properties, severity, snoozeIntervals, sourceDeviceId, servicePropertyId, type, lastModified);
  }

  /**
   * Prints the same 18 fields and never reads the three relation fields; omitNullValues drops null
   * entries such as an unset name or id.
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(SituationInfo.class).add("situationId", situationId).add("ackNeeded", ackNeeded).add("audibleLoopDelay", audibleLoopDelay).add("audibleNotify", audibleNotify).add("audiblePlayCount", audiblePlayCount).add("autoAck", autoAck).add("expandBanner", expandBanner).add("log", log).add("name", name).add("notify", notify).add("popupBanner", popupBanner).add("properties", properties).add("severity", severity).add("snoozeIntervals", snoozeIntervals).add("sourceDeviceId", sourceDeviceId).add("servicePropertyId", servicePropertyId).add("type", type).add("lastModified", lastModified).omitNullValues().toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  public static Builder builder(final SituationInfo copy) {
    return new Builder(copy);
  }

  /**
   * Builds an Operation from Field.SITUATION_ID and the current id through isEqualTo, and the raw
   * cast adapts it to Operation<SituationInfo>. For an entity not yet persisted, the id passed is
   * null.
   */
  @Override
  public Operation<SituationInfo> identity() {
    return (Operation) Field.SITUATION_ID.isEqualTo(situationId);
  }

  /**
   * Creates the copy through the no-argument constructor, so no checks or modified calls run. The
   * id and the three relation fields are null, properties gets a new HashSet with the same
   * strings, and snoozeIntervals and the other values are the same references.
   */
  @Override
  public SituationInfo shadow() {
    SituationInfo shadow = new SituationInfo();
    shadow.situationId = null;
    shadow.ackNeeded = ackNeeded;
    shadow.audibleLoopDelay = audibleLoopDelay;
    shadow.audibleNotify = audibleNotify;
    shadow.audiblePlayCount = audiblePlayCount;
    shadow.audioResource = null;
    shadow.autoAck = autoAck;
    shadow.expandBanner = expandBanner;
    shadow.log = log;
    shadow.name = name;
    shadow.notify = notify;
    shadow.popupBanner = popupBanner;
    shadow.properties = new HashSet<String>(properties);
    // With notifications null, getNotifications, the notification mutators and the Builder copy
    // constructor throw NullPointerException when given the shadow.
    shadow.notifications = null;
    shadow.severity = severity;
    shadow.snoozeIntervals = snoozeIntervals;
    shadow.sourceDeviceId = sourceDeviceId;
    shadow.servicePropertyId = servicePropertyId;
    shadow.type = type;
    shadow.resources = null;
    shadow.lastModified = lastModified;
    return shadow;
  }

  /**
   * Accepts only a SituationInfo. Any other type, and null, fail the instanceof test, so
   * checkArgument throws IllegalArgumentException before the cast.
   */
  @Override
  public SituationInfo merge(EntityBase that) {
    Preconditions.checkArgument(that instanceof SituationInfo);
    return merge((SituationInfo) that);
  }

  /**
   * Passes every Field constant, but the three-argument merge never copies SITUATION_ID,
   * AUDIO_RESOURCE, NOTIFICATIONS or RESOURCES. In effect this merges the 17 plain fields.
   */
  public SituationInfo merge(final SituationInfo that) {
    return merge(that, EnumSet.allOf(Field.class));
  }

  /**
   * Copies each listed field from that into this through the setters, so every copied value goes
   * through modified, and returns this. Values are assigned as they are, with no null checks, and
   * PROPERTIES and SNOOZE_INTERVALS leave both objects holding the same set or map. Example:
   * merge(other, EnumSet.of(Field.SEVERITY, Field.SITUATION_ID)) changes only severity.
   */
  public SituationInfo merge(final SituationInfo that, final Set<Field> fieldsToMerge) {
    if (fieldsToMerge.contains(Field.ACK_NEEDED)) {
      this.setAckNeeded(that.ackNeeded);
    }
    if (fieldsToMerge.contains(Field.AUDIBLE_LOOP_DELAY)) {
      this.setAudibleLoopDelay(that.audibleLoopDelay);
    }
    if (fieldsToMerge.contains(Field.AUDIBLE_NOTIFY)) {
      this.setAudibleNotify(that.audibleNotify);
    }
    if (fieldsToMerge.contains(Field.AUDIBLE_PLAY_COUNT)) {
      this.setAudiblePlayCount(that.audiblePlayCount);
    }
    if (fieldsToMerge.contains(Field.AUTO_ACK)) {
      this.setAutoAck(that.autoAck);
    }
    if (fieldsToMerge.contains(Field.EXPAND_BANNER)) {
      this.setExpandBanner(that.expandBanner);
    }
    if (fieldsToMerge.contains(Field.LOG)) {
      this.setLog(that.log);
    }
    if (fieldsToMerge.contains(Field.NAME)) {
      this.setName(that.name);
    }
    if (fieldsToMerge.contains(Field.NOTIFY)) {
      this.setNotify(that.notify);
    }
    if (fieldsToMerge.contains(Field.POPUP_BANNER)) {
      this.setPopupBanner(that.popupBanner);
    }
    if (fieldsToMerge.contains(Field.PROPERTIES)) {
      this.setProperties(that.properties);
    }
    if (fieldsToMerge.contains(Field.SEVERITY)) {
      this.setSeverity(that.severity);
    }
    if (fieldsToMerge.contains(Field.SNOOZE_INTERVALS)) {
      this.setSnoozeIntervals(that.snoozeIntervals);
    }
    if (fieldsToMerge.contains(Field.SOURCE_DEVICE_ID)) {
      this.setSourceDeviceId(that.sourceDeviceId);
    }
    if (fieldsToMerge.contains(Field.SERVICE_PROPERTY_ID)) {
      this.setServicePropertyId(that.servicePropertyId);
    }
    if (fieldsToMerge.contains(Field.TYPE)) {
      this.setType(that.type);
    }
    // lastModified is taken from that, not refreshed to the current time.
    if (fieldsToMerge.contains(Field.LAST_MODIFIED)) {
      this.setLastModified(that.lastModified);
    }
    return this;
  }

}
