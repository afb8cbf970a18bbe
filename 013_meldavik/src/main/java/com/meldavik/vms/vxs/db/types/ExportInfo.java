/*
 * Maps one row of the export table to a JPA entity and gives the rest of the data layer a typed
 * description of each of its columns. The nested Field enum pairs each property with its name,
 * type, optionality, join flag and getter and setter references; the change-tracking setters pass
 * those constants to the inherited modified hook, and merge uses them to pick what to copy.
 * Instances come either from JPA, through the protected no-argument constructor, or from Builder,
 * whose build call goes into the all-arguments constructor that rejects nulls in the twelve
 * required fields. shadow and merge move plain values between instances without carrying over the
 * generated key or the four joined relations.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.db.api.FlatMapConverter;
import com.meldavik.vms.serenity.types.ExportStatusEnum;
import com.meldavik.vms.serenity.types.ExportStatusReasonEnum;
import com.meldavik.vms.serenity.types.ExportStreamStatusEnum;
import com.meldavik.vms.serenity.types.ExportStreamStatusReasonEnum;
import com.meldavik.vms.util.expressions.Operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;
import org.joda.time.DateTime;

@Entity
@Table(name = "export")
@BatchSize(size = 555)
public class ExportInfo extends EntityWithId implements AggregatedInfo {
    /**
     * One constant per persisted property, declared in the same order as the constructor
     * parameters. The name string is the Java field name, for example exportId, not the column
     * name export_id. type is the raw class of the value, so CLIPS reports List and LINKS reports
     * Map without element types. The third argument is optionality, and the fourth marks the
     * relation fields OWNER, CLIPS, CORE_DEVICE and SYSTEM as joins.
     */
    public static enum Field implements DbField<ExportInfo> {
        EXPORT_ID("exportId", Long.class, true, false, ExportInfo::getExportId, ExportInfo::setExportId),
        ID("id", String.class, false, false, ExportInfo::getId, ExportInfo::setId),
        PATH("path", String.class, true, false, ExportInfo::getPath, ExportInfo::setPath),
        ALTERNATE_LOCATION("alternateLocation", Boolean.class, false, false, ExportInfo::isAlternateLocation, ExportInfo::setAlternateLocation),
        PATH_USERNAME("pathUsername", String.class, true, false, ExportInfo::getPathUsername, ExportInfo::setPathUsername),
        PATH_PASSWORD("pathPassword", String.class, true, false, ExportInfo::getPathPassword, ExportInfo::setPathPassword),
        PATH_DOMAIN("pathDomain", String.class, true, false, ExportInfo::getPathDomain, ExportInfo::setPathDomain),
        STATUS("status", ExportStatusEnum.class, false, false, ExportInfo::getStatus, ExportInfo::setStatus),
        REASON("reason", ExportStatusReasonEnum.class, true, false, ExportInfo::getReason, ExportInfo::setReason),
        INITIATED("initiated", DateTime.class, false, false, ExportInfo::getInitiated, ExportInfo::setInitiated),
        COMPLETED("completed", DateTime.class, true, false, ExportInfo::getCompleted, ExportInfo::setCompleted),
        PASSWORD("password", String.class, true, false, ExportInfo::getPassword, ExportInfo::setPassword),
        NAME("name", String.class, true, false, ExportInfo::getName, ExportInfo::setName),
        SIZE("size", Long.class, true, false, ExportInfo::getSize, ExportInfo::setSize),
        PERCENT_COMPLETE("percentComplete", Double.class, false, false, ExportInfo::getPercentComplete, ExportInfo::setPercentComplete),
        REMAINING("remaining", Integer.class, false, false, ExportInfo::getRemaining, ExportInfo::setRemaining),
        FAILURES("failures", Integer.class, false, false, ExportInfo::getFailures, ExportInfo::setFailures),
        NUMBER_OF_CLIPS("numberOfClips", Integer.class, false, false, ExportInfo::getNumberOfClips, ExportInfo::setNumberOfClips),
        STORED_LOCALLY("storedLocally", Boolean.class, false, false, ExportInfo::isStoredLocally, ExportInfo::setStoredLocally),
        TRASHED("trashed", Boolean.class, false, false, ExportInfo::isTrashed, ExportInfo::setTrashed),
        LAST_MODIFIED("lastModified", DateTime.class, false, false, ExportInfo::getLastModified, ExportInfo::setLastModified),
        STREAM_EXTRACTION_STATUS("streamExtractionStatus", ExportStreamStatusEnum.class, true, false, ExportInfo::getStreamExtractionStatus, ExportInfo::setStreamExtractionStatus),
        STREAM_EXTRACTION_STATUS_REASON("streamExtractionStatusReason", ExportStreamStatusReasonEnum.class, true, false, ExportInfo::getStreamExtractionStatusReason, ExportInfo::setStreamExtractionStatusReason),
        STREAM_EXTRACTION_REMAINING("streamExtractionRemaining", Integer.class, true, false, ExportInfo::getStreamExtractionRemaining, ExportInfo::setStreamExtractionRemaining),
        STREAM_EXTRACTION_PERCENT("streamExtractionPercent", Double.class, true, false, ExportInfo::getStreamExtractionPercent, ExportInfo::setStreamExtractionPercent),
        /**
         * OWNER, CORE_DEVICE and SYSTEM are joins built with the six-argument constructor, so
         * getJoinType and getBackRef return empty for them even though they refer to other
         * entities.
         */
        OWNER("owner", UserInfo.class, true, true, ExportInfo::getOwner, ExportInfo::setOwner),
        OWNER_NAME("ownerName", String.class, true, false, ExportInfo::getOwnerName, ExportInfo::setOwnerName),
        /**
         * CLIPS is the only constant built with the eight-argument constructor. It registers no
         * setter, so getSetter returns null here. It names ExportClipInfo as the joined type and
         * ExportClipInfo.Field.EXPORT as the field on the other side that points back to this
         * export, matching mappedBy = "export" on the clips mapping below.
         */
        CLIPS("clips", List.class, false, true, ExportInfo::getClips, null, ExportClipInfo.class, ExportClipInfo.Field.EXPORT),
        CORE_DEVICE("coreDevice", DeviceInfo.class, true, true, ExportInfo::getCoreDevice, ExportInfo::setCoreDevice),
        SYSTEM("system", SystemInfo.class, true, true, ExportInfo::getSystem, ExportInfo::setSystem),
        LINKS("links", Map.class, true, false, ExportInfo::getLinks, ExportInfo::setLinks);

        /**
         * Ties every constant to ExportInfo for code that holds the constant only as a DbField.
         */
        @Override
        public Class<ExportInfo> getEntityClass() {
            return ExportInfo.class;
        }

        private final String name;
        private final Class<?> type;
        private final Function<ExportInfo, Object> accessor;
        private final BiConsumer<ExportInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;
        /**
         * joinType and backRef are assigned only by the eight-argument constructor. They stay null
         * for every other constant, and the Optional getters below turn that null into empty.
         */
        private Class<EntityBase> joinType;
        private DbField<EntityBase> backRef;

        /**
         * The type parameter V lets a method reference such as ExportInfo::setStatus, whose second
         * parameter has a specific type, be passed where a BiConsumer is expected. The unchecked
         * cast then stores it as taking Object. A value of the wrong type is therefore not
         * rejected here; it fails with ClassCastException when the stored setter runs.
         */
        @SuppressWarnings("unchecked")
        private <V> Field(String name,
                      Class<?> type,
                      boolean optional,
                      boolean isJoin,
                      Function<ExportInfo, Object> accessor,
                      BiConsumer<ExportInfo, V> setter,
                      Class<? extends EntityBase> joinType,
                      DbField<? extends EntityBase> backRef) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<ExportInfo, Object>) setter;
            this.joinType = (Class<EntityBase>) joinType;
            this.backRef = (DbField<EntityBase>) backRef;
        }

        /**
         * Six-argument form, used by every constant except CLIPS; it leaves joinType and backRef
         * at null.
         */
        @SuppressWarnings("unchecked")
        private <V> Field(String name,
                      Class<?> type,
                      boolean optional,
                      boolean isJoin,
                      Function<ExportInfo, Object> accessor,
                      BiConsumer<ExportInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<ExportInfo, Object>) setter;
        }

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

        /**
         * For optional fields the accessor yields the getter's Optional, not the bare value. For
         * example, PATH's accessor returns Optional.empty() when path is null, while STATUS's
         * returns the enum itself.
         */
        public Function<ExportInfo, Object> getAccessor() {
            return accessor;
        }

        /**
         * Null for CLIPS. The other setters are the entity's own setX methods, so a write through
         * the enum reaches modified exactly as a direct call would.
         */
        @Override
        public BiConsumer<ExportInfo, Object> getSetter() {
            return setter;
        }

        /**
         * Empty for every constant except CLIPS.
         */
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
     * Surrogate primary key taken from export_export_id_seq. allocationSize 1 makes JPA take one
     * sequence value per insert instead of reserving a block. It is null until JPA assigns it on
     * persist unless it is set explicitly, which is why getExportId returns Optional.
     */
    @Id
    @SequenceGenerator(
            name = "export_export_id_seq",
            sequenceName = "export_export_id_seq",
            allocationSize = 1
    )
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "export_export_id_seq")
    @Column(name = "export_id")
    private Long exportId;
    private String id;
    private String path;
    @Column(name = "alternate_location")
    private Boolean alternateLocation;
    @Column(name = "path_username")
    private String pathUsername;
    @Column(name = "path_password")
    private String pathPassword;
    @Column(name = "path_domain")
    private String pathDomain;
    /**
     * status and reason go through converters nested in Converters, so their stored form is
     * whatever those converters produce, not JPA's default enum mapping.
     */
    @Convert(converter = Converters.ExportStatusEnumConverter.class)
    private ExportStatusEnum status;
    @Convert(converter = Converters.ExportStatusReasonEnumConverter.class)
    private ExportStatusReasonEnum reason;
    /**
     * Joda DateTime has no built-in JPA mapping, so initiated, completed and lastModified each go
     * through DateTimeConverter.
     */
    @Convert(converter = DateTimeConverter.class)
    private DateTime initiated;
    @Convert(converter = DateTimeConverter.class)
    private DateTime completed;
    private String password;
    private String name;
    private Long size;
    /**
     * Required, and Builder starts it at 0.0; nothing in this class checks its range.
     */
    @Column(name = "percent_complete")
    private Double percentComplete;
    private Integer remaining;
    private Integer failures;
    @Column(name = "number_of_clips")
    private Integer numberOfClips;
    @Column(name = "stored_locally")
    private Boolean storedLocally;
    private Boolean trashed;
    @Column(name = "last_modified")
    @Convert(converter = DateTimeConverter.class)
    private DateTime lastModified;
    /**
     * The four stream-extraction fields are all optional and all start as null in Builder,
     * separate from the required status, remaining and percentComplete above.
     */
    @Column(name = "stream_extraction_status")
    @Convert(converter = Converters.ExportStreamStatusEnumConverter.class)
    private ExportStreamStatusEnum streamExtractionStatus;
    @Column(name = "stream_extraction_status_reason")
    @Convert(converter = Converters.ExportStreamStatusReasonEnumConverter.class)
    private ExportStreamStatusReasonEnum streamExtractionStatusReason;
    @Column(name = "stream_extraction_remaining")
    private Integer streamExtractionRemaining;
    @Column(name = "stream_extraction_percent")
    private Double streamExtractionPercent;
    /**
     * Read eagerly whenever an export is loaded, through the user_id column. ownerName is a
     * separate plain column, so the two are set independently; shadow and merge keep ownerName
     * while leaving owner out.
     */
    @BatchSize(size = 555)
    @JoinColumn(name = "user_id")
    @ManyToOne(fetch = FetchType.EAGER)
    private UserInfo owner;
    @Column(name = "owner_name")
    private String ownerName;
    /**
     * Inverse side of the relation: ExportClipInfo's export field owns the foreign key, so adding
     * a clip to this list alone does not set that column. Clips load eagerly. Removing the export
     * through JPA also removes its clips, and orphanRemoval deletes a clip that is dropped from
     * this list when the change is flushed.
     */
    @BatchSize(size = 555)
    @OneToMany(
            fetch = FetchType.EAGER,
            cascade = CascadeType.REMOVE,
            orphanRemoval = true,
            mappedBy = "export"
    )
    private List<ExportClipInfo> clips;
    /**
     * Lazy, so using it after the session has closed can raise Hibernate's lazy-initialisation
     * error. equals, hashCode and toString leave coreDevice and system out, so they do not trigger
     * that loading.
     */
    @BatchSize(size = 555)
    @JoinColumn(name = "core_device_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private DeviceInfo coreDevice;
    /**
     * Also lazy, through system_id; getSystem and getLinks override methods of the implemented
     * types.
     */
    @BatchSize(size = 555)
    @JoinColumn(name = "system_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private SystemInfo system;
    /**
     * The whole map is stored in the single links column through FlatMapConverter. getLinks hands
     * out this same map object, so changes made to it directly bypass modified; setLinks is the
     * tracked way to change it.
     */
    @Column(name = "links")
    @Convert(converter = FlatMapConverter.class)
    private Map<String, String> links;

    /**
     * Used by JPA when loading rows, and by shadow. It runs no null checks, so required fields are
     * only as complete as the source that fills them.
     */
    protected ExportInfo() {
    }

    /**
     * Stores every argument as given, without copying, and applies checkNotNull to the twelve
     * required fields in parameter order, so the first missing one decides the
     * NullPointerException message. For example, builder().build() fails with "id (String) is a
     * required field" before initiated is ever checked. The clips list is kept by reference, so
     * the caller's list becomes the entity's list.
     */
    public ExportInfo(Long exportId,
                      String id,
                      String path,
                      Boolean alternateLocation,
                      String pathUsername,
                      String pathPassword,
                      String pathDomain,
                      ExportStatusEnum status,
                      ExportStatusReasonEnum reason,
                      DateTime initiated,
                      DateTime completed,
                      String password,
                      String name,
                      Long size,
                      Double percentComplete,
                      Integer remaining,
                      Integer failures,
                      Integer numberOfClips,
                      Boolean storedLocally,
                      Boolean trashed,
                      DateTime lastModified,
                      ExportStreamStatusEnum streamExtractionStatus,
                      ExportStreamStatusReasonEnum streamExtractionStatusReason,
                      Integer streamExtractionRemaining,
                      Double streamExtractionPercent,
                      UserInfo owner,
                      String ownerName,
                      List<ExportClipInfo> clips,
                      DeviceInfo coreDevice,
                      SystemInfo system,
                      Map<String, String> links) {
        this.exportId = exportId;
        this.id = Preconditions.checkNotNull(id, "id (String) is a required field");
        this.path = path;
        this.alternateLocation = Preconditions.checkNotNull(alternateLocation, "alternateLocation (Boolean) is a required field");
        this.pathUsername = pathUsername;
        this.pathPassword = pathPassword;
        this.pathDomain = pathDomain;
        this.status = Preconditions.checkNotNull(status, "status (ExportStatusEnum) is a required field");
        this.reason = reason;
        this.initiated = Preconditions.checkNotNull(initiated, "initiated (DateTime) is a required field");
        this.completed = completed;
        this.password = password;
        this.name = name;
        this.size = size;
        this.percentComplete = Preconditions.checkNotNull(percentComplete, "percentComplete (Double) is a required field");
        this.remaining = Preconditions.checkNotNull(remaining, "remaining (Integer) is a required field");
        this.failures = Preconditions.checkNotNull(failures, "failures (Integer) is a required field");
        this.numberOfClips = Preconditions.checkNotNull(numberOfClips, "numberOfClips (Integer) is a required field");
        this.storedLocally = Preconditions.checkNotNull(storedLocally, "storedLocally (Boolean) is a required field");
        this.trashed = Preconditions.checkNotNull(trashed, "trashed (Boolean) is a required field");
        this.lastModified = Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
        this.streamExtractionStatus = streamExtractionStatus;
        this.streamExtractionStatusReason = streamExtractionStatusReason;
        this.streamExtractionRemaining = streamExtractionRemaining;
        this.streamExtractionPercent = streamExtractionPercent;
        this.owner = owner;
        this.ownerName = ownerName;
        // clips is the last required check; Builder always supplies its own non-null ArrayList
        // here.
        this.clips = Preconditions.checkNotNull(clips, "clips (List<ExportClipInfo>) is a required field");
        this.coreDevice = coreDevice;
        this.system = system;
        this.links = links;
    }

    /**
     * Empty until the key is assigned on persist or set explicitly.
     */
    public Optional<Long> getExportId() {
        return Optional.ofNullable(exportId);
    }

    @Override
    public String getId() {
        return id;
    }

    public Optional<String> getPath() {
        return Optional.ofNullable(path);
    }

    /**
     * Returns the boxed Boolean. It is non-null after the constructor, but a loaded row or
     * setAlternateLocation(null) can leave it null, and unboxing that throws NullPointerException.
     */
    public Boolean isAlternateLocation() {
        return alternateLocation;
    }

    public Optional<String> getPathUsername() {
        return Optional.ofNullable(pathUsername);
    }

    public Optional<String> getPathPassword() {
        return Optional.ofNullable(pathPassword);
    }

    public Optional<String> getPathDomain() {
        return Optional.ofNullable(pathDomain);
    }

    public ExportStatusEnum getStatus() {
        return status;
    }

    public Optional<ExportStatusReasonEnum> getReason() {
        return Optional.ofNullable(reason);
    }

    public DateTime getInitiated() {
        return initiated;
    }

    public Optional<DateTime> getCompleted() {
        return Optional.ofNullable(completed);
    }

    public Optional<String> getPassword() {
        return Optional.ofNullable(password);
    }

    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    public Optional<Long> getSize() {
        return Optional.ofNullable(size);
    }

    public Double getPercentComplete() {
        return percentComplete;
    }

    public Integer getRemaining() {
        return remaining;
    }

    public Integer getFailures() {
        return failures;
    }

    public Integer getNumberOfClips() {
        return numberOfClips;
    }

    public Boolean isStoredLocally() {
        return storedLocally;
    }

    public Boolean isTrashed() {
        return trashed;
    }

    public DateTime getLastModified() {
        return lastModified;
    }

    public Optional<ExportStreamStatusEnum> getStreamExtractionStatus() {
        return Optional.ofNullable(streamExtractionStatus);
    }

    public Optional<ExportStreamStatusReasonEnum> getStreamExtractionStatusReason() {
        return Optional.ofNullable(streamExtractionStatusReason);
    }

    public Optional<Integer> getStreamExtractionRemaining() {
        return Optional.ofNullable(streamExtractionRemaining);
    }

    public Optional<Double> getStreamExtractionPercent() {
        return Optional.ofNullable(streamExtractionPercent);
    }

    public Optional<UserInfo> getOwner() {
        return Optional.ofNullable(owner);
    }

    public Optional<String> getOwnerName() {
        return Optional.ofNullable(ownerName);
    }

    /**
     * Returns a read-only view over the live list, not a copy. Later addClips or clearClips calls
     * show through it, and writing to the view throws UnsupportedOperationException. On a shadow,
     * clips is null and this call throws NullPointerException.
     */
    public List<ExportClipInfo> getClips() {
        return Collections.unmodifiableList(clips);
    }

    public Optional<DeviceInfo> getCoreDevice() {
        return Optional.ofNullable(coreDevice);
    }

    @Override
    public Optional<SystemInfo> getSystem() {
        return Optional.ofNullable(system);
    }

    @Override
    public Optional<Map<String, String>> getLinks() {
        return Optional.ofNullable(links);
    }

    /**
     * Every setter follows the same order: modified receives the current value, the new value and
     * the Field constant before the assignment, because after it the old value would be gone.
     * Setters do not repeat the constructor's null checks, so setStatus(null) is accepted.
     */
    public ExportInfo setExportId(Long exportId) {
        modified(this.exportId, exportId, Field.EXPORT_ID);
        this.exportId = exportId;
        return this;
    }

    @Override
    public ExportInfo setId(String id) {
        modified(this.id, id, Field.ID);
        this.id = id;
        return this;
    }

    public ExportInfo setPath(String path) {
        modified(this.path, path, Field.PATH);
        this.path = path;
        return this;
    }

    public ExportInfo setAlternateLocation(Boolean alternateLocation) {
        modified(this.alternateLocation, alternateLocation, Field.ALTERNATE_LOCATION);
        this.alternateLocation = alternateLocation;
        return this;
    }

    public ExportInfo setPathUsername(String pathUsername) {
        modified(this.pathUsername, pathUsername, Field.PATH_USERNAME);
        this.pathUsername = pathUsername;
        return this;
    }

    public ExportInfo setPathPassword(String pathPassword) {
        modified(this.pathPassword, pathPassword, Field.PATH_PASSWORD);
        this.pathPassword = pathPassword;
        return this;
    }

    public ExportInfo setPathDomain(String pathDomain) {
        modified(this.pathDomain, pathDomain, Field.PATH_DOMAIN);
        this.pathDomain = pathDomain;
        return this;
    }

    public ExportInfo setStatus(ExportStatusEnum status) {
        modified(this.status, status, Field.STATUS);
        this.status = status;
        return this;
    }

    public ExportInfo setReason(ExportStatusReasonEnum reason) {
        modified(this.reason, reason, Field.REASON);
        this.reason = reason;
        return this;
    }

    public ExportInfo setInitiated(DateTime initiated) {
        modified(this.initiated, initiated, Field.INITIATED);
        this.initiated = initiated;
        return this;
    }

    public ExportInfo setCompleted(DateTime completed) {
        modified(this.completed, completed, Field.COMPLETED);
        this.completed = completed;
        return this;
    }

    public ExportInfo setPassword(String password) {
        modified(this.password, password, Field.PASSWORD);
        this.password = password;
        return this;
    }

    public ExportInfo setName(String name) {
        modified(this.name, name, Field.NAME);
        this.name = name;
        return this;
    }

    public ExportInfo setSize(Long size) {
        modified(this.size, size, Field.SIZE);
        this.size = size;
        return this;
    }

    public ExportInfo setPercentComplete(Double percentComplete) {
        modified(this.percentComplete, percentComplete, Field.PERCENT_COMPLETE);
        this.percentComplete = percentComplete;
        return this;
    }

    public ExportInfo setRemaining(Integer remaining) {
        modified(this.remaining, remaining, Field.REMAINING);
        this.remaining = remaining;
        return this;
    }

    public ExportInfo setFailures(Integer failures) {
        modified(this.failures, failures, Field.FAILURES);
        this.failures = failures;
        return this;
    }

    public ExportInfo setNumberOfClips(Integer numberOfClips) {
        modified(this.numberOfClips, numberOfClips, Field.NUMBER_OF_CLIPS);
        this.numberOfClips = numberOfClips;
        return this;
    }

    public ExportInfo setStoredLocally(Boolean storedLocally) {
        modified(this.storedLocally, storedLocally, Field.STORED_LOCALLY);
        this.storedLocally = storedLocally;
        return this;
    }

    public ExportInfo setTrashed(Boolean trashed) {
        modified(this.trashed, trashed, Field.TRASHED);
        this.trashed = trashed;
        return this;
    }

    @Override
    public ExportInfo setLastModified(DateTime lastModified) {
        modified(this.lastModified, lastModified, Field.LAST_MODIFIED);
        this.lastModified = lastModified;
        return this;
    }

    public ExportInfo setStreamExtractionStatus(ExportStreamStatusEnum streamExtractionStatus) {
        modified(this.streamExtractionStatus, streamExtractionStatus, Field.STREAM_EXTRACTION_STATUS);
        this.streamExtractionStatus = streamExtractionStatus;
        return this;
    }

    public ExportInfo setStreamExtractionStatusReason(ExportStreamStatusReasonEnum streamExtractionStatusReason) {
        modified(this.streamExtractionStatusReason, streamExtractionStatusReason, Field.STREAM_EXTRACTION_STATUS_REASON);
        this.streamExtractionStatusReason = streamExtractionStatusReason;
        return this;
    }

    public ExportInfo setStreamExtractionRemaining(Integer streamExtractionRemaining) {
        modified(this.streamExtractionRemaining, streamExtractionRemaining, Field.STREAM_EXTRACTION_REMAINING);
        this.streamExtractionRemaining = streamExtractionRemaining;
        return this;
    }

    public ExportInfo setStreamExtractionPercent(Double streamExtractionPercent) {
        modified(this.streamExtractionPercent, streamExtractionPercent, Field.STREAM_EXTRACTION_PERCENT);
        this.streamExtractionPercent = streamExtractionPercent;
        return this;
    }

    public ExportInfo setOwner(UserInfo owner) {
        modified(this.owner, owner, Field.OWNER);
        this.owner = owner;
        return this;
    }

    public ExportInfo setOwnerName(String ownerName) {
        modified(this.ownerName, ownerName, Field.OWNER_NAME);
        this.ownerName = ownerName;
        return this;
    }

    /**
     * The clip-editing methods call the one-argument modified(Field.CLIPS), with no old or new
     * values, and then change the held list in place. If that list is unmodifiable, or null as
     * after shadow, the change throws.
     */
    public ExportInfo addClips(ExportClipInfo clips) {
        modified(Field.CLIPS);
        this.clips.add(clips);
        return this;
    }

    /**
     * modified is called before addAll, so the field is reported even when the collection is
     * empty; elements are appended in the collection's iteration order.
     */
    public ExportInfo addClips(Collection<ExportClipInfo> clips) {
        modified(Field.CLIPS);
        this.clips.addAll(clips);
        return this;
    }

    /**
     * Removes only the first element equal to the argument under ExportClipInfo's equals, and does
     * nothing further when none matches.
     */
    public ExportInfo removeClips(ExportClipInfo clips) {
        modified(Field.CLIPS);
        this.clips.remove(clips);
        return this;
    }

    /**
     * Clears the same list object in place. For a loaded entity, orphanRemoval then deletes each
     * removed clip on flush.
     */
    public ExportInfo clearClips() {
        modified(Field.CLIPS);
        this.clips.clear();
        return this;
    }

    /**
     * Unlike the other clip methods, this replaces the list object and passes both lists to
     * modified. The argument is kept by reference, null included, and after setClips(null)
     * getClips throws.
     */
    public ExportInfo setClips(List<ExportClipInfo> clips) {
        modified(this.clips, clips, Field.CLIPS);
        this.clips = clips;
        return this;
    }

    public ExportInfo setCoreDevice(DeviceInfo coreDevice) {
        modified(this.coreDevice, coreDevice, Field.CORE_DEVICE);
        this.coreDevice = coreDevice;
        return this;
    }

    public ExportInfo setSystem(SystemInfo system) {
        modified(this.system, system, Field.SYSTEM);
        this.system = system;
        return this;
    }

    public ExportInfo setLinks(Map<String, String> links) {
        modified(this.links, links, Field.LINKS);
        this.links = links;
        return this;
    }

    /**
     * Collects values for the all-arguments constructor, starting from defaults:
     * alternateLocation, storedLocally and trashed false, status PENDING, percentComplete 0.0,
     * remaining, failures and numberOfClips 0, and an empty clip list. id and initiated have no
     * default, so both must be set before build succeeds.
     */
    public static class Builder {
        private Long exportId;
        private String id;
        private String path;
        private Boolean alternateLocation = Boolean.FALSE;
        private String pathUsername;
        private String pathPassword;
        private String pathDomain;
        private ExportStatusEnum status = ExportStatusEnum.PENDING;
        private ExportStatusReasonEnum reason;
        private DateTime initiated;
        private DateTime completed;
        private String password;
        private String name;
        private Long size;
        private Double percentComplete = 0.0;
        private Integer remaining = 0;
        private Integer failures = 0;
        private Integer numberOfClips = 0;
        private Boolean storedLocally = Boolean.FALSE;
        private Boolean trashed = Boolean.FALSE;
        /**
         * DateTime.now() runs when the Builder is created, not at build, so a builder kept around
         * stamps its creation time.
         */
        private DateTime lastModified = DateTime.now();
        private ExportStreamStatusEnum streamExtractionStatus;
        private ExportStreamStatusReasonEnum streamExtractionStatusReason;
        private Integer streamExtractionRemaining;
        private Double streamExtractionPercent;
        private UserInfo owner;
        private String ownerName;
        /**
         * This list is handed to the built entity itself, so entity and builder share it. Clip
         * edits made on the builder after build change that entity's clips, and a second build
         * gives another entity the same list.
         */
        private List<ExportClipInfo> clips = new ArrayList<>();
        private DeviceInfo coreDevice;
        private SystemInfo system;
        private Map<String, String> links;

        public Builder() {
        }

        /**
         * Copies each field through the public getters, turning empty Optionals back into null.
         * Clips are appended into the builder's own fresh list, so the copy gets a new list while
         * the clip objects and the links map stay shared with the original. Given a shadow,
         * getClips throws NullPointerException here.
         */
        public Builder(ExportInfo original) {
            this.exportId = original.getExportId().orElse(null);
            this.id = original.getId();
            this.path = original.getPath().orElse(null);
            this.alternateLocation = original.isAlternateLocation();
            this.pathUsername = original.getPathUsername().orElse(null);
            this.pathPassword = original.getPathPassword().orElse(null);
            this.pathDomain = original.getPathDomain().orElse(null);
            this.status = original.getStatus();
            this.reason = original.getReason().orElse(null);
            this.initiated = original.getInitiated();
            this.completed = original.getCompleted().orElse(null);
            this.password = original.getPassword().orElse(null);
            this.name = original.getName().orElse(null);
            this.size = original.getSize().orElse(null);
            this.percentComplete = original.getPercentComplete();
            this.remaining = original.getRemaining();
            this.failures = original.getFailures();
            this.numberOfClips = original.getNumberOfClips();
            this.storedLocally = original.isStoredLocally();
            this.trashed = original.isTrashed();
            this.lastModified = original.getLastModified();
            this.streamExtractionStatus = original.getStreamExtractionStatus().orElse(null);
            this.streamExtractionStatusReason = original.getStreamExtractionStatusReason().orElse(null);
            this.streamExtractionRemaining = original.getStreamExtractionRemaining().orElse(null);
            this.streamExtractionPercent = original.getStreamExtractionPercent().orElse(null);
            this.owner = original.getOwner().orElse(null);
            this.ownerName = original.getOwnerName().orElse(null);
            this.addClips(original.getClips());
            this.coreDevice = original.getCoreDevice().orElse(null);
            this.system = original.getSystem().orElse(null);
            this.links = original.getLinks().orElse(null);
        }

        /**
         * Builder setters store values without checks; a null in a required field surfaces only
         * when build calls the constructor.
         */
        public Builder exportId(Long exportId) {
            this.exportId = exportId;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder alternateLocation(Boolean alternateLocation) {
            this.alternateLocation = alternateLocation;
            return this;
        }

        public Builder pathUsername(String pathUsername) {
            this.pathUsername = pathUsername;
            return this;
        }

        public Builder pathPassword(String pathPassword) {
            this.pathPassword = pathPassword;
            return this;
        }

        public Builder pathDomain(String pathDomain) {
            this.pathDomain = pathDomain;
            return this;
        }

        public Builder status(ExportStatusEnum status) {
            this.status = status;
            return this;
        }

        public Builder reason(ExportStatusReasonEnum reason) {
            this.reason = reason;
            return this;
        }

        public Builder initiated(DateTime initiated) {
            this.initiated = initiated;
            return this;
        }

        public Builder completed(DateTime completed) {
            this.completed = completed;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder size(Long size) {
            this.size = size;
            return this;
        }

        public Builder percentComplete(Double percentComplete) {
            this.percentComplete = percentComplete;
            return this;
        }

        public Builder remaining(Integer remaining) {
            this.remaining = remaining;
            return this;
        }

        public Builder failures(Integer failures) {
            this.failures = failures;
            return this;
        }

        public Builder numberOfClips(Integer numberOfClips) {
            this.numberOfClips = numberOfClips;
            return this;
        }

        public Builder storedLocally(Boolean storedLocally) {
            this.storedLocally = storedLocally;
            return this;
        }

        public Builder trashed(Boolean trashed) {
            this.trashed = trashed;
            return this;
        }

        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public Builder streamExtractionStatus(ExportStreamStatusEnum streamExtractionStatus) {
            this.streamExtractionStatus = streamExtractionStatus;
            return this;
        }

        public Builder streamExtractionStatusReason(ExportStreamStatusReasonEnum streamExtractionStatusReason) {
            this.streamExtractionStatusReason = streamExtractionStatusReason;
            return this;
        }

        public Builder streamExtractionRemaining(Integer streamExtractionRemaining) {
            this.streamExtractionRemaining = streamExtractionRemaining;
            return this;
        }

        public Builder streamExtractionPercent(Double streamExtractionPercent) {
            this.streamExtractionPercent = streamExtractionPercent;
            return this;
        }

        public Builder owner(UserInfo owner) {
            this.owner = owner;
            return this;
        }

        public Builder ownerName(String ownerName) {
            this.ownerName = ownerName;
            return this;
        }

        public Builder addClips(ExportClipInfo clips) {
            this.clips.add(clips);
            return this;
        }

        public Builder addClips(Collection<ExportClipInfo> clips) {
            this.clips.addAll(clips);
            return this;
        }

        /**
         * Removes only the first equal clip and ignores a clip that is not present.
         */
        public Builder removeClips(ExportClipInfo clips) {
            this.clips.remove(clips);
            return this;
        }

        public Builder clearClips() {
            this.clips.clear();
            return this;
        }

        public Builder coreDevice(DeviceInfo coreDevice) {
            this.coreDevice = coreDevice;
            return this;
        }

        public Builder system(SystemInfo system) {
            this.system = system;
            return this;
        }

        public Builder links(Map<String, String> links) {
            this.links = links;
            return this;
        }

        /**
         * Arguments must follow the constructor's parameter order exactly. A swap between values
         * of the same type compiles silently, for instance among the Integer counts remaining,
         * failures and numberOfClips.
         */
        public ExportInfo build() {
            return new ExportInfo(exportId,
                                  id,
                                  path,
                                  alternateLocation,
                                  pathUsername,
                                  pathPassword,
                                  pathDomain,
                                  status,
                                  reason,
                                  initiated,
                                  completed,
                                  password,
                                  name,
                                  size,
                                  percentComplete,
                                  remaining,
                                  failures,
                                  numberOfClips,
                                  storedLocally,
                                  trashed,
                                  lastModified,
                                  streamExtractionStatus,
                                  streamExtractionStatusReason,
                                  streamExtractionRemaining,
                                  streamExtractionPercent,
                                  owner,
                                  ownerName,
                                  clips,
                                  coreDevice,
                                  system,
                                  links);
        }
    }

    /**
     * Compares exportId and every other field except coreDevice and system; the clips lists are
     * compared element by element through List.equals. Because mutable fields take part, an
     * ExportInfo held in a HashSet or used as a map key can no longer be found after a setter
     * changes one of them.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ExportInfo)) {
            return false;
        }
        ExportInfo that = (ExportInfo) other;
        return Objects.equal(exportId, that.exportId) &&
                Objects.equal(id, that.id) &&
                Objects.equal(path, that.path) &&
                Objects.equal(alternateLocation, that.alternateLocation) &&
                Objects.equal(pathUsername, that.pathUsername) &&
                Objects.equal(pathPassword, that.pathPassword) &&
                Objects.equal(pathDomain, that.pathDomain) &&
                Objects.equal(status, that.status) &&
                Objects.equal(reason, that.reason) &&
                Objects.equal(initiated, that.initiated) &&
                Objects.equal(completed, that.completed) &&
                Objects.equal(password, that.password) &&
                Objects.equal(name, that.name) &&
                Objects.equal(size, that.size) &&
                Objects.equal(percentComplete, that.percentComplete) &&
                Objects.equal(remaining, that.remaining) &&
                Objects.equal(failures, that.failures) &&
                Objects.equal(numberOfClips, that.numberOfClips) &&
                Objects.equal(storedLocally, that.storedLocally) &&
                Objects.equal(trashed, that.trashed) &&
                Objects.equal(lastModified, that.lastModified) &&
                Objects.equal(streamExtractionStatus, that.streamExtractionStatus) &&
                Objects.equal(streamExtractionStatusReason, that.streamExtractionStatusReason) &&
                Objects.equal(streamExtractionRemaining, that.streamExtractionRemaining) &&
                Objects.equal(streamExtractionPercent, that.streamExtractionPercent) &&
                Objects.equal(owner, that.owner) &&
                Objects.equal(ownerName, that.ownerName) &&
                Objects.equal(clips, that.clips) &&
                Objects.equal(links, that.links);
    }

    /**
     * Hashes the same fields as equals, in the same order, so the two stay consistent; a field
     * added to one must be added to the other.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(exportId,
                                id,
                                path,
                                alternateLocation,
                                pathUsername,
                                pathPassword,
                                pathDomain,
                                status,
                                reason,
                                initiated,
                                completed,
                                password,
                                name,
                                size,
                                percentComplete,
                                remaining,
                                failures,
                                numberOfClips,
                                storedLocally,
                                trashed,
                                lastModified,
                                streamExtractionStatus,
                                streamExtractionStatusReason,
                                streamExtractionRemaining,
                                streamExtractionPercent,
                                owner,
                                ownerName,
                                clips,
                                links);
    }

    /**
     * omitNullValues drops unset optional fields from the output. coreDevice and system are not
     * printed, while owner and clips are printed through their own toString.
     */
    @Override
    public String toString() {
        // Passwords are left out of the string form.
        return MoreObjects.toStringHelper(ExportInfo.class)
                .add("exportId", exportId)
                .add("id", id)
                .add("path", path)
                .add("alternateLocation", alternateLocation)
                .add("pathUsername", pathUsername)
                .add("pathDomain", pathDomain)
                .add("status", status)
                .add("reason", reason)
                .add("initiated", initiated)
                .add("completed", completed)
                .add("name", name)
                .add("size", size)
                .add("percentComplete", percentComplete)
                .add("remaining", remaining)
                .add("failures", failures)
                .add("numberOfClips", numberOfClips)
                .add("storedLocally", storedLocally)
                .add("trashed", trashed)
                .add("lastModified", lastModified)
                .add("streamExtractionStatus", streamExtractionStatus)
                .add("streamExtractionStatusReason", streamExtractionStatusReason)
                .add("streamExtractionRemaining", streamExtractionRemaining)
                .add("streamExtractionPercent", streamExtractionPercent)
                .add("owner", owner)
                .add("ownerName", ownerName)
                .add("clips", clips)
                .add("links", links)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Same as new Builder(copy); copy must be non-null and must have a non-null clip list.
     */
    public static Builder builder(ExportInfo copy) {
        return new Builder(copy);
    }

    /**
     * Builds an equality condition on EXPORT_ID through the isEqualTo that the DbField type
     * supplies, and the raw cast adapts the result to Operation<ExportInfo>. The current exportId
     * is passed as a value, so a later setExportId does not change a condition already built.
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Operation<ExportInfo> identity() {
        return (Operation) Field.EXPORT_ID.isEqualTo(exportId);
    }

    // Copy of the plain values only: no generated key and no joined entities.
    @Override
    public ExportInfo shadow() {
        // Starts from the unchecked no-argument constructor, so nothing is validated. The links
        // map and all other references are shared with this entity, not copied. With clips left
        // null, getClips, addClips, removeClips, clearClips and builder(shadow) all throw
        // NullPointerException on the result.
        ExportInfo shadow = new ExportInfo();
        shadow.exportId = null;
        shadow.id = this.id;
        shadow.path = this.path;
        shadow.alternateLocation = this.alternateLocation;
        shadow.pathUsername = this.pathUsername;
        shadow.pathPassword = this.pathPassword;
        shadow.pathDomain = this.pathDomain;
        shadow.status = this.status;
        shadow.reason = this.reason;
        shadow.initiated = this.initiated;
        shadow.completed = this.completed;
        shadow.password = this.password;
        shadow.name = this.name;
        shadow.size = this.size;
        shadow.percentComplete = this.percentComplete;
        shadow.remaining = this.remaining;
        shadow.failures = this.failures;
        shadow.numberOfClips = this.numberOfClips;
        shadow.storedLocally = this.storedLocally;
        shadow.trashed = this.trashed;
        shadow.lastModified = this.lastModified;
        shadow.streamExtractionStatus = this.streamExtractionStatus;
        shadow.streamExtractionStatusReason = this.streamExtractionStatusReason;
        shadow.streamExtractionRemaining = this.streamExtractionRemaining;
        shadow.streamExtractionPercent = this.streamExtractionPercent;
        shadow.owner = null;
        // ownerName is kept while owner is cleared, so the shadow still carries the recorded owner
        // name without the joined user.
        shadow.ownerName = this.ownerName;
        shadow.clips = null;
        shadow.coreDevice = null;
        shadow.system = null;
        shadow.links = this.links;
        return shadow;
    }

    /**
     * checkArgument throws IllegalArgumentException for null as well as for any other entity type,
     * since instanceof is false for both.
     */
    @Override
    public ExportInfo merge(EntityBase that) {
        Preconditions.checkArgument(that instanceof ExportInfo);
        return merge((ExportInfo) that);
    }

    /**
     * Passes EnumSet.allOf, so every field the selective merge handles is copied, nulls included.
     */
    public ExportInfo merge(ExportInfo that) {
        return merge(that, EnumSet.allOf(ExportInfo.Field.class));
    }

    // Copies the selected plain fields; the key and joined entities are never merged.
    public ExportInfo merge(ExportInfo that, Set<Field> fieldsToMerge) {
        // Each chosen field is copied through its setter, so modified records the change, and it
        // is copied even when the other side's value is null. For example, with fieldsToMerge =
        // {PATH, STATUS} and that.path null, this.path becomes null and status takes that.status,
        // while all other fields stay as they were. A null fieldsToMerge throws
        // NullPointerException at this first contains call.
        if (fieldsToMerge.contains(Field.ID)) {
            this.setId(that.id);
        }
        if (fieldsToMerge.contains(Field.PATH)) {
            this.setPath(that.path);
        }
        if (fieldsToMerge.contains(Field.ALTERNATE_LOCATION)) {
            this.setAlternateLocation(that.alternateLocation);
        }
        if (fieldsToMerge.contains(Field.PATH_USERNAME)) {
            this.setPathUsername(that.pathUsername);
        }
        if (fieldsToMerge.contains(Field.PATH_PASSWORD)) {
            this.setPathPassword(that.pathPassword);
        }
        if (fieldsToMerge.contains(Field.PATH_DOMAIN)) {
            this.setPathDomain(that.pathDomain);
        }
        if (fieldsToMerge.contains(Field.STATUS)) {
            this.setStatus(that.status);
        }
        if (fieldsToMerge.contains(Field.REASON)) {
            this.setReason(that.reason);
        }
        if (fieldsToMerge.contains(Field.INITIATED)) {
            this.setInitiated(that.initiated);
        }
        if (fieldsToMerge.contains(Field.COMPLETED)) {
            this.setCompleted(that.completed);
        }
        if (fieldsToMerge.contains(Field.PASSWORD)) {
            this.setPassword(that.password);
        }
        if (fieldsToMerge.contains(Field.NAME)) {
            this.setName(that.name);
        }
        if (fieldsToMerge.contains(Field.SIZE)) {
            this.setSize(that.size);
        }
        if (fieldsToMerge.contains(Field.PERCENT_COMPLETE)) {
            this.setPercentComplete(that.percentComplete);
        }
        if (fieldsToMerge.contains(Field.REMAINING)) {
            this.setRemaining(that.remaining);
        }
        if (fieldsToMerge.contains(Field.FAILURES)) {
            this.setFailures(that.failures);
        }
        if (fieldsToMerge.contains(Field.NUMBER_OF_CLIPS)) {
            this.setNumberOfClips(that.numberOfClips);
        }
        if (fieldsToMerge.contains(Field.STORED_LOCALLY)) {
            this.setStoredLocally(that.storedLocally);
        }
        if (fieldsToMerge.contains(Field.TRASHED)) {
            this.setTrashed(that.trashed);
        }
        if (fieldsToMerge.contains(Field.LAST_MODIFIED)) {
            this.setLastModified(that.lastModified);
        }
        if (fieldsToMerge.contains(Field.STREAM_EXTRACTION_STATUS)) {
            this.setStreamExtractionStatus(that.streamExtractionStatus);
        }
        if (fieldsToMerge.contains(Field.STREAM_EXTRACTION_STATUS_REASON)) {
            this.setStreamExtractionStatusReason(that.streamExtractionStatusReason);
        }
        if (fieldsToMerge.contains(Field.STREAM_EXTRACTION_REMAINING)) {
            this.setStreamExtractionRemaining(that.streamExtractionRemaining);
        }
        if (fieldsToMerge.contains(Field.STREAM_EXTRACTION_PERCENT)) {
            this.setStreamExtractionPercent(that.streamExtractionPercent);
        }
        // ownerName is copied here as a plain column, while owner itself has no branch.
        if (fieldsToMerge.contains(Field.OWNER_NAME)) {
            this.setOwnerName(that.ownerName);
        }
        if (fieldsToMerge.contains(Field.LINKS)) {
            this.setLinks(that.links);
        }
        // Returns this entity, changed in place, so calls can be chained.
        return this;
    }
}
