/*
 * Models a notification resource with an id, a required list of role ids and an optional list of
 * user ids, plus a Patch type for partial updates. The main type follows the usual pattern:
 * Jackson or the Builder calls the constructor, which enforces the required fields, and the
 * getters publish the same JSON names the constructor reads. Patch stores values alongside a set
 * of keys that records which properties were given, so "not sent" and "sent as null" stay
 * distinguishable. The Rel enum lists the two relations, roles and users, and drives the link and
 * embedded deserializers. The typed accessors at the end look up links and embedded resources only
 * through those relations.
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
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.EmbedDeserializer;
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.RelsDeserializer;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRel;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.util.serialization.EnumUtil;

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

public class Notification extends SerenityResource {


    /**
     * Property names shared by the constructor, the getters, FieldEnum and the Patch setters.
     */
    public static final class Field {
        public static final String ID = "id";
        public static final String ROLE_IDS = "role_ids";
        public static final String USER_IDS = "user_ids";
    }

    /**
     * ID is marked R, while ROLE_IDS and USER_IDS are RW, which matches the fields Patch can
     * change. The list fields use the raw ImmutableList class as their type.
     */
    public enum FieldEnum implements SerenityField<Notification> {
        ID(Field.ID, String.class, Notification::getId, SerenityField.ReadWriteEnum.R),
        ROLE_IDS(Field.ROLE_IDS, ImmutableList.class, Notification::getRoleIds, SerenityField.ReadWriteEnum.RW),
        USER_IDS(Field.USER_IDS, ImmutableList.class, Notification::getUserIds, SerenityField.ReadWriteEnum.RW);
        private String name;
        private Class<?> type;
        private Function<Notification, Object> accessor;
        private SerenityField.ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<Notification, Object> accessor, SerenityField.ReadWriteEnum rw) {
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
        public Function<Notification, Object> getAccessor() {
            return this.accessor;
        }
        public SerenityField.ReadWriteEnum getReadWrite() {
            return this.rw;
        }
    }

    /**
     * Partial-update body; each setter records its key through addKey, and the getters pair the
     * stored value with whether that key was recorded.
     */
    public static class Patch
        extends SerenityPatch
    {

        /**
         * A null here means either "not sent" or "sent as null"; only the patch keys tell the two
         * apart.
         */
        private ImmutableList<String> roleIds;
        private ImmutableList<String> userIds;

        /**
         * Creates a Notification.Patch object with 0 properties set.
         * 
        */
        @JsonCreator
        protected Patch() {
            // Jackson uses this no-argument creator, starting from an empty key set, and then
            // calls the annotated setters once for each property found in the JSON.
            super(new HashSet<>());
        }

        /**
         * Creates a Notification.Patch object with Set properties in the provided set.
         * 
         * @param patchKeys Set of all keys that have been set in this patch.
         * @param roleIds ImmutableList<String>, nullable
         * @param userIds ImmutableList<String>, nullable
        */
        public Patch(
            Set<String> patchKeys, 
            ImmutableList<String> roleIds, 
            ImmutableList<String> userIds
        ) {
            // The caller's key set is passed on as given; no check ties the keys to which of the
            // two values are non-null.
            super(patchKeys);
            this.roleIds = roleIds;
            this.userIds = userIds;
        }

        /**
         * Records the key even when roleIds is null, so a JSON "role_ids": null is reported as set
         * and can clear the list.
         */
        @JsonProperty(Field.ROLE_IDS)
        public Patch setRoleIds(
            ImmutableList<String> roleIds
        ) {
            addKey(Field.ROLE_IDS);
            this.roleIds = roleIds;
            return this;
        }

        @JsonProperty(Field.USER_IDS)
        public Patch setUserIds(
            ImmutableList<String> userIds
        ) {
            addKey(Field.USER_IDS);
            this.userIds = userIds;
            return this;
        }

        public boolean isRoleIdsSet() {
            return isSet(Field.ROLE_IDS);
        }

        /**
         * Returns the value together with its set flag; a null value with the flag on means the
         * caller asked for null.
         */
        public OptionallySet<ImmutableList<String>> getRoleIds() {
            return OptionallySet.of(roleIds, isSet(Field.ROLE_IDS));
        }

        public boolean isUserIdsSet() {
            return isSet(Field.USER_IDS);
        }

        public OptionallySet<ImmutableList<String>> getUserIds() {
            return OptionallySet.of(userIds, isSet(Field.USER_IDS));
        }

        /**
         * Builds patches by hand; each value setter also records the matching patch key, in the
         * same way the Patch setters do.
         */
        public static class Builder {

            private Set<String> patchKeys = new HashSet<>();
            private ImmutableList<String> roleIds;
            private ImmutableList<String> userIds;


            public Builder() {}

            /**
             * Copies the key set first, so the copied patch reports the same properties as set,
             * including ones that hold null.
             */
            public Builder(Patch original) {
                this.addPatchKeys(original.getPatchKeys());
                this.roleIds = original.getRoleIds().orElse(null);
                this.userIds = original.getUserIds().orElse(null);
            }

            /**
             * The key set is a HashSet, so adding a key twice has no further effect.
             */
            public Builder addPatchKeys(String patchKeys) {
                this.patchKeys.add(patchKeys);
                return this;
            }

            public Builder addPatchKeys(Collection<String> patchKeys) {
                this.patchKeys.addAll(patchKeys);
                return this;
            }

            public Builder removePatchKeys(String patchKeys) {
                this.patchKeys.remove(patchKeys);
                return this;
            }

            public Builder clearPatchKeys() {
                this.patchKeys.clear();
                return this;
            }
            
            /**
             * Example: builder().roleIds(ImmutableList.of("r1")).build() gives patch keys
             * {"role_ids"}, so isRoleIdsSet() is true and isUserIdsSet() is false.
             */
            public Builder roleIds(ImmutableList<String> roleIds) {
                addPatchKeys(Field.ROLE_IDS);
                this.roleIds = roleIds;
                return this;
            }
            
            public Builder userIds(ImmutableList<String> userIds) {
                addPatchKeys(Field.USER_IDS);
                this.userIds = userIds;
                return this;
            }
            
            public Patch build() {
                return new Notification.Patch(
                    this.patchKeys,
                    this.roleIds,
                    this.userIds
                );
            }

        }

        /**
         * Compares the superclass state and both values; instances of Patch subclasses also pass
         * the instanceof test.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (other instanceof Notification.Patch == false) {
                return false;
            }
            Notification.Patch that = (Notification.Patch)other;
            return super.equals(that)
                && Objects.equal(this.roleIds, that.roleIds)
                && Objects.equal(this.userIds, that.userIds)
            ;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(
                super.hashCode(),
                this.roleIds,
                this.userIds
            );
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(Notification.Patch.class)
                .add("roleIds", this.roleIds)
                .add("userIds", this.userIds)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
        }

        public static Builder builder() {
            return new Builder();
        }

        public static Builder builder(Notification.Patch copy) {
            return new Builder(copy);
        }

        /**
         * Hands both names and values to the consumer whether or not their keys were recorded;
         * nulls are passed through as they are.
         */
        @Override
        protected void serializeHelper(BiConsumer<String, Object> out) {
            out.accept(Field.ROLE_IDS, this.roleIds);
            out.accept(Field.USER_IDS, this.userIds);
        }

        /**
         * Any JSON property without a setter lands here: its key is recorded but its value is
         * dropped, so the key set can name properties that this Patch has no field for.
         */
        @JsonAnySetter
        protected void setUnknown(String key, Object value) {
            addKey(key);
        }
    }

    /**
     * Each relation names its path string, the resource type it points to and the CRUD operation
     * it allows; both are READ.
     */
    public enum Rel implements SerenityRel {
        ROLES("/meldavik/rel/roles", ResourceTypeEnum.ROLES, CrudOperationEnum.READ),
        USERS("/meldavik/rel/users", ResourceTypeEnum.USERS, CrudOperationEnum.READ);
        /**
         * Built from every constant and shared by fromString and both deserializers below.
         */
        private static final EnumUtil<Rel> util = new EnumUtil<>(values());
        private String rel;
        private ResourceTypeEnum relType;
        private CrudOperationEnum crud;

        Rel(String rel, ResourceTypeEnum relType, CrudOperationEnum crud) {
            this.rel = rel;
            this.relType = relType;
            this.crud = crud;
        }

        /**
         * Returns the relation path rather than the constant name.
         */
        public String toString() {
            return rel;
        }

        public ResourceTypeEnum getRelationResourceType() {
            return relType;
        }

        public CrudOperationEnum getCrudOperationEnum() {
            return crud;
        }

        /**
         * Goes through util and yields an Optional, which is empty when nothing matches, rather
         * than throwing.
         */
        public static Optional<Rel> fromString(String value) {
            return util.toEnum(value);
        }
    }

    /**
     * Unlike resources without their own relations, link keys here are resolved through Rel.util,
     * so they map to ROLES or USERS.
     */
    public static class RelDeserializer extends RelsDeserializer<Rel> {

        private static final long serialVersionUID = 1L;

        public RelDeserializer() {
            super(Rel.util);
        }
    }

    /**
     * Embedded-resource keys use the same Rel.util table as the links.
     */
    public static class EmbedRelDeserializer extends EmbedDeserializer<Rel> {

        private static final long serialVersionUID = 1L;

        public EmbedRelDeserializer() {
            super(Rel.util);
        }
    }

    /**
     * id and roleIds are never null after construction; userIds may be null.
     */
    private final String id;
    private final ImmutableList<String> roleIds;
    private final ImmutableList<String> userIds;

    /**
     * Creates a Notification object.
    */
    @JsonCreator
    public Notification(
            @JsonProperty("_type") ResourceTypeEnum resourceType, 
            @JsonProperty("_last_modified") DateTime lastModified, 
            @JsonProperty("_system_id") String systemId, 
            @JsonProperty("_tenant_id") String tenantId, 
            @JsonDeserialize(using = Notification.RelDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRel, URI> links, 
                         @JsonDeserialize(using = Notification.EmbedRelDeserializer.class) @JsonProperty("_embedded") Map<SerenityRel, SerenityResource> embedded, 
                        @JsonProperty("_limits") ImmutableMap<String,SerenityResource> limits, 
                         @JsonProperty("_trash") Boolean trash, 
            @JsonProperty(Field.ID) String id, 
            @JsonProperty(Field.ROLE_IDS) ImmutableList<String> roleIds, 
            @JsonProperty(Field.USER_IDS) ImmutableList<String> userIds)
        {
            // The superclass is set up first as Java requires; then id and roleIds are checked and
            // fail with NullPointerException if missing.
            super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
            Preconditions.checkNotNull(id, "id (String) is a required field");
            this.id = id;
            Preconditions.checkNotNull(roleIds, "roleIds (ImmutableList<String>) is a required field");
            this.roleIds = roleIds;
            // No check here: a missing "user_ids" is allowed and stored as null.
            this.userIds = userIds;
    }

    @JsonProperty(Field.ID)
    public String getId(
    ) {
        return id;
    }

    @JsonProperty(Field.ROLE_IDS)
    public ImmutableList<String> getRoleIds(
    ) {
        return roleIds;
    }

    /**
     * Wraps the nullable field in an Optional; the NON_EMPTY annotation asks Jackson to leave the
     * field out of the output when it has no content.
     */
    @JsonProperty(Field.USER_IDS)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<String>> getUserIds(
    ) {
        return Optional.ofNullable(this.userIds);
    }


    /**
     * Staging area whose defaults let build() succeed once an id has been given.
     */
    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.NOTIFICATION;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRel, URI> links = new HashMap<>();
        private Map<SerenityRel, SerenityResource> embedded = new HashMap<>();
        private Map<String,SerenityResource> limits = new HashMap<>();
        private Boolean trash;

        private String id;
        /**
         * Starts as an empty list, so build() passes the non-null check on roleIds even if no role
         * was added.
         */
        private List<String> roleIds = new ArrayList<String>();
        private ImmutableList<String> userIds;


        public Builder() {}

        /**
         * Optionals are unwrapped to null so that absent values stay absent in the copy.
         */
        public Builder(Notification original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.id = original.getId();
            // Appends to the builder's initially empty list, so the copy starts with exactly the
            // original's role ids.
            this.addRoleIds(original.getRoleIds());
            this.userIds = original.getUserIds().orElse(null);
        }

        /**
         * Protected, so outside callers keep the NOTIFICATION default.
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

        public Builder tenantId(String tenantId) {
            this.tenantId = tenantId;
            return this;
        }

        public Builder addLinks(SerenityRel k, URI v) {
            this.links.put(k,v);
            return this;
        }

        public Builder addLinks(Map<SerenityRel, URI> links) {
            this.links.putAll(links);
            return this;
        }

        public Builder removeLinks(SerenityRel links) {
            this.links.remove(links);
            return this;
        }

        public Builder clearLinks() {
            this.links.clear();
            return this;
        }

        public Builder addEmbedded(SerenityRel k, SerenityResource v) {
            this.embedded.put(k,v);
            return this;
        }

        public Builder addEmbedded(Map<SerenityRel, SerenityResource> embedded) {
            this.embedded.putAll(embedded);
            return this;
        }

        public Builder removeEmbedded(SerenityRel embedded) {
            this.embedded.remove(embedded);
            return this;
        }

        public Builder clearEmbedded() {
            this.embedded.clear();
            return this;
        }

        public Builder addLimits(String k, SerenityResource v) {
            this.limits.put(k,v);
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
            this.limits.clear();
            return this;
        }

        public Builder trash(Boolean trash) {
            this.trash = trash;
            return this;
        }
        
        public Builder id(String id) {
            this.id = id;
            return this;
        }

        /**
         * Lists keep duplicates and order: adding "r1" twice stores it twice.
         */
        public Builder addRoleIds(String roleIds) {
            this.roleIds.add(roleIds);
            return this;
        }

        public Builder addRoleIds(Collection<String> roleIds) {
            this.roleIds.addAll(roleIds);
            return this;
        }

        /**
         * List.remove(Object) drops only the first match; for ["r1","r2","r1"], removing "r1"
         * leaves ["r2","r1"].
         */
        public Builder removeRoleIds(String roleIds) {
            this.roleIds.remove(roleIds);
            return this;
        }

        public Builder clearRoleIds() {
            this.roleIds.clear();
            return this;
        }
        
        /**
         * Replaces the whole list; unlike role ids there is no per-element add, and null leaves
         * the field absent.
         */
        public Builder userIds(ImmutableList<String> userIds) {
            this.userIds = userIds;
            return this;
        }
        /**
         * Clears the existing links before adding the new ones; if two links share a rel, the
         * later one in iteration order wins.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        /**
         * ImmutableList.copyOf and ImmutableMap.copyOf throw on null elements, keys or values, so
         * a null role id or link entry fails here.
         */
        public Notification build() {
            return new Notification(
                this.resourceType, 
                this.lastModified, 
                this.systemId, 
                this.tenantId, 
                ImmutableMap.copyOf(this.links), 
                this.embedded, 
                ImmutableMap.copyOf(this.limits), 
                this.trash, 
                this.id, 
                ImmutableList.copyOf(this.roleIds), 
                this.userIds
            );
        }
    }

    /**
     * Compares the superclass state and all three fields; a null userIds matches only another
     * null.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof Notification == false) {
            return false;
        }
        Notification that = (Notification)other;
        return super.equals(that)
            && Objects.equal(this.id, that.id)
            && Objects.equal(this.roleIds, that.roleIds)
            && Objects.equal(this.userIds, that.userIds)
        ;
    }

    /**
     * Includes super.hashCode() so the hash stays consistent with equals().
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
            super.hashCode(),
            this.id,
            this.roleIds,
            this.userIds
        );
    }
    
    /**
     * A null userIds is left out of the text because of omitNullValues.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(Notification.class)
            .add("id", this.id)
            .add("roleIds", this.roleIds)
            .add("userIds", this.userIds)
            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(Notification copy) {
        return new Builder(copy);
    }

    
    /**
     * Only id has a length bound here (0 to 1024); the role and user lists are not checked, and
     * none of this runs unless validate() is called.
     */
    public void validate() {
        SerenityPreconditions.checkLength(this.id, 0, 1024, Field.ID, SerenityPreconditions.BadRequest);
        
    }
    

    /**
     * Takes Rel rather than any SerenityRel, so callers can ask only for the roles or users link;
     * the lookup itself is done by getRelLink.
     */
    public Optional<URI> getLinkUri(Rel rel) {
        return getRelLink(rel);
    }
    

    /**
     * Reads the inherited embedded map directly and gives null when the relation has no entry, so
     * check hasEmbedded first when a missing entry matters.
     */
    public SerenityResource getEmbedded(Rel rel) { 
        return embedded.get(rel);
    }

    /**
     * Tests for the key only, so an entry mapped to null still counts as present.
     */
    public boolean hasEmbedded(Rel rel) {
        return embedded.containsKey(rel);
    }
}
