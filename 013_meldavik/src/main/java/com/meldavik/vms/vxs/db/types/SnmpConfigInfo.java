/*
 * Maps one row of the "snmp" table to a mutable entity that holds SNMP settings: a port, a v1/v2c
 * enable flag and read community string, and a v3 enable flag with a username, auth and privacy
 * protocols and their passwords. The nested Field enum describes each column by property name,
 * Java type, optional flag and getter/setter references, so generic code that takes a DbField can
 * read and write any property of this class. Every setter passes the old and new value to the
 * inherited modified call before assigning. merge uses those setters to copy a chosen set of
 * fields from another instance. The Builder supplies defaults, and the public constructor rejects
 * null for the five required fields.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.serenity.types.AuthProtocolEnum;
import com.meldavik.vms.serenity.types.PrivacyProtocolEnum;
import com.meldavik.vms.util.expressions.Operation;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;

/**
 * Hibernate's BatchSize lets up to 555 instances of this entity be loaded together when they are
 * fetched in batches.
 */
@Entity
@Table(name = "snmp")
@BatchSize(size = 555)
public class SnmpConfigInfo extends EntityBase
{
  /**
   * One constant per persisted column, in declaration order matching the fields below. The
   * optional flag is true exactly for the five properties whose getters return Optional, so
   * getAccessor().apply yields an Optional for those five and the raw value for the other five,
   * while getSetter always takes the raw value.
   */
  public enum Field implements DbField<SnmpConfigInfo>
  {
    /**
     * Marked optional because the id may be null, as it is on instances built without an explicit
     * id.
     */
    SNMP_CONFIG_ID("snmpConfigId", Long.class, true, false, SnmpConfigInfo::getSnmpConfigId, SnmpConfigInfo::setSnmpConfigId),
    PORT("port", Integer.class, false, false, SnmpConfigInfo::getPort, SnmpConfigInfo::setPort),
    V1_V2C_ENABLED("v1V2cEnabled", Boolean.class, false, false, SnmpConfigInfo::isV1V2cEnabled, SnmpConfigInfo::setV1V2cEnabled),
    V1_V2C_READ_COMMUNITY_STRING("v1V2cReadCommunityString", String.class, true, false, SnmpConfigInfo::getV1V2cReadCommunityString, SnmpConfigInfo::setV1V2cReadCommunityString),
    V3_ENABLED("v3Enabled", Boolean.class, false, false, SnmpConfigInfo::isV3Enabled, SnmpConfigInfo::setV3Enabled),
    V3_READ_USERNAME("v3ReadUsername", String.class, true, false, SnmpConfigInfo::getV3ReadUsername, SnmpConfigInfo::setV3ReadUsername),
    V3_AUTH_PROTOCOL("v3AuthProtocol", AuthProtocolEnum.class, false, false, SnmpConfigInfo::getV3AuthProtocol, SnmpConfigInfo::setV3AuthProtocol),
    V3_READ_AUTH_PASSWORD("v3ReadAuthPassword", String.class, true, false, SnmpConfigInfo::getV3ReadAuthPassword, SnmpConfigInfo::setV3ReadAuthPassword),
    V3_PRIVACY_PROTOCOL("v3PrivacyProtocol", PrivacyProtocolEnum.class, false, false, SnmpConfigInfo::getV3PrivacyProtocol, SnmpConfigInfo::setV3PrivacyProtocol),
    V3_READ_PRIVACY_PASSWORD("v3ReadPrivacyPassword", String.class, true, false, SnmpConfigInfo::getV3ReadPrivacyPassword, SnmpConfigInfo::setV3ReadPrivacyPassword);

    private final String name;
    private final Class<?> type;
    private final Function<SnmpConfigInfo, Object> accessor;
    private final BiConsumer<SnmpConfigInfo, Object> setter;
    private final boolean optional;
    private final boolean isJoin;

    <V> Field(String name, Class<?> type, boolean optional, boolean isJoin, Function<SnmpConfigInfo, Object> accessor, BiConsumer<SnmpConfigInfo, V> setter)
    {
      this.name = name;
      this.type = type;
      this.optional = optional;
      this.isJoin = isJoin;
      this.accessor = accessor;
      this.setter = (BiConsumer<SnmpConfigInfo, Object>) setter;
    }

    @Override
    public String getName()
    {
      return name;
    }

    @Override
    public Class<?> getType()
    {
      return type;
    }

