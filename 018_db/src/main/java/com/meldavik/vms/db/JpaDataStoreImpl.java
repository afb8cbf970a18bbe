/*
 * Stores, deletes, updates and queries JPA entities through Hibernate, translating the project's
 * own filter, update, order and aggregate objects into JPA Criteria queries. The OSGi component is
 * bound to a DatabaseProvider, then activated to build one EntityManagerFactory from a named
 * persistence unit. Every public operation goes through doOperationWithResult, which sets the
 * thread's context classloader and opens a manager and transaction wrapper around a lambda. A
 * per-thread TransactionBlock from beginBlock lets several operations share one EntityManager and
 * one transaction, with their own commits turned into no-ops. Runtime failures are mapped to the
 * DataStoreException family by handleException.
 */
package com.meldavik.vms.db;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreContraintVolationException;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DataStoreTransactionRollbackException;
import com.meldavik.vms.db.api.DatabaseProvider;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.db.api.JoinOperation;
import com.meldavik.vms.db.api.SchemaProvider;
import com.meldavik.vms.db.api.SelectOperation;
import com.meldavik.vms.db.api.SubQueryOperation;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.expressions.ActionOperation;
import com.meldavik.vms.util.expressions.LogicOperation;
import com.meldavik.vms.util.expressions.LogicalContradiction;
import com.meldavik.vms.util.expressions.LogicalTautology;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.OrderOperation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.threading.ThreadClassLoaderBlock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.RollbackException;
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
import javax.persistence.spi.PersistenceUnitTransactionType;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.hibernate.boot.registry.classloading.internal.ClassLoaderServiceImpl;
import org.hibernate.boot.registry.classloading.spi.ClassLoaderService;
import org.hibernate.exception.ConstraintViolationException;
import org.hibernate.jpa.boot.internal.EntityManagerFactoryBuilderImpl;
import org.hibernate.jpa.boot.internal.PersistenceXmlParser;
import org.hibernate.jpa.boot.spi.PersistenceUnitDescriptor;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true)
public class JpaDataStoreImpl implements DataStore {
    private static final Logger LOG = LoggerFactory.getLogger(JpaDataStoreImpl.class);

    /**
     * Adapts a lambda that returns nothing to the result-returning form, so doOperation can reuse
     * doOperationWithResult; the result is always null.
     */
    @FunctionalInterface
    interface DataStoreOperation extends DataStoreOperationWithResult<Object> {
        @Override
        default Object doOperationAndReturn(EntityManager em, TransactionWrapper tx) throws DataStoreException {
            doOperation(em, tx);
            return null;
        }

        void doOperation(EntityManager em, TransactionWrapper tx) throws DataStoreException;
    }

    /**
     * Work run by doOperationWithResult with a manager whose transaction is already begun; the
     * lambda must call tx.commit() itself for its changes to persist, otherwise closing the
     * wrapper rolls them back.
     */
    @FunctionalInterface
    interface DataStoreOperationWithResult<T> {
        T doOperationAndReturn(EntityManager em, TransactionWrapper tx) throws DataStoreException;
    }

    /**
     * Handed to operations that run inside a TransactionBlock: commit and close do nothing, so
     * only the block's own commit ends the shared transaction.
     */
    private static final TransactionWrapper NO_OP = new TransactionWrapper() {
        @Override
        public void commit() throws DataStoreException {
        }

        @Override
        public void close() {
        }

    };
    /**
     * Set by the OSGi bind method before activation; start, handleException and isCorrupted all
     * read it.
     */
    private DatabaseProvider databaseProvider;
    /**
     * Built once in start and closed in stop; each operation outside a block creates a fresh
     * EntityManager from it.
     */
    private EntityManagerFactory emFactory;


    /**
     * Per-thread unit of work created by beginBlock: it owns one EntityManager whose transaction
     * begins in the constructor and stays open across all operations on this thread until commit
     * or close.
     */
    private class TransactionBlock implements DbTransaction {
        /**
         * Read through isReadOnly to set the Hibernate read-only hint on queries run inside the
         * block.
         */
        Boolean isReadOnly = Boolean.TRUE;
        EntityManager em;

        TransactionBlock(EntityManager em, Boolean isReadOnly) {
            this.em = em;
            this.isReadOnly = isReadOnly;
            em.getTransaction().begin();
        }

