package com.meldavik.vms.serenity;

import com.meldavik.vms.util.expressions.ExpressionField;

/**
 * A field of a serenity resource, implemented by each resource's FieldEnum: its JSON name, its
 * value type and how to read it from a resource (ExpressionField, so filters and sorting build
 * operations on it), and whether clients may write it, which patch validation works from.
 *
 * @param <T> the resource the field belongs to
 */
public interface SerenityField<T> extends ExpressionField<T> {

    /**
     * R: set by the server only, a patch naming it is refused. W: accepted from clients but never
     * returned (passwords). RW: both.
     */
    enum ReadWriteEnum {
        R,
        W,
        RW
    }

    ReadWriteEnum getReadWrite();
}
