/*
 * Pairs a non-null filter with a non-null value of any type. Callers can read the value back
 * either untyped or cast to a class they name, and the class must match exactly. Equality and
 * hashing use both fields.
 */
package com.meldavik.vms.common.serenity;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stores a value together with a filter (typically an enum), so that the filter
 * can be used to generate a query parameter for the value.
 */
public class FilterPair<F> {

  private final Object value;
  private final F filter;

  public FilterPair(F filter, Object value) {

    this.filter = Preconditions.checkNotNull(filter);
    this.value = Preconditions.checkNotNull(value);
  }

  public F getFilter() {
    return this.filter;
  }

  public <V> V getValue(Class<V> type) {
    // The check compares exact runtime classes rather than assignability, so an Integer value
    // requested as Number.class throws IllegalArgumentException.
    Preconditions.checkArgument(value.getClass() == type,
        "Class parameter [%s] cannot be used to cast this value [%s] of class [%s].",
        type, value, value.getClass());
    // The class check above ensures the cast matches the stored value.
    return (V) value;
  }

  public Object getValue() {
    return value;
  }

  @Override
  public int hashCode() {
    return Objects.hash(filter, value);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other)
      return true;

    if (!(other instanceof FilterPair))
      return false;

    FilterPair<?> that = (FilterPair<?>) other;

    return Objects.equals(this.filter, that.filter) &&
        Objects.equals(this.value, that.value);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("filter", filter)
        .add("value", value)
        .toString();
  }

}
