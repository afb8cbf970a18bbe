/*
 * Models a storage volume resource that Jackson builds from JSON and writes back out, along with a
 * partial-update form and builders for both. The JSON keys are declared once in Field and reused
 * by the annotations, FieldEnum, the patch key tracking and Patch.serializeHelper. The Volume
 * constructor is the only place a Volume is created: Jackson calls it directly, and
 * Volume.Builder.build calls it too. It rejects a missing id or path. Patch holds only the six
 * fields FieldEnum marks RW or W, and keeps a key set so that a field set to null can be told
 * apart from one never touched.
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

/**
 * All fields are final and assigned once in the constructor. Optional fields may be null and are
 * returned wrapped in Optional, while id and path are returned as plain Strings because the
 * constructor guarantees they are non-null.
 */
public class Volume extends SerenityResource {

    private final Double buffer;
    private final String domain;
    private final String id;
    private final Boolean online;
    private final String password;
    private final String path;
    private final Boolean reserveBandwidth;
    private final Integer total;
    private final Integer used;
    private final String username;


    /**
     * Renaming a constant here changes the JSON key, the patch key and the FieldEnum name
     * together, since all of them read these strings.
     */
    public static final class Field {

        public static final String BUFFER= "buffer";
        public static final String DOMAIN= "domain";
        public static final String ID= "id";
        public static final String ONLINE= "online";
        public static final String PASSWORD= "password";
        public static final String PATH= "path";
        public static final String RESERVE_BANDWIDTH= "reserve_bandwidth";
        public static final String TOTAL= "total";
        public static final String USED= "used";
        public static final String USERNAME= "username";
    }

    /**
     * Each constant ties a JSON key to its Java value type, a getter and a read/write mode. The
     * accessor returns whatever the getter returns, so for optional fields it yields the Optional
     * wrapper, and for ID and PATH it yields the plain String.
     */
    public enum FieldEnum implements SerenityField<Volume> {


        /**
         * ID, ONLINE, TOTAL and USED are read-only, PASSWORD is write-only, and the rest are RW.
         * The RW and W constants match exactly the six fields that Patch can carry.
         */
        BUFFER (Field.BUFFER, Double.class, Volume::getBuffer, ReadWriteEnum.RW),
        DOMAIN (Field.DOMAIN, String.class, Volume::getDomain, ReadWriteEnum.RW),
        ID (Field.ID, String.class, Volume::getId, ReadWriteEnum.R),
        ONLINE (Field.ONLINE, Boolean.class, Volume::isOnline, ReadWriteEnum.R),
        PASSWORD (Field.PASSWORD, String.class, Volume::getPassword, ReadWriteEnum.W),
        PATH (Field.PATH, String.class, Volume::getPath, ReadWriteEnum.RW),
        RESERVE_BANDWIDTH (Field.RESERVE_BANDWIDTH, Boolean.class, Volume::isReserveBandwidth, ReadWriteEnum.RW),
        TOTAL (Field.TOTAL, Integer.class, Volume::getTotal, ReadWriteEnum.R),
        USED (Field.USED, Integer.class, Volume::getUsed, ReadWriteEnum.R),
        USERNAME (Field.USERNAME, String.class, Volume::getUsername, ReadWriteEnum.RW);

        private String name;
        private Class<?> type;
        private Function<Volume, Object> accessor;
        private ReadWriteEnum rw;

        private FieldEnum (String name, Class<?> type, Function<Volume, Object> accessor, ReadWriteEnum rw) {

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

        @Override
        public Function<Volume, Object> getAccessor() {
            return this.accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return this.rw;
        }
    }

    /**
     * Partial update whose inherited key set records which fields were assigned. The getters pair
     * each value with that flag, so a field explicitly set to null reports as set, and an
     * untouched field reports as unset.
     */
    public static class Patch extends SerenityPatch {

        private Double buffer;
        private String domain;
        private String password;
        private String path;
        private Boolean reserveBandwidth;
        private String username;

        /**
         * Jackson uses this to start with no keys. Each annotated setter it calls adds its key, so
         * after deserialization the key set holds every JSON key present, including unknown ones
         * through setUnknown.
         */
        @JsonCreator
        protected Patch() {

            super(new HashSet<String>());
        }