        /**
         * Commits only if the transaction is still active, so a second commit call does nothing;
         * failures are mapped through handleException.
         */
        @Override
        public void commit() {
            try {
                if (em.getTransaction().isActive()) {
                    em.getTransaction().commit();
                }
            } catch (RuntimeException ex) {
                throw handleException(ex);
            }
        }

        /**
         * Rolls back anything left uncommitted, closes the manager and clears the thread-local;
         * clearing it lets a later beginBlock on this thread pass its check and makes later
         * operations use their own managers again.
         */
        @Override
        public void close() {
            EntityTransaction tx = em.getTransaction();
            Suppressor.start()
                    .conditionallyDoSuppressed(tx.isActive(), tx::rollback)
                    .conditionallyDoSuppressed(em.isOpen(), em::close)
                    .doSuppressed(tlTransactionBlock::remove)
                    .finish();
        }

    }

    /**
     * Holds the open block for the current thread only; getManager, getTransaction, isReadOnly and
     * beginBlock all consult it, so blocks are never shared across threads.
     */
    private ThreadLocal<TransactionBlock> tlTransactionBlock = new ThreadLocal<>();
    /**
     * Taken from the schema provider in start and installed as context classloader around every
     * operation so Hibernate can resolve the entity classes.
     */
    private ClassLoader persistenceClassLoader;

    /**
     * OSGi binds this mandatory reference before start runs, which is why start can use the
     * provider without a null check.
     */
    @Reference
    public void bindDatabaseProvider(DatabaseProvider databaseProvider) {
        LOG.info("Got schema from {}", databaseProvider);
        this.databaseProvider = databaseProvider;
    }

    /**
     * Builds the factory under the persistence classloader: it parses persistence units with the
     * connection settings, picks the one whose name matches the schema provider's, captures the
     * class loader service's combined loader, lets the provider check the schema, then builds. If
     * no unit name matches, activation fails with a RuntimeException.
     */
    @Activate
    public void start() throws DataStoreException {
        LOG.info("Starting datastore");

        final SchemaProvider schemaProvider = databaseProvider.getSchemaProvider();

        persistenceClassLoader = schemaProvider.getPersistenceClassLoader();
        // supply a provider class that has our classloader
        try (var clb = ThreadClassLoaderBlock.begin(persistenceClassLoader)) {
            // Lookups can search the schema provider's loader, the persistence loader and this
            // bundle's loader.
            final ClassLoaderService cls = new ClassLoaderServiceImpl(
                    ImmutableSet.of(
                            schemaProvider.getClass().getClassLoader(),
                            persistenceClassLoader,
                            this.getClass().getClassLoader()));


            final PersistenceXmlParser parser = new PersistenceXmlParser(cls, PersistenceUnitTransactionType.RESOURCE_LOCAL);
            final PersistenceUnitDescriptor pu = parser.doResolve(getDbConfiguration()).stream()
                    .filter(p -> p.getName().equals(schemaProvider.getPersistenceUnitName()))
                    .findAny()
                    .orElseThrow(() -> new RuntimeException("No persistence unit definition found"));

            // workWithClassLoader hands its loader to the callback; getAndSet stores it here so it
            // can be passed to the factory builder below.
            final AtomicReference<ClassLoader> builderClassLoader = new AtomicReference<>();
            cls.workWithClassLoader(builderClassLoader::getAndSet);
            // run this with the schema's classloader
            databaseProvider.checkSchema();
            this.emFactory = new EntityManagerFactoryBuilderImpl(pu, getDbConfiguration(), builderClassLoader.get()).build();
        }
    }

    @Deactivate
    public void stop() {
        LOG.info("Stopping datastore");
        emFactory.close();
    }

    /**
     * Builds a new map on each call; start calls it twice, once for parsing and once for building.
     * The query timeout is given in milliseconds under the standard JPA property, so 30000 is
     * thirty seconds.
     */
    private Map<String, String> getDbConfiguration() {
        return ImmutableMap.<String, String>builder()
                .put("javax.persistence.jdbc.url", databaseProvider.getConnectionUrl())
                .put("javax.persistence.jdbc.user", databaseProvider.getUser())
                .put("javax.persistence.jdbc.password", databaseProvider.getPassword())
                .put("javax.persistence.query.timeout", "30000")

                // c3p0 takes its context classloader from the caller
                .put("c3p0.contextClassLoaderSource", "caller")
                .build();
    }

