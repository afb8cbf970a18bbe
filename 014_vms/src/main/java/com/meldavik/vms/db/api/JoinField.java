package com.meldavik.vms.db.api;

import java.util.Optional;
import java.util.function.Function;

/**
 * A field of a related entity reached from T through a relation field, for example the IP address
 * of a data source's parent device. Operations on it compare the related entity's column: the
 * data store joins T to X through lhs and reads rhs there.
 *
 * @param <T> the entity the field is read from
 * @param <X> the related entity
 * @param <R> the field of the related entity
 */
public class JoinField<T, X, R extends DbField<X>> implements DbField<T> {

    private final DbField<T> lhs;
    private final Class<X> joinClass;
    private final R rhs;

    public JoinField(DbField<T> lhs, Class<X> joinClass, R rhs) {
        this.lhs = lhs;
        this.joinClass = joinClass;
        this.rhs = rhs;
    }

    /**
     * The relation field of T; the join goes through it, so it also names this field.
     */
    @Override
    public String getName() {
        return lhs.getName();
    }

    /**
     * The type of the related entity's field, which is the type the operations compare.
     */
    @Override
    public Class<?> getType() {
        return rhs.getType();
    }

    @Override
    public Class<T> getEntityClass() {
        return lhs.getEntityClass();
    }

    public DbField<T> getLhs() {
        return lhs;
    }

    public Class<X> getJoinClass() {
        return joinClass;
    }

    public R getRhs() {
        return rhs;
    }

    /**
     * The join is a left join, so the value is missing whenever the relation is empty.
     */
    @Override
    public boolean isOptional() {
        return lhs.isOptional() || rhs.isOptional();
    }

    @Override
    public boolean isJoin() {
        return true;
    }

    /**
     * Reads the relation, then the related entity's field; an optional relation or value is
     * unwrapped, and a missing one reads as null.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Function<T, Object> getAccessor() {
        return entity -> {
            Object related = unwrap(lhs.access(entity));
            return related == null ? null : unwrap(rhs.access((X) related));
        };
    }

    private static Object unwrap(Object value) {
        return value instanceof Optional ? ((Optional<?>) value).orElse(null) : value;
    }

    @Override
    public String toString() {
        return lhs.getName() + "." + rhs.getName();
    }
}
