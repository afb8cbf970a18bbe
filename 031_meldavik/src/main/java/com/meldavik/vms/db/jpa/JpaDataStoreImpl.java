/*
 * Runs the data store's reads, updates and deletes through JPA, turning the project's filter and
 * query expression trees into Criteria queries, bulk updates and bulk deletes. Each thread has at
 * most one TransactionBlock, held in a static ThreadLocal. A call made outside any block opens a
 * short-lived block for that call alone, and an AUTO_COMMIT call also commits it. A call made
 * inside an open block reuses that block's EntityManager. The static postLoad, postPersist and
 * postRemove entry points record snapshots, inserts and deletions in the current writable block,
 * and each commit then passes them to the registered DbHooks. start must succeed before any
 * operation runs, and after stop every operation throws DataStoreUnavailableException.
 */
package com.meldavik.vms.db.jpa;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreConstraintViolationException;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DataStoreTransactionRollbackException;
import com.meldavik.vms.db.api.DataStoreUnavailableException;
import com.meldavik.vms.db.api.DatabaseProvider;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.db.api.JoinField;
import com.meldavik.vms.db.api.JoinOperation;
import com.meldavik.vms.db.api.SchemaProvider;
import com.meldavik.vms.db.api.SelectOperation;
import com.meldavik.vms.db.api.SubQueryOperation;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.collections.ThreadSafeMultimap;
import com.meldavik.vms.util.debug.SteppedTimeLogger;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.expressions.ActionOperation;
import com.meldavik.vms.util.expressions.ExpressionField;
import com.meldavik.vms.util.expressions.LogicOperation;
import com.meldavik.vms.util.expressions.LogicalContradiction;
import com.meldavik.vms.util.expressions.LogicalTautology;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.OrderOperation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.log.AlwaysLogger;
import com.meldavik.vms.util.osgi.DynamicService;
import com.meldavik.vms.util.threading.ThreadUtils;
import com.meldavik.vms.vxs.db.types.TagInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Persistence;
import javax.persistence.RollbackException;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CommonAbstractCriteria;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaDelete;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.CriteriaUpdate;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.From;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.hibernate.exception.ConstraintViolationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Named("DataStore")
public class JpaDataStoreImpl implements DataStore, DynamicService {
    /**
     * Unit of work that runs against the EntityManager of the current block; doOperationWithResult
     * supplies that EntityManager and translates any failure.
     */
    @FunctionalInterface
    interface DataStoreOperationWithResult<T> {
        T doOperationAndReturn(EntityManager em) throws DataStoreException;
    }

    /**
     * Variant with no result. The default doOperationAndReturn adapts it to the result interface
     * by returning null, so doOperation can pass it to doOperationWithResult.
     */
    @FunctionalInterface
    interface DataStoreOperation extends DataStoreOperationWithResult<Object> {
        void doOperation(EntityManager em) throws DataStoreException;