    @Override
    public boolean isOptional()
    {
      return optional;
    }

    @Override
    public boolean isJoin()
    {
      return isJoin;
    }

    @Override
    public Class<SnmpConfigInfo> getEntityClass()
    {
      return SnmpConfigInfo.class;
    }

    public Function<SnmpConfigInfo, Object> getAccessor()
    {
      return accessor;
    }

    @Override
    public BiConsumer<SnmpConfigInfo, Object> getSetter()
    {
      return setter;
    }
  }

  /** The snmp configuration ID for the current configuration settings. */
  @Id
  @SequenceGenerator(name = "snmp_snmp_config_id_seq", sequenceName = "snmp_snmp_config_id_seq", allocationSize = 1)
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "snmp_snmp_config_id_seq")
  @Column(name = "snmp_config_id")
  private Long snmpConfigId;

  /** The port. */
  @Column(name = "port")
  private Integer port;

  /** V1V2 Enabled Status. */
  @Column(name = "v1_v2c_enabled")
  private Boolean v1V2cEnabled;

  /** V1V2 Read Community String. */
  @Column(name = "v1_v2c_read_community_string")
  private String v1V2cReadCommunityString;

  /** V3 Enabled Status. */
  @Column(name = "v3_enabled")
  private Boolean v3Enabled;

  /** V3 Read User Name. */
  @Column(name = "v3_read_username")
  private String v3ReadUsername;

  /** V3 Auth Protocol. */
  @Column(name = "v3_auth_protocol")
  @Enumerated(EnumType.ORDINAL)
  private AuthProtocolEnum v3AuthProtocol;

  /** V3 Read Auth Password. */
  @Column(name = "v3_read_auth_password")
  private String v3ReadAuthPassword;

  /** V3 Privacy Protocol. */
  @Column(name = "v3_privacy_protocol")
  @Enumerated(EnumType.ORDINAL)
  private PrivacyProtocolEnum v3PrivacyProtocol;

  /** V3 Read Privacy Password. */
  @Column(name = "v3_read_privacy_password")
  private String v3ReadPrivacyPassword;
  /**
   * Parameterless constructor for use by the persistence layer.
   */
  protected SnmpConfigInfo()
  {

  }

  /**
   * Constructs a new SNMP Configuration Info
   *
   * @param snmpConfigId
   *          ID for config info
   * @param port
   *          Config listing port
   * @param v1V2cEnabled
   *          SNMP 1&2c enabled
   * @param v1V2cReadCommunityString
   *          SNMP 1&2c read community string
   * @param v3Enabled
   *          SNMP 3 enabled
   * @param v3ReadUsername
   *          SNMP 3 username
   * @param v3AuthProtocol
   *          SNMP 3 authorization protocol
   * @param v3ReadAuthPassword
   *          SNMP 3 authorization password
   * @param v3PrivacyProtocol
   *          SNMP 3 privacy protocol
   * @param v3ReadPrivacyPassword
   *          SNMP 3 Privacy password
   */
  public SnmpConfigInfo(Long snmpConfigId, Integer port, Boolean v1V2cEnabled, String v1V2cReadCommunityString, Boolean v3Enabled, String v3ReadUsername,
    AuthProtocolEnum v3AuthProtocol, String v3ReadAuthPassword, PrivacyProtocolEnum v3PrivacyProtocol, String v3ReadPrivacyPassword)
  {
    // The id is not checked, so a new configuration can be built before the sequence has assigned
    // one.
    this.snmpConfigId = snmpConfigId;
    // checkNotNull throws NullPointerException with this message; the same applies to the three
    // flags and protocols below, while the four strings may stay null.
    this.port = Preconditions.checkNotNull(port, "port (Integer) is a required field");
    this.v1V2cEnabled = Preconditions.checkNotNull(v1V2cEnabled, "v1V2cEnabled (Boolean) is a required field");
    this.v1V2cReadCommunityString = v1V2cReadCommunityString;
    this.v3Enabled = Preconditions.checkNotNull(v3Enabled, "v3Enabled (Boolean) is a required field");
    this.v3ReadUsername = v3ReadUsername;
    this.v3AuthProtocol = Preconditions.checkNotNull(v3AuthProtocol, "v3AuthProtocol (AuthProtocolEnum) is a required field");
    this.v3ReadAuthPassword = v3ReadAuthPassword;
    this.v3PrivacyProtocol = Preconditions.checkNotNull(v3PrivacyProtocol, "v3PrivacyProtocol (PrivacyProtocolEnum) is a required field");
    this.v3ReadPrivacyPassword = v3ReadPrivacyPassword;
  }

  /**
   * @return the snmpConfigId
   */
  public Optional<Long> getSnmpConfigId()
  {
    // Wraps the id so callers must handle an instance whose id has not been set.
    return Optional.ofNullable(snmpConfigId);
  }

  /**
   * @return the port
   */
  public Integer getPort()
  {
    // Returned unwrapped because the public constructor requires it; the no-arg constructor,
    // setPort and merge do not check for null, so null is still possible here.
    return port;
  }

  /**
   * @return the v1V2cEnabled
   */
  public Boolean isV1V2cEnabled()
  {
    return v1V2cEnabled;
  }

  /**
   * @return the v1V2cReadCommunityString
   */
  public Optional<String> getV1V2cReadCommunityString()
  {
    return Optional.ofNullable(v1V2cReadCommunityString);
  }

  /**
   * @return the v3Enabled
   */
  public Boolean isV3Enabled()
  {
    return v3Enabled;
  }

  /**
   * @return the v3ReadUsername
   */
  public Optional<String> getV3ReadUsername()
  {
    return Optional.ofNullable(v3ReadUsername);
  }

  /**
   * @return the v3AuthProtocol
   */
  public AuthProtocolEnum getV3AuthProtocol()
  {
    return v3AuthProtocol;
  }

  /**
   * @return the v3ReadAuthPassword
   */
  public Optional<String> getV3ReadAuthPassword()
  {
    return Optional.ofNullable(v3ReadAuthPassword);
  }

  /**
   * @return the v3PrivacyProtocol
   */
  public PrivacyProtocolEnum getV3PrivacyProtocol()
  {
    return v3PrivacyProtocol;
  }

  /**
   * @return the v3ReadPrivacyPassword
   */
  public Optional<String> getV3ReadPrivacyPassword()
  {
    return Optional.ofNullable(v3ReadPrivacyPassword);
  }

  /**
   * @param snmpConfigId
   *          the snmpConfigId to set
   */
  public SnmpConfigInfo setSnmpConfigId(Long snmpConfigId)
  {
    // modified must run before the assignment, because it is passed this.snmpConfigId and that old
    // value is gone once the field is overwritten. Each setter returns this so calls can be
    // chained.
    modified(this.snmpConfigId, snmpConfigId, Field.SNMP_CONFIG_ID);
    this.snmpConfigId = snmpConfigId;
    return this;
  }

  /**
   * @param port
   *          the port to set
   */
  public SnmpConfigInfo setPort(Integer port)
  {
    // Same order as setSnmpConfigId: old value first, then assign. No null check, unlike the
    // public constructor.
    modified(this.port, port, Field.PORT);
    this.port = port;
    return this;
  }

  /**
   * @param v1V2cEnabled
   *          the v1V2cEnabled to set
   */
  public SnmpConfigInfo setV1V2cEnabled(Boolean v1V2cEnabled)
  {
    modified(this.v1V2cEnabled, v1V2cEnabled, Field.V1_V2C_ENABLED);
    this.v1V2cEnabled = v1V2cEnabled;
    return this;
  }

  /**
   * @param v1V2cReadCommunityString
   *          the v1V2cReadCommunityString to set
   */
  public SnmpConfigInfo setV1V2cReadCommunityString(String v1V2cReadCommunityString)
  {
    modified(this.v1V2cReadCommunityString, v1V2cReadCommunityString, Field.V1_V2C_READ_COMMUNITY_STRING);
    this.v1V2cReadCommunityString = v1V2cReadCommunityString;
    return this;
  }

  /**
   * @param v3Enabled
   *          the v3Enabled to set
   */
  public SnmpConfigInfo setV3Enabled(Boolean v3Enabled)
  {
    modified(this.v3Enabled, v3Enabled, Field.V3_ENABLED);
    this.v3Enabled = v3Enabled;
    return this;
  }

  /**
   * @param v3ReadUsername
   *          the v3ReadUsername to set
   */
  public SnmpConfigInfo setV3ReadUsername(String v3ReadUsername)
  {
    modified(this.v3ReadUsername, v3ReadUsername, Field.V3_READ_USERNAME);
    this.v3ReadUsername = v3ReadUsername;
    return this;
  }

  /**
   * @param v3AuthProtocol
   *          the v3AuthProtocol to set
   */
  public SnmpConfigInfo setV3AuthProtocol(AuthProtocolEnum v3AuthProtocol)
  {
    modified(this.v3AuthProtocol, v3AuthProtocol, Field.V3_AUTH_PROTOCOL);
    this.v3AuthProtocol = v3AuthProtocol;
    return this;
  }

  /**
   * @param v3ReadAuthPassword
   *          the v3ReadAuthPassword to set
   */
  public SnmpConfigInfo setV3ReadAuthPassword(String v3ReadAuthPassword)
  {
    modified(this.v3ReadAuthPassword, v3ReadAuthPassword, Field.V3_READ_AUTH_PASSWORD);
    this.v3ReadAuthPassword = v3ReadAuthPassword;
    return this;
  }

  /**
   * @param v3PrivacyProtocol
   *          the v3PrivacyProtocol to set
   */
  public SnmpConfigInfo setV3PrivacyProtocol(PrivacyProtocolEnum v3PrivacyProtocol)
  {
    modified(this.v3PrivacyProtocol, v3PrivacyProtocol, Field.V3_PRIVACY_PROTOCOL);
    this.v3PrivacyProtocol = v3PrivacyProtocol;
    return this;
  }

  /**
   * @param v3ReadPrivacyPassword
   *          the v3ReadPrivacyPassword to set
   */
  public SnmpConfigInfo setV3ReadPrivacyPassword(String v3ReadPrivacyPassword)
  {
    modified(this.v3ReadPrivacyPassword, v3ReadPrivacyPassword, Field.V3_READ_PRIVACY_PASSWORD);
    this.v3ReadPrivacyPassword = v3ReadPrivacyPassword;
    return this;
  }

  /** Class to build a {@link SnmpConfigInfo}. */
  public static class Builder
  {
    /**
     * Left null unless set, so build gives an entity with an empty id.
     */
    private Long snmpConfigId;
    /**
     * 161 is the standard SNMP agent port, used when port is never set.
     */
    private Integer port = 161;
    /**
     * Both protocol versions start disabled, and both protocols start as NONE, so a bare
     * builder().build() passes every null check in the constructor.
     */
    private Boolean v1V2cEnabled = Boolean.FALSE;
    private String v1V2cReadCommunityString;
    private Boolean v3Enabled = Boolean.FALSE;
    private String v3ReadUsername;
    private AuthProtocolEnum v3AuthProtocol = AuthProtocolEnum.NONE;
    private String v3ReadAuthPassword;
    private PrivacyProtocolEnum v3PrivacyProtocol = PrivacyProtocolEnum.NONE;
    private String v3ReadPrivacyPassword;

    /** Constructs a {@link Builder} for {@link SnmpConfigInfo}. */
    public Builder()
    {
    }

    /**
     * Constructs a {@link Builder} for {@link SnmpConfigInfo} using {@code original} as a starting configuration.
     *
     * @param original
     *          configuration to base this {@link SnmpConfigInfo} on.
     */
    public Builder(SnmpConfigInfo original)
    {
      // The Optional getters are unwrapped with orElse(null), so absent values stay null. The id
      // is copied as well, which makes build() return an instance equal to original. If original
      // has a null required field, build() throws.
      snmpConfigId = original.getSnmpConfigId().orElse(null);
      port = original.getPort();
      v1V2cEnabled = original.isV1V2cEnabled();
      v1V2cReadCommunityString = original.getV1V2cReadCommunityString().orElse(null);
      v3Enabled = original.isV3Enabled();
      v3ReadUsername = original.getV3ReadUsername().orElse(null);
      v3AuthProtocol = original.getV3AuthProtocol();
      v3ReadAuthPassword = original.getV3ReadAuthPassword().orElse(null);
      v3PrivacyProtocol = original.getV3PrivacyProtocol();
      v3ReadPrivacyPassword = original.getV3ReadPrivacyPassword().orElse(null);
    }

    /**
     * Builder setters only store the value; null checks happen in build through the constructor,
     * so for example port(null).build() throws NullPointerException.
     */
    public Builder snmpConfigId(Long snmpConfigId)
    {
      this.snmpConfigId = snmpConfigId;
      return this;
    }

    public Builder port(Integer port)
    {
      this.port = port;
      return this;
    }

    public Builder v1V2cEnabled(Boolean v1V2cEnabled)
    {
      this.v1V2cEnabled = v1V2cEnabled;
      return this;
    }

    public Builder v1V2cReadCommunityString(String v1V2cReadCommunityString)
    {
      this.v1V2cReadCommunityString = v1V2cReadCommunityString;
      return this;
    }

    public Builder v3Enabled(Boolean v3Enabled)
    {
      this.v3Enabled = v3Enabled;
      return this;
    }

    public Builder v3ReadUsername(String v3ReadUsername)
    {
      this.v3ReadUsername = v3ReadUsername;
      return this;
    }

    public Builder v3AuthProtocol(AuthProtocolEnum v3AuthProtocol)
    {
      this.v3AuthProtocol = v3AuthProtocol;
      return this;
    }

    public Builder v3ReadAuthPassword(String v3ReadAuthPassword)
    {
      this.v3ReadAuthPassword = v3ReadAuthPassword;
      return this;
    }

    public Builder v3PrivacyProtocol(PrivacyProtocolEnum v3PrivacyProtocol)
    {
      this.v3PrivacyProtocol = v3PrivacyProtocol;
      return this;
    }

    public Builder v3ReadPrivacyPassword(String v3ReadPrivacyPassword)
    {
      this.v3ReadPrivacyPassword = v3ReadPrivacyPassword;
      return this;
    }

    /**
     * Build a {@link SnmpConfigInfo} instance.
     *
     * @return the built {@link SnmpConfigInfo}
     */
    public SnmpConfigInfo build()
    {
      // Delegates to the public constructor, which applies the required-field checks.
      return new SnmpConfigInfo(snmpConfigId, port, v1V2cEnabled, v1V2cReadCommunityString, v3Enabled, v3ReadUsername, v3AuthProtocol, v3ReadAuthPassword,
        v3PrivacyProtocol, v3ReadPrivacyPassword);
    }

  }

  @Override
  public boolean equals(final Object other)
  {
    // Same-reference shortcut before the field-by-field comparison.
    if (this == other)
    {
      return true;
    }
    // instanceof also rejects null and accepts subclasses.
    if (!(other instanceof SnmpConfigInfo))
    {
      return false;
    }
    SnmpConfigInfo that = (SnmpConfigInfo) other;
    // All ten fields take part, including the id, so two rows with identical settings but
    // different ids are unequal. Objects.equal treats two nulls as equal.
    return Objects.equal(this.snmpConfigId, that.snmpConfigId) && Objects.equal(this.port, that.port) && Objects.equal(this.v1V2cEnabled, that.v1V2cEnabled)
      && Objects.equal(this.v1V2cReadCommunityString, that.v1V2cReadCommunityString) && Objects.equal(this.v3Enabled, that.v3Enabled)
      && Objects.equal(this.v3ReadUsername, that.v3ReadUsername) && Objects.equal(this.v3AuthProtocol, that.v3AuthProtocol)
      && Objects.equal(this.v3ReadAuthPassword, that.v3ReadAuthPassword) && Objects.equal(this.v3PrivacyProtocol, that.v3PrivacyProtocol)
      && Objects.equal(this.v3ReadPrivacyPassword, that.v3ReadPrivacyPassword);
  }

  @Override
  public int hashCode()
  {
    // Hashes the same ten fields that equals compares, keeping the two consistent.
    return Objects.hashCode(snmpConfigId, port, v1V2cEnabled, v1V2cReadCommunityString, v3Enabled, v3ReadUsername, v3AuthProtocol, v3ReadAuthPassword, v3PrivacyProtocol,
      v3ReadPrivacyPassword);
  }

  @Override
  public String toString()
  {
    // The community string and both passwords print as "****" when set. omitNullValues then drops
    // null entries entirely, so an unset password does not appear at all. The username is printed
    // as is.
    return MoreObjects.toStringHelper(SnmpConfigInfo.class).add("snmpConfigId", snmpConfigId).add("port", port).add("v1V2cEnabled", v1V2cEnabled)
      .add("v1V2cReadCommunityString", v1V2cReadCommunityString == null ? null : "****").add("v3Enabled", v3Enabled).add("v3ReadUsername", v3ReadUsername)
      .add("v3AuthProtocol", v3AuthProtocol).add("v3ReadAuthPassword", v3ReadAuthPassword == null ? null : "****").add("v3PrivacyProtocol", v3PrivacyProtocol)
      .add("v3ReadPrivacyPassword", v3ReadPrivacyPassword == null ? null : "****").omitNullValues().toString();
  }

  /**
   * Starts from the Builder defaults.
   */
  public static Builder builder()
  {
    return new Builder();
  }

  /**
   * Starts from every value of copy, its id included.
   */
  public static Builder builder(SnmpConfigInfo copy)
  {
    return new Builder(copy);
  }

  @Override
  public Operation<SnmpConfigInfo> identity()
  {
    // Builds the condition that matches this row by its id, through the Field enum's isEqualTo;
    // the result is cast to the entity-specific Operation type.
    return (Operation<SnmpConfigInfo>) Field.SNMP_CONFIG_ID.isEqualTo(snmpConfigId);
  }

  @Override
  public SnmpConfigInfo shadow()
  {
    // Uses the no-arg constructor and writes fields directly, so it skips the setters, the
    // modified calls and the null checks. Every field type is immutable (boxed numbers, String,
    // enums), so the copy shares no mutable state with this one.
    SnmpConfigInfo shadow = new SnmpConfigInfo();
    // Clearing the id makes the shadow unequal to this under equals whenever this has an id.
    shadow.snmpConfigId = null;
    shadow.port = port;
    shadow.v1V2cEnabled = v1V2cEnabled;
    shadow.v1V2cReadCommunityString = v1V2cReadCommunityString;
    shadow.v3Enabled = v3Enabled;
    shadow.v3ReadUsername = v3ReadUsername;
    shadow.v3AuthProtocol = v3AuthProtocol;
    shadow.v3ReadAuthPassword = v3ReadAuthPassword;
    shadow.v3PrivacyProtocol = v3PrivacyProtocol;
    shadow.v3ReadPrivacyPassword = v3ReadPrivacyPassword;
    return shadow;
  }

  @Override
  public SnmpConfigInfo merge(EntityBase that)
  {
    // Throws IllegalArgumentException for any other entity type, and for null, since instanceof is
    // false for null.
    Preconditions.checkArgument(that instanceof SnmpConfigInfo);
    return merge((SnmpConfigInfo) that);
  }

  public SnmpConfigInfo merge(SnmpConfigInfo that)
  {
    // EnumSet.allOf includes SNMP_CONFIG_ID, but the three-argument merge never checks for it, so
    // the id is not copied.
    return merge(that, EnumSet.allOf(Field.class));
  }

  public SnmpConfigInfo merge(SnmpConfigInfo that, Set<Field> fieldsToMerge)
  {
    // Each selected field is read straight from that's field and written through this object's
    // setter, so modified sees each change. Unselected fields keep their values. Example: with
    // this.port 161, that.port 1161 and fieldsToMerge holding only PORT, only setPort(1161) runs.
    // Null values in that are copied as well.
    if (fieldsToMerge.contains(Field.PORT))
    {
      this.setPort(that.port);
    }
    if (fieldsToMerge.contains(Field.V1_V2C_ENABLED))
    {
      this.setV1V2cEnabled(that.v1V2cEnabled);
    }
    if (fieldsToMerge.contains(Field.V1_V2C_READ_COMMUNITY_STRING))
    {
      this.setV1V2cReadCommunityString(that.v1V2cReadCommunityString);
    }
    if (fieldsToMerge.contains(Field.V3_ENABLED))
    {
      this.setV3Enabled(that.v3Enabled);
    }
    if (fieldsToMerge.contains(Field.V3_READ_USERNAME))
    {
      this.setV3ReadUsername(that.v3ReadUsername);
    }
    if (fieldsToMerge.contains(Field.V3_AUTH_PROTOCOL))
    {
      this.setV3AuthProtocol(that.v3AuthProtocol);
    }
    if (fieldsToMerge.contains(Field.V3_READ_AUTH_PASSWORD))
    {
      this.setV3ReadAuthPassword(that.v3ReadAuthPassword);
    }
    if (fieldsToMerge.contains(Field.V3_PRIVACY_PROTOCOL))
    {
      this.setV3PrivacyProtocol(that.v3PrivacyProtocol);
    }
    if (fieldsToMerge.contains(Field.V3_READ_PRIVACY_PASSWORD))
    {
      this.setV3ReadPrivacyPassword(that.v3ReadPrivacyPassword);
    }
    // Returns this, not a new instance, so the caller's object is the one changed.
    return this;
  }
}
