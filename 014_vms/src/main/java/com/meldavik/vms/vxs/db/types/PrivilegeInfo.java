package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.serenity.types.PermissionIDEnum;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Optional;
import java.util.function.Function;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.joda.time.DateTime;

/**
 * Persistent privilege row granting one permission to a role. The Field constants name the Java
 * properties for queries, the table columns come from the mappings below, and equality compares
 * persisted values rather than identity.
 */
@Entity
@Table(name = "privilege")
public class PrivilegeInfo extends EntityWithId {


  /**
   * Constants defining the database fields in a query-friendly form.
   *
   */
  public enum Field implements DbField<PrivilegeInfo> {

    /** name of the database privilegeId field */
    PRIVILEGE_ID("privilegeId", Long.class, true, PrivilegeInfo::getPrivilegeId),
    /** name of the database role field */
    ROLE("role", RoleInfo.class, false, PrivilegeInfo::getRole),
    /** name of the database id field */
    ID("id", String.class, false, PrivilegeInfo::getId),
    /** name of the database permission field */
    PERMISSION("permission", PermissionIDEnum.class, false, PrivilegeInfo::getPermission),
    /** name of the database priority field */
    PRIORITY("priority", Integer.class, false, PrivilegeInfo::getPriority),
    /** name of the database restricted field */
    RESTRICTED("restricted", Boolean.class, false, PrivilegeInfo::isRestricted),
    /** name of the database excludingRestrictions field */
    EXCLUDE_RESTRICTIONS("excludingRestrictions", Boolean.class, false, PrivilegeInfo::isExcludingRestrictions),
    /** name of the database restrictions field */
    RESTRICTIONS("restrictions", TagInfo.class, true, PrivilegeInfo::getRestrictions),
    /** name of the database lastModified field */
    LAST_MODIFIED("lastModified", DateTime.class, false, PrivilegeInfo::getLastModified);

    /**
     * Property name used in query expressions. It matches the Java field name, so
     * "excludingRestrictions" is not the column name exclude_restrictions.
     */
    private final String name;
    private final Class<?> type;
    /**
     * Reads the matching value from an instance. PRIVILEGE_ID and RESTRICTIONS yield the Optional
     * from their getters rather than the raw field, so callers comparing accessor output must
     * unwrap it.
     */
    private final Function<PrivilegeInfo, Object> accessor;
    /**
     * True only for PRIVILEGE_ID and RESTRICTIONS, the two fields whose getters return Optional
     * and that may be null in a built instance.
     */
    private final boolean optional;

    Field(String name, Class<?> type, boolean optional, Function<PrivilegeInfo, Object> accessor) {
      this.name = name;
      this.type = type;
      this.optional = optional;
      this.accessor = accessor;
    }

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
    public Class<PrivilegeInfo> getEntityClass() {
      return PrivilegeInfo.class;
    }
    
    public Function<PrivilegeInfo, Object> getAccessor() {
        return accessor;
    }
  }

