package com.meldavik.vms.db.api;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.expressions.ActionOperation;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Entry point for data access operations in our {@link Operation}-based API.
 *
 * This API is backend-independent so leaky abstractions may crop up.
 *
 * {@link DbTransaction} objects should be obtained from this API, rather than obtaining an {@code EntityManager}
 * directly from an implementing class.
 */
public interface DataStore {

    /**
     * @return true if the database can start but the schema is out of date and needs to be migrated.
     */
    boolean isCorrupted();

    /**
     * Begins a database block.
     *
     * @param readOnly
     *            If the query is read only or not
     * @return A {@link Resource} that must be closed explicitly when done.
     */
    DbTransaction beginBlock(boolean readOnly);

    /**
     * @return false while the data store is stopped, for example for maintenance. Blocks begun then throw
     *         {@link DataStoreUnavailableException}.
     */
    boolean isAvailable();

    /**
     * Checks that the calling thread is, or is not, inside a database block.
     *
     * @throws IllegalStateException if it is not as expected
     */
    void assertInsideTransaction(boolean insideTx);

    /**
     * Begins a database block which will be read-only. Readonly transactions are likely to take less overhead in the db
     * layer but won't be able to call write operations.
     *
     * @return A {@link Resource} that must be closed explicitly when done.
     */
    default Resource beginReadOnlyBlock() {
        // A read-only block can carry no writes, so there is nothing to commit; callers only need
        // to close it.
        return beginBlock(true);
    }

    /**
     * Begins a read-only block, unless the thread is already inside a writable block: that block is then used and
     * nothing new is begun.
     *
     * @return A {@link Resource} that must be closed explicitly when done.
     */
    Resource beginReadOnlyPreferredBlock();

    /**
     * Begins a database transaction withing which all updates are isolated and all changes will be made atomically.
     *
     * @returns A {@link DbTransaction} that must have either {@link DbTransaction#commit()} or
     *          {@link DbTransaction#close()} called on it.
     */
    default DbTransaction beginReadWriteTransaction() {
        // The same beginBlock call as the read-only variant, but with write access. The caller
        // must either commit or close the returned transaction.
        return beginBlock(false);
    }

    /**
     * Returns all records in the database corresponding to the given entity class.
     */
    <T extends EntityBase> List<T> readAll(Class<T> clazz) throws DataStoreException;

    /**
     * Returns all records in the database corresponding to the given entity class and matching the given operation.
     *
     * The given operation can be a single-table query or a full-on join expression. The top-level operation must match
     * the specified {@code clazz} argument.
     */
    <X extends EntityBase, T extends X> List<T> readAll(Class<T> clazz, Operation<X> filter) throws DataStoreException;

    /**
     * Returns the first record of the given entity class, for tables that hold a single record.
     */
    default <T extends EntityBase> Optional<T> readOne(Class<T> clazz) throws DataStoreException {
        return readOne(clazz, Query.<T>all());
    }

    /**
     * Returns only the first record in the database corresponding to the given operation.
     *
     * The given operation can be a single-table query or a full-on join expression. The top-level operation must match
     * the specified {@code clazz} argument.
     */
    <X extends EntityBase, T extends X> Optional<T> readOne(Class<T> clazz, Operation<X> filter) throws DataStoreException;

    /**
     * Gets an entity by its ID.
     *
     * @param clazz The type of entity to get by ID.
     * @param id The entity ID to fetch.
     *
     * @return If the entity with the given ID exists in the database, then an {@code Optional} containing a cached or
     *         fetched instance. If not, then an empty Optional.
     */
    <T extends EntityWithId> Optional<T> getById(Class<T> clazz, String id) throws DataStoreException;

    /**
     * @return true if an entity of the given type with the given ID exists.
     */
    <T extends EntityWithId> boolean exists(Class<T> clazz, String id) throws DataStoreException;

    /**
     * Removes an entity with the given ID, if it exists.
     */
    <T extends EntityWithId> boolean removeById(Class<T> clazz, String id) throws DataStoreException;

