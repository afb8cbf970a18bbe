/*
 * Maps one row of the aggregation table to a JPA entity with a required resource type, two
 * optional timestamps and a required, lazily loaded MemberInfo reference. The nested Field enum
 * describes each property by name, Java type, optional and join flags, and getter and setter
 * method references, so generic DbField code can read or write any property. Every setter passes
 * the old value, the new value and its Field to the inherited modified method before assigning.
 * Instances come from the checking constructor, usually through Builder, or from the unchecked
 * protected constructor used by JPA and shadow. merge copies chosen column values from another
 * instance through the setters.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.util.expressions.Operation;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;
import org.joda.time.DateTime;

@Entity
@Table(name = "aggregation")
@BatchSize(size = 555)
public class AggregationInfo extends EntityBase {

  /**
   * For optional constants the accessor is the Optional-returning getter, so AGGREGATION_ID's
   * accessor yields an Optional<Long>, not a bare Long, while RESOURCE_TYPE's yields the String
   * itself. MEMBER is the only join constant.
   */
  public enum Field implements DbField<AggregationInfo> {

    AGGREGATION_ID("aggregationId", Long.class, true, false,
            AggregationInfo::getAggregationId, AggregationInfo::setAggregationId),
    RESOURCE_TYPE("resourceType", String.class, false, false,
            AggregationInfo::getResourceType, AggregationInfo::setResourceType),
    LAST_RESOURCE_TIME("lastResourceTime", DateTime.class, true, false,
            AggregationInfo::getLastResourceTime, AggregationInfo::setLastResourceTime),
    LAST_DELETED_RESOURCE_TIME("lastDeletedResourceTime", DateTime.class, true, false,
            AggregationInfo::getLastDeletedResourceTime, AggregationInfo::setLastDeletedResourceTime),
    MEMBER("member", MemberInfo.class, false, true,
            AggregationInfo::getMember, AggregationInfo::setMember);
    private final String name;
    private final Class<?> type;
    private final Function<AggregationInfo, Object> accessor;
    private final BiConsumer<AggregationInfo, Object> setter;
    private final boolean optional;
    private final boolean isJoin;

    /**
     * V is inferred from each setter reference (Long for setAggregationId) and then erased by the
     * unchecked cast. getSetter therefore accepts any Object at compile time, and a value not of
     * getType() fails with ClassCastException only when the setter runs.
     */
    private <V> Field(String name, Class<?> type, boolean optional, boolean isJoin, Function<AggregationInfo, Object> accessor, BiConsumer<AggregationInfo, V> setter) {
      this.name = name;
      this.type = type;
      this.optional = optional;
      this.isJoin = isJoin;
      this.accessor = accessor;
      this.setter = (BiConsumer<AggregationInfo, Object>) setter;
    }

    public String getName() {
      return this.name;
    }

    public Class<?> getType() {
      return this.type;
    }

    public boolean isOptional() {
      return this.optional;
    }

    public boolean isJoin() {
      return this.isJoin;
    }

    public Class<AggregationInfo> getEntityClass() {
      return AggregationInfo.class;
    }

    public Function<AggregationInfo, Object> getAccessor() {
      return this.accessor;
    }

    public BiConsumer<AggregationInfo, Object> getSetter() {
      return this.setter;
    }
  }

  /**
   * allocationSize 1 makes the provider draw each new id straight from the sequence, with no block
   * reserved in memory. The id stays null until the row is persisted or the id is set by hand.
   */
  @Id
  @SequenceGenerator(name = "aggregation_aggregation_id_seq", sequenceName = "aggregation_aggregation_id_seq", allocationSize = 1)
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "aggregation_aggregation_id_seq")
  @Column(name = "aggregation_id")
  private Long aggregationId;

  @Column(name = "resource_type")
  private String resourceType;

  @Column(name = "last_resource_time")
  @Convert(converter = DateTimeConverter.class)
  private DateTime lastResourceTime;

  @Column(name = "last_deleted_resource_time")
  @Convert(converter = DateTimeConverter.class)
  private DateTime lastDeletedResourceTime;

  @BatchSize(size = 555)
  @JoinColumn(name = "member_id")
  @ManyToOne(fetch = FetchType.LAZY)
  private MemberInfo member;

  /**
   * Runs no checks, so an instance made here can hold a null resourceType and member. JPA loading
   * needs this constructor, and shadow uses it.
   */
  protected AggregationInfo() {}

  /**
   * Only resourceType and member are checked; checkNotNull throws NullPointerException with the
   * given message, testing resourceType first. aggregationId and both timestamps may be null.
   */
  public AggregationInfo(Long aggregationId, String resourceType, DateTime lastResourceTime, DateTime lastDeletedResourceTime, MemberInfo member) {
    this.aggregationId = aggregationId;
    Preconditions.checkNotNull(resourceType, "resourceType (String) is a required field");
    this.resourceType = resourceType;
    this.lastResourceTime = lastResourceTime;
    this.lastDeletedResourceTime = lastDeletedResourceTime;
    Preconditions.checkNotNull(member, "member (MemberInfo) is a required field");
    this.member = member;
  }

  public Optional<Long> getAggregationId() {
    return Optional.ofNullable(this.aggregationId);
  }

  public String getResourceType() {
    return this.resourceType;
  }

  public Optional<DateTime> getLastResourceTime() {
    return Optional.ofNullable(this.lastResourceTime);
  }

  public Optional<DateTime> getLastDeletedResourceTime() {
    return Optional.ofNullable(this.lastDeletedResourceTime);
  }

  public MemberInfo getMember() {
    return this.member;
  }

  /**
   * modified gets the old value before the assignment overwrites it. Swapping these two lines
   * would hand it the new value twice.
   */
  public AggregationInfo setAggregationId(Long aggregationId) {
    this.modified(this.aggregationId, aggregationId, Field.AGGREGATION_ID);
    this.aggregationId = aggregationId;
    return this;
  }

  /**
   * Setters do no null check, unlike the constructor, so a null passed here is stored as is.
   */
  public AggregationInfo setResourceType(String resourceType) {
    this.modified(this.resourceType, resourceType, Field.RESOURCE_TYPE);
    this.resourceType = resourceType;
    return this;
  }

  public AggregationInfo setLastResourceTime(DateTime lastResourceTime) {
    this.modified(this.lastResourceTime, lastResourceTime, Field.LAST_RESOURCE_TIME);
    this.lastResourceTime = lastResourceTime;
    return this;
  }

  public AggregationInfo setLastDeletedResourceTime(DateTime lastDeletedResourceTime) {
    this.modified(this.lastDeletedResourceTime, lastDeletedResourceTime, Field.LAST_DELETED_RESOURCE_TIME);
    this.lastDeletedResourceTime = lastDeletedResourceTime;
    return this;
  }

  public AggregationInfo setMember(MemberInfo member) {
    this.modified(this.member, member, Field.MEMBER);
    this.member = member;
    return this;
  }

  /**
   * Holds values in mutable fields and checks nothing until build, where the constructor's checks
   * apply. A bare builder().build() throws NullPointerException for resourceType.
   */
  public static class Builder {
    private Long aggregationId;
    private String resourceType;
    private DateTime lastResourceTime;
    private DateTime lastDeletedResourceTime;
    private MemberInfo member;

    public Builder() {}

    /**
     * Unwraps each Optional back to null, so a copy built unchanged has the same column values and
     * the same member reference.
     */
    public Builder(AggregationInfo original) {
      this.aggregationId = original.getAggregationId().orElse(null);
      this.resourceType = original.getResourceType();
      this.lastResourceTime = original.getLastResourceTime().orElse(null);
      this.lastDeletedResourceTime = original.getLastDeletedResourceTime().orElse(null);
      this.member = original.getMember();
    }

    public Builder aggregationId(Long aggregationId) {
      this.aggregationId = aggregationId;
      return this;
    }

    public Builder resourceType(String resourceType) {
      this.resourceType = resourceType;
      return this;
    }

    public Builder lastResourceTime(DateTime lastResourceTime) {
      this.lastResourceTime = lastResourceTime;
      return this;
    }

    public Builder lastDeletedResourceTime(DateTime lastDeletedResourceTime) {
      this.lastDeletedResourceTime = lastDeletedResourceTime;
      return this;
    }

    public Builder member(MemberInfo member) {
      this.member = member;
      return this;
    }

    public AggregationInfo build() {
      return new AggregationInfo(aggregationId, resourceType, lastResourceTime, lastDeletedResourceTime, member);
    }
  }

  /**
   * member is left out, so two instances that differ only in member are equal. Two unsaved
   * instances with null ids and matching values are also equal.
   */
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    } else if (!(other instanceof AggregationInfo)) {
      return false;
    } else {
      AggregationInfo that = (AggregationInfo) other;
      return Objects.equal(this.aggregationId, that.aggregationId)
              && Objects.equal(this.resourceType, that.resourceType)
              && Objects.equal(this.lastResourceTime, that.lastResourceTime)
              && Objects.equal(this.lastDeletedResourceTime, that.lastDeletedResourceTime);
    }
  }

  /**
   * Hashes the same four values that equals compares. All four are mutable, so changing any of
   * them, the id included, changes the hash; an instance must not be changed while it is held in a
   * hash set or used as a map key.
   */
  public int hashCode() {
    return Objects.hashCode(
            this.aggregationId,
            this.resourceType,
            this.lastResourceTime,
            this.lastDeletedResourceTime
    );
  }

  /**
   * omitNullValues drops null entries, so an unsaved instance prints without aggregationId. member
   * is never printed.
   */
  public String toString() {
    return MoreObjects.toStringHelper(AggregationInfo.class)
            .add("aggregationId", this.aggregationId)
            .add("resourceType", this.resourceType)
            .add("lastResourceTime", this.lastResourceTime)
            .add("lastDeletedResourceTime", this.lastDeletedResourceTime)
            .omitNullValues()
            .toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  public static Builder builder(AggregationInfo copy) {
    return new Builder(copy);
  }

  /**
   * Builds a condition on this row's id through the Field's isEqualTo; the raw cast adapts its
   * result type. For an unsaved instance it is given a null id.
   */
  public Operation<AggregationInfo> identity() {
    return (Operation) Field.AGGREGATION_ID.isEqualTo(this.aggregationId);
  }

  /**
   * Copies the three scalar columns into an instance made by the unchecked constructor.
   * aggregationId and member are left null, so the result has neither, even though the public
   * constructor requires a member.
   */
  public AggregationInfo shadow() {
    AggregationInfo shadow = new AggregationInfo();
    shadow.aggregationId = null;
    shadow.resourceType = this.resourceType;
    shadow.lastResourceTime = this.lastResourceTime;
    shadow.lastDeletedResourceTime = this.lastDeletedResourceTime;
    shadow.member = null;
    return shadow;
  }

  /**
   * checkArgument throws IllegalArgumentException when that is of another entity type or null,
   * since instanceof is false for null.
   */
  public AggregationInfo merge(EntityBase that) {
    Preconditions.checkArgument(that instanceof AggregationInfo);
    return this.merge((AggregationInfo) that);
  }

  public AggregationInfo merge(AggregationInfo that) {
    return this.merge(that, EnumSet.allOf(Field.class));
  }

  /**
   * Copies each listed field from that through the setters, so modified sees every change.
   * AGGREGATION_ID and MEMBER are skipped even when listed, keeping this instance's id and member.
   * Example: with {LAST_RESOURCE_TIME}, only lastResourceTime is taken, and a null there
   * overwrites this one. A null fieldsToMerge throws NullPointerException at the first contains.
   */
  public AggregationInfo merge(AggregationInfo that, Set<Field> fieldsToMerge) {
    if (fieldsToMerge.contains(Field.RESOURCE_TYPE)) {
      this.setResourceType(that.resourceType);
    }

    if (fieldsToMerge.contains(Field.LAST_RESOURCE_TIME)) {
      this.setLastResourceTime(that.lastResourceTime);
    }

    if (fieldsToMerge.contains(Field.LAST_DELETED_RESOURCE_TIME)) {
      this.setLastDeletedResourceTime(that.lastDeletedResourceTime);
    }

    return this;
  }
}
