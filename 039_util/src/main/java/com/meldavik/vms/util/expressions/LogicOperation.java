package com.meldavik.vms.util.expressions;

import java.util.Objects;

/**
 * Compares one field of T with a value: "field operator value". The value is null for the
 * operators that take none (EXISTS, DOES_NOT_EXIST, IS_EMPTY, IS_NOT_EMPTY) and a collection for
 * IS_IN and IS_NOT_IN.
 */
public class LogicOperation<T> implements Operation<T> {
    private final ExpressionField<T> field;
    private final OperatorEnum operatorEnum;
    private final Object value;

    public LogicOperation(ExpressionField<T> field, OperatorEnum operatorEnum, Object value) {
        this.field = field;
        this.operatorEnum = operatorEnum;
        this.value = value;
    }

    public ExpressionField<T> getField() {
        return field;
    }

    public OperatorEnum getOperatorEnum() {
        return operatorEnum;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LogicOperation)) {
            return false;
        }
        LogicOperation<?> that = (LogicOperation<?>) other;
        return Objects.equals(field, that.field) && operatorEnum == that.operatorEnum && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(field, operatorEnum, value);
    }

    @Override
    public String toString() {
        return value == null
                ? fieldName() + " " + operatorEnum
                : fieldName() + " " + operatorEnum + " " + value;
    }

    /**
     * The parser of advanced filters lets a clause on an unknown field through with no field.
     */
    private String fieldName() {
        return field == null ? null : field.getName();
    }
}
