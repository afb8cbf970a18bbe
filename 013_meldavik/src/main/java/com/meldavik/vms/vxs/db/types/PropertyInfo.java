/*
 * Maps one name/value pair to a row of the property table, with the name as the primary key. A
 * Field enum lets the generic data layer read and write each column through an accessor and a
 * setter. Instances come from the required-field constructor, usually through Builder, and each
 * setter passes the old and new values to modified before it assigns. identity() selects the row
 * by name, shadow() copies both fields, and merge() copies only the value from another instance.
 */
package com.meldavik.vms.vxs.db.types;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.util.expressions.Operation;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;

@Entity
@Table(name = "property")
@BatchSize(size = 555)
public class PropertyInfo extends EntityWithId
{
  /**
   * Primary key stored in the "name" column; Field.NAME refers to it by its Java field name "id",
   * not by the column name.
   */
  @Id
  @Column(name = "name")
  private String id;

  private String value;

  public enum Field implements DbField<PropertyInfo>
  {
    NAME("id", String.class, false, false, PropertyInfo::getId, PropertyInfo::setId),

    VALUE("value", String.class, false, false, PropertyInfo::getValue, PropertyInfo::setValue),

    ;

    private final String name;
    private final Class<?> type;
    private final Function<PropertyInfo, Object> accessor;
    private final BiConsumer<PropertyInfo, Object> setter;
    private final boolean optional;
    private final boolean isJoin;

    /**
     * The setter arrives typed by V and is stored under Object with an unchecked cast, so whoever
     * calls getSetter must pass a String, or the call fails with ClassCastException when the
     * setter runs.
     */
    @SuppressWarnings("unchecked")
    <V> Field(String name, Class<?> type, boolean optional, boolean isJoin, Function<PropertyInfo, Object> accessor, BiConsumer<PropertyInfo, V> setter)
    {
      this.name = name;
      this.type = type;
      this.optional = optional;
      this.isJoin = isJoin;
      this.accessor = accessor;
      this.setter = (BiConsumer<PropertyInfo, Object>) setter;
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
    public Class<PropertyInfo> getEntityClass()
    {
      return PropertyInfo.class;
    }

    public Function<PropertyInfo, Object> getAccessor()
    {
      return accessor;
    }

    @Override
    public BiConsumer<PropertyInfo, Object> getSetter()
    {
      return setter;
    }

  }

  /**
   * No-argument constructor for JPA and for shadow(); it skips the null checks, so both fields
   * start as null.
   */
  protected PropertyInfo()
  {
  }

  public PropertyInfo(
    String id
  , String value
  )
  {
    // Both arguments are required: a null id or a null value throws NullPointerException carrying
    // the given message.
    checkNotNull(id, "id (String) is a required field");
    this.id = id;
    checkNotNull(value, "value (String) is a required field");
    this.value = value;
  }

  @Override
  public String getId()
  {
    return id;
  }

  public String getValue()
  {
    return value;
  }

  @Override
  public PropertyInfo setId(String id)
  {
    // modified is called before the assignment so that it still receives the old id alongside the
    // new one.
    modified(this.id, id, Field.NAME);
    this.id = id;
    return this;
  }

  public PropertyInfo setValue(String value)
  {
    modified(this.value, value, Field.VALUE);
    this.value = value;
    return this;
  }

  public static class Builder
  {
    private String id;
    private String value;

    public Builder()
    {
    }
    public Builder(PropertyInfo original)
    {
      id = original.getId();
      value = original.getValue();
    }

    public Builder id(String id)
    {
      this.id = id;
      return this;
    }

    public Builder value(String value)
    {
      this.value = value;
      return this;
    }

    /**
     * Builder fields that are never set stay null, so build throws NullPointerException unless
     * both id and value were given.
     */
    public PropertyInfo build()
    {
      return new PropertyInfo(id, value);
    }
  }
  @Override
  public boolean equals(Object other)
  {
    if (this == other)
    {
      return true;
    }
    if (!(other instanceof PropertyInfo))
    {
      return false;
    }

    // equals and hashCode use the same two fields, so instances that compare equal also hash
    // alike.
    PropertyInfo that = (PropertyInfo) other;
    return
      Objects.equal(id, that.id)
      && Objects.equal(value, that.value)
      ;
  }

  @Override
  public int hashCode()
  {
    return Objects.hashCode(
      id
    , value
    );
  }

  @Override
  public String toString()
  {
    // Null fields are left out of the text, so a half-filled instance prints only what it has.
    return MoreObjects.toStringHelper(PropertyInfo.class)
        .add("id", id)
        .add("value", value)
        .omitNullValues()
        .toString();
  }
  public static Builder builder()
  {
    return new Builder();
  }

  public static Builder builder(PropertyInfo copy)
  {
    return new Builder(copy);
  }

  @Override
  public Operation<PropertyInfo> identity()
  {
    // Selects the stored row by name alone; the value plays no part in identity.
    return Field.NAME.isEqualTo(id);
  }

  @Override
  public PropertyInfo shadow()
  {
    // The shadow keeps the name and the value.
    PropertyInfo shadow = new PropertyInfo();
    shadow.id = id;
    shadow.value = value;
    return shadow;
  }

  @Override
  public PropertyInfo merge(EntityBase that) {
    // Throws IllegalArgumentException for null or for any other entity type, because instanceof is
    // false in both cases.
    checkArgument(that instanceof PropertyInfo);
    return merge((PropertyInfo) that);
  }

  public PropertyInfo merge(PropertyInfo that) {
    return merge(that, EnumSet.allOf(Field.class));
  }

  /**
   * Only VALUE is acted on. NAME is ignored even when it is in the set, so the receiver keeps its
   * own name: merging {a, 1} into {b, 2} gives {b, 1}. An empty set leaves the receiver unchanged.
   * The change goes through setValue so that modified records it.
   */
  public PropertyInfo merge(PropertyInfo that, Set<Field> fieldsToMerge) {

    if(fieldsToMerge.contains(Field.VALUE)) setValue(that.value);

    return this;
  }
}
