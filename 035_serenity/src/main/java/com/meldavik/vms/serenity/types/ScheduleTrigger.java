/*
 * Models a schedule trigger resource and its partial-update form, both read and written as JSON
 * through Jackson. The outer class is an immutable value. It is built either by Jackson through
 * the annotated constructor or by its Builder, and both paths end in the same not-null checks on
 * required fields. Patch holds the writable fields plus a set of keys naming which fields were
 * supplied, so a field sent as null differs from one never sent; its setters and its Builder
 * record a key with each value. FieldEnum ties each JSON name in Field to a Java type, a getter on
 * the resource and a read/write flag.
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
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;

/**
 * Every field is final and the list fields are ImmutableList. Of the resource-specific fields,
 * only event and eventProperties may be null after construction, and their getters return
 * Optional.
 */
public class ScheduleTrigger extends SerenityResource {

   private final LocalTime dailyEndTime;

   private final LocalTime dailyStartTime;

   private final String event;

   /**
    * Free-form map with no check on its keys or values; the reference is stored as given and
    * compared with the map's own equals.
    */
   private final Map<String, Object> eventProperties;

   private final RecordFramerateEnum framerate;

   private final String id;

   private final Integer postTrigger;

   private final Integer preTrigger;

   /**
    * Never null once built: the constructor rejects null, and Builder supplies an empty list when
    * nothing was added. The same holds for the weekly and yearly lists.
    */
   private final ImmutableList<Integer> recurMonthly;

   private final ImmutableList<Integer> recurWeekly;

   private final ImmutableList<Integer> recurYearly;

   private final RecurrenceTypeEnum recurrence;

   private final Integer timeout;

   /**
    * JSON property names shared by the constructor, the getters, the Patch setters,
    * Patch.serializeHelper and FieldEnum, so a wire key is renamed in one place.
    */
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
    * One constant per Field name, in the same order. ID alone is ReadWriteEnum.R, which matches
    * Patch having no id field or setter. List and map fields are typed by their raw classes, so
    * element types are not carried.
    */
   public enum FieldEnum implements SerenityField<ScheduleTrigger> {
      DAILY_END_TIME(
         Field.DAILY_END_TIME,
         LocalTime.class,
         ScheduleTrigger::getDailyEndTime,
         ReadWriteEnum.RW
      ),
      DAILY_START_TIME(
         Field.DAILY_START_TIME,
         LocalTime.class,
         ScheduleTrigger::getDailyStartTime,
         ReadWriteEnum.RW
      ),
      EVENT(
         Field.EVENT,
         String.class,
         ScheduleTrigger::getEvent,
         ReadWriteEnum.RW
      ),
      EVENT_PROPERTIES(
         Field.EVENT_PROPERTIES,
         Map.class,
         ScheduleTrigger::getEventProperties,
         ReadWriteEnum.RW
      ),
      FRAMERATE(
         Field.FRAMERATE,
         RecordFramerateEnum.class,
         ScheduleTrigger::getFramerate,
         ReadWriteEnum.RW
      ),
      ID(
         Field.ID,
         String.class,
         ScheduleTrigger::getId,
         ReadWriteEnum.R
      ),
      POST_TRIGGER(
         Field.POST_TRIGGER,
         Integer.class,
         ScheduleTrigger::getPostTrigger,
         ReadWriteEnum.RW
      ),
      PRE_TRIGGER(
         Field.PRE_TRIGGER,
         Integer.class,
         ScheduleTrigger::getPreTrigger,
         ReadWriteEnum.RW
      ),
      RECUR_MONTHLY(
         Field.RECUR_MONTHLY,
         ImmutableList.class,
         ScheduleTrigger::getRecurMonthly,
         ReadWriteEnum.RW
      ),
      RECUR_WEEKLY(
         Field.RECUR_WEEKLY,
         ImmutableList.class,
         ScheduleTrigger::getRecurWeekly,
         ReadWriteEnum.RW
      ),
      RECUR_YEARLY(
         Field.RECUR_YEARLY,
         ImmutableList.class,
         ScheduleTrigger::getRecurYearly,
         ReadWriteEnum.RW
      ),
      RECURRENCE(
         Field.RECURRENCE,
         RecurrenceTypeEnum.class,
         ScheduleTrigger::getRecurrence,
         ReadWriteEnum.RW
      ),
      TIMEOUT(
         Field.TIMEOUT,
         Integer.class,
         ScheduleTrigger::getTimeout,
         ReadWriteEnum.RW
      );