        /**
         * Keys and values are taken as given and are not checked against each other. A value
         * passed here without its key in patchKeys still reads back as unset through the getters
         * below.
         */
        public Patch(Set<String>patchKeys, Double buffer, String domain, String password, String path, Boolean reserveBandwidth, String username) {

            super(patchKeys);

            this.buffer = buffer;
            this.domain = domain;
            this.password = password;
            this.path = path;
            this.reserveBandwidth = reserveBandwidth;
            this.username = username;

        }

        /**
         * The key is recorded before the value is stored, so setBuffer(null) still marks buffer as
         * set, and getBuffer then reports it as set with a null value.
         */
        @JsonProperty(Field.BUFFER)
        public Patch setBuffer(Double buffer) {
            this.addKey(Field.BUFFER);
            this.buffer = buffer;
            return this;
        }

        @JsonProperty(Field.DOMAIN)
        public Patch setDomain(String domain) {
            this.addKey(Field.DOMAIN);
            this.domain = domain;
            return this;
        }

        @JsonProperty(Field.PASSWORD)
        public Patch setPassword(String password) {
            this.addKey(Field.PASSWORD);
            this.password = password;
            return this;
        }

        @JsonProperty(Field.PATH)
        public Patch setPath(String path) {
            this.addKey(Field.PATH);
            this.path = path;
            return this;
        }

        @JsonProperty(Field.RESERVE_BANDWIDTH)
        public Patch setReserveBandwidth(Boolean reserveBandwidth) {
            this.addKey(Field.RESERVE_BANDWIDTH);
            this.reserveBandwidth = reserveBandwidth;
            return this;
        }

        @JsonProperty(Field.USERNAME)
        public Patch setUsername(String username) {
            this.addKey(Field.USERNAME);
            this.username = username;
            return this;
        }

        public boolean isBufferSet() {
            return this.isSet(Field.BUFFER);
        }
        /**
         * Combines the stored value with the key-set flag, which is the only way callers can
         * distinguish "set to null" from "not sent".
         */
        public OptionallySet<Double> getBuffer () {
            return OptionallySet.of(this.buffer, this.isSet(Field.BUFFER));
        }

        public boolean isDomainSet() {
            return this.isSet(Field.DOMAIN);
        }
        public OptionallySet<String> getDomain () {
            return OptionallySet.of(this.domain, this.isSet(Field.DOMAIN));
        }

        public boolean isPasswordSet() {
            return this.isSet(Field.PASSWORD);
        }
        public OptionallySet<String> getPassword () {
            return OptionallySet.of(this.password, this.isSet(Field.PASSWORD));
        }

        public boolean isPathSet() {
            return this.isSet(Field.PATH);
        }
        public OptionallySet<String> getPath () {
            return OptionallySet.of(this.path, this.isSet(Field.PATH));
        }

        public boolean isReserveBandwidthSet() {
            return this.isSet(Field.RESERVE_BANDWIDTH);
        }
        /**
         * Named with the "is" prefix to match Volume.isReserveBandwidth, but it returns the
         * OptionallySet wrapper, not a boolean.
         */
        public OptionallySet<Boolean> isReserveBandwidth () {
            return OptionallySet.of(this.reserveBandwidth, this.isSet(Field.RESERVE_BANDWIDTH));
        }

        public boolean isUsernameSet() {
            return this.isSet(Field.USERNAME);
        }
        public OptionallySet<String> getUsername () {
            return OptionallySet.of(this.username, this.isSet(Field.USERNAME));
        }

        /**
         * Mirrors the Patch setters: each value method also adds its key. The key methods let a
         * caller mark or unmark fields directly without touching the stored values.
         */
        public static class Builder {

            private Set<String> patchKeys = new HashSet<>();
            private Double buffer;
            private String domain;
            private String password;
            private String path;
            private Boolean reserveBandwidth;
            private String username;

            public Builder() { }

            /**
             * Copies the key set first, then reads each value through the OptionallySet getters
             * with null as the fallback.
             */
            public Builder(Patch original) {

                this.addPatchKeys(original.getPatchKeys());
                this.buffer = original.getBuffer().orElse(null);
                this.domain = original.getDomain().orElse(null);
                this.password = original.getPassword().orElse(null);
                this.path = original.getPath().orElse(null);
                this.reserveBandwidth = original.isReserveBandwidth().orElse(null);
                this.username = original.getUsername().orElse(null);

            }

