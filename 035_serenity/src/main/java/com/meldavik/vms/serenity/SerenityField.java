package com.meldavik.vms.serenity;

import java.util.function.Function;

/**
 * A field of a serenity resource, implemented by each resource's FieldEnum: its JSON name, its
 * value type, how to read it from a resource, and whether clients may write it. Filters, sorting
 * and patch validation work from these.
 *
 * @param <T> the resource the field belongs to
 */
public interface SerenityField<T> {

    /**
     * R: set by the server only, a patch naming it is refused. W: accepted from clients but never
     * returned (passwords). RW: both.
     */
    enum ReadWriteEnum {
        R,
        W,
        RW
    }

    String getName();

    Class<?> getType();

    Function<T, Object> getAccessor();

    ReadWriteEnum getReadWrite();

    /**
     * The field's value on the given resource, as its getter returns it (Optional getters stay
     * wrapped).
     */
    default Object access(T resource) {
        return getAccessor().apply(resource);
    }
}