      private String name;
      private Class<?> type;
      /**
       * Method reference to the resource getter. For EVENT and EVENT_PROPERTIES it yields the
       * Optional wrapper those getters return, not the bare value.
       */
      private Function<ScheduleTrigger, Object> accessor;
      private ReadWriteEnum rw;

      FieldEnum(
         String name,
         Class<?> type,
         Function<ScheduleTrigger, Object> accessor,
         ReadWriteEnum rw
      ) {
         this.name = name;
         this.type = type;
         this.accessor = accessor;
         this.rw = rw;
      }

      /**
       * Returns the JSON name from Field; RECUR_WEEKLY, for example, gives recur_weekly.
       */
      public String getName() {
         return name;
      }

      public Class<?> getType() {
         return type;
      }

      @Override
      public Function<ScheduleTrigger, Object> getAccessor() {
         return accessor;
      }

      @Override
      public ReadWriteEnum getReadWrite() {
         return rw;
      }
   }

   /**
    * Partial update. Each value travels with a key recorded through addKey, and the is...Set and
    * get... methods read that key rather than testing the value for null. Example:
    * builder().timeout(30).build() reports isTimeoutSet true and isEventSet false, while
    * setEvent(null) makes isEventSet true with a null value.
    */
   public static class Patch extends SerenityPatch {

      private LocalTime dailyEndTime;

      private LocalTime dailyStartTime;

      private String event;

      private Map<String, Object> eventProperties;

      private RecordFramerateEnum framerate;

      private Integer postTrigger;

      private Integer preTrigger;

      private ImmutableList<Integer> recurMonthly;

      private ImmutableList<Integer> recurWeekly;

      private ImmutableList<Integer> recurYearly;

      private RecurrenceTypeEnum recurrence;

      private Integer timeout;

      @JsonCreator
      protected Patch() {
         super(new HashSet<>());
      }

      /**
       * Values and keys are taken independently and not checked against each other. A value whose
       * name is missing from patchKeys is still stored, but its getter pairs it with false from
       * isSet.
       */
      public Patch(
         Set<String> patchKeys,
         LocalTime dailyEndTime,
         LocalTime dailyStartTime,
         String event,
         Map<String, Object> eventProperties,
         RecordFramerateEnum framerate,
         Integer postTrigger,
         Integer preTrigger,
         ImmutableList<Integer> recurMonthly,
         ImmutableList<Integer> recurWeekly,
         ImmutableList<Integer> recurYearly,
         RecurrenceTypeEnum recurrence,
         Integer timeout
      ) {
         super(patchKeys);
         this.dailyEndTime = dailyEndTime;
         this.dailyStartTime = dailyStartTime;
         this.event = event;
         this.eventProperties = eventProperties;
         this.framerate = framerate;
         this.postTrigger = postTrigger;
         this.preTrigger = preTrigger;
         this.recurMonthly = recurMonthly;
         this.recurWeekly = recurWeekly;
         this.recurYearly = recurYearly;
         this.recurrence = recurrence;
         this.timeout = timeout;
      }

      /**
       * Each setter records its key before storing the value, so a call with null still marks the
       * field as sent. Returning this allows chaining.
       */
      @JsonProperty(Field.DAILY_END_TIME)
      public Patch setDailyEndTime(LocalTime dailyEndTime) {
         addKey(Field.DAILY_END_TIME);
         this.dailyEndTime = dailyEndTime;
         return this;
      }

      @JsonProperty(Field.DAILY_START_TIME)
      public Patch setDailyStartTime(LocalTime dailyStartTime) {
         addKey(Field.DAILY_START_TIME);
         this.dailyStartTime = dailyStartTime;
         return this;
      }

      @JsonProperty(Field.EVENT)
      public Patch setEvent(String event) {
         addKey(Field.EVENT);
         this.event = event;
         return this;
      }

      @JsonProperty(Field.EVENT_PROPERTIES)
      public Patch setEventProperties(Map<String, Object> eventProperties) {
         addKey(Field.EVENT_PROPERTIES);
         this.eventProperties = eventProperties;
         return this;
      }

      @JsonProperty(Field.FRAMERATE)
      public Patch setFramerate(RecordFramerateEnum framerate) {
         addKey(Field.FRAMERATE);
         this.framerate = framerate;
         return this;
      }

      @JsonProperty(Field.POST_TRIGGER)
      public Patch setPostTrigger(Integer postTrigger) {
         addKey(Field.POST_TRIGGER);
         this.postTrigger = postTrigger;
         return this;
      }

      @JsonProperty(Field.PRE_TRIGGER)
      public Patch setPreTrigger(Integer preTrigger) {
         addKey(Field.PRE_TRIGGER);
         this.preTrigger = preTrigger;
         return this;
      }