            /**
             * Adds a key without a value, so a field can be marked as set while its value stays
             * null. For example, addPatchKeys(Field.DOMAIN) followed by build gives isDomainSet()
             * true with a null domain.
             */
            public Builder addPatchKeys(String patchKeys) {

                this.patchKeys.add(patchKeys);
                return this;
            }

            public Builder addPatchKeys(Collection<String> patchKeys) {
                this.patchKeys.addAll(patchKeys);
                return this;
            }

            /**
             * Drops only the key. Any value already stored stays in the builder and is still
             * passed to the Patch constructor, where it then reads back as unset.
             */
            public Builder removePatchKeys(String patchKeys) {
                this.patchKeys.remove(patchKeys);
                return this;
            }

            /**
             * As with removePatchKeys, the stored values are kept and only the set flags are lost.
             */
            public Builder clearPatchKeys() {
                this.patchKeys.clear();
                return this;
            }

            public Builder buffer(Double buffer) {
                this.addPatchKeys(Field.BUFFER);
                this.buffer = buffer;
                return this;
            }

            public Builder domain(String domain) {
                this.addPatchKeys(Field.DOMAIN);
                this.domain = domain;
                return this;
            }

            public Builder password(String password) {
                this.addPatchKeys(Field.PASSWORD);
                this.password = password;
                return this;
            }

            public Builder path(String path) {
                this.addPatchKeys(Field.PATH);
                this.path = path;
                return this;
            }

            public Builder reserveBandwidth(Boolean reserveBandwidth) {
                this.addPatchKeys(Field.RESERVE_BANDWIDTH);
                this.reserveBandwidth = reserveBandwidth;
                return this;
            }

            public Builder username(String username) {
                this.addPatchKeys(Field.USERNAME);
                this.username = username;
                return this;
            }

            /**
             * Can be called more than once. Each call passes the builder's current key set and
             * values to the public Patch constructor.
             */
            public Patch build() {
                return new Patch(this.patchKeys, this.buffer, this.domain, this.password, this.path, this.reserveBandwidth, this.username);
            }
        }

        /**
         * super.equals covers the state held in SerenityPatch, and the six values are then
         * compared with null-safe equality.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Patch)) {
                return false;
            }

            Patch that = (Patch) other;
            return
                    super.equals(that) &&
                            Objects.equal(this.buffer, that.buffer) &&
                            Objects.equal(this.domain, that.domain) &&
                            Objects.equal(this.password, that.password) &&
                            Objects.equal(this.path, that.path) &&
                            Objects.equal(this.reserveBandwidth, that.reserveBandwidth) &&
                            Objects.equal(this.username, that.username);

        }

        @Override
        public int hashCode() {
            return Objects.hashCode(super.hashCode(), buffer, domain, password, path, reserveBandwidth, username);
        }

        /**
         * A non-null password is printed as "****". Because omitNullValues drops null fields, a
         * field set to null and an unset field look the same here, so use the is...Set methods to
         * tell them apart.
         */
        @Override
        public String toString() {
            return MoreObjects.toStringHelper(Patch.class)
                    .add("buffer", buffer)
                    .add("domain", domain)
                    .add("password", password == null ? null : "****")
                    .add("path", path)
                    .add("reserveBandwidth", reserveBandwidth)
                    .add("username", username)
                    .add("super", super.toString())
                    .omitNullValues()
                    .toString();
        }

        public static Builder builder() {
            return new Builder();
        }

        public static Builder builder(Patch copy) {
            return new Builder(copy);
        }

        /**
         * Emits all six key/value pairs in a fixed order, nulls included, whether or not each key
         * is in the key set.
         */
        @Override
        protected void serializeHelper(BiConsumer<String, Object> out) {

            out.accept(Field.BUFFER, this.buffer);
            out.accept(Field.DOMAIN, this.domain);
            out.accept(Field.PASSWORD, this.password);
            out.accept(Field.PATH, this.path);
            out.accept(Field.RESERVE_BANDWIDTH, this.reserveBandwidth);
            out.accept(Field.USERNAME, this.username);
        }

        /**
         * Catches any JSON key that has no matching property, including read-only keys such as id.
         * It records the key and discards the value. For example, {"id":"x","path":"/a"} yields
         * the keys {id, path} and stores only path.
         */
        @JsonAnySetter
        protected void setUnknown(String key, Object value) {

            this.addKey(key);
        }
    }


