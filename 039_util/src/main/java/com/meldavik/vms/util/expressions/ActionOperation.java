package com.meldavik.vms.util.expressions;

import java.util.Objects;

/**
 * A change applied to the records an update selects, for example "set field to value".
 */
public class ActionOperation<T> implements Operation<T> {

    public enum ActionEnum {
        /** Replaces the field's value with the given one (which may be null). */
        SET
    }

    private final ExpressionField<T> field;
    private final ActionEnum action;
    private final Object value;

    public ActionOperation(ExpressionField<T> field, ActionEnum action, Object value) {
        this.field = field;
        this.action = action;
        this.value = value;
    }

    public ExpressionField<T> getField() {
        return field;
    }

    public ActionEnum getAction() {
        return action;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ActionOperation)) {
            return false;
        }
        ActionOperation<?> that = (ActionOperation<?>) other;
        return Objects.equals(field, that.field) && action == that.action && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(field, action, value);
    }

    @Override
    public String toString() {
        return action + " " + field.getName() + " = " + value;
    }
}