    /**
     * Inside a block the block's manager is reused and closeEm is false, so the wrapper leaves it
     * open; otherwise a new manager is created that the wrapper closes.
     */
    protected EntityManagerWrapper getManager() {
        TransactionBlock bs = tlTransactionBlock.get();
        if (bs != null) {
            return new EntityManagerWrapper(bs.em, false);
        }
        return new EntityManagerWrapper(emFactory.createEntityManager(), true);
    }

    /**
     * Inside a block commits are deferred to the block, so NO_OP is returned; otherwise the
     * returned wrapper commits and, on close, rolls back whatever was not committed.
     */
    private TransactionWrapper getTransaction(final EntityManagerWrapper em) {
        TransactionBlock bs = tlTransactionBlock.get();
        if (bs != null) {
            return NO_OP;
        }

        return new TransactionWrapperImpl(em);
    }

    /**
     * Ensures a transaction is active on the manager; in a block it was begun by TransactionBlock,
     * otherwise the constructor begins it.
     */
    class EntityManagerWrapper implements AutoCloseable {

        private final EntityManager em;
        private final EntityTransaction tx;
        /**
         * True only for managers this wrapper created, so closing never touches a block's manager
         * or transaction.
         */
        private boolean closeEm;

        EntityManagerWrapper(EntityManager em, boolean closeEm) {
            this.em = em;
            this.closeEm = closeEm;
            this.tx = em.getTransaction();
            if (!tx.isActive()) {
                tx.begin();
            }
        }

        /**
         * Runs after the TransactionWrapper closes, because try-with-resources closes in reverse
         * order; the rollback here is therefore usually already done and only the manager close
         * remains.
         */
        @Override
        public void close() {

                Suppressor.start()
                        .conditionallyDoSuppressed(closeEm && tx.isActive(), tx::rollback)
                        .conditionallyDoSuppressed(closeEm && em.isOpen(), em::close)
                        .finish();

        }

        public EntityManager getEm() {
            return em;
        }
    }

    /**
     * Commit and rollback for an operation that owns its manager; read operations never commit, so
     * close rolls back their transaction.
     */
    class TransactionWrapperImpl implements AutoCloseable, TransactionWrapper {

        private final EntityTransaction tx;

        TransactionWrapperImpl(final EntityManagerWrapper em) {
            tx = em.getEm().getTransaction();
        }

        @Override
        public void commit() throws DataStoreException {
            try {
                tx.commit();
            } catch (RuntimeException ex) {
                throw handleException(ex);
            }
        }

        @Override
        public void close() {
            if (tx.isActive()) {
                tx.rollback();
            }

        }

    }

    /**
     * Applies every update to all rows matching the filter in one bulk statement; returns true if
     * at least one row changed. An empty update list is rejected before any database work.
     */
    @Override
    public <X extends EntityBase, T extends X> boolean update(Class<T> cls,
                                                             Operation<X> filter,
                                                             Collection<ActionOperation<? extends X>> updates) throws DataStoreException {
        Preconditions.checkArgument(!updates.isEmpty(), "No update actions provided");
        return doOperationWithResult((em, tx) -> {
            CriteriaBuilder qb = em.getCriteriaBuilder();
            CriteriaUpdate<T> cu = qb.createCriteriaUpdate(cls);
            Root<T> root = cu.from(cls);
            cu.where(buildPredicate(cu, qb, root, filter));

            for (ActionOperation<? extends X> update : updates) {
                buildUpdate(cu, root, update);
            }
            boolean ret = em.createQuery(cu).executeUpdate() > 0;
            tx.commit();
            return ret;
        });
    }

    /**
     * Only SET actions are supported; any other action fails the argument check. The field is
     * addressed by its name on the root.
     */
    private <T extends EntityBase> void buildUpdate(CriteriaUpdate<T> cu, Root<T> root, ActionOperation<?> op) {
        Preconditions.checkArgument(op.getAction() == ActionOperation.ActionEnum.SET);
        cu.set(root.get(op.getField().getName()), op.getValue());
    }