    /**
     * Both Jackson and Builder.build construct instances here. The underscore-prefixed metadata
     * goes to SerenityResource first, then the volume fields are assigned.
     */
    @JsonCreator
    public Volume(
            @JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonDeserialize(using=LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash,
            @JsonProperty(Field.BUFFER) Double buffer,
            @JsonProperty(Field.DOMAIN) String domain,
            @JsonProperty(Field.ID) String id,
            @JsonProperty(Field.ONLINE) Boolean online,
            @JsonProperty(Field.PASSWORD) String password,
            @JsonProperty(Field.PATH) String path,
            @JsonProperty(Field.RESERVE_BANDWIDTH) Boolean reserveBandwidth,
            @JsonProperty(Field.TOTAL) Integer total,
            @JsonProperty(Field.USED) Integer used,
            @JsonProperty(Field.USERNAME) String username
    ) {
        super (resourceType, lastModified, systemId, links, embedded, limits, trash);

    this.buffer = buffer;
    this.domain = domain;
    // A null id or path throws NullPointerException with the given message, so a Builder without
    // both set fails in build.
    this.id = Preconditions.checkNotNull(id, "id (String) is a required field");
    this.online = online;
    this.password = password;
    this.path = Preconditions.checkNotNull(path, "path (String) is a required field");
    this.reserveBandwidth = reserveBandwidth;
    this.total = total;
    this.used = used;
    this.username = username;

    }

    /**
     * NON_EMPTY asks Jackson to leave out the key when the value is empty. id and path have no
     * such annotation because they are never null once constructed.
     */
    @JsonProperty(Field.BUFFER)
    @JsonInclude(value=JsonInclude.Include.NON_EMPTY)
    public Optional<Double> getBuffer() {
        return Optional.ofNullable(this.buffer);
    }

    @JsonProperty(Field.DOMAIN)
    @JsonInclude(value=JsonInclude.Include.NON_EMPTY)
    public Optional<String> getDomain() {
        return Optional.ofNullable(this.domain);
    }

    @JsonProperty(Field.ID)
    public String getId() {
        return this.id;
    }

    @JsonProperty(Field.ONLINE)
    @JsonInclude(value=JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isOnline() {
        return Optional.ofNullable(this.online);
    }

    /**
     * Exposed under the password key for JSON. Only the toString methods mask it.
     */
    @JsonProperty(Field.PASSWORD)
    @JsonInclude(value=JsonInclude.Include.NON_EMPTY)
    public Optional<String> getPassword() {
        return Optional.ofNullable(this.password);
    }

    @JsonProperty(Field.PATH)
    public String getPath() {
        return this.path;
    }

    @JsonProperty(Field.RESERVE_BANDWIDTH)
    @JsonInclude(value=JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isReserveBandwidth() {
        return Optional.ofNullable(this.reserveBandwidth);
    }

    @JsonProperty(Field.TOTAL)
    @JsonInclude(value=JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getTotal() {
        return Optional.ofNullable(this.total);
    }

    @JsonProperty(Field.USED)
    @JsonInclude(value=JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getUsed() {
        return Optional.ofNullable(this.used);
    }

    @JsonProperty(Field.USERNAME)
    @JsonInclude(value=JsonInclude.Include.NON_EMPTY)
    public Optional<String> getUsername() {
        return Optional.ofNullable(this.username);
    }


    /**
     * resourceType starts as VOLUME and can only be changed through the protected setter, so
     * public callers always build a VOLUME unless they copy an original of another type.
     */
    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.VOLUME;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private Double buffer;
        private String domain;
        private String id;
        private Boolean online;
        private String password;
        private String path;
        private Boolean reserveBandwidth;
        private Integer total;
        private Integer used;
        private String username;


        public Builder() { }

        /**
         * Copies every field from the original, unwrapping each Optional with null as the
         * fallback. The links, embedded and limits entries are merged into this builder's fresh
         * maps.
         */
        public Builder(Volume original) {

            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.buffer = original.getBuffer().orElse(null);
            this.domain = original.getDomain().orElse(null);
            this.id = original.getId();
            this.online = original.isOnline().orElse(null);
            this.password = original.getPassword().orElse(null);
            this.path = original.getPath();
            this.reserveBandwidth = original.isReserveBandwidth().orElse(null);
            this.total = original.getTotal().orElse(null);
            this.used = original.getUsed().orElse(null);
            this.username = original.getUsername().orElse(null);

        }

        protected Builder resourceType(ResourceTypeEnum resourceType) {

            this.resourceType = resourceType;
            return this;
        }

        public Builder lastModified(DateTime lastModified){


            this.lastModified = lastModified;
            return this;
        }

        public Builder systemId(String systemId){


            this.systemId = systemId;
            return this;
        }

        public Builder addLinks(SerenityRelationEnum k, URI v) {

            this.links.put(k, v);
            return this;
        }

        /**
         * putAll overwrites existing entries that share a relation, so the map passed last wins.
         */
        public Builder addLinks(Map<SerenityRelationEnum, URI> links) {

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

        public Builder addEmbedded(Map<SerenityRelationEnum, SerenityResource> embedded) {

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
        public Builder trash(Boolean trash){


            this.trash = trash;
            return this;
        }

        /**
         * Unlike Patch.Builder, these setters keep no key set. A null simply leaves the field
         * absent in the built Volume.
         */
        public Builder buffer(Double buffer){


            this.buffer = buffer;
            return this;
        }

        public Builder domain(String domain){


            this.domain = domain;
            return this;
        }

        public Builder id(String id){


            this.id = id;
            return this;
        }

        public Builder online(Boolean online){


            this.online = online;
            return this;
        }

        public Builder password(String password){


            this.password = password;
            return this;
        }

        public Builder path(String path){


            this.path = path;
            return this;
        }

        public Builder reserveBandwidth(Boolean reserveBandwidth){


            this.reserveBandwidth = reserveBandwidth;
            return this;
        }

        public Builder total(Integer total){


            this.total = total;
            return this;
        }

        public Builder used(Integer used){


            this.used = used;
            return this;
        }

        public Builder username(String username){


            this.username = username;
            return this;
        }


        /**
         * Replaces all existing links. A null collection throws NullPointerException before the
         * clear, leaving the builder unchanged. When two links share a rel, the later href wins.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);

            this.links.clear();
            links.forEach(
                    link -> {
                        URI uri = this.links.put(link.getRel(), link.getHref());
                    }
            );

            return this;
        }

        /**
         * links and limits are copied into ImmutableMap, whose copyOf throws on a null key or
         * value. embedded is passed as the builder's own HashMap.
         */
        public Volume build() {
            return new Volume(this.resourceType, this.lastModified, this.systemId, ImmutableMap.copyOf(this.links), this.embedded, ImmutableMap.copyOf(this.limits), this.trash, this.buffer, this.domain, this.id, this.online, this.password, this.path, this.reserveBandwidth, this.total, this.used, this.username
            );
        }
    }

    /**
     * Compares the SerenityResource metadata through super.equals and then all ten volume fields,
     * password included.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Volume)) {
            return false;
        }

        Volume that = (Volume) other;
        return super.equals(that) &&
                Objects.equal(this.buffer, that.buffer) &&
                Objects.equal(this.domain, that.domain) &&
                Objects.equal(this.id, that.id) &&
                Objects.equal(this.online, that.online) &&
                Objects.equal(this.password, that.password) &&
                Objects.equal(this.path, that.path) &&
                Objects.equal(this.reserveBandwidth, that.reserveBandwidth) &&
                Objects.equal(this.total, that.total) &&
                Objects.equal(this.used, that.used) &&
                Objects.equal(this.username, that.username);
    }

    /**
     * Uses the same fields as equals, so equal volumes hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), buffer, domain, id, online, password, path, reserveBandwidth, total, used, username);
    }

    /**
     * Masks a non-null password as "****" and leaves out null fields, with the superclass text
     * appended under "super".
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(Volume.class)
                .add("buffer", buffer)
                .add("domain", domain)
                .add("id", id)
                .add("online", online)
                .add("password", password == null ? null : "****")
                .add("path", path)
                .add("reserveBandwidth", reserveBandwidth)
                .add("total", total)
                .add("used", used)
                .add("username", username)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts a builder pre-filled from copy, so a caller can change a few fields and build a new
     * Volume.
     */
    public static Builder builder(Volume copy) {
        return new Builder(copy);
    }

}