  /**
   * With allocationSize 1, each insert draws one value from the sequence, so the sequence's
   * increment must stay at 1 for ids to match.
   */
  @Id
  @SequenceGenerator(name = "privilege_privilege_id_seq",
      sequenceName = "privilege_privilege_id_seq", allocationSize = 1)
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "privilege_privilege_id_seq")
  @Column(name = "privilege_id")
  private Long privilegeId;

  /**
   * Lazy, so reading the role outside an open persistence context may fail. This is also why role
   * is left out of equals, hashCode and toString, since none of them touch it.
   */
  @JoinColumn(name = "role_id")
  @ManyToOne(fetch = FetchType.LAZY)
  private RoleInfo role;

  /**
   * Business identifier returned by getId, distinct from the numeric key privilegeId. The
   * protected constructor and the setters let it be null even though the public constructor
   * requires it.
   */
  private String id;

  /**
   * Stored by constant name, so renaming a PermissionIDEnum constant orphans existing rows, while
   * reordering the constants is harmless.
   */
  @Enumerated(EnumType.STRING)
  private PermissionIDEnum permission;

  private Integer priority;
  private Boolean restricted;

  @Column(name = "exclude_restrictions")
  private Boolean excludingRestrictions;

  /**
   * The tag row belongs to this privilege. Cascade ALL with orphanRemoval means replacing or
   * nulling restrictions deletes the old TagInfo row, and deleting the privilege deletes its tag.
   */
  @JoinColumn(name = "restriction_id")
  @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true, optional = true)
  private TagInfo restrictions;

  /**
   * Converted through DateTimeConverter because JPA has no native mapping for Joda DateTime.
   */
  @Column(name = "last_modified")
  @Convert(converter = DateTimeConverter.class)
  private DateTime lastModified;

  /**
   * Construct an empty database representation.
   * 
   */
  protected PrivilegeInfo() {
    // Do Nothing
  }

  /**
   * Construct the database representation and set all required fields.
   * 
   * @param privilegeId
   *          database identifier value that may be {@code null} if not yet sent to the db instance
   * @param role
   *          {@link RoleInfo} value to set in this #PrivilegeInfo (required)
   * @param id
   *          {@link String} value to set in this #PrivilegeInfo (required)
   * @param permission
   *          {@link PermissionIDEnum} value to set in this #PrivilegeInfo (required)
   * @param priority
   *          {@link Integer} value to set in this #PrivilegeInfo (required)
   * @param restricted
   *          {@link Boolean} value to set in this #PrivilegeInfo (required)
   * @param excludingRestrictions
   *          {@link Boolean} value to set in this #PrivilegeInfo (required)
   * @param restrictions
   *          {@link TagInfo} value to set in this #PrivilegeInfo
   * @param lastModified
   *          {@link DateTime} value to set in this #PrivilegeInfo (required)
   */
  public PrivilegeInfo(Long privilegeId, RoleInfo role, String id, PermissionIDEnum permission,
      Integer priority, Boolean restricted, Boolean excludingRestrictions, TagInfo restrictions,
      DateTime lastModified) {
    // Left unchecked, because it is null until the sequence assigns a value on insert.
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
    // Unchecked, since null means the privilege is not narrowed to any tags.
    this.restrictions = restrictions;
    Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
    this.lastModified = lastModified;
  }

  /**
   * @return the privilegeId
   */
  public Optional<Long> getPrivilegeId() {
    // Empty before the entity is first persisted.
    return Optional.ofNullable(privilegeId);
  }

  /**
   * @return the role
   */
  public RoleInfo getRole() {
    return role;
  }

  /**
   * @return the id
   */
  @Override
  public String getId() {
    return id;
  }

  /**
   * @return the permission
   */
  public PermissionIDEnum getPermission() {
    return permission;
  }

  /**
   * @return the priority
   */
  public Integer getPriority() {
    return priority;
  }

  /**
   * @return the restricted
   */
  public Boolean isRestricted() {
    return restricted;
  }

  /**
   * @return the excludingRestrictions
   */
  public Boolean isExcludingRestrictions() {
    return excludingRestrictions;
  }

  /**
   * This optional field allows you to narrow a privilege to known tags. See restrictions and
   * excludingRestrictions
   * 
   * @return the restrictions
   */
  public Optional<TagInfo> getRestrictions() {
    return Optional.ofNullable(restrictions);
  }

  /**
   * @return the lastModified
   */
  public DateTime getLastModified() {
    return lastModified;
  }

  /**
   * @param privilegeId the privilegeId to set
   * @return {@link PrivilegeInfo} instance with the updated field
   */
  public PrivilegeInfo setPrivilegeId(Long privilegeId) {
    // The setters, unlike the constructor, perform no null checks, so they can break the
    // constructor's required-field rules.
    this.privilegeId = privilegeId;
    return this;
  }

  /**
   * @param role the role to set
   * @return {@link PrivilegeInfo} instance with the updated field
   */
  public PrivilegeInfo setRole(RoleInfo role) {
    this.role = role;
    return this;
  }

  /**
   * @param id the id to set
   * @return {@link PrivilegeInfo} instance with the updated field
   */
  public PrivilegeInfo setId(String id) {
    this.id = id;
    return this;
  }

  /**
   * @param permission the permission to set
   * @return {@link PrivilegeInfo} instance with the updated field
   */
  public PrivilegeInfo setPermission(PermissionIDEnum permission) {
    this.permission = permission;
    return this;
  }

  /**
   * @param priority the priority to set
   * @return {@link PrivilegeInfo} instance with the updated field
   */
  public PrivilegeInfo setPriority(Integer priority) {
    this.priority = priority;
    return this;
  }

  /**
   * @param restricted the restricted to set
   * @return {@link PrivilegeInfo} instance with the updated field
   */
  public PrivilegeInfo setRestricted(Boolean restricted) {
    this.restricted = restricted;
    return this;
  }

  /**
   * @param excludingRestrictions the excludingRestrictions to set
   * @return {@link PrivilegeInfo} instance with the updated field
   */
  public PrivilegeInfo setExcludingRestrictions(Boolean excludingRestrictions) {
    this.excludingRestrictions = excludingRestrictions;
    return this;
  }

  /**
   * @param restrictions the restrictions to set
   * @return {@link PrivilegeInfo} instance with the updated field
   */
  public PrivilegeInfo setRestrictions(TagInfo restrictions) {
    this.restrictions = restrictions;
    return this;
  }

  /**
   * @param lastModified the lastModified to set
   * @return {@link PrivilegeInfo} instance with the updated field
   */
  public PrivilegeInfo setLastModified(DateTime lastModified) {
    this.lastModified = lastModified;
    return this;
  }

  /**
   * Creates a builder for {@link PrivilegeInfo} class.
   */
  public static class Builder {
    private Long privilegeId;
    private RoleInfo role;
    private String id;
    private PermissionIDEnum permission;
    /**
     * Defaults applied when the caller sets nothing: priority 250, unrestricted, not excluding,
     * and a timestamp taken when the Builder is created rather than when build runs.
     */
    private Integer priority = 250;
    private Boolean restricted = Boolean.FALSE;
    private Boolean excludingRestrictions = Boolean.FALSE;
    private TagInfo restrictions;
    /**
     * Captured at Builder construction. A builder kept for later reuse stamps every built instance
     * with that same earlier time unless lastModified is set.
     */
    private DateTime lastModified = DateTime.now();

    /**
     * Creates new {@link PrivilegeInfo} builder.
     */
    public Builder() {
    }

    /**
     * Creates new {@link PrivilegeInfo} builder populated with given instance.
     *
     * @param copyFrom
     *          instance of the {@link PrivilegeInfo} class with properties to copy
     */
    public Builder(PrivilegeInfo copyFrom) {
      // Unwraps the Optionals back to nullable values so that build reproduces the source,
      // including a missing id or tag.
      privilegeId = copyFrom.getPrivilegeId().orElse(null);
      role = copyFrom.getRole();
      id = copyFrom.getId();
      permission = copyFrom.getPermission();
      priority = copyFrom.getPriority();
      restricted = copyFrom.isRestricted();
      excludingRestrictions = copyFrom.isExcludingRestrictions();
      // Shares the same TagInfo instance rather than copying it. Because the relation uses
      // orphanRemoval, persisting two privileges that point at one tag ties them to a single row.
      restrictions = copyFrom.getRestrictions().orElse(null);
      lastModified = copyFrom.getLastModified();
    }

    /**
     * @param privilegeId value of the {@link PrivilegeInfo#privilegeId}
     * @return {@code this} {@link Builder} to allow for method chaining
     */
    public Builder privilegeId(Long privilegeId) {
      this.privilegeId = privilegeId;
      return this;
    }

    /**
     * @param role value of the {@link PrivilegeInfo#role}
     * @return {@code this} {@link Builder} to allow for method chaining
     */
    public Builder role(RoleInfo role) {
      this.role = role;
      return this;
    }

    /**
     * @param id value of the {@link PrivilegeInfo#id}
     * @return {@code this} {@link Builder} to allow for method chaining
     */
    public Builder id(String id) {
      this.id = id;
      return this;
    }

    /**
     * @param permission value of the {@link PrivilegeInfo#permission}
     * @return {@code this} {@link Builder} to allow for method chaining
     */
    public Builder permission(PermissionIDEnum permission) {
      this.permission = permission;
      return this;
    }

    /**
     * @param priority value of the {@link PrivilegeInfo#priority}
     * @return {@code this} {@link Builder} to allow for method chaining
     */
    public Builder priority(Integer priority) {
      this.priority = priority;
      return this;
    }

    /**
     * @param restricted value of the {@link PrivilegeInfo#restricted}
     * @return {@code this} {@link Builder} to allow for method chaining
     */
    public Builder restricted(Boolean restricted) {
      this.restricted = restricted;
      return this;
    }

    /**
     * @param excludingRestrictions value of the {@link PrivilegeInfo#excludingRestrictions}
     * @return {@code this} {@link Builder} to allow for method chaining
     */
    public Builder excludingRestrictions(Boolean excludingRestrictions) {
      this.excludingRestrictions = excludingRestrictions;
      return this;
    }

    /**
     * @param restrictions value of the {@link PrivilegeInfo#restrictions}
     * @return {@code this} {@link Builder} to allow for method chaining
     */
    public Builder restrictions(TagInfo restrictions) {
      this.restrictions = restrictions;
      return this;
    }

    /**
     * @param lastModified value of the {@link PrivilegeInfo#lastModified}
     * @return {@code this} {@link Builder} to allow for method chaining
     */
    public Builder lastModified(DateTime lastModified) {
      this.lastModified = lastModified;
      return this;
    }

    /**
     * @return build {@link PrivilegeInfo} instance with the properties provided in builder
     */
    public PrivilegeInfo build() {
      // Throws NullPointerException with the field name if role, id or permission was never set,
      // since those fields have no default. Any field explicitly set to null also throws.
      return new PrivilegeInfo(privilegeId, role, id, permission, priority, restricted,
          excludingRestrictions, restrictions, lastModified);
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof PrivilegeInfo)) {
      return false;
    }

    PrivilegeInfo other = (PrivilegeInfo) obj;
    // Role is deliberately left out, which keeps equality from triggering a lazy load. Two
    // privileges that differ only in role therefore compare equal.
    return Objects.equal(this.privilegeId, other.privilegeId)
        && Objects.equal(this.id, other.id)
        && Objects.equal(this.permission, other.permission)
        && Objects.equal(this.priority, other.priority)
        && Objects.equal(this.restricted, other.restricted)
        && Objects.equal(this.excludingRestrictions, other.excludingRestrictions)
        && Objects.equal(this.restrictions, other.restrictions)
        && Objects.equal(this.lastModified, other.lastModified);
  }

  @Override
  public int hashCode() {
    // Uses the same field set as equals, role excluded, and the two must be kept in step.
    return Objects.hashCode(privilegeId, id, permission, priority, restricted,
        excludingRestrictions, restrictions, lastModified);
  }

  @Override
  public String toString() {
    // Role is omitted so that logging does not force the lazy association to load.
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

  /**
   * @return new builder class
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * @param copy {@link PrivilegeInfo} instance to copy
   * @return new builder class
   */
  public static Builder builder(PrivilegeInfo copy) {
    return new Builder(copy);
  }

    /**
     * Privileges are located by the generated key. Before insert, privilegeId is null, so this
     * compares against null.
     */
    @Override
    public Operation<PrivilegeInfo> identity() {
        return PrivilegeInfo.Field.PRIVILEGE_ID.isEqualTo(privilegeId);
    }
}
