/*
 * Holds a lock resource with a required id and lock flag and an optional expire value and owner,
 * as an immutable value. Instances come either from Jackson through the annotated constructor or
 * from the nested Builder, and both paths end in the same constructor checks that reject a null id
 * or lock. A nested Patch carries only the two writable fields, expire and lock, together with the
 * set of keys actually supplied, so a field sent as null can be told apart from one left out.
 * FieldEnum lists every field with its getter and read/write mode for code that handles fields
 * generically.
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

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_EMPTY;

public class PtzLock extends SerenityResource {

    /**
     * Optional; null means absent, and getExpire exposes it as an Optional rather than the raw
     * value.
     */
    private final Integer expire;

    /**
     * Required: the constructor throws NullPointerException when it is null, so every parsed or
     * built instance has one.
     */
    private final String id;

    /**
     * Required like id; being a Boolean, a missing JSON key arrives as null and fails the
     * constructor check instead of becoming false.
     */
    private final Boolean lock;

    /**
     * Optional like expire; null means absent.
     */
    private final String owner;


    /**
     * Key strings shared by the Jackson annotations and the Patch key set; FieldEnum repeats the
     * same strings as literals, so a rename must change both places.
     */
    public static final class Field {

        public static final String EXPIRE = "expire";
        public static final String ID = "id";
        public static final String LOCK = "lock";
        public static final String OWNER = "owner";

    }

    /**
     * One entry per field with its JSON name, declared type, getter and whether a patch may change
     * it; only EXPIRE and LOCK are RW, matching the two fields Patch can set.
     */
    public enum FieldEnum implements SerenityField<PtzLock> {

        /**
         * The accessors return whatever the getters return, so EXPIRE and OWNER yield an Optional
         * rather than the bare type listed beside them.
         */
        EXPIRE("expire", Integer.class, PtzLock::getExpire, ReadWriteEnum.RW),
        ID("id", String.class, PtzLock::getId, ReadWriteEnum.R),
        LOCK("lock", Boolean.class, PtzLock::isLock, ReadWriteEnum.RW),
        OWNER("owner", String.class, PtzLock::getOwner, ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<PtzLock, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(final String name,
                  final Class<?> type,
                  final Function<PtzLock, Object> accessor,
                  final ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        public String getName() {
            return name;
        }

        public Class<?> getType() {
            return type;
        }

        @Override
        public Function<PtzLock, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }

    }

    /**
     * Partial update for the writable fields; each setter records its key, so the set flags report
     * which fields were supplied even when the value given was null.
     */
    public static class Patch extends SerenityPatch {
        private Integer expire;
        private Boolean lock;

        /**
         * Jackson starts from an empty key set and fills it by calling the annotated setters for
         * each key present, e.g. {"lock": null} yields keys {lock} with lock null and expire
         * unset.
         */
        @JsonCreator
        protected Patch() {
            super(new HashSet<>());
        }

        /**
         * Values are stored as given whether or not their keys appear in patchKeys.
         */
        public Patch(final Set<String> patchKeys,
                     final Integer expire,
                     final Boolean lock) {
            super(patchKeys);
            this.expire = expire;
            this.lock = lock;
        }

        /**
         * Recording the key is what marks the field as supplied; passing null still marks it.
         */
        @JsonProperty(Field.EXPIRE)
        public Patch setExpire(final Integer expire) {
            addKey(Field.EXPIRE);
            this.expire = expire;
            return this;
        }

        @JsonProperty(Field.LOCK)
        public Patch setLock(final Boolean lock) {
            addKey(Field.LOCK);
            this.lock = lock;
            return this;
        }

        public boolean isExpireSet() {
            return isSet(Field.EXPIRE);
        }

        /**
         * Pairs the stored value with whether its key was recorded, so callers can tell "set to
         * null" from "not sent".
         */
        public OptionallySet<Integer> getExpire() {
            return OptionallySet.of(expire, isSet(Field.EXPIRE));
        }

        public boolean isLockSet() {
            return isSet(Field.LOCK);
        }

        public OptionallySet<Boolean> isLock() {
            return OptionallySet.of(lock, isSet(Field.LOCK));
        }

        /**
         * Builds a Patch; expire and lock add their keys, while the key-set methods edit keys
         * alone and leave stored values in place.
         */
        public static class Builder {

            private Set<String> patchKeys = new HashSet<>();
            private Integer expire;
            private Boolean lock;

            public Builder() {
            }

            /**
             * Copies the original's keys first, then its values, with null as the fallback passed
             * to orElse.
             */
            public Builder(final Patch original) {
                addPatchKeys(original.getPatchKeys());
                this.expire = original.getExpire().orElse(null);
                this.lock = original.isLock().orElse(null);
            }

            public Builder addPatchKeys(final String patchKeys) {
                this.patchKeys.add(patchKeys);
                return this;
            }

            public Builder addPatchKeys(final Collection<String> patchKeys) {
                this.patchKeys.addAll(patchKeys);
                return this;
            }

            /**
             * Removing a key does not clear the stored value; build still passes that value to the
             * Patch.
             */
            public Builder removePatchKeys(final String patchKeys) {
                this.patchKeys.remove(patchKeys);
                return this;
            }

            public Builder clearPatchKeys() {
                this.patchKeys.clear();
                return this;
            }

            public Builder expire(final Integer expire) {
                addPatchKeys(Field.EXPIRE);
                this.expire = expire;
                return this;
            }

            public Builder lock(final Boolean lock) {
                addPatchKeys(Field.LOCK);
                this.lock = lock;
                return this;
            }

            /**
             * Hands the builder's key set and values to the Patch constructor, e.g.
             * builder().expire(30).build() gives keys {expire}, expire 30 and lock null.
             */
            public Patch build() {
                return new Patch(patchKeys,
                        expire,
                        lock);
            }

        }

        /**
         * Equality combines super.equals with expire and lock; hashCode below uses the same parts,
         * so equal patches hash alike.
         */
        @Override
        public boolean equals(final Object other) {
            if (this == other) {
                return true;
            } else if (!(other instanceof Patch)) {
                return false;
            }

            Patch that = (Patch) other;
            return super.equals(that) && Objects.equal(this.expire, that.expire) && Objects.equal(this.lock, that.lock);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(super.hashCode(), expire, lock);
        }

        /**
         * Null values are left out, so here a field set to null looks the same as an unset one.
         */
        @Override
        public String toString() {
            return MoreObjects.toStringHelper(Patch.class)
                    .add("expire", expire)
                    .add("lock", lock)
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
         * Passes both fields to the consumer on every call, an unset one as null; which of them
         * get written is up to the consumer.
         */
        @Override
        protected void serializeHelper(final BiConsumer<String, Object> out) {
            out.accept(Field.EXPIRE, this.expire);
            out.accept(Field.LOCK, this.lock);
        }

        /**
         * Keys Jackson cannot map are recorded as set, but their values are dropped.
         */
        @JsonAnySetter
        protected void setUnknown(final String key, final Object value) {
            addKey(key);
        }

    }

    /**
     * Jackson entry point and the target of Builder.build; the underscore keys go to
     * SerenityResource and the rest are this type's own fields.
     */
    @JsonCreator
    public PtzLock(@JsonProperty("_type") final ResourceTypeEnum resourceType,
                   @JsonProperty("_last_modified") final DateTime lastModified,
                   @JsonProperty("_system_id") final String systemId,
                   @JsonDeserialize(using = LinksDeserializer.class)
                   @JsonProperty("_links") final ImmutableMap<SerenityRelationEnum, URI> links,
                   @JsonProperty("_embedded") final Map<SerenityRelationEnum, SerenityResource> embedded,
                   @JsonProperty("_limits") final ImmutableMap<String, SerenityResource> limits,
                   @JsonProperty("_trash") final Boolean trash,
                   @JsonProperty(Field.EXPIRE) final Integer expire,
                   @JsonProperty(Field.ID) final String id,
                   @JsonProperty(Field.LOCK) final Boolean lock,
                   @JsonProperty(Field.OWNER) final String owner) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.expire = expire;
        // checkNotNull throws NullPointerException with this message; during parsing Jackson
        // reports it as a mapping error, and build() lets it escape.
        this.id = Preconditions.checkNotNull(id, "id (String) is a required field");
        this.lock = Preconditions.checkNotNull(lock, "lock (Boolean) is a required field");
        this.owner = owner;
    }

    /**
     * An absent expire becomes Optional.empty, which NON_EMPTY keeps out of the serialized JSON.
     */
    @JsonProperty(Field.EXPIRE)
    @JsonInclude(NON_EMPTY)
    public Optional<Integer> getExpire() {
        return Optional.ofNullable(expire);
    }

    @JsonProperty(Field.ID)
    public String getId() {
        return id;
    }

    /**
     * Returns the Boolean itself rather than an Optional, since the constructor guarantees it is
     * non-null.
     */
    @JsonProperty(Field.LOCK)
    public Boolean isLock() {
        return lock;
    }

    @JsonProperty(Field.OWNER)
    @JsonInclude(NON_EMPTY)
    public Optional<String> getOwner() {
        return Optional.ofNullable(owner);
    }

    /**
     * Mutable staging for a PtzLock; nothing is checked until build, so id and lock may be set in
     * any order but both must be set by then.
     */
    public static class Builder {

        /**
         * Defaults to the lock resource type; only subclasses or this package can change it,
         * through the protected setter.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.PTZ_LOCK;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private Integer expire;
        private String id;
        private Boolean lock;
        private String owner;

        public Builder() {
        }

        /**
         * Copies every field; the three maps are merged into the builder's fresh HashMaps, so
         * later edits here leave the original's maps untouched.
         */
        public Builder(final PtzLock original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.expire = original.getExpire().orElse(null);
            this.id = original.getId();
            this.lock = original.isLock();
            this.owner = original.getOwner().orElse(null);
        }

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

        /**
         * A later put for the same relation replaces the earlier URI.
         */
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

        public Builder expire(final Integer expire) {
            this.expire = expire;
            return this;
        }

        public Builder id(final String id) {
            this.id = id;
            return this;
        }

        public Builder lock(final Boolean lock) {
            this.lock = lock;
            return this;
        }

        public Builder owner(final String owner) {
            this.owner = owner;
            return this;
        }

        /**
         * Replaces the links with the rel/href pairs of the given links.
         *
         * @param links collection of {@link SerenityLink}
         * @return builder
         */
        public Builder links(final Collection<SerenityLink> links) {
            // A null collection fails here before anything is cleared, so the builder keeps its
            // existing links on that error.
            Preconditions.checkNotNull(links);
            this.links.clear();
            // Links sharing a rel overwrite each other, so the last one in iteration order wins.
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        /**
         * links and limits are frozen with ImmutableMap.copyOf, which throws on null keys or
         * values, while embedded goes in as the builder's own map; a missing id or lock makes the
         * constructor throw here.
         */
        public PtzLock build() {
            return new PtzLock(resourceType,
                    lastModified,
                    systemId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    expire,
                    id,
                    lock,
                    owner);
        }

    }

    /**
     * Equality adds the four fields to super.equals; hashCode below uses the same parts, keeping
     * the two consistent.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof PtzLock)) {
            return false;
        }

        PtzLock that = (PtzLock) other;
        return super.equals(that)
                && Objects.equal(this.expire, that.expire)
                && Objects.equal(this.id, that.id)
                && Objects.equal(this.lock, that.lock)
                && Objects.equal(this.owner, that.owner);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode()
                , expire
                , id
                , lock
                , owner
        );
    }

    /**
     * omitNullValues drops an absent expire or owner from the text; the parent's state appears
     * under the super entry.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(PtzLock.class)
                .add("expire", expire)
                .add("id", id)
                .add("lock", lock)
                .add("owner", owner)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts a builder pre-filled from copy, so a changed instance can be made without altering
     * the original.
     */
    public static Builder builder(final PtzLock copy) {
        return new Builder(copy);
    }

}
