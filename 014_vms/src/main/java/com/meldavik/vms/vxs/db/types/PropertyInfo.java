package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.util.expressions.Operation;

import java.util.function.Function;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Database representation of a named property value.
 * 
 */
@Entity
@Table(name = "property")
public class PropertyInfo extends EntityBase {

  /**
   * Constants defining the database fields in a query-friendly form.
   * 
   */
  public enum Field implements DbField<PropertyInfo> {

    /** name of the database name field */
    NAME("name", String.class, false, PropertyInfo::getName),
    /** name of the database value field */
    VALUE("value", String.class, false, PropertyInfo::getValue);

    /**
     * Single-table, name-keyed entity holding string key/value settings.
     */
    private final String name;
    private final Class<?> type;
    private final Function<PropertyInfo, Object> accessor;
    private final boolean optional;

    Field(String name, Class<?> type, boolean optional, Function<PropertyInfo, Object> accessor) {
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
    public Class<PropertyInfo> getEntityClass() {
      return PropertyInfo.class;
    }

    /**
     * Function that reads this field's value from an instance. Both fields are non-optional, so it
     * returns the raw String.
     */
    public Function<PropertyInfo, Object> getAccessor() {
        return accessor;
    }
  }

  /**
   * The name is the primary key. Calling setName on a managed instance changes its identity, which
   * JPA does not permit for a persistent entity.
   */
  @Id
  private String name;

  private String value;

  /**
   * Construct an empty database representation.
   * 
   */
  protected PropertyInfo() {
    // Do Nothing
  }

  /**
   * Construct the database representation and set all required fields.
   * 
   * @param name
   *          {@link String} value to set in this #PropertyInfo (required)
   * @param value
   *          {@link String} value to set in this #PropertyInfo (required)
   */
  public PropertyInfo(String name, String value) {
    // Both fields are required, so an empty value must be stored as an empty string rather than
    // null.
    Preconditions.checkNotNull(name, "name (String) is a required field");
    this.name = name;
    Preconditions.checkNotNull(value, "value (String) is a required field");
    this.value = value;
  }

  /**
   * @return the name
   */
  public String getName() {
    return name;
  }

  /**
   * @return the value
   */
  public String getValue() {
    return value;
  }

  /**
   * @param name the name to set
   * @return {@link PropertyInfo} instance with the updated field
   */
  public PropertyInfo setName(String name) {
    // No null check here, unlike the constructor.
    this.name = name;
    return this;
  }

  /**
   * @param value the value to set
   * @return {@link PropertyInfo} instance with the updated field
   */
  public PropertyInfo setValue(String value) {
    this.value = value;
    return this;
  }

  /**
   * Creates a builder for {@link PropertyInfo} class.
   */
  public static class Builder {
    private String name;
    private String value;

    /**
     * Creates new {@link PropertyInfo} builder.
     */
    public Builder() {
    }

    /**
     * Creates new {@link PropertyInfo} builder populated with given instance.
     *
     * @param copyFrom
     *          instance of the {@link PropertyInfo} class with properties to copy
     */
    public Builder(PropertyInfo copyFrom) {
      name = copyFrom.getName();
      value = copyFrom.getValue();
    }

    /**
     * @param name value of the {@link PropertyInfo#name}
     * @return {@code this} {@link Builder} to allow for method chaining
     */
    public Builder name(String name) {
      this.name = name;
      return this;
    }

    /**
     * @param value value of the {@link PropertyInfo#value}
     * @return {@code this} {@link Builder} to allow for method chaining
     */
    public Builder value(String value) {
      this.value = value;
      return this;
    }

    /**
     * @return build {@link PropertyInfo} instance with the properties provided in builder
     */
    public PropertyInfo build() {
      return new PropertyInfo(name, value);
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof PropertyInfo)) {
      return false;
    }

    PropertyInfo other = (PropertyInfo) obj;
    // Compares value as well as name, so two rows with the same key but different values are
    // unequal, while identity matches on name alone.
    return Objects.equal(this.name, other.name)
        && Objects.equal(this.value, other.value);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name, value);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(PropertyInfo.class)
        .add("name", name)
        .add("value", value)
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
   * @param copy {@link PropertyInfo} instance to copy
   * @return new builder class
   */
  public static Builder builder(PropertyInfo copy) {
    return new Builder(copy);
  }

    /**
     * Lookup matches on the primary key name only.
     */
    @Override
    public Operation<PropertyInfo> identity() {
        return PropertyInfo.Field.NAME.isEqualTo(name);
    }
}
