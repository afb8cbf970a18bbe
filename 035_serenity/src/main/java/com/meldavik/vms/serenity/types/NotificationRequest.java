/*
 * Models a request for pending notifications, made of a required list of situation type names and
 * a required user-notification flag, on top of the shared resource metadata passed to
 * SerenityResource. Jackson fills the annotated constructor from JSON, and the constructor
 * forwards the underscore-prefixed metadata to the superclass and rejects a null list or flag.
 * Builder accumulates values in mutable collections and build() copies links, limits and situation
 * types into Guava immutable collections before calling that constructor. The builder starts with
 * an empty situation list but no flag, so userNotification must be set before build() succeeds.
 * FieldEnum lists each field's JSON name, class, getter and read/write flag for generic field
 * handling.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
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
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * A request for notifications pending in the system.
 */
public class NotificationRequest extends SerenityResource {

    /**
     * Never null after construction, but it can be empty.
     */
    private final ImmutableList<String> situationTypes;
    /**
     * Never null after construction, so isUserNotification returns the Boolean directly instead of
     * an Optional.
     */
    private final Boolean userNotification;

    public static final class Field {
        public static final String SITUATION_TYPES = "situation_types";
        public static final String USER_NOTIFICATION = "user_notification";
    }

    /**
     * Both entries are marked R. SITUATION_TYPES uses the raw ImmutableList class because a
     * parameterized class literal is not expressible.
     */
    public enum FieldEnum implements SerenityField<NotificationRequest> {
        SITUATION_TYPES(Field.SITUATION_TYPES, ImmutableList.class, NotificationRequest::getSituationTypes, ReadWriteEnum.R),
        USER_NOTIFICATION(Field.USER_NOTIFICATION, Boolean.class, NotificationRequest::isUserNotification, ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<NotificationRequest,Object> accessor;
        private ReadWriteEnum rw;

        private FieldEnum(String name, Class<?> type, Function<NotificationRequest,Object> accessor, ReadWriteEnum rw) {
            this.name     = name;
            this.type     = type;
            this.accessor = accessor;
            this.rw       = rw;
        }

        public String getName() {
            return name;
        }

        public Class<?> getType() {
            return type;
        }

        public Function<NotificationRequest,Object> getAccessor() {
            return accessor;
        }

        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * Absent JSON keys come through as null; only situation_types and user_notification are
     * checked here, and the metadata goes to the superclass unchecked.
     */
    @JsonCreator
    public NotificationRequest(@JsonProperty("_type") ResourceTypeEnum resourceType,
                                @JsonProperty("_last_modified") DateTime lastModified,
                                @JsonProperty("_system_id") String systemId,
                                @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum,URI> links,
                                @JsonProperty("_embedded") Map<SerenityRelationEnum,SerenityResource> embedded,
                                @JsonProperty("_limits") ImmutableMap<String,SerenityResource> limits,
                                @JsonProperty("_trash") Boolean trash,
                                @JsonProperty("situation_types") ImmutableList<String> situationTypes,
                                @JsonProperty("user_notification") Boolean userNotification)
    {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        // Checked before the flag, so input missing both reports the situationTypes message.
        this.situationTypes = Preconditions.checkNotNull(situationTypes, "situationTypes (ImmutableList<String>) is a required field");
        // A request whose JSON omits user_notification fails here with a NullPointerException
        // rather than defaulting to false.
        this.userNotification = Preconditions.checkNotNull(userNotification, "userNotification (Boolean) is a required field");
    }

    /**
     * Names of specific situation types to include in a notification request.
     */
    @JsonProperty("situation_types")
    public ImmutableList<String> getSituationTypes() {
        return situationTypes;
    }

    /**
     * Whether to request notifications about only user notification situation types.
     */
    @JsonProperty("user_notification")
    public Boolean isUserNotification() {
        return userNotification;
    }

    /**
     * Mutable staging area; all required-field checks are deferred to the constructor call in
     * build().
     */
    public static class Builder {

        private ResourceTypeEnum resourceType;
        private org.joda.time.DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum,URI> links;
        private Map<SerenityRelationEnum,SerenityResource> embedded;
        private Map<String,SerenityResource> limits;
        private Boolean trash;
        private List<String> situationTypes;
        private Boolean userNotification;

        /**
         * userNotification is deliberately absent from these defaults, so builder().build() throws
         * the constructor's userNotification error, while an empty situation list is accepted.
         */
        public Builder() {
            this.resourceType = ResourceTypeEnum.NOTIFICATION_REQUEST;
            this.links = new HashMap<>();
            this.embedded = new HashMap<>();
            this.limits = new HashMap<>();
            this.situationTypes = new ArrayList<>();
        }

        /**
         * Copies every value from an existing request into builder-owned collections, so edits
         * here leave the original untouched.
         */
        public Builder(NotificationRequest original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.links = new HashMap<>();
            this.addLinks(original.getLinks());
            this.embedded = new HashMap<>();
            this.addEmbedded(original.getEmbedded());
            this.limits = new HashMap<>();
            this.addLimits(original.getLimits());
            // orElse(null) converts the Optional getter back into the nullable field the builder
            // stores.
            this.trash = original.isTrash().orElse(null);
            this.situationTypes = new ArrayList<>();
            this.addSituationTypes(original.getSituationTypes());
            // Copied directly because the getter returns a plain Boolean that the constructor
            // guaranteed non-null.
            this.userNotification = original.isUserNotification();
        }

        protected Builder resourceType(ResourceTypeEnum resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        public Builder lastModified(org.joda.time.DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public Builder systemId(String systemId) {
            this.systemId = systemId;
            return this;
        }

        /**
         * HashMap.put overwrites any link already stored for this relation.
         */
        public Builder addLinks(SerenityRelationEnum k, URI v) {
            this.links.put(k, v);
            return this;
        }

        /**
         * Values from the supplied map replace existing entries with the same relation.
         */
        public Builder addLinks(Map<SerenityRelationEnum,URI> links) {
            this.links.putAll(links);
            return this;
        }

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

        /**
         * Appends one name with no duplicate check. A null is stored here but makes
         * ImmutableList.copyOf throw in build().
         */
        public Builder addSituationTypes(String situationTypes) {
            this.situationTypes.add(situationTypes);
            return this;
        }

        /**
         * Appends all names in iteration order and keeps duplicates.
         */
        public Builder addSituationTypes(Collection<String> situationTypes) {
            this.situationTypes.addAll(situationTypes);
            return this;
        }

        /**
         * Removes only the first equal entry; for example, ["x","y","x"] minus "x" leaves
         * ["y","x"].
         */
        public Builder removeSituationTypes(String situationTypes) {
            this.situationTypes.remove(situationTypes);
            return this;
        }

        /**
         * Leaves an empty list, which still passes the constructor check.
         */
        public Builder clearSituationTypes() {
            this.situationTypes.clear();
            return this;
        }

        /**
         * Passing null here is accepted but makes build() throw, since the flag is required.
         */
        public Builder userNotification(Boolean userNotification) {
            this.userNotification = userNotification;
            return this;
        }

        /**
         * Discards every current link and then adds one per element. With duplicate relations the
         * last href wins, because each put overwrites.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> {
                URI uri = this.links.put(link.getRel(), link.getHref());
            });
            return this;
        }

        /**
         * The copyOf calls reject null keys, values and list elements with a NullPointerException.
         * The constructor then checks situationTypes and userNotification, in that order.
         */
        public NotificationRequest build() {
            return new NotificationRequest(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash, ImmutableList.copyOf(situationTypes), userNotification);
        }
    }

    /**
     * Equality needs equal superclass fields, the same situation types in the same order, and an
     * equal flag.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NotificationRequest)) {
            return false;
        }
        NotificationRequest that = (NotificationRequest) other;
        return super.equals(that) &&
               Objects.equal(this.situationTypes, that.situationTypes) &&
               Objects.equal(this.userNotification, that.userNotification);
    }

    @Override
    public int hashCode() {
        // Hashes the superclass value together with the two fields equals compares, keeping the
        // two methods consistent.
        return Objects.hashCode(super.hashCode(), situationTypes, userNotification);
    }

    @Override
    public String toString() {
        // Uses Java field names as labels. omitNullValues has no effect on the two fields listed,
        // because the constructor never lets them be null.
        return MoreObjects.toStringHelper(NotificationRequest.class)
        .add( "situationTypes", situationTypes )
        .add( "userNotification", userNotification )
        .add("super", super.toString())
        .omitNullValues()
        .toString();
    }

    /**
     * Starts an empty builder preset to the NOTIFICATION_REQUEST resource type; userNotification
     * still has to be supplied.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts a builder preloaded with every value of the given request.
     */
    public static Builder builder(NotificationRequest copy) {
        return new Builder(copy);
    }
}
