/*
 * Models a new-situation resource as an immutable value that Jackson can read from and write to
 * JSON, and adds a fluent Builder for creating or copying one. Jackson fills the @JsonCreator
 * constructor from JSON. Underscore-prefixed keys go to the SerenityResource base, and the named
 * keys fill this class's own fields. Getters wrap optional fields in Optional. Only type is
 * required, so a missing type stops construction. FieldEnum lets generic code reach each JSON key,
 * its Java type and its accessor without reflection. validate() checks the name length, but
 * nothing here runs it automatically.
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
import com.meldavik.vms.serenity.validation.SerenityPreconditions;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * Instances never change after construction. To change a value, copy the instance with
 * builder(copy), alter the builder and build a new instance.
 */
public class NewSituation extends SerenityResource {

    /**
     * Only validate() reads this limit, and it passes the limit to
     * SerenityPreconditions.checkLength together with the name field's key.
     */
    private static final int MAX_NAME_LENGTH = 64;

    /**
     * These strings match the JSON keys in the constructor and getter annotations. The annotations
     * repeat them as literals, so renaming a key means editing both places.
     */
    public static final class Field {

        public static final String ACK_NEEDED = "ack_needed";
        public static final String AUDIBLE_LOOP_DELAY = "audible_loop_delay";
        public static final String AUDIBLE_NOTIFY = "audible_notify";
        public static final String AUDIBLE_PLAY_COUNT = "audible_play_count";
        public static final String AUTO_ACK = "auto_ack";
        public static final String EXPAND_BANNER = "expand_banner";
        public static final String LOG = "log";
        public static final String NAME = "name";
        public static final String NOTIFY = "notify";
        public static final String POPUP_BANNER = "popup_banner";
        public static final String SEVERITY = "severity";
        public static final String SNOOZE_INTERVALS = "snooze_intervals";
        public static final String SOURCE_DEVICE_ID = "source_device_id";
        public static final String TYPE = "type";
        public static final String PROPERTIES = "properties";
    }

    /**
     * Each constant links a JSON key to a declared Java type, an accessor function and a
     * read/write flag. Every constant here is flagged R.
     */
    public enum FieldEnum implements SerenityField<NewSituation> {
        /**
         * The declared class is the element type. Most accessors, this one included, return that
         * value inside an Optional, so callers applying getAccessor() get an Optional and must
         * unwrap it.
         */
        ACK_NEEDED(Field.ACK_NEEDED,  Boolean.class,   NewSituation::isAckNeeded,            SerenityField.ReadWriteEnum.R),
        AUDIBLE_LOOP_DELAY(Field.AUDIBLE_LOOP_DELAY,  Integer.class,   NewSituation::getAudibleLoopDelay,            SerenityField.ReadWriteEnum.R),
        AUDIBLE_NOTIFY(Field.AUDIBLE_NOTIFY,  Boolean.class,   NewSituation::isAudibleNotify,            SerenityField.ReadWriteEnum.R),
        AUDIBLE_PLAY_COUNT(Field.AUDIBLE_PLAY_COUNT,  Integer.class,   NewSituation::getAudiblePlayCount,            SerenityField.ReadWriteEnum.R),
        AUTO_ACK(Field.AUTO_ACK,  Integer.class,        NewSituation::getAutoAck,                SerenityField.ReadWriteEnum.R),
        EXPAND_BANNER(Field.EXPAND_BANNER,  Boolean.class,   NewSituation::isExpandBanner,            SerenityField.ReadWriteEnum.R),
        LOG(Field.LOG,  Boolean.class,   NewSituation::isLog,            SerenityField.ReadWriteEnum.R),
        NAME(Field.NAME,  String.class,        NewSituation::getName,                SerenityField.ReadWriteEnum.R),
        NOTIFY(Field.NOTIFY,  Boolean.class,   NewSituation::isNotify,            SerenityField.ReadWriteEnum.R),
        POPUP_BANNER(Field.POPUP_BANNER,  Boolean.class,   NewSituation::isPopupBanner,            SerenityField.ReadWriteEnum.R),
        SEVERITY(Field.SEVERITY,  Integer.class,   NewSituation::getSeverity,            SerenityField.ReadWriteEnum.R),
        /**
         * Java has no class literal for a generic type, so the raw ImmutableList.class stands in
         * for ImmutableList<Integer>. PROPERTIES does the same for ImmutableList<String>.
         */
        SNOOZE_INTERVALS(Field.SNOOZE_INTERVALS,  ImmutableList.class,   NewSituation::getSnoozeIntervals,            SerenityField.ReadWriteEnum.R),
        SOURCE_DEVICE_ID(Field.SOURCE_DEVICE_ID,  String.class,        NewSituation::getSourceDeviceId,                SerenityField.ReadWriteEnum.R),
        /**
         * getType returns the plain String rather than an Optional, so this accessor never yields
         * an Optional.
         */
        TYPE(Field.TYPE,  String.class,        NewSituation::getType,                SerenityField.ReadWriteEnum.R),
        PROPERTIES(Field.PROPERTIES,  ImmutableList.class,   NewSituation::getProperties,            SerenityField.ReadWriteEnum.R);