      @JsonProperty(Field.RECUR_MONTHLY)
      public Patch setRecurMonthly(ImmutableList<Integer> recurMonthly) {
         addKey(Field.RECUR_MONTHLY);
         this.recurMonthly = recurMonthly;
         return this;
      }

      @JsonProperty(Field.RECUR_WEEKLY)
      public Patch setRecurWeekly(ImmutableList<Integer> recurWeekly) {
         addKey(Field.RECUR_WEEKLY);
         this.recurWeekly = recurWeekly;
         return this;
      }

      @JsonProperty(Field.RECUR_YEARLY)
      public Patch setRecurYearly(ImmutableList<Integer> recurYearly) {
         addKey(Field.RECUR_YEARLY);
         this.recurYearly = recurYearly;
         return this;
      }

      @JsonProperty(Field.RECURRENCE)
      public Patch setRecurrence(RecurrenceTypeEnum recurrence) {
         addKey(Field.RECURRENCE);
         this.recurrence = recurrence;
         return this;
      }

      @JsonProperty(Field.TIMEOUT)
      public Patch setTimeout(Integer timeout) {
         addKey(Field.TIMEOUT);
         this.timeout = timeout;
         return this;
      }

      /**
       * True once the key is present, whether the stored value is null or not.
       */
      public boolean isDailyEndTimeSet() {
         return isSet(Field.DAILY_END_TIME);
      }

      /**
       * Pairs the stored value with the set flag from isSet. Callers read this pair instead of
       * testing the value for null, as Builder(Patch) does through orElse(null).
       */
      public OptionallySet<LocalTime> getDailyEndTime() {
         return OptionallySet.of(
            dailyEndTime,
            isSet(Field.DAILY_END_TIME)
         );
      }

      public boolean isDailyStartTimeSet() {
         return isSet(Field.DAILY_START_TIME);
      }

      public OptionallySet<LocalTime> getDailyStartTime() {
         return OptionallySet.of(
            dailyStartTime,
            isSet(Field.DAILY_START_TIME)
         );
      }

      public boolean isEventSet() {
         return isSet(Field.EVENT);
      }

      public OptionallySet<String> getEvent() {
         return OptionallySet.of(
            event,
            isSet(Field.EVENT)
         );
      }

      public boolean isEventPropertiesSet() {
         return isSet(Field.EVENT_PROPERTIES);
      }

      public OptionallySet<Map<String, Object>> getEventProperties() {
         return OptionallySet.of(
            eventProperties,
            isSet(Field.EVENT_PROPERTIES)
         );
      }

      public boolean isFramerateSet() {
         return isSet(Field.FRAMERATE);
      }

      public OptionallySet<RecordFramerateEnum> getFramerate() {
         return OptionallySet.of(
            framerate,
            isSet(Field.FRAMERATE)
         );
      }

      public boolean isPostTriggerSet() {
         return isSet(Field.POST_TRIGGER);
      }

      public OptionallySet<Integer> getPostTrigger() {
         return OptionallySet.of(
            postTrigger,
            isSet(Field.POST_TRIGGER)
         );
      }

      public boolean isPreTriggerSet() {
         return isSet(Field.PRE_TRIGGER);
      }

      public OptionallySet<Integer> getPreTrigger() {
         return OptionallySet.of(
            preTrigger,
            isSet(Field.PRE_TRIGGER)
         );
      }

      public boolean isRecurMonthlySet() {
         return isSet(Field.RECUR_MONTHLY);
      }

      public OptionallySet<ImmutableList<Integer>> getRecurMonthly() {
         return OptionallySet.of(
            recurMonthly,
            isSet(Field.RECUR_MONTHLY)
         );
      }

      public boolean isRecurWeeklySet() {
         return isSet(Field.RECUR_WEEKLY);
      }

      public OptionallySet<ImmutableList<Integer>> getRecurWeekly() {
         return OptionallySet.of(
            recurWeekly,
            isSet(Field.RECUR_WEEKLY)
         );
      }

      public boolean isRecurYearlySet() {
         return isSet(Field.RECUR_YEARLY);
      }

      public OptionallySet<ImmutableList<Integer>> getRecurYearly() {
         return OptionallySet.of(
            recurYearly,
            isSet(Field.RECUR_YEARLY)
         );
      }

      public boolean isRecurrenceSet() {
         return isSet(Field.RECURRENCE);
      }

      public OptionallySet<RecurrenceTypeEnum> getRecurrence() {
         return OptionallySet.of(
            recurrence,
            isSet(Field.RECURRENCE)
         );
      }

