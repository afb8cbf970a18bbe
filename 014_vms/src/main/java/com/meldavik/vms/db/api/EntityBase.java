package com.meldavik.vms.db.api;

import com.meldavik.vms.util.expressions.Operation;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * Superclass of all JPA entities.
 *
 * Enables lookup on entity field equality, and records which fields the setters changed since the entity was loaded
 * or last reported, so that data store hooks can tell what an update changed.
 */
public abstract class EntityBase {

    /**
     * The fields set to a different value since the dirty flag was last reset. Not persisted: this class is no mapped
     * superclass, so JPA keeps none of its state.
     */
    private final Set<Enum<?>> modifiedFields = new HashSet<>();

    /**
     * Returns the base fields required to uniquely identify this object.
     *
     * The type is left raw so that each entity can return an operation on its own class.
     *
     * @return This entity instance's key data.
     */
    @SuppressWarnings("rawtypes")
    public abstract Operation identity();

    /**
     * Returns a detached copy of this entity's state, which later changes to this entity do not affect. The data store
     * hands it to hooks as the state before an update.
     */
    public abstract EntityBase shadow();

    /**
     * Copies the values of another entity of the same class into this one, through the setters, so the copied fields
     * count as modified.
     *
     * @return this entity
     */
    public abstract EntityBase merge(EntityBase that);

    /**
     * Sets the time of the entity's last change. Entities that keep one (a last_modified column) override it; the
     * others have nowhere to keep it.
     *
     * @return this entity
     */
    public EntityBase setLastModified(DateTime lastModified) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " keeps no last modified time");
    }

    /**
     * Records that the given field was changed. Entities that depend on others, such as a child whose change changes
     * its parent, override it to mark the parent too.
     */
    public void modified(Enum field) {
        modifiedFields.add(field);
    }

    /**
     * Called by setters before a field is overwritten: the field counts as modified only if the value really changes.
     */
    protected void modified(Object oldValue, Object newValue, Enum field) {
        if (!Objects.equals(oldValue, newValue)) {
            modified(field);
        }
    }

    /**
     * @return true if any of the given fields was changed since the dirty flag was last reset.
     */
    public boolean hasModifiedFields(Enum... fields) {
        return Arrays.stream(fields).anyMatch(modifiedFields::contains);
    }

    /**
     * @return true if any field was changed since the dirty flag was last reset.
     */
    public boolean isDirty() {
        return !modifiedFields.isEmpty();
    }

    /**
     * Forgets the changes recorded so far; the data store calls it once it has reported them.
     */
    public void resetDirtyFlag() {
        modifiedFields.clear();
    }

    /**
     * The hash follows the instance, so each entity gets its own hash. This stays consistent
     * with equals below.
     */
    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    @Override
    public boolean equals(Object o) {
        // Equality is defined by instance: an entity compares as equal only to itself.
        return this == o;
    }
}