        /**
         * These fields are set only by the enum constructor and have no setters, so each
         * constant's values stay fixed.
         */
        private String name;
        private Class<?> type;
        private Function<NewSituation, Object> accessor;
        private SerenityField.ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<NewSituation, Object> accessor, SerenityField.ReadWriteEnum rw) {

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

        public Function<NewSituation, Object> getAccessor() {
            return this.accessor;
        }

        public SerenityField.ReadWriteEnum getReadWrite() {
            return this.rw;
        }
    }
    /**
     * Every field below may be null, meaning the key was absent, except type, which the
     * constructor requires.
     */
    private final Boolean ackNeeded;
    private final Integer audibleLoopDelay;
    private final Boolean audibleNotify;
    private final Integer audiblePlayCount;
    private final Integer autoAck;
    private final Boolean expandBanner;
    private final Boolean log;
    private final String name;
    private final Boolean notify;
    private final Boolean popupBanner;
    private final Integer severity;
    private final ImmutableList<Integer> snoozeIntervals;
    private final String sourceDeviceId;
    private final String type;
    private final ImmutableList<String> properties;

    /**
     * Jackson calls this constructor with one argument per JSON key. It passes the seven
     * underscore keys to the base class and decodes _links with LinksDeserializer. Lists are
     * stored as the references passed in, without copying.
     */
    @JsonCreator
    public NewSituation(@JsonProperty("_type") ResourceTypeEnum resourceType, @JsonProperty("_last_modified") DateTime lastModified, @JsonProperty("_system_id") String systemId, @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links, @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded, @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits, @JsonProperty("_trash") Boolean trash, @JsonProperty("ack_needed") Boolean ackNeeded, @JsonProperty("audible_loop_delay") Integer audibleLoopDelay, @JsonProperty("audible_notify") Boolean audibleNotify, @JsonProperty("audible_play_count") Integer audiblePlayCount, @JsonProperty("auto_ack") Integer autoAck, @JsonProperty("expand_banner") Boolean expandBanner, @JsonProperty("log") Boolean log, @JsonProperty("name") String name, @JsonProperty("notify") Boolean notify, @JsonProperty("popup_banner") Boolean popupBanner, @JsonProperty("severity") Integer severity, @JsonProperty("snooze_intervals") ImmutableList<Integer> snoozeIntervals, @JsonProperty("source_device_id") String sourceDeviceId, @JsonProperty("type") String type,
            @JsonProperty("properties") ImmutableList<String> properties) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.ackNeeded = ackNeeded;
        this.audibleLoopDelay = audibleLoopDelay;
        this.audibleNotify = audibleNotify;
        this.audiblePlayCount = audiblePlayCount;
        this.autoAck = autoAck;
        this.expandBanner = expandBanner;
        this.log = log;
        this.name = name;
        this.notify = notify;
        this.popupBanner = popupBanner;
        this.severity = severity;
        this.snoozeIntervals = snoozeIntervals;
        this.sourceDeviceId = sourceDeviceId;
        // A null type throws NullPointerException with this message. For example, JSON without a
        // "type" key, or build() on a Builder where type() was never called, fails at this point.
        this.type = Preconditions.checkNotNull(type, "type (String) is a required field");
        this.properties = properties;
    }

    /**
     * Optional.ofNullable turns a null field into Optional.empty(). NON_EMPTY asks Jackson to omit
     * the key when the value is absent, instead of writing it out.
     */
    @JsonProperty("ack_needed")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isAckNeeded() {
        return Optional.ofNullable(this.ackNeeded);
    }

    @JsonProperty("audible_loop_delay")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getAudibleLoopDelay() {
        return Optional.ofNullable(this.audibleLoopDelay);
    }

    @JsonProperty("audible_notify")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isAudibleNotify() {
        return Optional.ofNullable(this.audibleNotify);
    }

    @JsonProperty("audible_play_count")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getAudiblePlayCount() {
        return Optional.ofNullable(this.audiblePlayCount);
    }

    @JsonProperty("auto_ack")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getAutoAck() {
        return Optional.ofNullable(this.autoAck);
    }

    @JsonProperty("expand_banner")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isExpandBanner() {
        return Optional.ofNullable(this.expandBanner);
    }

    @JsonProperty("log")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isLog() {
        return Optional.ofNullable(this.log);
    }

    @JsonProperty("name")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getName() {
        return Optional.ofNullable(this.name);
    }

    @JsonProperty("notify")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isNotify() {
        return Optional.ofNullable(this.notify);
    }

    @JsonProperty("popup_banner")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isPopupBanner() {
        return Optional.ofNullable(this.popupBanner);
    }

    @JsonProperty("severity")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getSeverity() {
        return Optional.ofNullable(this.severity);
    }

    @JsonProperty("snooze_intervals")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<Integer>> getSnoozeIntervals() {
        return Optional.ofNullable(this.snoozeIntervals);
    }

    @JsonProperty("source_device_id")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getSourceDeviceId() {
        return Optional.ofNullable(this.sourceDeviceId);
    }

    /**
     * Unlike the other getters, this one has no NON_EMPTY rule, because type is never null after
     * construction and is always serialized.
     */
    @JsonProperty("type")
    public String getType() {
        return this.type;
    }

    /**
     * The names of the custom properties events of this situation carry.
     */
    @JsonProperty("properties")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<String>> getProperties() {
        return Optional.ofNullable(this.properties);
    }

    /**
     * Refuses a name longer than the API stores (64 characters) with 400 Bad Request.
     */
    public void validate() {
        // Neither the constructor nor Builder.build() calls this method, so a caller that wants
        // the name limit enforced must call validate() itself after building or deserializing.
        SerenityPreconditions.checkLength(this.name, MAX_NAME_LENGTH, Field.NAME);
    }

    /**
     * Every setter stores its argument and returns this so calls can be chained. Nothing is
     * checked until build(), where the type check and the map copies can throw.
     */
    public static class Builder  {

        /**
         * The default resource type is NEW_SITUATION. Only subclasses or same-package code can
         * change it, through the protected resourceType().
         */
        private ResourceTypeEnum _resourceType = ResourceTypeEnum.NEW_SITUATION;
        private DateTime _lastModified;
        private String _systemId;
        private Map<SerenityRelationEnum, java.net.URI> _links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> _embedded = new HashMap<>();
        private Map<String, SerenityResource> _limits = new HashMap<>();
        private Boolean _trash;
        private Boolean ackNeeded;
        private Integer audibleLoopDelay;
        private Boolean audibleNotify;
        private Integer audiblePlayCount;
        private Integer autoAck;
        private Boolean expandBanner;
        private Boolean log;
        private String name;
        private Boolean notify;
        private Boolean popupBanner;
        private Integer severity;
        private ImmutableList<Integer> snoozeIntervals;
        private String sourceDeviceId;
        private String type;
        private ImmutableList<String> properties;
    
        public Builder() {
        }
    
        /**
         * Copies every field of the original. Each Optional is unwrapped back to null, so a field
         * that was absent on the original stays absent on the result of build().
         */
        public Builder(NewSituation original) {
            this._resourceType = original.getResourceType();
            this._lastModified = original.getLastModified().orElse(null);
            this._systemId = original.getSystemId().orElse(null);
            // The entries go into this builder's own new HashMaps. Adding or removing links,
            // embedded resources or limits here therefore leaves the original instance unchanged.
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this._trash = original.isTrash().orElse(null);
            this.ackNeeded = original.isAckNeeded().orElse(null);
            this.audibleLoopDelay = original.getAudibleLoopDelay().orElse(null);
            this.audibleNotify = original.isAudibleNotify().orElse(null);
            this.audiblePlayCount = original.getAudiblePlayCount().orElse(null);
            this.autoAck = original.getAutoAck().orElse(null);
            this.expandBanner = original.isExpandBanner().orElse(null);
            this.log = original.isLog().orElse(null);
            this.name = original.getName().orElse(null);
            this.notify = original.isNotify().orElse(null);
            this.popupBanner = original.isPopupBanner().orElse(null);
            this.severity = original.getSeverity().orElse(null);
            this.snoozeIntervals = original.getSnoozeIntervals().orElse(null);
            this.sourceDeviceId = original.getSourceDeviceId().orElse(null);
            // getType() returns the String directly, so no unwrapping is needed here.
            this.type = original.getType();
            this.properties = original.getProperties().orElse(null);
        }
    
        protected Builder resourceType(ResourceTypeEnum resourceType) {
            _resourceType = resourceType;
            return this;
        }
    
        public Builder lastModified(DateTime lastModified) {
            _lastModified = lastModified;
            return this;
        }
    
        public Builder systemId(String systemId) {
            _systemId = systemId;
            return this;
        }
    
        /**
         * HashMap.put replaces any existing URI for the same relation. A null key or value is
         * accepted here, but it makes build() throw, because ImmutableMap.copyOf rejects nulls.
         */
        public Builder addLinks(SerenityRelationEnum k, java.net.URI v) {
            _links.put(k, v);
            return this;
        }
        /**
         * Merges into the current links instead of replacing them. Where the relation keys
         * overlap, the incoming map's URIs win.
         */
        public Builder addLinks(Map<SerenityRelationEnum, java.net.URI> links) { 
            _links.putAll(links);
            return this;
        }
    
        /**
         * Removing a relation that was never added does nothing.
         */
        public Builder removeLinks(SerenityRelationEnum links) {
            _links.remove(links);
            return this;
        }
    
        public Builder clearLinks() {
            _links.clear();
            return this;
        }
    
        public Builder addEmbedded(SerenityRelationEnum k, SerenityResource v) {
            _embedded.put(k, v);
            return this;
        }
        public Builder addEmbedded(Map<SerenityRelationEnum, SerenityResource> embedded) { 
            _embedded.putAll(embedded);
            return this;
        }
    
        public Builder removeEmbedded(SerenityRelationEnum embedded) {
            _embedded.remove(embedded);
            return this;
        }
    
        public Builder clearEmbedded() {
            _embedded.clear();
            return this;
        }
    
        /**
         * Works like addLinks(k, v): an existing key is overwritten, and nulls only fail later,
         * when build() copies the map.
         */
        public Builder addLimits(String k, SerenityResource v) {
            _limits.put(k, v);
            return this;
        }
        public Builder addLimits(Map<String, SerenityResource> limits) { 
            _limits.putAll(limits);
            return this;
        }
    
        public Builder removeLimits(String limits) {
            _limits.remove(limits);
            return this;
        }
    
        public Builder clearLimits() {
            _limits.clear();
            return this;
        }
    
        public Builder trash(Boolean trash) {
            _trash = trash;
            return this;
        }
    
        public Builder ackNeeded(Boolean ackNeeded) {
            this.ackNeeded = ackNeeded;
            return this;
        }
    
        public Builder audibleLoopDelay(Integer audibleLoopDelay) {
            this.audibleLoopDelay = audibleLoopDelay;
            return this;
        }
    
        public Builder audibleNotify(Boolean audibleNotify) {
            this.audibleNotify = audibleNotify;
            return this;
        }
    
        public Builder audiblePlayCount(Integer audiblePlayCount) {
            this.audiblePlayCount = audiblePlayCount;
            return this;
        }
    
        public Builder autoAck(Integer autoAck) {
            this.autoAck = autoAck;
            return this;
        }
    
        public Builder expandBanner(Boolean expandBanner) {
            this.expandBanner = expandBanner;
            return this;
        }
    
        public Builder log(Boolean log) {
            this.log = log;
            return this;
        }
    
        public Builder name(String name) {
            this.name = name;
            return this;
        }
    
        public Builder notify(Boolean notify) {
            this.notify = notify;
            return this;
        }
    
        public Builder popupBanner(Boolean popupBanner) {
            this.popupBanner = popupBanner;
            return this;
        }
    
        public Builder severity(Integer severity) {
            this.severity = severity;
            return this;
        }
    
        public Builder snoozeIntervals(ImmutableList<Integer> snoozeIntervals) {
            this.snoozeIntervals = snoozeIntervals;
            return this;
        }
    
        public Builder sourceDeviceId(String sourceDeviceId) {
            this.sourceDeviceId = sourceDeviceId;
            return this;
        }
    
        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder properties(ImmutableList<String> properties) {
            this.properties = properties;
            return this;
        }
    
    
        /**
         * Unlike addLinks, this replaces all existing links with the given collection. A null
         * collection throws NullPointerException before the current links are cleared.
         */
        public Builder links (Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this._links.clear();
            // Each link is keyed by its rel. If two links share a rel, the one iterated later
            // wins. For example, hrefs A then B for the same rel leave only B.
            links.forEach((SerenityLink link) -> { java.net.URI uri = this._links.put(link.getRel(), link.getHref());});
            return this;
        }
    
    
        /**
         * ImmutableMap.copyOf takes a snapshot of links and limits, so later calls on this builder
         * do not change the built instance. A null key or value throws NullPointerException here,
         * and so does a missing type, through the constructor.
         */
        public NewSituation build() {
            return new NewSituation(
                _resourceType,
                _lastModified,
                _systemId,
                ImmutableMap.copyOf(_links),
                _embedded,
                ImmutableMap.copyOf(_limits),
                _trash,
                ackNeeded,
                audibleLoopDelay,
                audibleNotify,
                audiblePlayCount,
                autoAck,
                expandBanner,
                log,
                name,
                notify,
                popupBanner,
                severity,
                snoozeIntervals,
                sourceDeviceId,
                type,
                properties);
        }
    
    }

    /**
     * Two instances are equal only when the base-class state and all fifteen fields of this class
     * match. Objects.equal treats two nulls as equal.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NewSituation)) {
            return false;
        }
        NewSituation that = (NewSituation) other;
        // super.equals runs first, so instances whose base-class state differs are unequal before
        // any field of this class is compared.
        return super.equals(that) && Objects.equal(this.ackNeeded, that.ackNeeded) && Objects.equal(this.audibleLoopDelay, that.audibleLoopDelay) && Objects.equal(this.audibleNotify, that.audibleNotify) && Objects.equal(this.audiblePlayCount, that.audiblePlayCount) && Objects.equal(this.autoAck, that.autoAck) && Objects.equal(this.expandBanner, that.expandBanner) && Objects.equal(this.log, that.log) && Objects.equal(this.name, that.name) && Objects.equal(this.notify, that.notify) && Objects.equal(this.popupBanner, that.popupBanner) && Objects.equal(this.severity, that.severity) && Objects.equal(this.snoozeIntervals, that.snoozeIntervals) && Objects.equal(this.sourceDeviceId, that.sourceDeviceId) && Objects.equal(this.type, that.type) && Objects.equal(this.properties, that.properties);
    }

    /**
     * The hash covers the base hash and the same fields that equals compares. Equal instances
     * therefore hash alike, and any field added to equals must also be added here.
     */
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), this.ackNeeded, this.audibleLoopDelay, this.audibleNotify, this.audiblePlayCount, this.autoAck, this.expandBanner, this.log, this.name, this.notify, this.popupBanner, this.severity, this.snoozeIntervals, this.sourceDeviceId, this.type, this.properties);
    }

    public String toString() {
        // omitNullValues drops every absent field from the text. The base-class description is
        // appended last under the label "super".
        return MoreObjects.toStringHelper(NewSituation.class).add("ackNeeded", this.ackNeeded).add("audibleLoopDelay", this.audibleLoopDelay).add("audibleNotify", this.audibleNotify).add("audiblePlayCount", this.audiblePlayCount).add("autoAck", this.autoAck).add("expandBanner", this.expandBanner).add("log", this.log).add("name", this.name).add("notify", this.notify).add("popupBanner", this.popupBanner).add("severity", this.severity).add("snoozeIntervals", this.snoozeIntervals).add("sourceDeviceId", this.sourceDeviceId).add("type", this.type).add("properties", this.properties).add("super", super.toString()).omitNullValues().toString();
    }

    /**
     * Starts from an empty builder whose type is still unset, so type() must be called before
     * build().
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Equivalent to new Builder(copy). The usual way to derive a changed instance from an existing
     * one.
     */
    public static Builder builder(NewSituation copy) {
        return new Builder(copy);
    }
}