      public boolean isTimeoutSet() {
         return isSet(Field.TIMEOUT);
      }

      public OptionallySet<Integer> getTimeout() {
         return OptionallySet.of(
            timeout,
            isSet(Field.TIMEOUT)
         );
      }

      /**
       * Collects keys and values for a Patch. Each field method adds its key just as the Patch
       * setters do, while addPatchKeys, removePatchKeys and clearPatchKeys edit the key set
       * directly and leave stored values alone.
       */
      public static class Builder {

         /**
          * Starts empty. Field methods only add to it; it shrinks only through removePatchKeys or
          * clearPatchKeys.
          */
         private Set<String> patchKeys = new HashSet<>();
         private LocalTime dailyEndTime;
         private LocalTime dailyStartTime;
         private String event;
         private Map<String, Object> eventProperties;
         private RecordFramerateEnum framerate;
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
          * Copies the key set first, then each value through orElse(null). A field set to null and
          * a field never set both arrive here as null, and only the copied keys keep them apart.
          */
         public Builder(Patch original) {
            addPatchKeys(original.getPatchKeys());
            this.dailyEndTime = original.getDailyEndTime().orElse(null);
            this.dailyStartTime = original.getDailyStartTime().orElse(null);
            this.event = original.getEvent().orElse(null);
            this.eventProperties = original.getEventProperties().orElse(null);
            this.framerate = original.getFramerate().orElse(null);
            this.postTrigger = original.getPostTrigger().orElse(null);
            this.preTrigger = original.getPreTrigger().orElse(null);
            this.recurMonthly = original.getRecurMonthly().orElse(null);
            this.recurWeekly = original.getRecurWeekly().orElse(null);
            this.recurYearly = original.getRecurYearly().orElse(null);
            this.recurrence = original.getRecurrence().orElse(null);
            this.timeout = original.getTimeout().orElse(null);
         }

         public Builder addPatchKeys(String patchKeys) {
            this.patchKeys.add(patchKeys);
            return this;
         }

         public Builder addPatchKeys(Collection<String> patchKeys) {
            this.patchKeys.addAll(patchKeys);
            return this;
         }

         /**
          * Removes the key only. A value stored earlier stays in the builder and goes into
          * build(), where the Patch reports that field as not set.
          */
         public Builder removePatchKeys(String patchKeys) {
            this.patchKeys.remove(patchKeys);
            return this;
         }

         public Builder clearPatchKeys() {
            this.patchKeys.clear();
            return this;
         }

         public Builder dailyEndTime(LocalTime dailyEndTime) {
            addPatchKeys(Field.DAILY_END_TIME);
            this.dailyEndTime = dailyEndTime;
            return this;
         }

         public Builder dailyStartTime(LocalTime dailyStartTime) {
            addPatchKeys(Field.DAILY_START_TIME);
            this.dailyStartTime = dailyStartTime;
            return this;
         }

         public Builder event(String event) {
            addPatchKeys(Field.EVENT);
            this.event = event;
            return this;
         }

         public Builder eventProperties(
            Map<String, Object> eventProperties
         ) {
            addPatchKeys(Field.EVENT_PROPERTIES);
            this.eventProperties = eventProperties;
            return this;
         }

         public Builder framerate(RecordFramerateEnum framerate) {
            addPatchKeys(Field.FRAMERATE);
            this.framerate = framerate;
            return this;
         }

         public Builder postTrigger(Integer postTrigger) {
            addPatchKeys(Field.POST_TRIGGER);
            this.postTrigger = postTrigger;
            return this;
         }

         public Builder preTrigger(Integer preTrigger) {
            addPatchKeys(Field.PRE_TRIGGER);
            this.preTrigger = preTrigger;
            return this;
         }

         public Builder recurMonthly(
            ImmutableList<Integer> recurMonthly
         ) {
            addPatchKeys(Field.RECUR_MONTHLY);
            this.recurMonthly = recurMonthly;
            return this;
         }

         public Builder recurWeekly(ImmutableList<Integer> recurWeekly) {
            addPatchKeys(Field.RECUR_WEEKLY);
            this.recurWeekly = recurWeekly;
            return this;
         }

         public Builder recurYearly(ImmutableList<Integer> recurYearly) {
            addPatchKeys(Field.RECUR_YEARLY);
            this.recurYearly = recurYearly;
            return this;
         }

         public Builder recurrence(RecurrenceTypeEnum recurrence) {
            addPatchKeys(Field.RECURRENCE);
            this.recurrence = recurrence;
            return this;
         }

