/*
 * Models the database backup settings resource as an immutable value that Jackson reads and
 * writes. It holds the schedule (interval and start time), how many backups to keep, the
 * destination path with its credentials, and the list of existing backups with a collection
 * header. Builder assembles an instance in memory and derives a header from the backup count when
 * none is given, while the JSON creator constructor is the path for incoming data. Patch carries a
 * partial update in which a set of patch keys records which fields were sent, so a field set to
 * null differs from one left out. FieldEnum maps each JSON name to its type, getter and read/write
 * mode, and Rel names the two extra links this resource offers.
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
import org.joda.time.LocalTime;

public class DbBackups extends SerenityResource {

    /**
     * The relations of the database backups resource, besides the shared ones: validate_path checks a
     * backup folder and trigger starts a backup now.
     */
    public enum Rel implements SerenityRel {
        /**
         * VALIDATE_PATH points at no resource type (NONE), unlike TRIGGER, which points at
         * DB_BACKUP; both are CREATE operations.
         */
        VALIDATE_PATH("/meldavik/rel/validate_path", ResourceTypeEnum.NONE, CrudOperationEnum.CREATE),
        TRIGGER("/meldavik/rel/trigger", ResourceTypeEnum.DB_BACKUP, CrudOperationEnum.CREATE);

        /**
         * Lookup table over all constants, shared by both deserializers below so that _links and
         * _embedded keys resolve against the same relations.
         */
        static final EnumUtil<Rel> util = new EnumUtil<>(values());

        private final String rel;
        private final ResourceTypeEnum relType;
        private final CrudOperationEnum crud;

        Rel(String rel, ResourceTypeEnum relType, CrudOperationEnum crud) {
            this.rel = rel;
            this.relType = relType;
            this.crud = crud;
        }

        @Override
        public String toString() {
            // Returns the relation string itself, so printing a Rel gives its relation path rather
            // than the constant name.
            return rel;
        }

        @Override
        public ResourceTypeEnum getRelationResourceType() {
            return relType;
        }

        @Override
        public CrudOperationEnum getCrudOperationEnum() {
            return crud;
        }

        /**
         * The result is an Optional, so a caller must handle a string that matches no relation.
         */
        public static Optional<Rel> fromString(String value) {
            return util.toEnum(value);
        }
    }

    /**
     * Reads "_links" by this resource's own relations first, then the shared ones.
     */
    public static class RelDeserializer extends RelsDeserializer<Rel> {
        private static final long serialVersionUID = 1L;

        public RelDeserializer() {
            super(Rel.util);
        }
    }

    /**
     * Counterpart of RelDeserializer for "_embedded", built on the same Rel.util.
     */
    public static class EmbedRelDeserializer extends EmbedDeserializer<Rel> {
        private static final long serialVersionUID = 1L;

        public EmbedRelDeserializer() {
            super(Rel.util);
        }
    }

    /**
     * The settings a new installation starts with, and that a patch setting a value to null
     * returns to: a backup every day (at the default time, midnight) and the last seven kept.
     */
    public static final class Defaults {
        /**
         * Days between scheduled backups; 0 turns scheduled backups off.
         */
        public static final int BACKUP_INTERVAL = 1;
        /**
         * Backups kept when old ones are cleaned up.
         */
        public static final int KEEP = 7;

        private Defaults() {
        }
    }

    /**
     * Optional settings are held as nullable fields and exposed through Optional getters; backups
     * alone is required.
     */
    private final Integer backupInterval;
    private final LocalTime backupTime;
    private final ImmutableList<DbBackup> backups;
    /**
     * Set from the constructor argument. Builder.build fills it from the backup count when none is
     * given, but the JSON constructor leaves it null when the property is absent.
     */
    private final CollectionHeader collectionHeader;
    private final Integer keep;
    /**
     * Kept as plain text in memory; toString shows it only as ****.
     */
    private final String password;
    private final String path;
    private final String username;
    /**
     * JSON property names used by the getter annotations, the patch setters, the patch keys and
     * FieldEnum, so renaming one here changes all of them together.
     */
    public static final class Field {
        /**
        * Interval between backups.
        */
        public static final String BACKUP_INTERVAL = "backup_interval";
        /**
        * Time when backups start.
        */
        public static final String BACKUP_TIME = "backup_time";
        /**
        * The list of backups.
        */
        public static final String BACKUPS = "backups";
        /**
        * Collection header information.
        */
        public static final String COLLECTION_HEADER = "collection_header";
        /**
        * The number of backups to keep.
        */
        public static final String KEEP = "keep";
        /**
        * Password for the backup destination; write-only.
        */
        public static final String PASSWORD = "password";
        /**
        * Backup path.
        */
        public static final String PATH = "path";
        /**
        * Username for the backup destination.
        */
        public static final String USERNAME = "username";
    }

    /**
     * Describes each property for generic handling: its JSON name, declared type, getter and
     * read/write mode. The accessor returns whatever the getter returns, which is an Optional for
     * every field but BACKUPS, whose accessor gives the list itself. BACKUPS and COLLECTION_HEADER
     * are read-only, PASSWORD is write-only and the rest are read-write.
     */
    public enum FieldEnum implements SerenityField<DbBackups> {
        /**
        * Interval between backups.
        */
        BACKUP_INTERVAL(Field.BACKUP_INTERVAL, Integer.class, DbBackups::getBackupInterval, ReadWriteEnum.RW),
        /**
        * Time when backups start.
        */
        BACKUP_TIME(Field.BACKUP_TIME, LocalTime.class, DbBackups::getBackupTime, ReadWriteEnum.RW),
        /**
        * The list of backups.
        */
        BACKUPS(Field.BACKUPS, ImmutableList.class, DbBackups::getBackups, ReadWriteEnum.R),
        /**
        * Collection header information.
        */
        COLLECTION_HEADER(Field.COLLECTION_HEADER, CollectionHeader.class, DbBackups::getCollectionHeader, ReadWriteEnum.R),
        /**
        * The number of backups to keep.
        */
        KEEP(Field.KEEP, Integer.class, DbBackups::getKeep, ReadWriteEnum.RW),
        /**
        * Password for the backup destination; write-only.
        */
        PASSWORD(Field.PASSWORD, String.class, DbBackups::getPassword, ReadWriteEnum.W),
        /**
        * Backup path.
        */
        PATH(Field.PATH, String.class, DbBackups::getPath, ReadWriteEnum.RW),
        /**
        * Username for the backup destination.
        */
        USERNAME(Field.USERNAME, String.class, DbBackups::getUsername, ReadWriteEnum.RW);

        private String name;
        private Class<?> type;
        private Function<DbBackups, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<DbBackups,Object> accessor, ReadWriteEnum rw) {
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
        public Function<DbBackups, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }}

    /**
     * Partial update of the settings. A field counts as sent only when its key is in the patch key
     * set, which the setters, the builder and unknown JSON properties add to; the stored value
     * alone cannot tell an omitted field from one set to null. Backups and the collection header
     * have no patch fields.
     */
    public static class Patch extends SerenityPatch {
        private Integer backupInterval;
        private LocalTime backupTime;
        private Integer keep;
        private String password;
        private String path;
        private String username;

        @JsonCreator
        protected Patch() {
             // Used by Jackson: starts with no keys, and each JSON property then passes through a
             // @JsonProperty setter or setUnknown, which adds its key.
             super(new HashSet<>());
        }

        /**
         * Takes keys and values separately; a value whose key is not in patchKeys is stored but
         * reported as not set by the getters.
         */
        public Patch(Set<String> patchKeys, Integer backupInterval, LocalTime backupTime, Integer keep, String password, String path, String username) {
             super(patchKeys);

             this.backupInterval = backupInterval;
             this.backupTime = backupTime;
             this.keep = keep;
             this.password = password;
             this.path = path;
             this.username = username;
        }

        @JsonProperty(Field.BACKUP_INTERVAL)
        public Patch setBackupInterval(Integer backupInterval) {
            // The key is added before the value is stored, so even a null argument marks the field
            // as sent; the other setters work the same way.
            addKey(Field.BACKUP_INTERVAL);
            this.backupInterval = backupInterval;
            return this;
        }

        @JsonProperty(Field.BACKUP_TIME)
        public Patch setBackupTime(LocalTime backupTime) {
            addKey(Field.BACKUP_TIME);
            this.backupTime = backupTime;
            return this;
        }

        @JsonProperty(Field.KEEP)
        public Patch setKeep(Integer keep) {
            addKey(Field.KEEP);
            this.keep = keep;
            return this;
        }

        @JsonProperty(Field.PASSWORD)
        public Patch setPassword(String password) {
            addKey(Field.PASSWORD);
            this.password = password;
            return this;
        }

        @JsonProperty(Field.PATH)
        public Patch setPath(String path) {
            addKey(Field.PATH);
            this.path = path;
            return this;
        }

        @JsonProperty(Field.USERNAME)
        public Patch setUsername(String username) {
            addKey(Field.USERNAME);
            this.username = username;
            return this;
        }

        public boolean isBackupIntervalSet() { return isSet(Field.BACKUP_INTERVAL); }
        /**
         * Pairs the stored value with whether its key is set; the remaining getters follow the
         * same pattern.
         */
        public OptionallySet<Integer> getBackupInterval() { return OptionallySet.of(backupInterval, isSet(Field.BACKUP_INTERVAL)); }

        public boolean isBackupTimeSet() { return isSet(Field.BACKUP_TIME); }
        public OptionallySet<LocalTime> getBackupTime() { return OptionallySet.of(backupTime, isSet(Field.BACKUP_TIME)); }

        public boolean isKeepSet() { return isSet(Field.KEEP); }
        public OptionallySet<Integer> getKeep() { return OptionallySet.of(keep, isSet(Field.KEEP)); }

        public boolean isPasswordSet() { return isSet(Field.PASSWORD); }
        public OptionallySet<String> getPassword() { return OptionallySet.of(password, isSet(Field.PASSWORD)); }

        public boolean isPathSet() { return isSet(Field.PATH); }
        public OptionallySet<String> getPath() { return OptionallySet.of(path, isSet(Field.PATH)); }

        public boolean isUsernameSet() { return isSet(Field.USERNAME); }
        public OptionallySet<String> getUsername() { return OptionallySet.of(username, isSet(Field.USERNAME)); }

        /**
         * Mutable assembly of a Patch. Each field method records its key just as the Patch setters
         * do, and the key set can also be edited directly.
         */
        public static class Builder {
            private Set<String> patchKeys = new HashSet<>();
            private Integer backupInterval;
            private LocalTime backupTime;
            private Integer keep;
            private String password;
            private String path;
            private String username;

            public Builder() {
            }

            public Builder(Patch original) {
                // Keys are copied as a whole, so the copy marks exactly the fields the original
                // marked, whatever the copied values are.
                addPatchKeys(original.getPatchKeys());
                backupInterval = original.getBackupInterval().orElse(null);
                backupTime = original.getBackupTime().orElse(null);
                keep = original.getKeep().orElse(null);
                password = original.getPassword().orElse(null);
                path = original.getPath().orElse(null);
                username = original.getUsername().orElse(null);
            }

            public Builder addPatchKeys (String patchKeys) {
                this.patchKeys.add(patchKeys);
                return this;
            }

            public Builder addPatchKeys(Collection<String> patchKeys) {
                this.patchKeys.addAll(patchKeys);
                return this;
            }

            /**
             * Drops a key without clearing its value: the built Patch still holds the value but
             * reports the field as not set.
             */
            public Builder removePatchKeys(String patchKeys) {
                this.patchKeys.remove(patchKeys);
                return this;
            }

            /**
             * Clears only the keys; values already given stay and are passed to the Patch, which
             * then reports every field as not set.
             */
            public Builder clearPatchKeys() {
                this.patchKeys.clear();
                return this;
            }

            public Builder backupInterval(Integer backupInterval) {
                // Recording the key here means builder().backupInterval(null).build() gives a
                // patch that sends backupInterval as null.
                addPatchKeys(Field.BACKUP_INTERVAL);
                this.backupInterval = backupInterval;
                return this;
            }

            public Builder backupTime(LocalTime backupTime) {
                addPatchKeys(Field.BACKUP_TIME);
                this.backupTime = backupTime;
                return this;
            }

            public Builder keep(Integer keep) {
                addPatchKeys(Field.KEEP);
                this.keep = keep;
                return this;
            }

            public Builder password(String password) {
                addPatchKeys(Field.PASSWORD);
                this.password = password;
                return this;
            }

            public Builder path(String path) {
                addPatchKeys(Field.PATH);
                this.path = path;
                return this;
            }

            public Builder username(String username) {
                addPatchKeys(Field.USERNAME);
                this.username = username;
                return this;
            }

            public Patch build() {
                // Hands the builder's key set and values to the Patch constructor; keys added
                // through addPatchKeys need not name a field.
                return new Patch(patchKeys, backupInterval, backupTime, keep, password, path, username);
            }
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }

            if (!(other instanceof Patch)) {
                return false;
            }

            Patch that = (Patch)other;
            // Two patches are equal only when the base class agrees and all six values match;
            // hashCode below combines the same values with super.hashCode(), so the two stay
            // consistent.
            return super.equals(that) &&
                Objects.equal(backupInterval, that.backupInterval) &&
                Objects.equal(backupTime, that.backupTime) &&
                Objects.equal(keep, that.keep) &&
                Objects.equal(password, that.password) &&
                Objects.equal(path, that.path) &&
                Objects.equal(username, that.username);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(
			    super.hashCode(),
                backupInterval,
                backupTime,
                keep,
                password,
                path,
                username
            );
        }

        @Override
        public String toString() {
            // omitNullValues drops null and unset fields alike, so the output does not show which
            // keys were sent; a non-null password appears only as ****.
            return MoreObjects.toStringHelper(Patch.class)
		        .add("backupInterval", backupInterval)
                .add("backupTime", backupTime)
                .add("keep", keep)
                .add("password", password == null ? null : "****")
                .add("path", path)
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
         * Refuses, with INVALID_VALUE on the field, a path, username or password longer than 1024
         * characters.
         */
        public void validate() {
            // Checks the stored values whether or not their keys are set; backupInterval,
            // backupTime and keep have no check here.
            SerenityPreconditions.checkLength(path, 0, 1024, Field.PATH, SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, Field.PATH));
            SerenityPreconditions.checkLength(username, 0, 1024, Field.USERNAME, SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, Field.USERNAME));
            SerenityPreconditions.checkLength(password, 0, 1024, Field.PASSWORD, SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, Field.PASSWORD));
        }

        @Override
        protected void serializeHelper(BiConsumer<String, Object> out) {
            // Passes all six fields to out in this fixed order, set or not, with null for any that
            // hold no value.
            out.accept(Field.BACKUP_INTERVAL, backupInterval);
            out.accept(Field.BACKUP_TIME, backupTime);
            out.accept(Field.KEEP, keep);
            out.accept(Field.PASSWORD, password);
            out.accept(Field.PATH, path);
            out.accept(Field.USERNAME, username);
        }

        @JsonAnySetter
        protected void setUnknown(String key, Object value) {
            // Records the key of a property this patch does not know but keeps no value, so such a
            // property shows up among the patch keys only.
            addKey(key);
        }
    }

    /**
     * Jackson's entry point for incoming JSON: the underscore-prefixed properties go to
     * SerenityResource and the rest are stored here. A property missing from the JSON arrives as
     * null; for backups that fails the check below with a NullPointerException that names the
     * field.
     */
    @JsonCreator
    public DbBackups(
        @JsonProperty("_type") ResourceTypeEnum resourceType,
        @JsonProperty("_last_modified") DateTime lastModified,
        @JsonProperty("_system_id") String systemId,
        @JsonProperty("_links") @JsonDeserialize(using = RelDeserializer.class) ImmutableMap<SerenityRel, URI> links,
		@JsonDeserialize(using = EmbedRelDeserializer.class) @JsonProperty("_embedded") Map<SerenityRel, SerenityResource> embedded,
        @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
        @JsonProperty("_trash") Boolean trash,
        @JsonProperty(Field.BACKUP_INTERVAL) Integer backupInterval,
        @JsonProperty(Field.BACKUP_TIME) LocalTime backupTime,
        @JsonProperty(Field.BACKUPS) ImmutableList<DbBackup> backups,
        @JsonProperty(Field.COLLECTION_HEADER) CollectionHeader collectionHeader,
        @JsonProperty(Field.KEEP) Integer keep,
        @JsonProperty(Field.PASSWORD) String password,
        @JsonProperty(Field.PATH) String path,
        @JsonProperty(Field.USERNAME) String username
    ) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.backupInterval = backupInterval;
        this.backupTime = backupTime;
        // Only presence is checked, so an empty list passes.
        Preconditions.checkNotNull(backups, "backups (ImmutableList<DbBackup>) is a required field");
        this.backups = backups;
        this.collectionHeader = collectionHeader;
        this.keep = keep;
        this.password = password;
        this.path = path;
        this.username = username;
    }

    /**
     * With NON_EMPTY, Jackson leaves an absent value out of written JSON, and the other NON_EMPTY
     * getters follow the same rule. For path, username and password an empty string is left out
     * too.
     */
    @JsonProperty(Field.BACKUP_INTERVAL)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getBackupInterval() {

        return Optional.ofNullable(backupInterval); }

    @JsonProperty(Field.BACKUP_TIME)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<LocalTime> getBackupTime() {

        return Optional.ofNullable(backupTime); }

    /**
     * Unlike the other getters, it has no NON_EMPTY rule and returns the list itself, which the
     * constructor guarantees is never null.
     */
    @JsonProperty(Field.BACKUPS)
    public ImmutableList<DbBackup> getBackups() {

        return this.backups; }

    @JsonProperty(Field.COLLECTION_HEADER)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<CollectionHeader> getCollectionHeader() {

        return Optional.ofNullable(collectionHeader); }

    @JsonProperty(Field.KEEP)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getKeep() {

        return Optional.ofNullable(keep); }

    @JsonProperty(Field.PASSWORD)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getPassword() {

        return Optional.ofNullable(password); }

    @JsonProperty(Field.PATH)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getPath() {

        return Optional.ofNullable(path); }

    @JsonProperty(Field.USERNAME)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getUsername() {

        return Optional.ofNullable(username); }

    /**
     * Mutable assembly of a DbBackups. Collections gather in mutable maps and a list until build
     * copies them. The resource type starts as DB_BACKUPS and can be changed only from this
     * package or a subclass, since its setter is protected.
     */
    public static class Builder {
        private ResourceTypeEnum resourceType = ResourceTypeEnum.DB_BACKUPS;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRel, URI> links = new HashMap<>();
        private Map<SerenityRel, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private Integer backupInterval;
        private LocalTime backupTime;
        private List<DbBackup> backups = new ArrayList<>();
        private CollectionHeader collectionHeader;
        private Integer keep;
        private String password;
        private String path;
        private String username;

        public Builder() {
        }

        public Builder(DbBackups original) {
            // Absent Optional values become null, matching a builder that was never given them;
            // links, embedded resources, limits and backups are added to the fresh collections
            // instead of replacing them.
            resourceType = original.getResourceType();
            lastModified = original.getLastModified().orElse(null);
            systemId = original.getSystemId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            trash = original.isTrash().orElse(null);
            backupInterval = original.getBackupInterval().orElse(null);
            backupTime = original.getBackupTime().orElse(null);
            addBackups(original.getBackups());
            collectionHeader = original.getCollectionHeader().orElse(null);
            keep = original.getKeep().orElse(null);
            password = original.getPassword().orElse(null);
            path = original.getPath().orElse(null);
            username = original.getUsername().orElse(null);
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
         * A second call with the same rel replaces the earlier URI.
         */
        public Builder addLinks(SerenityRel k, URI v) {
            links.put(
                k,
                v
            );
            return this;
        }

        /**
         * Entries from the argument overwrite existing ones with the same rel; other existing
         * links stay.
         */
        public Builder addLinks(Map<? extends SerenityRel, URI> links) {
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
            embedded.put(
                k,
                v
            );
            return this;
        }

        public Builder addEmbedded(Map<? extends SerenityRel, ? extends SerenityResource> embedded) {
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
            limits.put(
                k,
                v
            );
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

        public Builder backupInterval(Integer backupInterval) {
            this.backupInterval = backupInterval;
            return this;
        }

        public Builder backupTime(LocalTime backupTime) {
            this.backupTime = backupTime;
            return this;
        }

        /**
         * Duplicates are kept. A null element is accepted here but makes ImmutableList.copyOf in
         * build throw a NullPointerException.
         */
        public Builder addBackups(DbBackup backups) {
            this.backups.add(backups);
            return this;
        }

        public Builder addBackups(Collection<DbBackup> backups) {
            this.backups.addAll(backups);
            return this;
        }

        /**
         * When the list holds duplicates, only the first equal entry is removed.
         */
        public Builder removeBackups(DbBackup backups) {
            this.backups.remove(backups);
            return this;
        }

        public Builder clearBackups() {
            this.backups.clear();
            return this;
        }

        public Builder collectionHeader(CollectionHeader collectionHeader) {
            this.collectionHeader = collectionHeader;
            return this;
        }

        public Builder keep(Integer keep) {
            this.keep = keep;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        /**
         * Replaces every link with the given ones, keyed by rel; when two links share a rel, the
         * later one in iteration order wins. A null collection fails at once with a
         * NullPointerException and leaves the existing links untouched.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> {
                URI uri = this.links.put(
                    link.getRel(),
                    link.getHref()
                );
            });
            return this;
        }

        public DbBackups build() {
            // Without an explicit header, one is generated from the backup count. For example, 3
            // backups give totalItems 3 and startIndex 0.
            CollectionHeader collectionHeader = this.collectionHeader;
            if (collectionHeader == null) {
               collectionHeader = CollectionHeader.builder().totalItems(backups.size()).startIndex(0).build();
            }
            // links and limits are copied into ImmutableMap and backups into ImmutableList, which
            // reject null keys, values and elements. embedded is passed as the builder's own
            // HashMap, so later builder calls on embedded reach that same map.
            return new DbBackups(
                resourceType,
                lastModified,
                systemId,
                ImmutableMap.copyOf(links),
                embedded,
                ImmutableMap.copyOf(limits),
                trash,
                backupInterval,
                backupTime,
                ImmutableList.copyOf(backups),
                collectionHeader,
                keep,
                password,
                path,
                username
            );
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof DbBackups)) {
            return false;
        }

        DbBackups that = (DbBackups)other;
        // Compares every field, the password and the backups list included, after the base class
        // fields.
        return super.equals(that) &&
            Objects.equal(backupInterval, that.backupInterval) &&
            Objects.equal(backupTime, that.backupTime) &&
            Objects.equal(backups, that.backups) &&
            Objects.equal(collectionHeader, that.collectionHeader) &&
            Objects.equal(keep, that.keep) &&
            Objects.equal(password, that.password) &&
            Objects.equal(path, that.path) &&
            Objects.equal(username, that.username);
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, so equal instances hash alike.
        return Objects.hashCode(
			super.hashCode(),
            backupInterval,
            backupTime,
            backups,
            collectionHeader,
            keep,
            password,
            path,
            username
        );
    }

    @Override
    public String toString() {
        // Includes the full backups list; the password is masked as ****, and null fields are left
        // out.
        return MoreObjects.toStringHelper(DbBackups.class)
		    .add("backupInterval", backupInterval)
            .add("backupTime", backupTime)
            .add("backups", backups)
            .add("collectionHeader", collectionHeader)
            .add("keep", keep)
            .add("password", password == null ? null : "****")
            .add("path", path)
            .add("username", username)
            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts a builder preloaded from copy, so a few fields of an existing instance can be changed
     * and a new one built.
     */
    public static Builder builder(DbBackups copy) {
        return new Builder(copy);
    }
}
