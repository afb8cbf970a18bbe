/*
 * Maps one row of the privilege table to a JPA entity that ties a permission, a priority and two
 * restriction flags to a RoleInfo. It also holds an optional TagInfo carrying the restrictions and
 * a last-modified timestamp. The nested Field enum describes every column by name, type, optional
 * and join flags and getter/setter, so generic code can address properties by field. Setters
 * report the old value, the new value and the Field to modified() before overwriting, and merge,
 * shadow and identity give the shared EntityBase operations their meaning here. Builder supplies
 * defaults for priority, both flags and the timestamp, and the constructor rejects nulls in every
 * field except the id and the restrictions.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.serenity.types.PermissionIDEnum;
import com.meldavik.vms.util.expressions.Operation;

import java.util.EnumSet;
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
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;
import org.joda.time.DateTime;

@Entity
@Table(name = "privilege")
@BatchSize(size = 555)
public class PrivilegeInfo extends EntityWithId {

    /**
     * Leaves every field null. JPA needs a no-argument constructor to materialise rows, and
     * shadow() uses it to start an empty copy without the public constructor's checks.
     */
    protected PrivilegeInfo(){}

    /**
     * There are nine constants. Only PRIVILEGE_ID and RESTRICTIONS are marked optional, and only
     * ROLE and RESTRICTIONS refer to other entities. EXCLUDE_RESTRICTIONS carries the name
     * excludingRestrictions, which matches the Java field rather than the constant.
     */
    public enum Field implements DbField<PrivilegeInfo> {
        PRIVILEGE_ID("privilegeId", Long.class, true, false, PrivilegeInfo::getPrivilegeId, PrivilegeInfo::setPrivilegeId),
        ROLE("role", RoleInfo.class, false, true, PrivilegeInfo::getRole, PrivilegeInfo::setRole),
        ID("id", String.class, false, false, PrivilegeInfo::getId, PrivilegeInfo::setId),
        PERMISSION("permission", PermissionIDEnum.class, false, false, PrivilegeInfo::getPermission, PrivilegeInfo::setPermission),
        PRIORITY("priority", Integer.class, false, false, PrivilegeInfo::getPriority, PrivilegeInfo::setPriority),
        RESTRICTED("restricted", Boolean.class, false, false, PrivilegeInfo::isRestricted, PrivilegeInfo::setRestricted),
        EXCLUDE_RESTRICTIONS("excludingRestrictions", Boolean.class, false, false, PrivilegeInfo::isExcludingRestrictions, PrivilegeInfo::setExcludingRestrictions),
        RESTRICTIONS("restrictions", TagInfo.class, true, true, PrivilegeInfo::getRestrictions, PrivilegeInfo::setRestrictions),
        LAST_MODIFIED("lastModified", DateTime.class, false, false, PrivilegeInfo::getLastModified, PrivilegeInfo::setLastModified);

        private final String name;
        private final Class<?> type;
        private final Function<PrivilegeInfo, Object> accessor;
        private final BiConsumer<PrivilegeInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        /**
         * The generic V lets each constant pass a setter typed to its own property. The unchecked
         * cast stores them uniformly as BiConsumer of Object, so a value of the wrong type
         * surfaces only as a ClassCastException when the setter runs.
         */
        @SuppressWarnings("unchecked")
        private <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
                      Function<PrivilegeInfo, Object> accessor, BiConsumer<PrivilegeInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<PrivilegeInfo, Object>) setter;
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

        @Override
        public Class<PrivilegeInfo> getEntityClass() {
            return PrivilegeInfo.class;
        }

        public Function<PrivilegeInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<PrivilegeInfo, Object> getSetter() {
            return setter;
        }
    }

    /**
     * Allocation size 1 makes each insert take the next sequence value directly. The field stays
     * null until an id is assigned.
     */
    @Id
    @SequenceGenerator(
        name="privilege_privilege_id_seq",
        sequenceName="privilege_privilege_id_seq",
        allocationSize=1
    )
    @GeneratedValue(
        strategy=GenerationType.SEQUENCE,
        generator="privilege_privilege_id_seq"
    )
    @Column(name="privilege_id")
    private Long privilegeId;

    /**
     * Lazily fetched over role_id, so the RoleInfo may not be loaded until it is first used.
     * BatchSize groups such loads across many privileges.
     */
    @BatchSize(size = 555)
    @JoinColumn(name = "role_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private RoleInfo role;

    /**
     * A required String returned by the overridden getId(). It is separate from the numeric
     * database key privilegeId.
     */
    private String id;

    @Convert(converter = Converters.PermissionIDEnumConverter.class)
    private PermissionIDEnum permission;

    private Integer priority;

    private Boolean restricted;

    /**
     * Mapped to the exclude_restrictions column, whose name differs from the field name.
     */
    @Column(name = "exclude_restrictions")
    private Boolean excludingRestrictions;

    /**
     * A one-to-one link over restriction_id, loaded eagerly. Because of the REMOVE cascade and
     * orphanRemoval, deleting the privilege deletes its TagInfo. Replacing or clearing this
     * reference lets JPA delete the previous TagInfo.
     */
    @BatchSize(size = 555)
    @JoinColumn(name = "restriction_id")
    @OneToOne(fetch = FetchType.EAGER,
        cascade={CascadeType.REMOVE},
        orphanRemoval = true,
        optional = true)
    private TagInfo restrictions;

    /**
     * Stored in the last_modified column through DateTimeConverter.
     */
    @Column(name = "last_modified")
    @Convert(converter=DateTimeConverter.class)
    private DateTime lastModified;

    /**
     * The id and the restrictions may be null. Any other null argument throws NullPointerException
     * naming the field. Fields are assigned directly, so modified() is not called during
     * construction.
     */
    public PrivilegeInfo(Long privilegeId, RoleInfo role, String id, PermissionIDEnum permission, Integer priority, Boolean restricted, Boolean excludingRestrictions, TagInfo restrictions, DateTime lastModified) {
        this.privilegeId = privilegeId;
        Preconditions.checkNotNull(role, "role (RoleInfo) is a required field");
        this.role = role;
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        Preconditions.checkNotNull(permission, "permission (PermissionIDEnum) is a required field");
        this.permission = permission;
        Preconditions.checkNotNull(priority, "priority (Integer) is a required field");
        this.priority = priority;
        Preconditions.checkNotNull(restricted, "restricted (Boolean) is a required field");
        this.restricted = restricted;
        Preconditions.checkNotNull(excludingRestrictions, "excludingRestrictions (Boolean) is a required field");
        this.excludingRestrictions = excludingRestrictions;
        this.restrictions = restrictions;
        Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
        this.lastModified = lastModified;
    }

    /**
     * Wrapped in Optional because the id is null until one is assigned.
     */
    public Optional<Long> getPrivilegeId() {
        return Optional.ofNullable(privilegeId);
    }

    public RoleInfo getRole() {
        return role;
    }

    @Override
    public String getId() {
        return id;
    }

    public PermissionIDEnum getPermission() {
        return permission;
    }

    public Integer getPriority() {
        return priority;
    }

    public Boolean isRestricted() {
        return restricted;
    }

    public Boolean isExcludingRestrictions() {
        return excludingRestrictions;
    }

    /**
     * Wrapped in Optional because a privilege may have no restriction tag.
     */
    public Optional<TagInfo> getRestrictions() {
        return Optional.ofNullable(restrictions);
    }

    public DateTime getLastModified() {
        return lastModified;
    }

    /**
     * Each setter hands the current value to modified() before overwriting it, so the old value is
     * still available at that call. Setters skip the constructor's null checks and return this for
     * chaining.
     */
    public PrivilegeInfo setPrivilegeId(Long privilegeId) {
        modified(this.privilegeId, privilegeId, Field.PRIVILEGE_ID);
        this.privilegeId = privilegeId;
        return this;
    }

    public PrivilegeInfo setRole(RoleInfo role) {
        modified(this.role, role, Field.ROLE);
        this.role = role;
        return this;
    }

    @Override
    public PrivilegeInfo setId(String id) {
        modified(this.id, id, Field.ID);
        this.id = id;
        return this;
    }

    public PrivilegeInfo setPermission(PermissionIDEnum permission) {
        modified(this.permission, permission, Field.PERMISSION);
        this.permission = permission;
        return this;
    }

    public PrivilegeInfo setPriority(Integer priority) {
        modified(this.priority, priority, Field.PRIORITY);
        this.priority = priority;
        return this;
    }

    public PrivilegeInfo setRestricted(Boolean restricted) {
        modified(this.restricted, restricted, Field.RESTRICTED);
        this.restricted = restricted;
        return this;
    }

    public PrivilegeInfo setExcludingRestrictions(Boolean excludingRestrictions) {
        modified(this.excludingRestrictions, excludingRestrictions, Field.EXCLUDE_RESTRICTIONS);
        this.excludingRestrictions = excludingRestrictions;
        return this;
    }

    public PrivilegeInfo setRestrictions(TagInfo restrictions) {
        modified(this.restrictions, restrictions, Field.RESTRICTIONS);
        this.restrictions = restrictions;
        return this;
    }

    /**
     * Overrides the base setter and records the change through modified() like the others. It does
     * not stamp the time itself, so callers must pass the new timestamp explicitly.
     */
    @Override
    public PrivilegeInfo setLastModified(DateTime lastModified) {
        modified(this.lastModified, lastModified, Field.LAST_MODIFIED);
        this.lastModified = lastModified;
        return this;
    }

    /**
     * Defaults are priority 250, both flags false, and lastModified set to the time this Builder
     * was created, not the time build() runs. Role, id and permission have no default. For
     * example, builder().role(r).id(i).permission(p).build() yields priority 250 with both flags
     * false, while omitting any of those three makes build() throw NullPointerException.
     */
    public static class Builder {

        private Long privilegeId;
        private RoleInfo role;
        private String id;
        private PermissionIDEnum permission;
        private Integer priority = 250;
        private Boolean restricted = Boolean.FALSE;
        private Boolean excludingRestrictions = Boolean.FALSE;
        private TagInfo restrictions;
        private DateTime lastModified = DateTime.now();

        public Builder() {}

        /**
         * Overwrites every default with the original's values, including its timestamp. It shares
         * the same RoleInfo and TagInfo references with the original.
         */
        public Builder(PrivilegeInfo original) {
            this.privilegeId = original.getPrivilegeId().orElse(null);
            this.role = original.getRole();
            this.id = original.getId();
            this.permission = original.getPermission();
            this.priority = original.getPriority();
            this.restricted = original.isRestricted();
            this.excludingRestrictions = original.isExcludingRestrictions();
            this.restrictions = original.getRestrictions().orElse(null);
            this.lastModified = original.getLastModified();
        }

        public Builder privilegeId(Long privilegeId) {
            this.privilegeId = privilegeId;
            return this;
        }

        public Builder role(RoleInfo role) {
            this.role = role;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder permission(PermissionIDEnum permission) {
            this.permission = permission;
            return this;
        }

        /**
         * Passing null here replaces the default, and build() then throws NullPointerException for
         * priority.
         */
        public Builder priority(Integer priority) {
            this.priority = priority;
            return this;
        }

        public Builder restricted(Boolean restricted) {
            this.restricted = restricted;
            return this;
        }

        public Builder excludingRestrictions(Boolean excludingRestrictions) {
            this.excludingRestrictions = excludingRestrictions;
            return this;
        }

        public Builder restrictions(TagInfo restrictions) {
            this.restrictions = restrictions;
            return this;
        }

        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        /**
         * All checks happen in the constructor, and each call creates a new instance from the
         * Builder's current values, so the Builder can be reused for further builds.
         */
        public PrivilegeInfo build() {
            return new PrivilegeInfo(privilegeId, role, id, permission, priority, restricted, excludingRestrictions, restrictions, lastModified);
        }
    }

    /**
     * Compares every column except the role. Restrictions are compared with TagInfo's own equals.
     * lastModified uses Joda DateTime equality, which also compares chronology and zone, so the
     * same instant held in two different zones makes the privileges unequal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PrivilegeInfo)) {
            return false;
        }
        PrivilegeInfo that = (PrivilegeInfo) other;
        return Objects.equal(this.privilegeId, that.privilegeId)
                && Objects.equal(this.id, that.id)
                && Objects.equal(this.permission, that.permission)
                && Objects.equal(this.priority, that.priority)
                && Objects.equal(this.restricted, that.restricted)
                && Objects.equal(this.excludingRestrictions, that.excludingRestrictions)
                && Objects.equal(this.restrictions, that.restrictions)
                && Objects.equal(this.lastModified, that.lastModified);
    }

    /**
     * Hashes exactly the fields that equals compares, so the two stay consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(privilegeId, id, permission, priority, restricted, excludingRestrictions, restrictions, lastModified);
    }

    /**
     * Leaves out the role and any null field. The restrictions appear through TagInfo's own
     * toString.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(PrivilegeInfo.class)
                .add("privilegeId", privilegeId)
                .add("id", id)
                .add("permission", permission)
                .add("priority", priority)
                .add("restricted", restricted)
                .add("excludingRestrictions", excludingRestrictions)
                .add("restrictions", restrictions)
                .add("lastModified", lastModified)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(PrivilegeInfo copy) {
        return new Builder(copy);
    }

    /**
     * Builds an Operation that matches rows whose privilegeId equals this object's. The raw cast
     * adapts the type returned by isEqualTo to Operation of PrivilegeInfo.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public Operation<PrivilegeInfo> identity() {
        return (Operation) Field.PRIVILEGE_ID.isEqualTo(privilegeId);
    }

    /**
     * Keeps the plain column values, including lastModified, and clears the id, role and
     * restrictions, so the shadow has no key and shares no related entity with this one. Fields
     * are set directly, so modified() is not called.
     */
    @Override
    public PrivilegeInfo shadow() {
        PrivilegeInfo shadow = new PrivilegeInfo();
        shadow.privilegeId = null;
        shadow.role = null;
        shadow.id = this.id;
        shadow.permission = this.permission;
        shadow.priority = this.priority;
        shadow.restricted = this.restricted;
        shadow.excludingRestrictions = this.excludingRestrictions;
        shadow.restrictions = null;
        shadow.lastModified = this.lastModified;
        return shadow;
    }

    /**
     * Rejects anything that is not a PrivilegeInfo, including null, with IllegalArgumentException,
     * and then delegates to the typed merge.
     */
    @Override
    public PrivilegeInfo merge(EntityBase that) {
        Preconditions.checkArgument(that instanceof PrivilegeInfo);
        return merge((PrivilegeInfo) that);
    }

    /**
     * Passes every Field, although only six of them are acted on.
     */
    public PrivilegeInfo merge(PrivilegeInfo that) {
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies id, permission, priority, both flags and lastModified, in that order, through the
     * setters, so modified() sees each change. PRIVILEGE_ID, ROLE and RESTRICTIONS are ignored
     * even when present. For example, EnumSet.of(PRIORITY, ROLE) copies only the priority. Null
     * values in the source are copied as they are, because the setters skip the constructor's
     * checks.
     */
    public PrivilegeInfo merge(PrivilegeInfo that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.ID)) {
            this.setId(that.id);
        }
        if (fieldsToMerge.contains(Field.PERMISSION)) {
            this.setPermission(that.permission);
        }
        if (fieldsToMerge.contains(Field.PRIORITY)) {
            this.setPriority(that.priority);
        }
        if (fieldsToMerge.contains(Field.RESTRICTED)) {
            this.setRestricted(that.restricted);
        }
        if (fieldsToMerge.contains(Field.EXCLUDE_RESTRICTIONS)) {
            this.setExcludingRestrictions(that.excludingRestrictions);
        }
        if (fieldsToMerge.contains(Field.LAST_MODIFIED)) {
            this.setLastModified(that.lastModified);
        }
        return this;
    }

}