         public Builder timeout(Integer timeout) {
            addPatchKeys(Field.TIMEOUT);
            this.timeout = timeout;
            return this;
         }

         /**
          * Hands this builder's key set and current values to the Patch constructor. No field is
          * required, so an empty builder yields a patch with no keys.
          */
         public Patch build() {
            return new Patch(
               patchKeys,
               dailyEndTime,
               dailyStartTime,
               event,
               eventProperties,
               framerate,
               postTrigger,
               preTrigger,
               recurMonthly,
               recurWeekly,
               recurYearly,
               recurrence,
               timeout
            );
         }
      }

      /**
       * Combines super.equals with all twelve values, using the null-tolerant Objects.equal.
       * hashCode mixes the same values with super.hashCode, so a new field must be added to both
       * to keep them consistent.
       */
      @Override
      public boolean equals(Object other) {
         if (this == other) {
            return true;
         }
         if (! (other instanceof Patch)) {
            return false;
         }
         Patch that = (Patch) other;
         return super.equals(that)
            && Objects.equal(dailyEndTime, that.dailyEndTime)
            && Objects.equal(dailyStartTime, that.dailyStartTime)
            && Objects.equal(event, that.event)
            && Objects.equal(eventProperties, that.eventProperties)
            && Objects.equal(framerate, that.framerate)
            && Objects.equal(postTrigger, that.postTrigger)
            && Objects.equal(preTrigger, that.preTrigger)
            && Objects.equal(recurMonthly, that.recurMonthly)
            && Objects.equal(recurWeekly, that.recurWeekly)
            && Objects.equal(recurYearly, that.recurYearly)
            && Objects.equal(recurrence, that.recurrence)
            && Objects.equal(timeout, that.timeout);
      }

      @Override
      public int hashCode() {
         return Objects.hashCode(
            super.hashCode(),
            dailyEndTime,
            dailyStartTime,
            event,
            eventProperties,
            framerate,
            postTrigger,
            preTrigger,
            recurMonthly,
            recurWeekly,
            recurYearly,
            recurrence,
            timeout
         );
      }

      @Override
      public String toString() {
         // omitNullValues drops null fields from the text, so an unset field and one explicitly
         // set to null print alike.
         return MoreObjects.toStringHelper(Patch.class)
            .add("dailyEndTime", dailyEndTime)
            .add("dailyStartTime", dailyStartTime)
            .add("event", event)
            .add("eventProperties", eventProperties)
            .add("framerate", framerate)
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

      public static Builder builder() {
         return new Builder();
      }

      /**
       * Starts a builder holding every key and value of copy, for deriving a changed patch.
       */
      public static Builder builder(Patch copy) {
         return new Builder(copy);
      }

      @Override
      protected void serializeHelper(BiConsumer<String, Object> out) {
         out.accept(Field.DAILY_END_TIME, dailyEndTime);
         out.accept(Field.DAILY_START_TIME, dailyStartTime);
         out.accept(Field.EVENT, event);
         out.accept(Field.EVENT_PROPERTIES, eventProperties);
         out.accept(Field.FRAMERATE, framerate);
         out.accept(Field.POST_TRIGGER, postTrigger);
         out.accept(Field.PRE_TRIGGER, preTrigger);
         out.accept(Field.RECUR_MONTHLY, recurMonthly);
         out.accept(Field.RECUR_WEEKLY, recurWeekly);
         out.accept(Field.RECUR_YEARLY, recurYearly);
         out.accept(Field.RECURRENCE, recurrence);
         out.accept(Field.TIMEOUT, timeout);
      }

      /**
       * Jackson routes here any JSON property that matches no setter. The name is recorded as a
       * key but the value is dropped, so isSet reports it while no getter can return it.
       */
      @JsonAnySetter
      protected void setUnknown(String key, Object value) {
         addKey(key);
      }
   }