    /**
     * Recursively turns an Operation tree into a Predicate. A LogicOperation is tried against
     * several operator groups in order: comparisons for Comparable values, IN lists for
     * collections, equality, membership and null checks, then case-insensitive string checks; an
     * operator no group accepts ends in IllegalArgumentException.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private <T extends EntityBase, X extends EntityBase> Predicate buildPredicate(CommonAbstractCriteria cq, CriteriaBuilder cb, From<T, X> root, Operation<?> op) {

        if (op instanceof com.meldavik.vms.util.expressions.Expression) {
            com.meldavik.vms.util.expressions.Expression<?> filter = (com.meldavik.vms.util.expressions.Expression<?>) op;
            Predicate ret;

            // Any boolean op other than OR is treated as AND.
            switch (filter.getBooleanOp()) {
                case OR:
                    // Starts from an empty disjunction, which is false, so an OR with no
                    // sub-operations matches nothing; each sub-predicate is OR-ed in turn.
                    ret = cb.or();
                    for (Operation<?> subOp : filter.getOperations()) {
                        ret = cb.or(ret, buildPredicate(cq, cb, root, subOp));
                    }
                    return ret;

                case AND:
                default:
                    // Starts from an empty conjunction, which is true, so an AND with no
                    // sub-operations matches every row.
                    ret = cb.and();
                    for (Operation<?> subOp : filter.getOperations()) {
                        ret = cb.and(ret, buildPredicate(cq, cb, root, subOp));
                    }
                    return ret;

            }
        } else if (op instanceof LogicOperation) {
            LogicOperation<?> sop = (LogicOperation<?>) op;
            Object value = sop.getValue();
            // Strings are Comparable too, so a String with EQ or LIKE passes through this switch
            // without a match and is handled by the later switches.
            if (value instanceof Comparable) {
                @SuppressWarnings("rawtypes")
                Path<Comparable> path = root.get(sop.getField().getName());

                switch (sop.getOperatorEnum()) {
                    case GT:
                        return cb.greaterThan(path, (Comparable) value);
                    case LT:
                        return cb.lessThan(path, (Comparable) value);
                    case GTE:
                        return cb.greaterThanOrEqualTo(path, (Comparable) value);
                    case LTE:
                        return cb.lessThanOrEqualTo(path, (Comparable) value);
                }
            }
            Path<Object> path = root.get(sop.getField().getName());
            // edge case for entity collections
            if (value instanceof Collection) {
                Collection<?> collection = (Collection<?>) value;
                switch (sop.getOperatorEnum()) {
                    case IS_IN:
                        // An empty IN list is replaced by 0 = 1, which never holds, so no row
                        // matches.
                        if (collection.isEmpty()) {
                            return cb.equal(cb.literal(0), cb.literal(1));
                        }
                        return path.in(collection);
                    case IS_NOT_IN:
                        // NOT IN an empty collection is replaced by 1 = 1, so every row matches.
                        if (collection.isEmpty()) {
                            return cb.equal(cb.literal(1), cb.literal(1));
                        }
                        return cb.not(path.in(collection));
                }
            }
            // A collection value with EQ or NEQ reaches this switch after the IN switch finds no
            // match.
            switch (sop.getOperatorEnum()) {
                case EQ:
                    return cb.equal(path, value);
                case NEQ:
                    return cb.notEqual(path, value);
                case CONTAINS:
                    return cb.isMember(value, root.get(sop.getField().getName()));
                case DOES_NOT_CONTAIN:
                    return cb.isNotMember(value, root.get(sop.getField().getName()));
                case DOES_NOT_EXIST:
                    return cb.isNull(path);
                case EXISTS:
                    return cb.isNotNull(path);
            }
            // Both sides are upper-cased, so "abc" with LIKE becomes UPPER(field) LIKE '%ABC%',
            // matching the value anywhere in the field regardless of case.
            if (value instanceof String) {
                Expression<String> pathAsString = path.as(String.class);
                switch (sop.getOperatorEnum()) {
                    case EQ_IGNORE_CASE:
                        return cb.equal(cb.upper(pathAsString), value.toString().toUpperCase());
                    case NEQ_IGNORE_CASE:
                        return cb.notEqual(cb.upper(pathAsString), value.toString().toUpperCase());
                    case LIKE:
                        return cb.like(cb.upper(pathAsString), String.format("%%%s%%", value.toString().toUpperCase()));
                }
            }
        } else if (op instanceof JoinOperation) {
            // Left-joins the named association and builds the right-hand operation against the
            // joined entity, so its field names refer to that entity; rows without a related
            // entity still reach the nested predicate.
            JoinOperation<T, ? extends EntityBase> jop = (JoinOperation<T, ? extends EntityBase>) op;
            Join<T, ? extends EntityBase> join = root.join(jop.getField().getName(), JoinType.LEFT);
            return buildPredicate(cq, cb, join, jop.getRhs());
        } else if (op instanceof SubQueryOperation) {
            // SEMI_JOIN becomes EXISTS and ANTI_JOIN NOT EXISTS over a correlated subquery on the
            // sub-entity; any other op falls out of the switch and ends in
            // IllegalArgumentException.
            SubQueryOperation<T, EntityBase> subQueryOperation = (SubQueryOperation<T, EntityBase>) op;
            switch (subQueryOperation.getOp()) {
                case SEMI_JOIN:
                case ANTI_JOIN:
                    Class<EntityBase> type = subQueryOperation.getSubFrom();
                    Subquery<EntityBase> sq = cq.subquery(type);

                    // sqRefToOuter refers to the outer query's root, not the subquery type
                    Root<EntityBase> sqroot = sq.from(subQueryOperation.getSubFrom());
                    Root<T> sqRefToOuter = sq.correlate((Root<T>) root);
                    // select the subquery root
                    sq.select(sqroot);
                    DbField<EntityBase> sqBackRefField = subQueryOperation.getBackRef();
                    Predicate backRef;
                    // The back-reference field on the sub-entity points at the outer row: a
                    // collection field is matched with MEMBER OF, a single reference with
                    // equality.
                    if (Collection.class.isAssignableFrom(sqBackRefField.getType())) {
                        // backref is a collection, we need to use membership
                        Path<Collection<T>> pathBack = sqroot.get(sqBackRefField.getName());
                        backRef = cb.isMember(sqRefToOuter, pathBack);
                    } else {
                        // backref is an identity field, we need equals
                        Path<EntityBase> pathBack = sqroot.get(sqBackRefField.getName());
                        backRef = cb.equal(sqRefToOuter, pathBack);
                    }
                    // local predicate
                    sq.where(cb.and(backRef,
                            buildPredicate(cq, cb, sqroot, subQueryOperation.getRhs())));

                    Predicate ret = cb.exists(sq);
                    return subQueryOperation.getOp() == SubQueryOperation.SubQueryOp.SEMI_JOIN
                            ? ret
                            : cb.not(ret);

            }

        } else if (op instanceof LogicalContradiction) {
            // 1 = 2 never holds, so a contradiction matches no rows.
            return cb.equal(cb.literal(1), cb.literal(2));
        } else if (op instanceof LogicalTautology) {
            return cb.equal(cb.literal(1), cb.literal(1));
        }
        throw new IllegalArgumentException("Invalid operation: " + op);
    }

    /**
     * Persists and commits in the same operation; inside a block the commit is a no-op and the row
     * is written when the block commits.
     */
    @Override
    public <T extends EntityBase> T insert(T anything) throws DataStoreException {
        return doOperationWithResult((em, tx) -> {
            em.persist(anything);
            tx.commit();
            return anything;
        });
    }

