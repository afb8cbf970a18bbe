package com.meldavik.vms.util.expressions;

import java.util.Collection;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * A named, typed field of T that operations can be built on, for example
 * {@code UserInfo.Field.NAME.isEqualTo("admin")}. Implemented by the field enums of entities and
 * resources.
 */
public interface ExpressionField<T> {

    String getName();

    Class<?> getType();

    /**
     * Reads the field from an instance; for optional fields this may give an Optional rather than
     * the bare value.
     */
    Function<T, Object> getAccessor();

    default Object access(T instance) {
        return getAccessor().apply(instance);
    }

    default LogicOperation<T> isEqualTo(Object value) {
        return new LogicOperation<>(this, OperatorEnum.EQ, value);
    }

    default LogicOperation<T> notEqualTo(Object value) {
        return new LogicOperation<>(this, OperatorEnum.NEQ, value);
    }

    default LogicOperation<T> isEqualIgnoringCase(String value) {
        return new LogicOperation<>(this, OperatorEnum.EQ_IGNORE_CASE, value);
    }

    default LogicOperation<T> isNotEqualIgnoringCase(String value) {
        return new LogicOperation<>(this, OperatorEnum.NEQ_IGNORE_CASE, value);
    }

    default LogicOperation<T> greaterThan(Object value) {
        return new LogicOperation<>(this, OperatorEnum.GT, value);
    }

    default LogicOperation<T> greaterThanOrEqual(Object value) {
        return new LogicOperation<>(this, OperatorEnum.GTE, value);
    }

    default LogicOperation<T> lessThan(Object value) {
        return new LogicOperation<>(this, OperatorEnum.LT, value);
    }

    default LogicOperation<T> lessThanOrEqual(Object value) {
        return new LogicOperation<>(this, OperatorEnum.LTE, value);
    }

    default LogicOperation<T> isIn(Collection<?> values) {
        return new LogicOperation<>(this, OperatorEnum.IS_IN, values);
    }

    default LogicOperation<T> isNotIn(Collection<?> values) {
        return new LogicOperation<>(this, OperatorEnum.IS_NOT_IN, values);
    }

    default LogicOperation<T> exists() {
        return new LogicOperation<>(this, OperatorEnum.EXISTS, null);
    }

    default LogicOperation<T> doesNotExist() {
        return new LogicOperation<>(this, OperatorEnum.DOES_NOT_EXIST, null);
    }

    /**
     * The same as doesNotExist: the field holds no value.
     */
    default LogicOperation<T> isNull() {
        return doesNotExist();
    }

    default LogicOperation<T> isEmpty() {
        return new LogicOperation<>(this, OperatorEnum.IS_EMPTY, null);
    }

    default LogicOperation<T> isNotEmpty() {
        return new LogicOperation<>(this, OperatorEnum.IS_NOT_EMPTY, null);
    }

    default LogicOperation<T> contains(Object value) {
        return new LogicOperation<>(this, OperatorEnum.CONTAINS, value);
    }

    default LogicOperation<T> doesNotContain(Object value) {
        return new LogicOperation<>(this, OperatorEnum.DOES_NOT_CONTAIN, value);
    }

    /**
     * A collection field holding at least one of the values: an OR of CONTAINS, so an empty
     * collection of values matches nothing.
     */
    default Operation<T> containsAny(Collection<?> values) {
        return new OrExpression<>(values.stream().map(this::contains).collect(Collectors.toList()));
    }

    /**
     * An update action that replaces the field's value.
     */
    default ActionOperation<T> set(Object value) {
        return new ActionOperation<>(this, ActionOperation.ActionEnum.SET, value);
    }
}