   /**
    * Jackson entry point and the target of Builder.build(). Base properties go to SerenityResource
    * first. Then each required field is checked, and a null one throws NullPointerException with a
    * message naming it, so a JSON body lacking timeout, for instance, fails while the object is
    * built.
    */
   @JsonCreator
   public ScheduleTrigger(
      // SerenityResource fields
      @JsonProperty("_type") ResourceTypeEnum resourceType,
      @JsonProperty(
         "_last_modified"
      ) DateTime lastModified,
      @JsonProperty("_system_id") String systemId,
      @JsonDeserialize(
         using = LinksDeserializer.class
      ) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
      @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
      @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
      @JsonProperty(
         "_trash"
      ) Boolean trash,
      // Resource-specific fields
      @JsonProperty(
         Field.DAILY_END_TIME
      ) LocalTime dailyEndTime,
      @JsonProperty(
         Field.DAILY_START_TIME
      ) LocalTime dailyStartTime,
      @JsonProperty(
         Field.EVENT
      ) String event,
      @JsonProperty(
         Field.EVENT_PROPERTIES
      ) Map<String, Object> eventProperties,
      @JsonProperty(
         Field.FRAMERATE
      ) RecordFramerateEnum framerate,
      @JsonProperty(
         Field.ID
      ) String id,
      @JsonProperty(
         Field.POST_TRIGGER
      ) Integer postTrigger,
      @JsonProperty(
         Field.PRE_TRIGGER
      ) Integer preTrigger,
      @JsonProperty(
         Field.RECUR_MONTHLY
      ) ImmutableList<Integer> recurMonthly,
      @JsonProperty(
         Field.RECUR_WEEKLY
      ) ImmutableList<Integer> recurWeekly,
      @JsonProperty(
         Field.RECUR_YEARLY
      ) ImmutableList<Integer> recurYearly,
      @JsonProperty(
         Field.RECURRENCE
      ) RecurrenceTypeEnum recurrence,
      @JsonProperty(
         Field.TIMEOUT
      ) Integer timeout
   ) {
      super(resourceType, lastModified, systemId, links, embedded, limits, trash);

      Preconditions.checkNotNull(dailyEndTime, "dailyEndTime (LocalTime) is a required field");
      this.dailyEndTime = dailyEndTime;

      Preconditions.checkNotNull(dailyStartTime, "dailyStartTime (LocalTime) is a required field");
      this.dailyStartTime = dailyStartTime;

      // No check: event is optional and is exposed through getEvent as an Optional.
      this.event = event;

      this.eventProperties = eventProperties;

      Preconditions.checkNotNull(framerate, "framerate (RecordFramerateEnum) is a required field");
      this.framerate = framerate;

      // id is required here even though FieldEnum marks it read-only; a Patch has no way to change
      // it.
      Preconditions.checkNotNull(id, "id (String) is a required field");
      this.id = id;

      Preconditions.checkNotNull(postTrigger, "postTrigger (Integer) is a required field");
      this.postTrigger = postTrigger;

      Preconditions.checkNotNull(preTrigger, "preTrigger (Integer) is a required field");
      this.preTrigger = preTrigger;

      Preconditions.checkNotNull(recurMonthly, "recurMonthly (ImmutableList<Integer>) is a required field");
      this.recurMonthly = recurMonthly;

      Preconditions.checkNotNull(recurWeekly, "recurWeekly (ImmutableList<Integer>) is a required field");
      this.recurWeekly = recurWeekly;

      Preconditions.checkNotNull(recurYearly, "recurYearly (ImmutableList<Integer>) is a required field");
      this.recurYearly = recurYearly;

      Preconditions.checkNotNull(recurrence, "recurrence (RecurrenceTypeEnum) is a required field");
      this.recurrence = recurrence;

      Preconditions.checkNotNull(timeout, "timeout (Integer) is a required field");
      this.timeout = timeout;
   }

   @JsonProperty(Field.DAILY_END_TIME)
   public LocalTime getDailyEndTime() {
      return dailyEndTime;
   }

   @JsonProperty(Field.DAILY_START_TIME)
   public LocalTime getDailyStartTime() {
      return dailyStartTime;
   }

   /**
    * Wrapped in Optional because the field may be null. NON_EMPTY lets Jackson omit the property
    * when it is empty instead of writing null.
    */
   @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
   @JsonProperty(Field.EVENT)
   public Optional<String> getEvent() {
      return Optional.ofNullable(event);
   }

   @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
   @JsonProperty(Field.EVENT_PROPERTIES)
   public Optional<Map<String, Object>> getEventProperties() {
      return Optional.ofNullable(eventProperties);
   }

   @JsonProperty(Field.FRAMERATE)
   public RecordFramerateEnum getFramerate() {
      return framerate;
   }

   @JsonProperty(Field.ID)
   public String getId() {
      return id;
   }

   @JsonProperty(Field.POST_TRIGGER)
   public Integer getPostTrigger() {
      return postTrigger;
   }

   @JsonProperty(Field.PRE_TRIGGER)
   public Integer getPreTrigger() {
      return preTrigger;
   }

   /**
    * Returns the stored ImmutableList itself; callers cannot alter its contents.
    */
   @JsonProperty(Field.RECUR_MONTHLY)
   public ImmutableList<Integer> getRecurMonthly() {
      return recurMonthly;
   }