        @Override
        default Object doOperationAndReturn(EntityManager em) throws DataStoreException {
            doOperation(em);
            return null;
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger(JpaDataStoreImpl.class);

    /**
     * Holds one block per thread. It is static and shared by all instances, so the static
     * lifecycle methods below can find the block without an instance. beginBlock sets it, and the
     * outermost close removes it.
     */
    private static ThreadLocal<TransactionBlock> tlTransactionBlock = new ThreadLocal<>();

    /**
     * READ_ONLY opens an implicit block as read-only and never commits. AUTO_COMMIT makes sure the
     * transaction is active and commits only when the call opened its own block.
     */
    private enum AutoTxMode {
        READ_ONLY,
        AUTO_COMMIT,
    }

    /**
     * Wraps one EntityManager and its transaction for the owning thread. It also counts nested
     * read-only opens, keeps the bookkeeping that DbHooks need, and times how long the connection
     * is held outside database work.
     */
    private class TransactionBlock implements DbTransaction {
        /**
         * Read by the static post* methods and by isReadOnly(). In a read-only block no hook
         * bookkeeping is kept, and queries get the Hibernate read-only hint.
         */
        Boolean isReadOnly = Boolean.TRUE;
        EntityManager em;
        /**
         * Starts at 1. nest adds one and close removes one, and resources are released only when
         * it reaches 0. For example, two beginBlock(true) calls followed by two closes go 1, 2, 1,
         * 0.
         */
        private int nestingCounter;
        /**
         * Maps each live managed entity to its shadow copy, taken at load or just after insert.
         * callDbHooks uses the pair as the before and after state for postUpdate. Keys are
         * compared by identity, so two equal but distinct instances stay separate entries. The map
         * is not cleared at commit, so entries last for the whole block.
         */
        private Map<EntityBase,EntityBase> originalMap = new IdentityHashMap<>();
        private List<EntityBase> insertedObjects = new ArrayList<>();
        private List<EntityBase> deletedObjects = new ArrayList<>();
        /**
         * True only while callDbHooks runs. During that time postLoad takes no snapshots, and
         * persist, remove and commit fail with IllegalStateException.
         */
        private boolean callingDbHooks = false;
        /**
         * Started at construction and paused around each database operation, so elapsed() at close
         * measures only the time spent outside database work.
         */
        private Stopwatch sw;

        TransactionBlock(EntityManager em, Boolean isReadOnly) {
            this.sw = Stopwatch.createStarted();
            this.em = em;
            this.isReadOnly = isReadOnly;
            // Even a read-only block holds an active transaction from the start until close rolls
            // it back.
            em.getTransaction().begin();
            nestingCounter = 1;
        }

        @Override
        public void nest() {
            // Only read-only blocks may be re-entered. On a writable block checkState throws
            // IllegalStateException, which matches the check in beginBlock.
            Preconditions.checkState(isReadOnly);
            nestingCounter++;
        }

        /**
         * Stops the watch and returns a Resource that restarts it when closed. If the watch is
         * already stopped, it returns NO_OP instead, so a nested pause does not restart the watch
         * while an outer pause is still open.
         */
        private Resource pauseStopwatchForDbOps() {
            if (sw.isRunning()) {
                sw.stop();
                return () -> {
                    if (!sw.isRunning()) {
                        sw.start();
                    }
                };
            }
            return Resource.NO_OP;
        }

        /**
         * Mirror of the pause. It runs the watch during hook code, which counts as time outside
         * the database, and stops it again when the resource closes.
         */
        private Resource runStopwatchForOutsideDbOps() {
            if (!sw.isRunning()) {
                sw.start();
                return () -> {
                    if (sw.isRunning()) {
                        sw.stop();
                    }
                };
            }
            return Resource.NO_OP;
        }

        @Override
        public void commit() {
            try (Resource pause = pauseStopwatchForDbOps();) {
                // The transaction can already be inactive, for example after insertAndCommit
                // committed it inside the operation. Then nothing is committed, but the hooks
                // still run.
                if (em.getTransaction().isActive()) {
                    em.getTransaction().commit();
                    // A new transaction is begun straight after the commit, so the same block
                    // stays usable for further operations.
                    em.getTransaction().begin();
                }
                // Hooks run only after a successful commit. If the commit throws, this line is not
                // reached and the recorded inserts and deletions are kept.
                callDbHooks();
            } catch (RollbackException rbex) {
                // Clearing detaches every entity from the failed transaction. A new transaction is
                // then begun so the block is again in an active state for later calls or for the
                // rollback in close. handleException itself throws in every path, so the throw
                // keyword here only ends the branch for the compiler.
                em.clear();
                em.getTransaction().begin();
                throw handleException(rbex);
            } catch (RuntimeException ex) {
                throw handleException(ex);
            }

        }

        @Override
        public void flush() {
            // Sends pending changes to the database without committing and without calling any
            // hooks.
            em.flush();
        }

        @Override
        public void close() {
            // Inner closes of nested read-only opens only decrement the counter. Only the
            // outermost close releases the block.
            if (--nestingCounter == 0) {
                Duration txDuration = sw.elapsed();
                // The 15000 ms limit applies to time outside database operations, since the watch
                // was paused during them. Above the limit a warning is logged with a slice of the
                // current stack.
                if (txDuration.toMillis() > 15000L) {
                    LOG.warn("Database Connection held too long outside of database operations ({}) -- refactor is in order\n{}",
                             txDuration,
                             ThreadUtils.printStack(Thread.currentThread().getStackTrace(), 1, 6));
                } else if (LOG.isTraceEnabled()) {
                    LOG.trace("Connection held for {} outside of database operations\n{}",
                              txDuration,
                              ThreadUtils.printStack(Thread.currentThread().getStackTrace(), 1, 6));
                }

                // Cleanup runs in order. Any uncommitted work is rolled back, so an explicit block
                // loses changes that were never committed. Next the EntityManager is closed if
                // open and the ThreadLocal is cleared, so the next beginBlock on this thread
                // builds a new block. Finally afterOperation pairs with the beforeOperation call
                // made in beginBlock.
                EntityTransaction tx = em.getTransaction();
                Suppressor.start()
                        .conditionallyDoSuppressed(tx.isActive(), tx::rollback)
                        .conditionallyDoSuppressed(em.isOpen(), em::close)
                        .doSuppressed(tlTransactionBlock::remove)
                        .doSuppressed(databaseProvider::afterOperation)
                        .finish();
            }
        }

        /**
         * Takes a snapshot only for classes with a hook registered under their exact runtime
         * class; a subclass instance is not tracked unless its own class is registered. Entities
         * loaded while hooks run are also skipped.
         */
        void postLoad(EntityBase entity) {
            if (!callingDbHooks && dbHooksByEntityClass.containsKey(entity.getClass())) {
                EntityBase cleanCopy = entity.shadow();
                originalMap.put(entity, cleanCopy);
            }
        }

        /**
         * Records an insert for hooked classes. A persist issued from inside a hook fails the
         * state check instead.
         */
        void postPersist(EntityBase entity) {
            Preconditions.checkState(!callingDbHooks, "Database inserts MUST NOT be executed directly from DbHooks");
            if (dbHooksByEntityClass.containsKey(entity.getClass())) {
                insertedObjects.add(entity);
            }
        }

        void postRemove(EntityBase entity) {
            Preconditions.checkState(!callingDbHooks, "Database deletions MUST NOT be executed directly from DbHooks");
            if (dbHooksByEntityClass.containsKey(entity.getClass())) {
                deletedObjects.add(entity);
            }
        }

        /**
         * Calls hooks in a fixed order: postUpdate for dirty snapshotted entities, then postInsert
         * for inserts, then postRemove for deletions. Calling commit from within a hook fails the
         * first check.
         */
        protected void callDbHooks() {
            Preconditions.checkState(!callingDbHooks, "Database commit MUST NOT be executed directly from DbHooks");
            callingDbHooks = true;
            // Time spent in hook code is counted as time held outside database operations.
            try (Resource run = runStopwatchForOutsideDbOps()) {
                for (Map.Entry<EntityBase, EntityBase> originalModified : originalMap.entrySet()) {
                    EntityBase modified = originalModified.getKey();
                    // Only entities whose isDirty() is true get postUpdate. Resetting the flag
                    // afterwards stops an unchanged entity from firing again at the next commit in
                    // the same block. The snapshot stays the copy taken earlier.
                    if (modified.isDirty()) {
                        for (DbHook<EntityBase> dbHook : dbHooksByEntityClass.get(modified.getClass())) {
                            // Each hook call is wrapped in a SteppedTimeLogger labelled with the
                            // hook's class, for timing.
                            try (SteppedTimeLogger lg = new SteppedTimeLogger(LOG, 100,  "DbHook.postUpdate for %s", dbHook.getClass())) {
                                // Extra debug output for TagInfo entities only. It is built only
                                // when debug logging is on.
                                if (LOG.isDebugEnabled() && modified instanceof TagInfo) {
                                    LOG.debug("ACME DEBUG : JPA : Thread ID [{}], Thread Name [{}]", Thread.currentThread().getId(), Thread.currentThread().getName());
                                    TagInfo tagInfo = (TagInfo)modified;
                                    LOG.debug("ACME DEBUG : JPA : Call DbHook [{}] for TagInfo ID [{}], TagInfo Name [{}]",
                                                    dbHook.toString(), tagInfo.getId(), tagInfo.getName().orElse("NO TAG NAME"));
                                }
                                dbHook.postUpdate(originalModified.getValue(), modified);
                            }
                        }
                        modified.resetDirtyFlag();
                    }
                }
                for (EntityBase entity : insertedObjects) {
                    for (DbHook<EntityBase> dbHook : dbHooksByEntityClass.get(entity.getClass())) {
                        try (SteppedTimeLogger tapl = new SteppedTimeLogger(LOG, 100, "DbHook.postInsert for %s", dbHook.getClass())){
                            dbHook.postInsert(entity);
                        }
                    }
                    // After postInsert the entity gets a clean dirty flag and a fresh snapshot, so
                    // later changes in the same block are reported as updates against the state it
                    // had after insert.
                    entity.resetDirtyFlag();
                    EntityBase cleanCopy = entity.shadow();
                    originalMap.put(entity, cleanCopy);
                }
                for (EntityBase entity : deletedObjects) {
                    for (DbHook<EntityBase> dbHook : dbHooksByEntityClass.get(entity.getClass())) {
                        try (SteppedTimeLogger tapl = new SteppedTimeLogger(LOG, 100, "DbHook.postRemove for %s", dbHook.getClass())){
                            dbHook.postRemove(entity);
                        }
                    }
                }
            } finally {
                // Runs even when a hook throws. The lists are emptied, so the next commit does not
                // report the same rows again. If a hook throws, the hooks after it in that commit
                // are not called, and their records are dropped.
                insertedObjects.clear();
                deletedObjects.clear();
                callingDbHooks = false;
            }
        }



    }

    /**
     * Supplies the schema, connection settings and exception checks, plus the beforeOperation and
     * afterOperation calls made around each outermost block.
     */
    private DatabaseProvider databaseProvider;
    /**
     * Null until the first successful start. beginBlock takes a new EntityManager from it for each
     * new block.
     */
    private EntityManagerFactory emFactory;
    /**
     * Written only inside the synchronized start and stop. Operations check it and throw
     * DataStoreUnavailableException while it is false.
     */
    private boolean isAvailable = false;
    /**
     * Hooks keyed by exact entity class. containsKey on this map decides whether updates and
     * deletes load entities one by one or use a bulk statement.
     */
    private ThreadSafeMultimap<Class<? extends EntityBase>, DbHook<EntityBase>> dbHooksByEntityClass = new ThreadSafeMultimap<>();
    /**
     * Cache of the classes reached by cascading deletes from each class. It is filled lazily by
     * cascadeDeletesEntitiesWithDbHook.
     */
    private ThreadSafeMultimap<Class<? extends EntityBase>, Class<? extends EntityBase>> classToCascadeDeletedClasses =
        new ThreadSafeMultimap<>();

    @Inject
    public JpaDataStoreImpl(DatabaseProvider databaseProvider) {
        this.databaseProvider = databaseProvider;
    }

    /**
     * Does nothing if already started. On any exception it logs and calls stop, so isAvailable
     * stays false and the factory is closed. Hooks get postDataStoreRestart only after a
     * successful start, including the first one.
     */
    @Activate
    public synchronized void start() {
        if (isAvailable) {
            return;
        }

        System.setProperty("hibernate.types.print.banner", "false");
        
        LOG.info("Got schema from {}", databaseProvider);
        SchemaProvider schemaProvider = databaseProvider.getSchemaProvider();
        AlwaysLogger.log("Starting datastore with {}", schemaProvider);

        try {
            databaseProvider.checkSchema();

            LOG.info("Creating entity manager factory using persistence unit {}", schemaProvider.getPersistenceUnitName());
            // The persistence unit comes from the schema provider, and the map from
            // getDbConfiguration adds the connection settings.
            this.emFactory = Persistence.createEntityManagerFactory(schemaProvider.getPersistenceUnitName(), getDbConfiguration());

            LOG.info("DataStore started");
            isAvailable = true;
            // Every registered hook is notified on each successful start, including a restart
            // through stopTemporarily.
            dbHooksByEntityClass.values().forEach(d -> d.postDataStoreRestart());
        } catch (Exception ex) {
            LOG.warn("Failed to start DataStore", ex);
            stop();
        }
    }

    /**
     * Logs the caller's stack and closes the factory if it is open. After this, new operations
     * throw DataStoreUnavailableException. Existing blocks' EntityManagers are not touched here.
     */
    @Deactivate
    public synchronized void stop() {
        AlwaysLogger.log("Stopping the DataStore service\n  Caller information:\n{}",
                         ThreadUtils.printStack(Thread.currentThread().getStackTrace(), 0, 15));
        if (emFactory != null && emFactory.isOpen()) {
            emFactory.close();
        }
        isAvailable = false;
    }

    /**
     * Throws IllegalStateException unless the thread's block state matches insideTx.
     * removeAllInPages calls it with false.
     */
    public void assertInsideTransaction(boolean insideTx) {
        boolean currentlyInTx = tlTransactionBlock.get() != null;

        Preconditions.checkState(currentlyInTx == insideTx, currentlyInTx ? "Already in a block!" : "Not inside a transaction block");
    }

    /**
     * The returned AutoCloseable calls start when closed, so a try-with-resources around
     * maintenance work restarts the store at the end. start does nothing if the store is already
     * running.
     */
    @Override
    public AutoCloseable stopTemporarily() {
        stop();
        return this::start;
    }

    /**
     * Each extra JDBC property gets the prefix "hibernate.connection.", so a key "ssl" becomes
     * "hibernate.connection.ssl". Then come the URL, user, password, a default query timeout of
     * "30000" and the c3p0 class-loader setting. Any single query can override the timeout through
     * applyTimeoutIfSpecified.
     */
    private Map<String, String> getDbConfiguration() {
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        databaseProvider.getExtraJdbcProperties().forEach((k, v) -> builder.put("hibernate.connection." + k, v));

        builder
                .put("javax.persistence.jdbc.url", databaseProvider.getConnectionUrl())
                .put("javax.persistence.jdbc.user", databaseProvider.getUser())
                .put("javax.persistence.jdbc.password", databaseProvider.getPassword())
                .put("javax.persistence.query.timeout", "30000")
                .put("c3p0.contextClassLoaderSource", "caller");

        return builder.build();
    }

    @Override
    public <X extends EntityBase, T extends X> boolean update(Class<T> cls, Operation<X> filter, Collection<ActionOperation<? extends X>> updates) throws DataStoreException {
        // An empty action list is rejected with IllegalArgumentException before any block is
        // opened.
        Preconditions.checkArgument(!updates.isEmpty(), "No update actions provided");

        return doOperationWithResult(AutoTxMode.AUTO_COMMIT, em -> {
            CriteriaBuilder qb = em.getCriteriaBuilder();

            // For hooked classes the matching entities are read in the same writable block, so
            // postLoad snapshots are taken. The setters are then applied to the managed entities.
            // The changes reach the database at flush or commit, and postUpdate fires then. The
            // result is true when at least one entity matched.
            if (dbHooksByEntityClass.containsKey(cls)) {
                List<T> originalEntities = readAll(cls, filter);
                originalEntities.forEach(e -> updates.forEach(a -> {
                    @SuppressWarnings("unchecked")
                    DbField<T> field = (DbField<T>) a.getField();
                    // Each action's value is written through its field's setter onto every loaded
                    // entity. For example, two entities and three actions make six setter calls.
                    field.getSetter().accept(e, a.getValue());
                }));
                return !originalEntities.isEmpty();
            } else {
                CriteriaUpdate<T> cu = qb.createCriteriaUpdate(cls);
                Root<T> root = cu.from(cls);
                // SQL gives the updated table no alias, so a subquery correlated to it would name its
                // own columns: the filter picks the rows in a subquery of their own.
                Subquery<T> rows = cu.subquery(cls);
                Root<T> rowsRoot = rows.from(cls);
                // This yields UPDATE ... WHERE root IN (SELECT r FROM cls r WHERE filter). The
                // filter is built against the subquery's own root, not against the updated table.
                cu.where(root.in(rows.select(rowsRoot).where(buildPredicate(cu, qb, rowsRoot, filter))));
                for (ActionOperation<? extends X> a : updates) {
                    // Every action becomes a SET clause. buildUpdate rejects any other action
                    // kind.
                    buildUpdate(cu, root, a);
                }
                // Returns true when at least one row was updated.
                return em.createQuery(cu).executeUpdate() > 0;
            }
        });
    }

    /**
     * Only SET actions are allowed; any other action throws IllegalArgumentException. The target
     * attribute is looked up by the field's name on the root.
     */
    private <T extends EntityBase> void buildUpdate(CriteriaUpdate<T> cu, Root<T> root, ActionOperation<?> op) {
        Preconditions.checkArgument(op.getAction() == ActionOperation.ActionEnum.SET);
        cu.set(root.get(op.getField().getName()), op.getValue());
    }

    /**
     * Translates an operation tree recursively into a Criteria predicate against root. cq is
     * passed down only so subquery operations can create subqueries. Any operation type or
     * operator/value combination not handled below ends in the IllegalArgumentException at the
     * bottom.
     */
    private <T extends EntityBase, X extends EntityBase> Predicate buildPredicate(CommonAbstractCriteria cq, CriteriaBuilder cb, From<T,X> root, Operation<?> op) {
        if (op instanceof com.meldavik.vms.util.expressions.Expression) {
            @SuppressWarnings("unchecked")
            com.meldavik.vms.util.expressions.Expression<T> filter = (com.meldavik.vms.util.expressions.Expression<T>) op;
            // Children are folded into an empty disjunction or conjunction. In JPA cb.or() with no
            // arguments is false and cb.and() is true, so an OR with no children matches nothing
            // and an AND with no children matches everything. Any boolean op other than OR is
            // treated as AND.
            switch (filter.getBooleanOp()) {
                case OR:
                    Predicate or = cb.or();
                    for (Operation<? extends T> subOp : filter.getOperations()) {
                        or = cb.or(or, buildPredicate(cq, cb, root, subOp));
                    }
                    return or;
                case AND:
                default:
                    Predicate and = cb.and();
                    for (Operation<? extends T> subOp : filter.getOperations()) {
                        and = cb.and(and, buildPredicate(cq, cb, root, subOp));
                    }
                    return and;
            }
        } else {
            if (op instanceof LogicOperation) {
                @SuppressWarnings("unchecked")
                LogicOperation<T> sop = (LogicOperation<T>) op;
                Object value = sop.getValue();
                // Comparable values try the range operators first. For any other operator the
                // switch breaks and falls through to the general handling below.
                if (value instanceof Comparable) {
                    Path<Comparable<Object>> path = getPath(root, sop.getField());

                    switch (sop.getOperatorEnum()) {
                    case GT:
                        return cb.greaterThan(path, (Comparable)value);
                    case GTE:
                        return cb.greaterThanOrEqualTo(path, (Comparable)value);
                    case LT:
                        return cb.lessThan(path, (Comparable)value);
                    case LTE:
                        return cb.lessThanOrEqualTo(path, (Comparable)value);
                default:
                    break;
                    }
                }

                // getPath adds a LEFT join when the field is a JoinField, so the comparison then
                // targets the joined entity's attribute.
                Path<Object> path = getPath(root, sop.getField());

                // Collection values support only IS_IN and IS_NOT_IN here. Other operators
                // continue to the general switch.
                if (value instanceof Collection) {
                    @SuppressWarnings("unchecked")
                    Collection<Object> collection = (Collection<Object>) value;
                    switch (sop.getOperatorEnum()) {
                        case IS_IN:
                            if (collection.isEmpty()) {
                                // an empty IN list is always false
                                return cb.equal(cb.literal(0), cb.literal(1));
                            }
                            return path.in(collection);
                        case IS_NOT_IN:
                            // The NOT IN counterpart: an empty exclusion list excludes nothing, so
                            // 1=1 matches every row.
                            if (collection.isEmpty()) {
                                return cb.equal(cb.literal(1), cb.literal(1));
                            }
                            return cb.not(path.in(collection));
                    default:
                        break;
                    }
                }

                // EQ, NEQ, EXISTS and DOES_NOT_EXIST use the resolved path. The empty and
                // membership checks use root.get on the field name directly, so no JoinField join
                // is added for them.
                switch (sop.getOperatorEnum()) {
                case EQ:
                    return cb.equal(path, value);
                case NEQ:
                    return cb.notEqual(path, value);
                case EXISTS:
                    return cb.isNotNull(path);
                case DOES_NOT_EXIST:
                    return cb.isNull(path);
                case IS_NOT_EMPTY:
                    return cb.isNotEmpty(root.get(sop.getField().getName()));
                case IS_EMPTY:
                    return cb.isEmpty(root.get(sop.getField().getName()));
                case CONTAINS:
                    return cb.isMember(value, root.get(sop.getField().getName()));
                case DOES_NOT_CONTAIN:
                    return cb.isNotMember(value, root.get(sop.getField().getName()));
                default:
                    // The case-insensitive operators apply only to String values and compare
                    // upper(column) with the upper-cased value. LIKE wraps the value in percent
                    // signs, so "ab" becomes the pattern "%AB%" and matches any value containing
                    // it. A non-String value with one of these operators falls through to the
                    // exception.
                    if (value instanceof String) {
                        Expression<String> pathAsString = path.as(String.class);
                        switch (sop.getOperatorEnum()) {
                        case EQ_IGNORE_CASE:
                            return cb.equal(cb.upper(pathAsString), value.toString().toUpperCase());
                        case NEQ_IGNORE_CASE:
                            return cb.notEqual(cb.upper(pathAsString), value.toString().toUpperCase());
                        case LIKE:
                            return cb.like(cb.upper(pathAsString), String.format("%%%s%%", value.toString().toUpperCase()));
                        default:
                            break;
                        }
                    }
                }
            } else {
                if (op instanceof JoinOperation<?, ?>) {
                    @SuppressWarnings("unchecked")
                    JoinOperation<T, EntityBase> jop = (JoinOperation<T, EntityBase>) op;
                    // Every JoinOperation adds its own LEFT join on the named field. The
                    // right-hand operation is then built against the joined entity.
                    Join<T, EntityBase> join = root.join(jop.getField().getName(), JoinType.LEFT);
                    return buildPredicate(cq, cb, join, jop.getRhs());
                } else {
                    if (op instanceof SubQueryOperation<?,?>) {
                        @SuppressWarnings("unchecked")
                        SubQueryOperation<T, EntityBase> subQueryOperation = (SubQueryOperation<T, EntityBase>) op;
                        switch (subQueryOperation.getOp()) {
                        case SEMI_JOIN:
                        case ANTI_JOIN:
                            // Builds EXISTS (SELECT 1 FROM subFrom s WHERE link AND rhs(s)).
                            // SEMI_JOIN keeps the rows that have a match, and ANTI_JOIN negates it
                            // to keep the rows that have none.
                            Subquery<Integer> sq = cq.subquery(Integer.class);
                            Root<EntityBase> sqroot = sq.from(subQueryOperation.getSubFrom());
                            // Correlating the outer root or join lets the subquery refer to the
                            // current outer row.
                            From<T,T> sqRefToOuter = root instanceof Join ? sq.correlate((Join<T,T>) root) : sq.correlate((Root<T>)root);
                            sq.select(cb.literal(1));
                            DbField<EntityBase> sqBackRefField = subQueryOperation.getBackRef();
                            Predicate backRef;
                            // The shape of the link depends on whether the back-reference and the
                            // left-side field are collections: a membership test, a foreign-key
                            // equality, or a direct entity equality.
                            if (Collection.class.isAssignableFrom(sqBackRefField.getType())) {
                                // 1:N or N:N
                                DbField<T> leftSideField = subQueryOperation.getField();
                                if (Collection.class.isAssignableFrom(leftSideField.getType())) {
                                    // N:N like nvr.alerts =semi> alert.nvrs
                                    Path<Collection<T>> pathBack = sqroot.get(sqBackRefField.getName());
                                    backRef = cb.isMember(sqRefToOuter, pathBack);
                                } else {
                                    // 1:N like nvr.cameras =semi> cam.nvr
                                    Path<?> fk = sqRefToOuter.get(leftSideField.getName());
                                    backRef = cb.equal(fk, sqroot);
                                }
                            } else {
                                // 1:1
                                Path<EntityBase> pathBack = sqroot.get(sqBackRefField.getName());
                                backRef = cb.equal(sqRefToOuter, pathBack);
                            }
                            // The right-hand operation is built against the subquery's root, so
                            // its fields refer to the subquery's entity.
                            sq.where(cb.and(backRef, buildPredicate(cq, cb, sqroot, subQueryOperation.getRhs())));
                            Predicate ret = cb.exists(sq);
                            return subQueryOperation.getOp() == SubQueryOperation.SubQueryOp.SEMI_JOIN ? ret : cb.not(ret);
                        default:
                            break;
                        }
                    } else {
                        // Constant predicates: 1=2 never matches and 1=1 always does.
                        if (op instanceof LogicalContradiction) {
                            return cb.equal(cb.literal(1), cb.literal(2));
                        } else if (op instanceof LogicalTautology) {
                            return cb.equal(cb.literal(1), cb.literal(1));
                        }
                    }
                }
            }
        }
        throw new IllegalArgumentException("Invalid operation: " + op);
    }

    @SuppressWarnings("unchecked")
    private <Y, T, X> Path<Y> getPath(From<T,X> root, ExpressionField<?> field) {
        if (field instanceof JoinField) {
            DbField<?> rhs = ((JoinField<?,?,?>)field).getRhs();
            return (Path<Y>) root.join(field.getName(), JoinType.LEFT).get(rhs.getName());
        }
        return root.get(field.getName());
    }

    @Override
    public <T extends EntityBase> T insert(final T anything) throws DataStoreException {
        // With no open block this runs and commits in its own block, and postInsert hooks fire.
        // Inside a block the entity is only persisted and is written at that block's commit. The
        // same instance is returned.
        return doOperationWithResult(AutoTxMode.AUTO_COMMIT, em -> {
            em.persist(anything);
            return anything;
        });
    }

    @Override
    public <T extends EntityBase> T insertAndCommit(final T anything) throws DataStoreException {
        // Commits the EntityManager's transaction directly. In an implicit block, txx.commit then
        // finds the transaction inactive and only runs the hooks. Inside an explicit block the
        // transaction stays inactive until the next AUTO_COMMIT operation begins one, and no hooks
        // run until the block's own commit.
        return doOperationWithResult(AutoTxMode.AUTO_COMMIT, em -> {
            em.persist(anything);
            em.getTransaction().commit();
            return anything;
        });
    }

    @Override
    public <T extends EntityBase> boolean remove(final T anything) throws DataStoreException {
        return doOperationWithResult(AutoTxMode.AUTO_COMMIT, em -> {
            // A managed instance is removed as it is. A detached one is matched by its identity()
            // operation instead.
            if (em.contains(anything)) {
                em.remove(anything);
                return true;
            } else {
                @SuppressWarnings("unchecked")
                Class<T> cls = (Class<T>) anything.getClass();

                CriteriaBuilder qb = em.getCriteriaBuilder();

                // Classes with hooks, or whose cascading deletes reach hooked classes, are loaded
                // and removed through the EntityManager. Other classes use a bulk delete that
                // bypasses the persistence context. Either way the result is whether anything was
                // removed.
                if (dbHooksByEntityClass.containsKey(cls) || cascadeDeletesEntitiesWithDbHook(cls)) {
                    Optional<T> opt = readOne(cls, anything.identity());
                    if(opt.orElse(null) != null) {
                        em.remove(opt.get());
                        return true;
                    }
                } else {
                    CriteriaDelete<T> cd = qb.createCriteriaDelete(cls);
                    cd.where(buildPredicate(cd, qb, cd.from(cls), anything.identity()));
                    return em.createQuery(cd).executeUpdate() > 0;
                }
                return false;
            }
        });
    }

    /**
     * Only the list of cascade-deleted classes is cached. Hook registration is checked on every
     * call, so hooks registered later are still seen. A null from the cache means the list has not
     * been computed yet.
     */
    private boolean cascadeDeletesEntitiesWithDbHook(Class<? extends EntityBase> cls) {
        Collection<Class<? extends EntityBase>> cascadeDeletedClasses = classToCascadeDeletedClasses.get(cls);
        if (cascadeDeletedClasses == null) {
            cascadeDeletedClasses = JpaUtil.findCascadeDeletedEntities(cls, classToCascadeDeletedClasses);
            classToCascadeDeletedClasses.replace(cls, cascadeDeletedClasses);
        }
        return cascadeDeletedClasses.stream().anyMatch(c -> dbHooksByEntityClass.containsKey(c));
    }

    @Override
    public <T extends EntityWithId> boolean removeById(final Class<T> clazz, final String id) throws DataStoreException {
        return doOperationWithResult(AutoTxMode.AUTO_COMMIT, em -> {
            CriteriaBuilder qb = em.getCriteriaBuilder();

            // Hooked classes load the entity by id in the same block and remove it. Other classes
            // delete by the "id" attribute in bulk. Both return whether a row matched.
            if (dbHooksByEntityClass.containsKey(clazz) || cascadeDeletesEntitiesWithDbHook(clazz)) {
                Optional<T> entityOpt = getById(clazz, id);
                entityOpt.ifPresent(em::remove);
                return entityOpt.isPresent();
            } else {
                CriteriaDelete<T> cq = qb.createCriteriaDelete(clazz);
                Root<T> from = cq.from(clazz);
                cq.where(qb.equal(from.get("id"), id));

                return em.createQuery(cq).executeUpdate() != 0;
            }
        });
    }

    @Override
    public <T extends EntityBase> int removeAll(final Class<T> clazz, final Operation<T> identity) throws DataStoreException {
        return doOperationWithResult(AutoTxMode.AUTO_COMMIT, em -> {
            CriteriaBuilder qb = em.getCriteriaBuilder();

            // In the hooked path the count is the number of entities loaded and removed. In the
            // bulk path it is the row count from executeUpdate.
            if (dbHooksByEntityClass.containsKey(clazz) || cascadeDeletesEntitiesWithDbHook(clazz)) {
                List<T> entities = readAll(clazz, identity);
                entities.forEach(e -> em.remove(e));
                return entities.size();
            } else {
                CriteriaDelete<T> cq = qb.createCriteriaDelete(clazz);
                Root<T> from = cq.from(clazz);
                cq.where(buildPredicate(cq, qb, from, identity));

                return em.createQuery(cq).executeUpdate();
            }
        });
    }

    @Override
    public <T extends EntityBase> int removeAllInPages(final Class<T> clazz, final DbField<T> pkField,
            final Query<T> identity, int pageSize, final int maxToRemove) throws DataStoreException {
        // Must run outside any block, so each page runs and commits in its own implicit block.
        assertInsideTransaction(false);
        boolean useDbHookedWorkaround = dbHooksByEntityClass.containsKey(clazz) || cascadeDeletesEntitiesWithDbHook(clazz);

        LOG.debug("Requested to remove {} in pages (filter {})", clazz.getSimpleName(), identity);
        Query<T> idLimited = identity.limit(pageSize);
        int total = 0;
        while(true) {
            int deletedInPage;

            // Each page asks for at most the smaller of pageSize and what is still allowed. With
            // pageSize 100 and maxToRemove 250 the pages are capped at 100, 100, then 50.
            idLimited.limit(Math.min(pageSize, maxToRemove - total));

            if (useDbHookedWorkaround) {
                deletedInPage = removeAll(clazz, idLimited);
            } else {
                deletedInPage = doOperationWithResult(AutoTxMode.AUTO_COMMIT, em -> {
                    // select the primary keys of the page first, then delete by key
                    List<Long> pks = selectAll(new SelectOperation<>(pkField, Long.class, SelectOperation.SelectOp.COLUMN), idLimited);
                    if (pks.isEmpty()) {
                        return 0;
                    }

                    CriteriaBuilder qb = em.getCriteriaBuilder();
                    CriteriaDelete<T> cq = qb.createCriteriaDelete(clazz);
                    Root<T> from = cq.from(clazz);
                    cq.where(buildPredicate(cq, qb, from, pkField.isIn(pks)));

                    return em.createQuery(cq).executeUpdate();
                });
            }

            total += deletedInPage;
            LOG.debug("Successfully removed a page of {} - running total {}", deletedInPage, total);
            // A page shorter than pageSize means no matching rows are left. Reaching maxToRemove
            // also stops the loop. In the example above the third page deletes 50, which is not
            // 100, so the total of 250 is returned.
            if (deletedInPage != pageSize || total >= maxToRemove) {
                break;
            }
        }
        LOG.debug("Completed removing pages of {}", clazz.getSimpleName());
        return total;
    }

    @Override
    public <X extends EntityBase, T extends X> Optional<T> readOne(final Class<T> clazz, final Operation<X> identity) throws DataStoreException {
        // In an implicit block the block is read-only, so the Hibernate read-only hint is true.
        // Inside a writable block the hint is false.
        return doOperationWithResult(AutoTxMode.READ_ONLY, em -> {
            CriteriaBuilder qb = em.getCriteriaBuilder();
            CriteriaQuery<T> cq = qb.createQuery(clazz);
            Root<T> from = cq.from(clazz);
            cq.where(buildPredicate(cq, qb, from, identity));

            // Ordering here uses each field's name directly on the root, without the JoinField
            // join or the nulls-last handling of applyOrderClauses.
            if (identity instanceof Query) {
                Query<X> q = (Query<X>) identity;
                List<Order> orders = new ArrayList<>();
                for (OrderOperation<?> o : q.getOrder()) {
                    Path<?> x = from.get(o.getField().getName());
                    orders.add(o.isAscending() ? qb.asc(x) : qb.desc(x));
                }

                if (!orders.isEmpty()) {
                    cq.orderBy(orders);
                }

                cq.distinct(q.isDistinct());
                addFetchFields(from, q);
            }

            // At most one row is fetched, and the stream turns it into an Optional, or returns
            // empty when there is none.
            return em.createQuery(cq)
                    .setMaxResults(1)
                    .setHint("org.hibernate.readOnly", isReadOnly())
                    .getResultList()
                    .stream()
                    .map(Optional::of)
                    .findAny()
                    .orElseGet(Optional::empty);
        });
    }

    /**
     * Matches on the attribute named "id". No row limit is set, and findAny picks an element from
     * the result list.
     */
    @Override
    public <T extends EntityWithId> Optional<T> getById(Class<T> clazz, final String id) throws DataStoreException {
        return doOperationWithResult(AutoTxMode.READ_ONLY, em -> {
            CriteriaBuilder qb = em.getCriteriaBuilder();
            CriteriaQuery<T> cq = qb.createQuery(clazz);
            Root<T> from = cq.from(clazz);
            cq.where(qb.equal(from.get("id"), id));

            return em.createQuery(cq)
                    .setHint("org.hibernate.readOnly", isReadOnly())
                    .getResultList()
                    .stream()
                    .map(Optional::of)
                    .findAny()
                    .orElseGet(Optional::empty);
        });
    }

    @Override
    public <T extends EntityWithId> boolean exists(Class<T> clazz, String id) throws DataStoreException {
        // Counts the rows with the given id. A null or zero count gives false, and any positive
        // count gives true.
        return doOperationWithResult(AutoTxMode.READ_ONLY, entityManager -> {
            CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
            CriteriaQuery<Long> countQuery = criteriaBuilder.createQuery(Long.class);
            Root<T> root = countQuery.from(clazz);
            countQuery.select(criteriaBuilder.count(root));
            countQuery.where(criteriaBuilder.equal(root.get("id"), id));

            TypedQuery<Long> typedQuery = entityManager.createQuery(countQuery).setHint("org.hibernate.readOnly", isReadOnly());
            Long count = typedQuery.getSingleResult();

            if (count == null || count == 0) {
                return false;
            }

            return true;
        });

    }

    @Override
    public <T extends EntityBase> List<T> readAll(final Class<T> clazz) throws DataStoreException {
        return doOperationWithResult(AutoTxMode.READ_ONLY, em -> {
            CriteriaBuilder qb = em.getCriteriaBuilder();
            CriteriaQuery<T> cq = qb.createQuery(clazz);
            cq.from(clazz);
            return em.createQuery(cq)
                    .setHint("org.hibernate.readOnly", isReadOnly())
                    .getResultList();
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public <X extends EntityBase, T extends X> List<T> readAll(final Class<T> clazz, final Operation<X> filter) throws DataStoreException {
        return doOperationWithResult(AutoTxMode.READ_ONLY, em -> {
            int limit = Integer.MAX_VALUE;
            // A Query whose limit is 0 returns an empty list without building or running a query.
            if (filter instanceof Query && ((Query<?>)filter).getLimit().orElse(limit) == 0) {
                return Collections.emptyList();
            }

            CriteriaBuilder qb = em.getCriteriaBuilder();
            CriteriaQuery<T> cq =  qb.createQuery(clazz);
            Root<T> from = cq.from(clazz);
            cq.where(buildPredicate(cq, qb, from, filter));

            // Defaults are no limit (Integer.MAX_VALUE) and no skip. For example, a limit of 20
            // and a skip of 40 return rows 41 to 60 of the ordered result.
            int skip = 0;
            if (filter instanceof Query) {
                Query<X> q = (Query<X>) filter;
                limit = q.getLimit().orElse(limit);
                skip = q.getSkip().orElse(0);

                applyOrderClauses(qb, cq, from, q);

                cq.distinct(q.isDistinct());
                addFetchFields(from, q);
            }

            return applyTimeoutIfSpecified(filter, em.createQuery(cq))
                    .setMaxResults(limit)
                    .setFirstResult(skip)
                    .setHint("org.hibernate.readOnly", isReadOnly())
                    .getResultList();
        });
    }

    /**
     * Builds ORDER BY from the query's order operations. Each field is cast to DbField. A
     * JoinField adds a LEFT join and orders by the right-hand attribute instead.
     */
    private <T extends EntityBase> void applyOrderClauses(CriteriaBuilder qb, CriteriaQuery<?> cq, Root<T> from, Query<?> q) {
        List<Order> orders = new ArrayList<>();

        for (OrderOperation<?> o : q.getOrder()) {
            DbField<?> field = (DbField<?>) o.getField();
            Path<Object> x = from.get(field.getName());

            if (field instanceof JoinField) {
                @SuppressWarnings("unchecked")
                Join<T, Object> join = from.join(field.getName(), JoinType.LEFT);
                DbField<?> joinField = ((JoinField<?,?,?>)field).getRhs();
                x = join.get(joinField.getName());
            }

            // For optional fields with nulls-last, a CASE key (1 for null, 0 otherwise) is sorted
            // ascending first. Non-null rows therefore come before null rows, whatever the
            // database's own null ordering is.
            if (o.isNullsLast() && field.isOptional()) {
                Expression<Object> isNull = qb.selectCase()
                        .when(x.isNull(), 1)
                        .otherwise(0);
                orders.add(qb.asc(isNull));
            }

            orders.add(o.isAscending() ? qb.asc(x) : qb.desc(x));
        }

        if (!orders.isEmpty()) {
            cq.orderBy(orders);
        }
    }

    /**
     * Each fetch field becomes a LEFT fetch join, so those associations are loaded in the same
     * query.
     */
    private <X extends EntityBase, T extends X> void addFetchFields(Root<T> from, Query<?> query) {
        query.getFetchFields().stream()
            .map(ExpressionField::getName)
            .forEach(n -> from.fetch(n, JoinType.LEFT));
    }

    @Override
    public Resource beginReadOnlyPreferredBlock() {
        TransactionBlock block = tlTransactionBlock.get();
        if (block != null && !block.isReadOnly) {
            return Resource.NO_OP;
        }
        return beginReadOnlyBlock();
    }

    @Override
    public TransactionBlock beginBlock(boolean readOnly) {
        if (!isAvailable()) {
            throw new DataStoreUnavailableException("DataStore is offline for maintenance");
        }
        TransactionBlock block = tlTransactionBlock.get();
        if (block != null) {
            Preconditions.checkState(readOnly && block.isReadOnly,
                    "Already in a block or attempting to nest a read-only transaction in a writable one!");
            block.nest();
        } else {
            databaseProvider.beforeOperation();
            block = new TransactionBlock(emFactory.createEntityManager(), readOnly);
            tlTransactionBlock.set(block);
        }
        return block;
    }

    /**
     * With no block open, this counts as read-only.
     */
    protected Boolean isReadOnly() {
        return Optional.ofNullable(tlTransactionBlock.get())
                .map(bs -> bs.isReadOnly)
                .orElse(true);
    }



    /**
     * With no block open, it opens one in the requested mode and try-with-resources closes it when
     * the call ends. Closing rolls back anything uncommitted, closes the EntityManager and clears
     * the ThreadLocal. With a block open it reuses that block, so AUTO_COMMIT changes wait for the
     * block's commit.
     */
    protected <T> T doOperationWithResult(AutoTxMode autoTxMode,
            DataStoreOperationWithResult<T> op) throws DataStoreException {
        if (!isAvailable) {
            throw new DataStoreUnavailableException("DataStore is offline for maintenance");
        }

        boolean autoTx = tlTransactionBlock.get() == null;
        TransactionBlock txx;
        if (autoTx) {
            try (TransactionBlock _txx = beginBlock(autoTxMode == AutoTxMode.READ_ONLY)) {
                txx = _txx;
                return doOperationWithResultInner(autoTxMode, op, autoTx, txx);
            }
        } else {
            txx = tlTransactionBlock.get();
            return doOperationWithResultInner(autoTxMode, op, autoTx, txx);
        }
    }

    /**
     * The stopwatch is paused for the whole operation. A transaction is begun for AUTO_COMMIT if
     * none is active, for example after insertAndCommit. A commit happens only when this call
     * opened the block. Any RuntimeException is translated by handleException.
     */
    private <T> T doOperationWithResultInner(AutoTxMode autoTxMode, DataStoreOperationWithResult<T> op,
            boolean autoTx, TransactionBlock txx) {
        EntityTransaction emTx = txx.em.getTransaction();
        try (Resource pause = txx.pauseStopwatchForDbOps();) {
            if (autoTxMode == AutoTxMode.AUTO_COMMIT && !emTx.isActive()) {
                emTx.begin();
            }

            T result = op.doOperationAndReturn(txx.em);

            if (autoTxMode == AutoTxMode.AUTO_COMMIT && autoTx) {
                txx.commit();
            }

            return result;
        } catch (RuntimeException e) {
            throw handleException(e);
        }
    }

    /**
     * Always throws; the return type exists only so callers can write throw handleException(e).
     * DataStoreException instances pass through unchanged, and the provider inspects the exception
     * first. The constraint-violation test searches the whole cause chain and runs before the
     * rollback test, so a rollback caused by a constraint violation is reported as a constraint
     * violation. Anything else is wrapped in DataStoreException.
     */
    private RuntimeException handleException(RuntimeException e) {
        Throwables.throwIfInstanceOf(e, DataStoreException.class);
        databaseProvider.checkException(e);

        if (ExceptionUtils.indexOfType(e, ConstraintViolationException.class) >= 0) {
            throw new DataStoreConstraintViolationException(e);
        }

        if (e instanceof RollbackException) {
            throw new DataStoreTransactionRollbackException(e); // NOSONAR
        }

        throw new DataStoreException(e); // NOSONAR
    }

    /**
     * Same as doOperationWithResult, with the null result dropped.
     */
    protected void doOperation(AutoTxMode autoTxMode, DataStoreOperation op) throws DataStoreException {
        doOperationWithResult(autoTxMode, op);
    }

    public boolean isCorrupted() {
        return databaseProvider.isCorrupted();
    }

    /**
     * Synchronized, so it reads the flag under the same lock as start and stop.
     */
    public synchronized boolean isAvailable() {
        return isAvailable;
    }

    @Override
    public <X extends EntityBase, T extends X, V extends Comparable<? super V>> Optional<V> select(
            SelectOperation<T, V> select, Operation<X> filter) {
        // Returns a single aggregate or column value from the field's entity class. Limit, skip
        // and order on the filter are ignored. MAX over zero rows yields one null row, which
        // ofNullable turns into an empty Optional.
        return doOperationWithResult(AutoTxMode.READ_ONLY, em -> {
            CriteriaBuilder qb = em.getCriteriaBuilder();
            CriteriaQuery<V> cq = qb.createQuery(select.getTargetType());
            @SuppressWarnings("unchecked")
            Root<T> from = cq.from(select.getField().getEntityClass());
            Path<V> path = from.get(select.getField().getName());

            buildSelectClause(select, qb, cq, path);

            cq.where(buildPredicate(cq, qb, from, filter));
            List<V> results = applyTimeoutIfSpecified(filter, em.createQuery(cq)).getResultList();
            if (!results.isEmpty()) {
                return Optional.ofNullable(results.get(0));
            }

            return Optional.empty();
        });
    }

    /**
     * A per-query timeout from a Query overrides the default of 30000 set in getDbConfiguration.
     * Other operation types leave the query as it is.
     */
    private <T> TypedQuery<T> applyTimeoutIfSpecified(Operation<?> filter, TypedQuery<T> query) {
        if (filter instanceof Query) {
            ((Query<?>)filter).getTimeoutMillis().ifPresent(t -> query.setHint("javax.persistence.query.timeout", t));
        }
        return query;
    }

    /**
     * COUNT requires a Long target type and fails with IllegalArgumentException otherwise. MAX and
     * MIN use greatest and least, COLUMN selects the path as it is, and any other op throws
     * UnsupportedOperationException.
     */
    private <V extends Comparable<? super V>, T> void buildSelectClause(SelectOperation<T, V> select,
            CriteriaBuilder qb, CriteriaQuery<V> cq, Path<V> path) {
        switch (select.getOp()) {
            case COUNT:
                Preconditions.checkArgument(select.getTargetType().equals(Long.class));
                @SuppressWarnings("unchecked")
                CriteriaQuery<Long> cqLong = (CriteriaQuery<Long>) cq;
                Path<Long> pathLong = (Path<Long>) path;
                cqLong.select(qb.count(pathLong));
                break;
            case MAX:
                cq.select(qb.greatest(path));
                break;
            case MIN:
                cq.select(qb.least(path));
                break;
            case COLUMN:
                cq.select(path);
                break;
            //$CASES-OMITTED$
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public <T extends EntityBase, V> List<V> selectAll(SelectOperation<T, V> select, Operation<T> filter) {
        // Only COLUMN selections are accepted. A Query filter contributes its limit and ordering,
        // but not skip or distinct.
        Preconditions.checkArgument(select.getOp() == SelectOperation.SelectOp.COLUMN);
        return doOperationWithResult(AutoTxMode.READ_ONLY, em -> {
            CriteriaBuilder qb = em.getCriteriaBuilder();
            CriteriaQuery<V> cq = qb.createQuery(select.getTargetType());
            @SuppressWarnings("unchecked")
            Root<T> from = cq.from(select.getField().getEntityClass());
            Path<V> path = from.get(select.getField().getName());

            cq.select(path);

            cq.where(buildPredicate(cq, qb, from, filter));
            
            int limit = Integer.MAX_VALUE;
            if(filter instanceof Query) {
                limit = ((Query<T>) filter).getLimit().orElse(limit);
                applyOrderClauses(qb, cq, from, (Query<T>) filter);
            }

            return applyTimeoutIfSpecified(filter, em.createQuery(cq)).setMaxResults(limit).getResultList();
        });
    }

    /**
     * Entry point for entity load events. It does nothing with no block open or in a read-only
     * block, so snapshots are kept only in writable blocks.
     */
    public static <T extends EntityBase> void postLoad(T entity) {
        TransactionBlock tx = tlTransactionBlock.get();
        if (tx != null && !tx.isReadOnly) {
            tx.postLoad(entity);
        }
    }

    /**
     * Entry point for persist events. Like postLoad, it records only in a writable block.
     */
    public static <T extends EntityBase> void postPersist(T entity) {
        TransactionBlock tx = tlTransactionBlock.get();
        if (tx != null && !tx.isReadOnly) {
            tx.postPersist(entity);
        }
    }

    /**
     * Entry point for remove events. Like postLoad, it records only in a writable block.
     */
    public static <T extends EntityBase> void postRemove(T entity) {
        TransactionBlock tx = tlTransactionBlock.get();
        if (tx != null && !tx.isReadOnly) {
            tx.postRemove(entity);
        }
    }

    @Override
    public <T extends EntityBase> void registerDbHook(Class<T> clazz, DbHook<T> dbHook) {
        @SuppressWarnings({ "unchecked", "rawtypes" })
        DbHook<EntityBase> cast = (DbHook)dbHook;
        dbHooksByEntityClass.put(clazz, cast);
    }

    @Override
    public <T extends EntityBase> void unregisterDbHook(Class<T> clazz, DbHook<T> dbHook) {
        @SuppressWarnings({ "unchecked", "rawtypes" })
        DbHook<EntityBase> cast = (DbHook)dbHook;
        dbHooksByEntityClass.remove(clazz, cast);
    }

}
