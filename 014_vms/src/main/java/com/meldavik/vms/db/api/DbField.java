package com.meldavik.vms.db.api;

import com.google.common.base.Preconditions;
import com.meldavik.vms.util.expressions.ExpressionField;
import com.meldavik.vms.util.expressions.LogicOperation;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.OperatorEnum;

import java.util.Optional;
import java.util.function.BiConsumer;

/**
 * Identifies a particular value contained in the database, to be accessed as part of an "operation".
 *
 * Takes the role of {@link com.meldavik.vms.util.expressions.ExpressionField} but accommodates semantics around JOINs and
 * aggregation.
 */
public interface DbField<T> extends ExpressionField<T> {

    /**
     * Returns the "root" entity class associated with this field. The Consumer code is responsible for ensuring all
     * additional entities in the query tree are properly connected via JOIN operations.
     */
    Class<T> getEntityClass();

    /**
     * Indicates to the database implementation that this field may resolve as SQL NULL. This will instruct the
     * implementation to use "LEFT JOIN" to avoid completely excluding records that may not be needed.
     *
     * @return Whether this field may contain a SQL NULL value, which will require a LEFT JOIN.
     */
    default boolean isOptional() {
        // Returning true makes the implementation use a LEFT JOIN, so records whose value is SQL
        // NULL are kept rather than dropped.
        return false;
    }

    /**
     * Creates a JOIN operation to the specified entity using this field as the relation.
     * @param matchesOp An operation which must match on the join-target entity for evaluation to succeed
     */
    default <X extends EntityBase> JoinOperation<T,X> join(Operation<X> matchesOp) {
        // Only a field whose type is itself an entity can be joined. That field type then becomes
        // the join target class.
        Preconditions.checkArgument(EntityBase.class.isAssignableFrom(this.getType()), "Invalid field for join expression");
        @SuppressWarnings("unchecked")
        Class<X> joinType = (Class<X>) this.getType();
        return new JoinOperation<>(this, joinType, matchesOp);
    }

    /**
     * Creates a SEMI-JOIN operation (also known as an EXISTS subquery) to the specified entity using this field as the
     * relation. Semi-joins evaluate to true if any matching target entities exist from the given operator
     * @param matchesOp An operation which will be evaluated against the join-target entity
     */
    default <X extends EntityBase> SubQueryOperation<T,X> semiJoin(Operation<X> matchesOp) {
        // A semi-join needs both a join type and a back-reference, because the subquery correlates
        // the target entity back to this one.
        Preconditions.checkArgument(this.getJoinType().isPresent(), "Invalid field for join expression: no join type");
        Preconditions.checkArgument(this.getBackRef().isPresent(), "Invalid field for join expression: no back-ref");
        // The raw casts are needed because getJoinType and getBackRef are typed on EntityBase
        // rather than on X.
        return new SubQueryOperation<>(this, SubQueryOperation.SubQueryOp.SEMI_JOIN, (Class) this.getJoinType().get(), (DbField) this.getBackRef().get(), matchesOp);
    }

    /**
     * Creates an ANTI-JOIN operation (also known as a NOT EXISTS subquery) to the specified entity using this field as
     * the relation. Anti-joins evaluate to true if NO matching target entities exist from the given operator
     * @param matchesOp An operation which will be evaluated against the join-target entity
     */
    default <X extends EntityBase> SubQueryOperation<T,X> antiJoin(Operation<X> matchesOp) {
        // This needs the same two preconditions as semiJoin, but a failure here gives one combined
        // message.
        Preconditions.checkArgument(this.getJoinType().isPresent() && this.getBackRef().isPresent(), "Invalid field for join expression");
        return new SubQueryOperation<>(this, SubQueryOperation.SubQueryOp.ANTI_JOIN, (Class) this.getJoinType().get(), (DbField) this.getBackRef().get(), matchesOp);
    }

    /**
     * Total number of records in the parent table.
     */
    default SelectOperation<T,Long> count() {
        // COUNT always produces a Long, whatever type the field itself has.
        return new SelectOperation<>(this, Long.class, SelectOperation.SelectOp.COUNT);
    }

    /**
     * Minimum field value in records that match the parent query.
     */
    default <X> SelectOperation<T,X> min(Class<X> clazz) {
        // The requested result class must be a supertype of the field type. For example, an
        // Integer field may ask for Number but not for Long.
        Preconditions.checkArgument(clazz.isAssignableFrom(this.getType()));
        return new SelectOperation<>(this, clazz, SelectOperation.SelectOp.MIN);
    }

    /**
     * Maximum field value in records that match the parent query.
     */
    default <X> SelectOperation<T,X> max(Class<X> clazz) {
        Preconditions.checkArgument(clazz.isAssignableFrom(this.getType()));
        return new SelectOperation<>(this, clazz, SelectOperation.SelectOp.MAX);
    }

    /**
     * This is an unchecked cast; it does not convert anything. A wrong type parameter R only fails
     * later, at the point where a value is used.
     */
    @SuppressWarnings("unchecked")
    default <R> DbField<R> upcast() {
        return (DbField<R>) this;
    }

    /**
     * Whether this field is a relation to another entity rather than a plain column.
     */
    default boolean isJoin() {
        return false;
    }

    /**
     * Sets this field's value on an entity; the data store uses it to apply updates through the entities themselves.
     * Fields that declare no setter cannot be updated that way.
     */
    default BiConsumer<T, Object> getSetter() {
        return (entity, value) -> {
            throw new UnsupportedOperationException("Field " + getName() + " of " + getEntityClass().getSimpleName() + " cannot be set");
        };
    }

    /**
     * The field's value in each record that matches the parent query.
     */
    default <X> SelectOperation<T,X> column(Class<X> clazz) {
        Preconditions.checkArgument(clazz.isAssignableFrom(this.getType()));
        return new SelectOperation<>(this, clazz, SelectOperation.SelectOp.COLUMN);
    }

    default Optional<Class<EntityBase>> getJoinType() { return Optional.empty(); }
    default Optional<DbField<EntityBase>> getBackRef() { return Optional.empty(); }

    default Operation<T> like(String input) {
        // The raw cast drops LogicOperation's own type parameter so it can be returned as an
        // Operation<T>.
        return (Operation) new LogicOperation(this, OperatorEnum.LIKE, input);
    }
}
