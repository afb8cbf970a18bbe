package com.meldavik.vms.db.api;

import com.meldavik.vms.util.expressions.Operation;

import org.hibernate.proxy.HibernateProxy;

/**
 * Helpers for entities as the Hibernate backend hands them out.
 */
public final class HibernateUtil {

    private HibernateUtil() {
    }

    /**
     * Returns the operation that identifies the given entity without loading it. A lazily fetched
     * relation is a proxy that knows only its identifier, and asking it for its identity fields
     * would load it from the database, which needs an open block. The identifier is read from the
     * proxy instead and compared on the given primary key field.
     *
     * @param entity an entity, or a proxy of one
     * @param idField the entity's primary key field
     */
    @SuppressWarnings("unchecked")
    public static <T extends EntityBase> Operation<T> getLazyIdentity(T entity, DbField<T> idField) {
        if (entity instanceof HibernateProxy) {
            Object id = ((HibernateProxy) entity).getHibernateLazyInitializer().getIdentifier();
            return idField.isEqualTo(id);
        }
        return (Operation<T>) entity.identity();
    }
}