   @JsonProperty(Field.RECUR_WEEKLY)
   public ImmutableList<Integer> getRecurWeekly() {
      return recurWeekly;
   }

   @JsonProperty(Field.RECUR_YEARLY)
   public ImmutableList<Integer> getRecurYearly() {
      return recurYearly;
   }

   @JsonProperty(Field.RECURRENCE)
   public RecurrenceTypeEnum getRecurrence() {
      return recurrence;
   }

   @JsonProperty(Field.TIMEOUT)
   public Integer getTimeout() {
      return timeout;
   }

   /**
    * Mutable collector for the outer class. resourceType defaults to SCHEDULE_TRIGGER, the link,
    * embedded and limit maps start empty, and the three recurrence lists start empty, so build()
    * passes empty lists rather than null for them. dailyEndTime, dailyStartTime, framerate, id,
    * postTrigger, preTrigger, recurrence and timeout have no default and must be set before
    * build(), or the constructor check throws.
    */
   public static class Builder {

      private ResourceTypeEnum resourceType = ResourceTypeEnum.SCHEDULE_TRIGGER;
      private DateTime lastModified;
      private String systemId;
      private Map<SerenityRelationEnum, URI> links = new HashMap<>();
      private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
      private Map<String, SerenityResource> limits = new HashMap<>();
      private Boolean trash;
      private LocalTime dailyEndTime;
      private LocalTime dailyStartTime;
      private String event;
      private Map<String, Object> eventProperties;
      private RecordFramerateEnum framerate;
      private String id;
      private Integer postTrigger;
      private Integer preTrigger;
      private List<Integer> recurMonthly = new ArrayList<>();
      private List<Integer> recurWeekly = new ArrayList<>();
      private List<Integer> recurYearly = new ArrayList<>();
      private RecurrenceTypeEnum recurrence;
      private Integer timeout;

      public Builder() {
      }

      /**
       * Copies every field of an existing resource. Optional getters are unwrapped with
       * orElse(null), and the maps and lists are appended into this builder's fresh, empty
       * containers, so later edits here change only the builder's copies.
       */
      public Builder(ScheduleTrigger original) {
         this.resourceType = original.getResourceType();
         this.lastModified = original.getLastModified().orElse(null);
         this.systemId = original.getSystemId().orElse(null);
         addLinks(original.getLinks());
         addEmbedded(original.getEmbedded());
         addLimits(original.getLimits());
         this.trash = original.isTrash().orElse(null);
         this.dailyEndTime = original.getDailyEndTime();
         this.dailyStartTime = original.getDailyStartTime();
         this.event = original.getEvent().orElse(null);
         this.eventProperties = original.getEventProperties().orElse(null);
         this.framerate = original.getFramerate();
         this.id = original.getId();
         this.postTrigger = original.getPostTrigger();
         this.preTrigger = original.getPreTrigger();
         addRecurMonthly(original.getRecurMonthly());
         addRecurWeekly(original.getRecurWeekly());
         addRecurYearly(original.getRecurYearly());
         this.recurrence = original.getRecurrence();
         this.timeout = original.getTimeout();
      }

      /**
       * Protected, so only subclasses and same-package code can change the SCHEDULE_TRIGGER
       * default.
       */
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
       * Uses HashMap put, so a second call with the same relation replaces the earlier URI.
       */
      public Builder addLinks(
         SerenityRelationEnum k,
         URI v
      ) {
         this.links.put(k, v);
         return this;
      }

      public Builder addLinks(Map<SerenityRelationEnum, URI> links) {
         this.links.putAll(links);
         return this;
      }

      public Builder removeLinks(
         SerenityRelationEnum links
      ) {
         this.links.remove(links);
         return this;
      }

      public Builder clearLinks() {
         this.links.clear();
         return this;
      }

      public Builder addEmbedded(
         SerenityRelationEnum k,
         SerenityResource v
      ) {
         this.embedded.put(k, v);
         return this;
      }

      public Builder addEmbedded(
         Map<SerenityRelationEnum, SerenityResource> embedded
      ) {
         this.embedded.putAll(embedded);
         return this;
      }

      public Builder removeEmbedded(
         SerenityRelationEnum embedded
      ) {
         this.embedded.remove(embedded);
         return this;
      }

      public Builder clearEmbedded() {
         this.embedded.clear();
         return this;
      }

      public Builder addLimits(
         String k,
         SerenityResource v
      ) {
         this.limits.put(k, v);
         return this;
      }

      public Builder addLimits(
         Map<String, SerenityResource> limits
      ) {
         this.limits.putAll(limits);
         return this;
      }

