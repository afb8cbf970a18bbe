/*
 * Holds one new-schedule-trigger resource as an immutable value that extends SerenityResource.
 * Jackson builds it from JSON through the annotated constructor and writes it back through getters
 * that return Optional. Builder gathers the same values, starting either empty or from an existing
 * instance, and build() passes them to that same constructor. FieldEnum lets generic code look up
 * each field by its wire name, Java class and getter. equals, hashCode and toString cover the
 * superclass state plus all thirteen fields declared here.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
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
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;

public class NewScheduleTrigger extends SerenityResource {
  /**
   * Every field may be null, because neither the constructor nor the builder checks any of them.
   * The getters turn null into an empty Optional rather than passing it on.
   */
  private final LocalTime dailyEndTime;
  private final LocalTime dailyStartTime;
  private final String event;
  private final Map<String,Object> eventProperties;
  private final RecordFramerateEnum framerate;
  private final String id;
  private final Integer postTrigger;
  private final Integer preTrigger;
  private final ImmutableList<Integer> recurMonthly;
  private final ImmutableList<Integer> recurWeekly;
  private final ImmutableList<Integer> recurYearly;
  private final RecurrenceTypeEnum recurrence;
  private final Integer timeout;
  
  public static final class Field {
    public static final String DAILY_END_TIME = "daily_end_time";
    public static final String DAILY_START_TIME = "daily_start_time";
    public static final String EVENT = "event";
    public static final String EVENT_PROPERTIES = "event_properties";
    public static final String FRAMERATE = "framerate";
    public static final String ID = "id";
    public static final String POST_TRIGGER = "post_trigger";
    public static final String PRE_TRIGGER = "pre_trigger";
    public static final String RECUR_MONTHLY = "recur_monthly";
    public static final String RECUR_WEEKLY = "recur_weekly";
    public static final String RECUR_YEARLY = "recur_yearly";
    public static final String RECURRENCE = "recurrence";
    public static final String TIMEOUT = "timeout";
  }

  /**
   * Each constant pairs a wire name with a class and a getter. All thirteen are marked
   * ReadWriteEnum.R. The accessor is the Optional-returning getter, so applying it gives an
   * Optional, not the raw value or null. The type is the raw container class, such as Map.class or
   * ImmutableList.class, with no element type.
   */
  public enum FieldEnum implements SerenityField<NewScheduleTrigger> {
    DAILY_END_TIME(Field.DAILY_END_TIME, LocalTime.class, NewScheduleTrigger::getDailyEndTime, ReadWriteEnum.R),
    DAILY_START_TIME(Field.DAILY_START_TIME, LocalTime.class, NewScheduleTrigger::getDailyStartTime, ReadWriteEnum.R),
    EVENT(Field.EVENT, String.class, NewScheduleTrigger::getEvent, ReadWriteEnum.R),
    EVENT_PROPERTIES(Field.EVENT_PROPERTIES, Map.class, NewScheduleTrigger::getEventProperties, ReadWriteEnum.R),
    FRAMERATE(Field.FRAMERATE, RecordFramerateEnum.class, NewScheduleTrigger::getFramerate, ReadWriteEnum.R),
    ID(Field.ID, String.class, NewScheduleTrigger::getId, ReadWriteEnum.R),
    POST_TRIGGER(Field.POST_TRIGGER, Integer.class, NewScheduleTrigger::getPostTrigger, ReadWriteEnum.R),
    PRE_TRIGGER(Field.PRE_TRIGGER, Integer.class, NewScheduleTrigger::getPreTrigger, ReadWriteEnum.R),
    RECUR_MONTHLY(Field.RECUR_MONTHLY, ImmutableList.class, NewScheduleTrigger::getRecurMonthly, ReadWriteEnum.R),
    RECUR_WEEKLY(Field.RECUR_WEEKLY, ImmutableList.class, NewScheduleTrigger::getRecurWeekly, ReadWriteEnum.R),
    RECUR_YEARLY(Field.RECUR_YEARLY, ImmutableList.class, NewScheduleTrigger::getRecurYearly, ReadWriteEnum.R),
    RECURRENCE(Field.RECURRENCE, RecurrenceTypeEnum.class, NewScheduleTrigger::getRecurrence, ReadWriteEnum.R),
    TIMEOUT(Field.TIMEOUT, Integer.class, NewScheduleTrigger::getTimeout, ReadWriteEnum.R);
    private String name;
    private Class<?> type;
    private Function<NewScheduleTrigger, Object> accessor;
    private ReadWriteEnum rw;

    /**
     * The four values are set once here and only read afterwards through the getters below.
     */
    private FieldEnum(String name, Class<?> type, Function<NewScheduleTrigger, Object> accessor, ReadWriteEnum rw) {
      this.name = name;
      this.type = type;
      this.accessor = accessor;
      this.rw = rw;
    }

    public String getName() {
      return this.name;
    }

    /**
     * For list and map fields this is only the outer class. A caller cannot learn from it that
     * recurWeekly holds Integer values.
     */
    public Class<?> getType() {
      return this.type;
    }

    @Override
    public Function<NewScheduleTrigger, Object> getAccessor() {
      return this.accessor;
    }

    @Override
    public ReadWriteEnum getReadWrite() {
      return this.rw;
    }
  }

  @JsonCreator
  public NewScheduleTrigger(
        @JsonProperty("_type") ResourceTypeEnum resourceType,
        @JsonProperty("_last_modified") DateTime lastModified,
        @JsonProperty("_system_id") String systemId,
        @JsonProperty("_links") @JsonDeserialize(using = LinksDeserializer.class) ImmutableMap<SerenityRelationEnum,URI> links,
        @JsonProperty("_embedded") Map<SerenityRelationEnum,SerenityResource> embedded,
        @JsonProperty("_limits") ImmutableMap<String,SerenityResource> limits,
        @JsonProperty("_trash") Boolean trash,
        @JsonProperty("daily_end_time") LocalTime dailyEndTime,
        @JsonProperty("daily_start_time") LocalTime dailyStartTime,
        @JsonProperty("event") String event,
        @JsonProperty("event_properties") Map<String,Object> eventProperties,
        @JsonProperty("framerate") RecordFramerateEnum framerate,
        @JsonProperty("id") String id,
        @JsonProperty("post_trigger") Integer postTrigger,
        @JsonProperty("pre_trigger") Integer preTrigger,
        @JsonProperty("recur_monthly") ImmutableList<Integer> recurMonthly,
        @JsonProperty("recur_weekly") ImmutableList<Integer> recurWeekly,
        @JsonProperty("recur_yearly") ImmutableList<Integer> recurYearly,
        @JsonProperty("recurrence") RecurrenceTypeEnum recurrence,
        @JsonProperty("timeout") Integer timeout) {
    super(
        resourceType,
        lastModified,
        systemId,
        links,
        embedded,
        limits,
        trash);
    // Stores each argument as given, with no copy and no validation. A mutable eventProperties map
    // passed in is therefore the same map the getter later wraps.
    this.dailyEndTime = dailyEndTime;
    this.dailyStartTime = dailyStartTime;
    this.event = event;
    this.eventProperties = eventProperties;
    this.framerate = framerate;
    this.id = id;
    this.postTrigger = postTrigger;
    this.preTrigger = preTrigger;
    this.recurMonthly = recurMonthly;
    this.recurWeekly = recurWeekly;
    this.recurYearly = recurYearly;
    this.recurrence = recurrence;
    this.timeout = timeout;
  }

  /**
   * With NON_EMPTY, Jackson skips this property when the value is empty. A null field gives an
   * empty Optional here, so it is left out of the output rather than written as null. The other
   * twelve getters follow the same pattern.
   */
  @JsonProperty("daily_end_time")
  @JsonInclude(Include.NON_EMPTY)
  public Optional<LocalTime> getDailyEndTime() {
    return Optional.ofNullable(dailyEndTime);
  }

  @JsonProperty("daily_start_time")
  @JsonInclude(Include.NON_EMPTY)
  public Optional<LocalTime> getDailyStartTime() {
    return Optional.ofNullable(dailyStartTime);
  }

  @JsonProperty("event")
  @JsonInclude(Include.NON_EMPTY)
  public Optional<String> getEvent() {
    return Optional.ofNullable(event);
  }

  @JsonProperty("event_properties")
  @JsonInclude(Include.NON_EMPTY)
  public Optional<Map<String,Object>> getEventProperties() {
    // The wrapped map is the stored reference itself, not a copy.
    return Optional.ofNullable(eventProperties);
  }

  @JsonProperty("framerate")
  @JsonInclude(Include.NON_EMPTY)
  public Optional<RecordFramerateEnum> getFramerate() {
    return Optional.ofNullable(framerate);
  }

  @JsonProperty("id")
  @JsonInclude(Include.NON_EMPTY)
  public Optional<String> getId() {
    return Optional.ofNullable(id);
  }

  @JsonProperty("post_trigger")
  @JsonInclude(Include.NON_EMPTY)
  public Optional<Integer> getPostTrigger() {
    return Optional.ofNullable(postTrigger);
  }

  @JsonProperty("pre_trigger")
  @JsonInclude(Include.NON_EMPTY)
  public Optional<Integer> getPreTrigger() {
    return Optional.ofNullable(preTrigger);
  }

  @JsonProperty("recur_monthly")
  @JsonInclude(Include.NON_EMPTY)
  public Optional<ImmutableList<Integer>> getRecurMonthly() {
    return Optional.ofNullable(recurMonthly);
  }

  @JsonProperty("recur_weekly")
  @JsonInclude(Include.NON_EMPTY)
  public Optional<ImmutableList<Integer>> getRecurWeekly() {
    return Optional.ofNullable(recurWeekly);
  }

  @JsonProperty("recur_yearly")
  @JsonInclude(Include.NON_EMPTY)
  public Optional<ImmutableList<Integer>> getRecurYearly() {
    return Optional.ofNullable(recurYearly);
  }

  @JsonProperty("recurrence")
  @JsonInclude(Include.NON_EMPTY)
  public Optional<RecurrenceTypeEnum> getRecurrence() {
    return Optional.ofNullable(recurrence);
  }

  @JsonProperty("timeout")
  @JsonInclude(Include.NON_EMPTY)
  public Optional<Integer> getTimeout() {
    return Optional.ofNullable(timeout);
  }

  /**
   * Mutable and not thread-safe. Each setter overwrites one value and returns this so calls can be
   * chained, and build() may be called more than once to make separate instances.
   */
  public static class Builder {
    /**
     * Defaults to NEW_SCHEDULE_TRIGGER. Only the protected resourceType(...) method below can
     * change it.
     */
    private ResourceTypeEnum resourceType = ResourceTypeEnum.NEW_SCHEDULE_TRIGGER;
    private DateTime lastModified;
    private String systemId;
    /**
     * The three maps start empty, not null, so the add, remove and clear methods can run in any
     * order before build().
     */
    private Map<SerenityRelationEnum,URI> links = new HashMap<>();
    private Map<SerenityRelationEnum,SerenityResource> embedded = new HashMap<>();
    private Map<String,SerenityResource> limits = new HashMap<>();
    private Boolean trash;
    private LocalTime dailyEndTime;
    private LocalTime dailyStartTime;
    private String event;
    private Map<String,Object> eventProperties;
    private RecordFramerateEnum framerate;
    private String id;
    private Integer postTrigger;
    private Integer preTrigger;
    private ImmutableList<Integer> recurMonthly;
    private ImmutableList<Integer> recurWeekly;
    private ImmutableList<Integer> recurYearly;
    private RecurrenceTypeEnum recurrence;
    private Integer timeout;

    public Builder() {
    }

    /**
     * Copies an existing instance field by field. Each Optional getter is unwrapped with
     * orElse(null), so a value absent on the original stays null here, and build() then gives an
     * equal object. Links, embedded and limits are merged with putAll into the freshly created
     * empty maps.
     */
    public Builder(NewScheduleTrigger original) {
      resourceType = original.getResourceType();
      lastModified = original.getLastModified().orElse(null);
      systemId = original.getSystemId().orElse(null);
      addLinks(original.getLinks());
      addEmbedded(original.getEmbedded());
      addLimits(original.getLimits());
      trash = original.isTrash().orElse(null);
      dailyEndTime = original.getDailyEndTime().orElse(null);
      dailyStartTime = original.getDailyStartTime().orElse(null);
      event = original.getEvent().orElse(null);
      eventProperties = original.getEventProperties().orElse(null);
      framerate = original.getFramerate().orElse(null);
      id = original.getId().orElse(null);
      postTrigger = original.getPostTrigger().orElse(null);
      preTrigger = original.getPreTrigger().orElse(null);
      recurMonthly = original.getRecurMonthly().orElse(null);
      recurWeekly = original.getRecurWeekly().orElse(null);
      recurYearly = original.getRecurYearly().orElse(null);
      recurrence = original.getRecurrence().orElse(null);
      timeout = original.getTimeout().orElse(null);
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

    /**
     * Puts one entry, replacing any earlier value for the same key. Adding two URIs for the same
     * relation keeps only the second.
     */
    public Builder addLinks(SerenityRelationEnum k, URI v) {
      this.links.put(k, v);
      return this;
    }

    /**
     * Merges the given map into the current links. Keys already present are replaced, and keys not
     * in the given map are kept.
     */
    public Builder addLinks(Map<SerenityRelationEnum,URI> links) {
      this.links.putAll(links);
      return this;
    }

    /**
     * Removing a relation that is not present changes nothing and does not fail.
     */
    public Builder removeLinks(SerenityRelationEnum links) {
      this.links.remove(links);
      return this;
    }

    public Builder clearLinks() {
      this.links.clear();
      return this;
    }

    public Builder addEmbedded(SerenityRelationEnum k, SerenityResource v) {
      this.embedded.put(k, v);
      return this;
    }

    public Builder addEmbedded(Map<SerenityRelationEnum,SerenityResource> embedded) {
      this.embedded.putAll(embedded);
      return this;
    }

    public Builder removeEmbedded(SerenityRelationEnum embedded) {
      this.embedded.remove(embedded);
      return this;
    }

    public Builder clearEmbedded() {
      this.embedded.clear();
      return this;
    }

    public Builder addLimits(String k, SerenityResource v) {
      this.limits.put(k, v);
      return this;
    }

    /**
     * Both add overloads write to the same map that build() later copies with ImmutableMap.copyOf.
     * That copy rejects null keys and null values, so a null put here only fails when build()
     * runs.
     */
    public Builder addLimits(Map<String,SerenityResource> limits) {
      this.limits.putAll(limits);
      return this;
    }

    public Builder removeLimits(String limits) {
      this.limits.remove(limits);
      return this;
    }

    public Builder clearLimits() {
      this.limits.clear();
      return this;
    }

    public Builder trash(Boolean trash) {
      this.trash = trash;
      return this;
    }

    public Builder dailyEndTime(LocalTime dailyEndTime) {
      this.dailyEndTime = dailyEndTime;
      return this;
    }

    public Builder dailyStartTime(LocalTime dailyStartTime) {
      this.dailyStartTime = dailyStartTime;
      return this;
    }

    public Builder event(String event) {
      this.event = event;
      return this;
    }

    /**
     * The map is kept by reference. Changing it after build() also changes what the built
     * trigger's getter returns.
     */
    public Builder eventProperties(Map<String,Object> eventProperties) {
      this.eventProperties = eventProperties;
      return this;
    }

    public Builder framerate(RecordFramerateEnum framerate) {
      this.framerate = framerate;
      return this;
    }

    public Builder id(String id) {
      this.id = id;
      return this;
    }

    public Builder postTrigger(Integer postTrigger) {
      this.postTrigger = postTrigger;
      return this;
    }

    public Builder preTrigger(Integer preTrigger) {
      this.preTrigger = preTrigger;
      return this;
    }

    /**
     * Takes an ImmutableList, which by Guava's rules holds no null elements and cannot change once
     * passed in. A null argument simply clears the value.
     */
    public Builder recurMonthly(ImmutableList<Integer> recurMonthly) {
      this.recurMonthly = recurMonthly;
      return this;
    }

    public Builder recurWeekly(ImmutableList<Integer> recurWeekly) {
      this.recurWeekly = recurWeekly;
      return this;
    }

    public Builder recurYearly(ImmutableList<Integer> recurYearly) {
      this.recurYearly = recurYearly;
      return this;
    }

    public Builder recurrence(RecurrenceTypeEnum recurrence) {
      this.recurrence = recurrence;
      return this;
    }

    public Builder timeout(Integer timeout) {
      this.timeout = timeout;
      return this;
    }

    /**
     * Replaces all links at once. If the collection is null, checkNotNull throws before clear()
     * runs, so the existing links survive. Otherwise each link's rel maps to its href, and a rel
     * that appears twice keeps the href of the later link in iteration order.
     */
    public Builder links(Collection<SerenityLink> links) {
      Preconditions.checkNotNull(links);
      this.links.clear();
      links.forEach(link -> {
        URI uri=this.links.put(link.getRel(), link.getHref());
      });
      return this;
    }

    /**
     * Links and limits are copied into new ImmutableMaps, so later changes to the builder do not
     * reach the built object through them. Embedded and the other values are passed on as they
     * are.
     */
    public NewScheduleTrigger build() {
      return new NewScheduleTrigger(
          resourceType,
          lastModified,
          systemId,
          ImmutableMap.copyOf(links),
          embedded,
          ImmutableMap.copyOf(limits),
          trash,
          dailyEndTime,
          dailyStartTime,
          event,
          eventProperties,
          framerate,
          id,
          postTrigger,
          preTrigger,
          recurMonthly,
          recurWeekly,
          recurYearly,
          recurrence,
          timeout);
    }
  }

  /**
   * Two triggers are equal only when the superclass parts are equal and all thirteen fields match.
   * Objects.equal treats two nulls as equal.
   */
  @Override
  public boolean equals(Object other) {
    if (this == other) {return true;}
    // Uses instanceof, so a null argument returns false here without throwing.
    if (!(other instanceof NewScheduleTrigger)) {return false;}
    NewScheduleTrigger that = (NewScheduleTrigger)other;
    return super.equals(that)
    && Objects.equal(dailyEndTime, that.dailyEndTime) 
    && Objects.equal(dailyStartTime, that.dailyStartTime) 
    && Objects.equal(event, that.event) 
    && Objects.equal(eventProperties, that.eventProperties) 
    && Objects.equal(framerate, that.framerate) 
    && Objects.equal(id, that.id) 
    && Objects.equal(postTrigger, that.postTrigger) 
    && Objects.equal(preTrigger, that.preTrigger) 
    && Objects.equal(recurMonthly, that.recurMonthly) 
    && Objects.equal(recurWeekly, that.recurWeekly) 
    && Objects.equal(recurYearly, that.recurYearly) 
    && Objects.equal(recurrence, that.recurrence) 
    && Objects.equal(timeout, that.timeout);

  }

  /**
   * Combines super.hashCode() with the same thirteen fields used by equals. Any field added to
   * equals must be added here too, or equal objects could hash differently.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(super.hashCode(), dailyEndTime,dailyStartTime,event,eventProperties,framerate,id,postTrigger,preTrigger,recurMonthly,recurWeekly,recurYearly,recurrence,timeout);
  }

  @Override
  public String toString() {
    // omitNullValues drops every null field from the text. A trigger with only id set prints just
    // id and the super entry, which holds the superclass's own toString.
    return MoreObjects.toStringHelper(NewScheduleTrigger.class)
        .add("dailyEndTime", dailyEndTime)
        .add("dailyStartTime", dailyStartTime)
        .add("event", event)
        .add("eventProperties", eventProperties)
        .add("framerate", framerate)
        .add("id", id)
        .add("postTrigger", postTrigger)
        .add("preTrigger", preTrigger)
        .add("recurMonthly", recurMonthly)
        .add("recurWeekly", recurWeekly)
        .add("recurYearly", recurYearly)
        .add("recurrence", recurrence)
        .add("timeout", timeout)
        .add("super", super.toString())
        .omitNullValues()
        .toString();
  }

  /**
   * Same as new Builder(): the maps start empty and the resource type is preset.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Seeds a builder from copy so a few fields can be changed and a new instance built. copy itself
   * is never modified.
   */
  public static Builder builder(NewScheduleTrigger copy) {
    return new Builder(copy);
  }
}