    /**
     * If this manager already holds the entity, which happens inside a block where it was loaded,
     * it is removed through the manager and true is returned without a bulk delete. Otherwise the
     * entity's identity operation drives a bulk delete, and true means at least one row was
     * deleted.
     */
    @Override
    public <T extends EntityBase> boolean remove(T anything) throws DataStoreException {
        return doOperationWithResult((em, tx) -> {
            if (em.contains(anything)) {
                em.remove(anything);
                return true;
            }

            @SuppressWarnings("unchecked")
            Class<T> cls = (Class<T>) anything.getClass();
            CriteriaBuilder qb = em.getCriteriaBuilder();
            CriteriaDelete<T> cd = qb.createCriteriaDelete(cls);
            Root<T> from = cd.from(cls);

            cd.where(buildPredicate(cd, qb, from, anything.identity()));
            boolean ret = em.createQuery(cd).executeUpdate() > 0;
            tx.commit();
            return ret;
        });

    }

    /**
     * Deletes by the attribute named "id"; true when any row was deleted.
     */
    @Override
    public <T extends EntityWithId> boolean removeById(Class<T> clazz, final String id) throws DataStoreException {
        return doOperationWithResult((em, tx) -> {
            CriteriaBuilder qb = em.getCriteriaBuilder();
            CriteriaDelete<T> cq = qb.createCriteriaDelete(clazz);
            Root<T> from = cq.from(clazz);
            cq.where(qb.equal(from.get("id"), id));
            final boolean ret = em.createQuery(cq).executeUpdate() != 0;
            tx.commit();
            return ret;
        });
    }