    /**
     * Removes a single object from the database
     *
     * @param object
     *            The object to remove
     * @return True if the object was found and deleted, False otherwise
     */
    <T extends EntityBase> boolean remove(T object) throws DataStoreException;

    /**
     * Removes all records matching the given predicate.
     *
     * @param cls needed to infer the relevant type parameters.
     * @param filter to delete.
     * @param <T> Type of record to delete.
     * @return The number of records deleted.
     */
    <T extends EntityBase> int removeAll(Class<T> cls, Operation<T> filter) throws DataStoreException;

    /**
     * Removes the records matching the query a page at a time, each page in its own transaction, until no more match
     * or {@code maxToRemove} records are removed. It must be called outside of a database block.
     *
     * @param pkField the primary key field, by which each page is removed
     * @return The number of records deleted.
     */
    <T extends EntityBase> int removeAllInPages(Class<T> clazz, DbField<T> pkField, Query<T> filter, int pageSize,
                                                int maxToRemove) throws DataStoreException;

    /**
     * Removes all records matching the query a page at a time, each page in its own transaction.
     */
    default <T extends EntityBase> int removeAllInPages(Class<T> clazz, DbField<T> pkField, Query<T> filter,
                                                        int pageSize) throws DataStoreException {
        return removeAllInPages(clazz, pkField, filter, pageSize, Integer.MAX_VALUE);
    }

    /**
     * Inserts a new entity into the database
     *
     * @param entity
     *            The entity to insert into the database
     * @return The entity object you attempted to insert with any generated fields filled in. If the operation failed,
     *         You got back null
     */
    <T extends EntityBase> T insert(T entity) throws DataStoreException;

    /**
     * Inserts a new entity and commits at once, even inside a database block.
     *
     * @return The entity inserted, with any generated fields filled in.
     */
    <T extends EntityBase> T insertAndCommit(T entity) throws DataStoreException;

    /**
     * This overload wraps the single update in a one-element set and delegates to the Collection
     * overload.
     */
    default <X extends EntityBase, T extends X> boolean update(Class<T> cls, Operation<X> filter, ActionOperation<? extends X> update) throws DataStoreException {
        return update(cls, filter, Collections.singleton(update));
    }

    /**
     * ImmutableSet.of removes duplicates, so passing an equal update1 and update2 applies that
     * update only once. It also rejects null arguments.
     */
    default <X extends EntityBase, T extends X> boolean update(Class<T> cls, Operation<X> filter,
                                                               ActionOperation<? extends X> update1, ActionOperation<? extends X> update2) throws DataStoreException {
        return update(cls, filter, ImmutableSet.of(update1, update2));
    }

    /**
     * Updates entities in the database, returning true if there were any rows modified.
     *
     * @param cls
     *            Type of record to update.
     * @param filter
     *            Filter expression to apply.
     * @param updates
     *            Update expressions to apply
     * @param <X>
     *            Supertype of entity classes which filter expression can be applied to.
     * @param <T>
     *            Type of record to update.
     * @return Whether there were any records in the database that were modified as a result of this operation.
     */
    <X extends EntityBase, T extends X> boolean update(Class<T> cls, Operation<X> filter,
                                                       Collection<ActionOperation<? extends X>> updates) throws DataStoreException;

    /**
     * Evaluates a {@link SelectOperation} query against the records matching the given root operation.
     */
    <X extends EntityBase, T extends X, V extends Comparable<? super V>> Optional<V> select(
            SelectOperation<T, V> selectOp, Operation<X> root);

    /**
     * Returns the value of a {@link SelectOperation.SelectOp#COLUMN} select for every record matching the filter.
     */
    <T extends EntityBase, V> List<V> selectAll(SelectOperation<T, V> selectOp, Operation<T> filter);

    /**
     * Registers a hook told of the entities of the given class that committed transactions insert, update or remove.
     */
    <T extends EntityBase> void registerDbHook(Class<T> clazz, DbHook<T> dbHook);

    <T extends EntityBase> void unregisterDbHook(Class<T> clazz, DbHook<T> dbHook);
}