      /**
       * Removes by key; an absent key leaves the map unchanged.
       */
      public Builder removeLimits(String limits) {
         this.limits.remove(limits);
         return this;
      }

      public Builder clearLimits() {
         this.limits.clear();
         return this;
      }

      /**
       * Boxed, so leaving trash unset passes null on to the superclass.
       */
      public Builder trash(
         Boolean trash
      ) {
         this.trash = trash;
         return this;
      }

      /**
       * Required: leaving it null makes build() throw from the constructor check.
       */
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

      public Builder eventProperties(
         Map<String, Object> eventProperties
      ) {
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
       * Appends, so duplicates are kept: adding 2 twice gives [2, 2]. A null element is accepted
       * here but makes ImmutableList.copyOf in build() throw NullPointerException.
       */
      public Builder addRecurMonthly(Integer recurMonthly) {
         this.recurMonthly.add(recurMonthly);
         return this;
      }

      public Builder addRecurMonthly(Collection<Integer> recurMonthly) {
         this.recurMonthly.addAll(recurMonthly);
         return this;
      }

      /**
       * The Integer parameter selects List.remove(Object), so this removes the first element equal
       * to the value, not the element at that index: from [5, 2, 2], removing 2 leaves [5, 2].
       */
      public Builder removeRecurMonthly(Integer recurMonthly) {
         this.recurMonthly.remove(recurMonthly);
         return this;
      }

      public Builder clearRecurMonthly() {
         this.recurMonthly.clear();
         return this;
      }

      /**
       * Same append, duplicate and null rules as the monthly list.
       */
      public Builder addRecurWeekly(Integer recurWeekly) {
         this.recurWeekly.add(recurWeekly);
         return this;
      }

      public Builder addRecurWeekly(Collection<Integer> recurWeekly) {
         this.recurWeekly.addAll(recurWeekly);
         return this;
      }

      /**
       * Removes by value, not by position, as in removeRecurMonthly.
       */
      public Builder removeRecurWeekly(Integer recurWeekly) {
         this.recurWeekly.remove(recurWeekly);
         return this;
      }

      public Builder clearRecurWeekly() {
         this.recurWeekly.clear();
         return this;
      }

      /**
       * Same append, duplicate and null rules as the monthly list.
       */
      public Builder addRecurYearly(Integer recurYearly) {
         this.recurYearly.add(recurYearly);
         return this;
      }

      public Builder addRecurYearly(Collection<Integer> recurYearly) {
         this.recurYearly.addAll(recurYearly);
         return this;
      }

      public Builder removeRecurYearly(Integer recurYearly) {
         this.recurYearly.remove(recurYearly);
         return this;
      }

      public Builder clearRecurYearly() {
         this.recurYearly.clear();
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
       * Replaces all links. It clears the map and then puts each link's rel and href, so when two
       * links share a rel the later one in iteration order wins. A null collection throws at
       * checkNotNull before anything is cleared.
       */
      public Builder links(
         Collection<SerenityLink> links
      ) {
         Preconditions.checkNotNull(links);
         this.links.clear();
         links.forEach(link -> {
            URI uri = this.links.put(link.getRel(), link.getHref());
         });
         return this;
      }

      /**
       * Freezes links, limits and the three lists with Guava copyOf, which rejects null keys,
       * values and elements. embedded is passed as the builder's own map. Required fields left
       * unset surface as NullPointerException from the constructor checks.
       */
      public ScheduleTrigger build() {
         return new ScheduleTrigger(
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
            ImmutableList.copyOf(recurMonthly),
            ImmutableList.copyOf(recurWeekly),
            ImmutableList.copyOf(recurYearly),
            recurrence,
            timeout
         );
      }
   }

   /**
    * Checks super.equals and then all thirteen fields with the null-tolerant Objects.equal.
    * hashCode uses the same set, so a new field belongs in both.
    */
   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      }
      if (! (other instanceof ScheduleTrigger)) {
         return false;
      }
      ScheduleTrigger that = (ScheduleTrigger) other;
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

   @Override
   public int hashCode() {
      return Objects.hashCode(
         super.hashCode(),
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
         timeout
      );
   }

   @Override
   public String toString() {
      // A null event or eventProperties drops out through omitNullValues. The other fields are
      // non-null after construction and always appear.
      return MoreObjects.toStringHelper(ScheduleTrigger.class)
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

   public static Builder builder() {
      return new Builder();
   }

   /**
    * Starts a builder from every value of copy, for producing a changed resource while the
    * immutable original stays as it is.
    */
   public static Builder builder(ScheduleTrigger copy) {
      return new Builder(copy);
   }
}
