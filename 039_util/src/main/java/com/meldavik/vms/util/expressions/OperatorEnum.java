package com.meldavik.vms.util.expressions;

/**
 * The comparison a {@link LogicOperation} makes between a field and its value.
 */
public enum OperatorEnum {
    /** Equal to the value. */
    EQ,
    /** Not equal to the value. */
    NEQ,
    /** Equal to the value, ignoring case (strings). */
    EQ_IGNORE_CASE,
    /** Not equal to the value, ignoring case (strings). */
    NEQ_IGNORE_CASE,
    /** Greater than the value. */
    GT,
    /** Greater than or equal to the value. */
    GTE,
    /** Less than the value. */
    LT,
    /** Less than or equal to the value. */
    LTE,
    /** Equal to one of the values of a collection. */
    IS_IN,
    /** Equal to none of the values of a collection. */
    IS_NOT_IN,
    /** The field has a value (no value is given). */
    EXISTS,
    /** The field has no value (no value is given). */
    DOES_NOT_EXIST,
    /** A collection field holds no element. */
    IS_EMPTY,
    /** A collection field holds at least one element. */
    IS_NOT_EMPTY,
    /** A collection field holds the value. */
    CONTAINS,
    /** A collection field does not hold the value. */
    DOES_NOT_CONTAIN,
    /** The field, as text, contains the value ignoring case. */
    LIKE
}