    /**
     * Bulk delete of every row matching the operation; returns the number of rows deleted, which
     * is zero when nothing matches.
     */
    public <T extends EntityBase> int removeAll(Class<T> clazz, Operation<T> identity) throws DataStoreException {
        return doOperationWithResult((em, tx) -> {
            CriteriaBuilder qb = em.getCriteriaBuilder();
            CriteriaDelete<T> cq = qb.createCriteriaDelete(clazz);
            Root<T> from = cq.from(clazz);
            cq.where(buildPredicate(cq, qb, from, identity));
            int ret = em.createQuery(cq).executeUpdate();
            tx.commit();
            return ret;
        });
    }

    /**
     * Applies the filter, plus ordering and distinct when the filter is a Query, and fetches at
     * most one row, so with ordering it is the first row in that order.
     */
    @Override
    public <X extends EntityBase, T extends X> Optional<T> readOne(Class<T> clazz, Operation<X> identity) throws DataStoreException {
        return doOperationWithResult((em, tx) -> {
            CriteriaBuilder qb = em.getCriteriaBuilder();
            CriteriaQuery<T> cq = qb.createQuery(clazz);
            Root<T> from = cq.from(clazz);
            cq.where(buildPredicate(cq, qb, from, identity));

            if (identity instanceof Query) {
                Query<?> q = (Query<?>) identity;
                List<Order> orders = new ArrayList<>();
                for (OrderOperation<?> o : q.getOrder()) {
                    Path<?> x = from.get(o.getField().getName());
                    orders.add(o.isAscending()
                            ? qb.asc(x)
                            : qb.desc(x));
                }
                if (!orders.isEmpty()) {
                    cq.orderBy(orders);
                }
                cq.distinct(q.isDistinct());
            }

            // The read-only hint depends on the current block and is TRUE outside any block.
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
     * No row limit is set; if several rows share the id, findAny returns one of them.
     */
    @Override
    public <T extends EntityWithId> Optional<T> getById(Class<T> clazz, String id) throws DataStoreException {
        return doOperationWithResult((em, tx) -> {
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

    /**
     * No filter, ordering or limit: every row of the entity type is loaded.
     */
    @Override
    public <T extends EntityBase> List<T> readAll(Class<T> clazz) throws DataStoreException {
        return doOperationWithResult((em, tx) -> {
            CriteriaBuilder qb = em.getCriteriaBuilder();
            CriteriaQuery<T> cq = qb.createQuery(clazz);
            cq.from(clazz);
            return em.createQuery(cq)
                    .setHint("org.hibernate.readOnly", isReadOnly())
                    .getResultList();
        });
    }

    @Override
    public <X extends EntityBase, T extends X> List<T> readAll(Class<T> clazz, Operation<X> filter) throws DataStoreException {
        return doOperationWithResult((em, tx) -> {
            CriteriaBuilder qb = em.getCriteriaBuilder();
            CriteriaQuery<T> cq = qb.createQuery(clazz);
            Root<T> from = cq.from(clazz);
            cq.where(buildPredicate(cq, qb, from, filter));

            // Without a Query, or when the Query has no limit or skip, every matching row is
            // returned from the first.
            int limit = Integer.MAX_VALUE;
            int skip = 0;
            if (filter instanceof Query) {
                Query<?> q = (Query<?>) filter;
                limit = q.getLimit().orElse(limit);
                skip = q.getSkip().orElse(0);
                List<Order> orders = new ArrayList<>();
                for (OrderOperation<?> o : q.getOrder()) {
                    Path<Object> x = from.get(o.getField().getName());

                    // For optional fields a CASE expression giving 1 for null and 0 otherwise is
                    // sorted ascending first, so nulls come last in either direction: values 3,
                    // null, 1 sort as 1, 3, null ascending and 3, 1, null descending.
                    if (((DbField<?>) o.getField()).isOptional()) {
                        Expression<Object> isNull = qb.selectCase()
                                .when(x.isNull(), 1)
                                .otherwise(0);
                        orders.add(qb.asc(isNull));
                    }

                    orders.add(o.isAscending()
                            ? qb.asc(x)
                            : qb.desc(x));
                }
                if (!orders.isEmpty()) {
                    cq.orderBy(orders);
                }
                cq.distinct(q.isDistinct());
            }
            return em.createQuery(cq)
                    .setMaxResults(limit)
                    .setFirstResult(skip)
                    .setHint("org.hibernate.readOnly", isReadOnly())
                    .getResultList();
        });
    }

    /**
     * Only one block per thread: a second call before close fails the state check. The block's
     * transaction begins here, and the caller must close it to release the manager and clear the
     * thread-local.
     */
    @Override
    public DbTransaction beginBlock(boolean readOnly) {
        Preconditions.checkState(tlTransactionBlock.get() == null, "Already in a block!");
        TransactionBlock settings = new TransactionBlock(emFactory.createEntityManager(), readOnly);
        tlTransactionBlock.set(settings);
        return settings;
    }

    /**
     * Only a block opened with readOnly false turns the hint off; outside a block queries are
     * always marked read-only.
     */
    protected Boolean isReadOnly() {
        return Optional.ofNullable(tlTransactionBlock.get())
                .map(bs -> bs.isReadOnly)
                .orElse(Boolean.TRUE);
    }

    /**
     * Installs the persistence classloader, opens the manager and transaction wrappers and runs
     * the operation. A DataStoreException thrown inside, such as one raised by commit, passes
     * through handleException unchanged.
     */
    protected <T> T doOperationWithResult(DataStoreOperationWithResult<T> op) throws DataStoreException {
        try {

            try (var clb = ThreadClassLoaderBlock.begin(persistenceClassLoader)) {

                try (EntityManagerWrapper emw = getManager();
                     TransactionWrapper tx = getTransaction(emw)) {
                    return op.doOperationAndReturn(emw.getEm(), tx);
                }
            }
        } catch (RuntimeException e) {
            throw handleException(e);
        }
    }

    /**
     * Always throws; the RuntimeException return type lets callers write throw handleException(e)
     * so the compiler sees the path end. The provider sees each failure first so it can record
     * corruption, then a constraint violation anywhere in the cause chain, a rollback, or anything
     * else is mapped to its matching exception.
     */
    private RuntimeException handleException(RuntimeException e) {
        Throwables.throwIfInstanceOf(e, DataStoreException.class);
        databaseProvider.checkExceptionForCorruption(e);
        if (ExceptionUtils.indexOfType(e, ConstraintViolationException.class) >= 0) {
            throw new DataStoreContraintVolationException(e);
        } else if (e instanceof RollbackException) {
            throw new DataStoreTransactionRollbackException(e);
        } else {
            throw new DataStoreException(e);
        }
    }

    protected void doOperation(DataStoreOperation op) throws DataStoreException {
        doOperationWithResult(op);
    }

    /**
     * Delegates to the provider, which records corruption from the failures passed to it by
     * handleException.
     */
    public boolean isCorrupted() {
        return databaseProvider.isCorrupted();
    }

    /**
     * Runs a COUNT, MAX or MIN over one field of the rows matching the filter and returns the
     * single aggregate value; COUNT requires a Long target type.
     */
    @Override
    public <X extends EntityBase, T extends X, V extends Comparable<? super V>> Optional<V> select(SelectOperation<T, V> select, Operation<X> filter) {
        return doOperationWithResult((em, tx) -> {
            CriteriaBuilder qb = em.getCriteriaBuilder();
            CriteriaQuery<V> cq = qb.createQuery(select.getTargetType());
            Root<T> from = cq.from(select.getField().getEntityClass());
            Path<V> path = from.get(select.getField().getName());
            switch (select.getOp()) {
                case COUNT:
                    Preconditions.checkArgument(select.getTargetType().equals(Long.class));
                    // count yields Expression<Long>, so the raw cast fits it to the
                    // CriteriaQuery's type V, which the check above has made Long.
                    cq.select((Expression) qb.count(path));
                    break;
                case MAX:
                    cq.select(qb.greatest(path));
                    break;
                case MIN:
                    cq.select(qb.least(path));
                    break;
            }
            cq.where(buildPredicate(cq, qb, from, filter));
            List<V> results = em.createQuery(cq).getResultList();
            if (!results.isEmpty()) {
                // MAX or MIN over no matching rows yields a null value, which becomes an empty
                // Optional here.
                return Optional.ofNullable(results.get(0));
            }
            return Optional.empty();
        });
    }

}
