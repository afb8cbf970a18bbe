/*
 * Holds a query condition together with paging, ordering, distinct, fetch-join and timeout
 * settings. The condition methods of Expression (addOperation, getOperations, getBooleanOp) are
 * forwarded to the wrapped expression, so a query can stand wherever an expression is expected.
 * The static factories build the wrapped expression from operations. The setters change this
 * object in place and return it, so calls can be chained in any order. Settings left unset read
 * back as empty Optionals.
 */
package com.meldavik.vms.util.expressions;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class Query<T> implements Expression<T> {
    /**
     * May be null if the constructor or expression() is given null; getExpression then returns
     * empty, but the forwarding methods below throw NullPointerException.
     */
    private Expression<T>      expression;
    /**
     * Null until skip() is called; skip takes a primitive int, so once set it cannot be cleared,
     * whereas limit(null) clears the limit.
     */
    private Integer            skip;
    private Integer            limit;
    /**
     * Sort clauses in the order they were added; each orderAsc or orderDesc call appends one, so
     * the first call gives the first element.
     */
    private List<OrderOperation<T>> orderClauses = new ArrayList<>(3);
    private boolean            distinct;
    /**
     * Related fields loaded together with each record (a fetch join) instead of on first use.
     */
    private List<ExpressionField<T>> fetchFields = new ArrayList<>(1);
    /**
     * Null means no timeout was given; it is not part of equals, hashCode or toString.
     */
    private Integer            timeoutMillis;

    public Query(Expression<T> exp) {
        distinct = false;
        this.expression = exp;
    }

    @SafeVarargs
    public static final <T> Query<T> or(Operation<T> ... ops) {
        // Each operation becomes one term of a single OR expression.
        return new Query<>(new OrExpression<T>(ops));
    }

    @SafeVarargs
    public static final <T> Query<T> and(Operation<T> ... ops) {
        return new Query<>(new AndExpression<T>(ops));
    }

    /**
     * A query with no condition: it matches every record.
     */
    public static <T> Query<T> all() {
        return new Query<>(new AndExpression<T>());
    }

    /**
     * Makes a query of a single operation, so ordering, limits or fetch fields can be added to it;
     * a query is returned as it is.
     */
    public static <T> Query<T> wrap(Operation<T> op) {
        if (op instanceof Query) {
            // The same object is returned, so settings added afterwards also change the caller's
            // query.
            return (Query<T>) op;
        }
        // A single operation is placed in an AND expression with that one term.
        return new Query<>(new AndExpression<T>(op));
    }

    public Query<T> expression(Expression<T> expr) {
        this.expression = expr;
        return this;
    }

    /**
     * The sort field also fixes the query's type, so {@code Query.all().orderAsc(UserInfo.Field.NAME)}
     * is a query of UserInfo; the query itself is returned.
     */
    @SuppressWarnings("unchecked")
    public <X extends T> Query<X> orderAsc(ExpressionField<X> fieldEnum) {
        // Only the static type changes; the same object is returned, so earlier references to it
        // also see the added clause.
        Query<X> self = (Query<X>) this;
        self.orderClauses.add(new OrderOperation<>(fieldEnum, true));
        return self;
    }

    @SuppressWarnings("unchecked")
    public <X extends T> Query<X> orderDesc(ExpressionField<X> fieldEnum) {
        Query<X> self = (Query<X>) this;
        self.orderClauses.add(new OrderOperation<>(fieldEnum, false));
        return self;
    }

    public Query<T> skip(int skip) {
        this.skip = skip;
        return this;
    }

    /**
     * Passing null clears a previously set limit.
     */
    public Query<T> limit(Integer limit) {
        this.limit = limit;
        return this;
    }

    public Optional<Expression<T>> getExpression() {
        return Optional.ofNullable(expression);
    }

    public Optional<Integer> getLimit() {
        return Optional.ofNullable(limit);
    }

    public Optional<Integer> getSkip() {
        return Optional.ofNullable(skip);
    }

    public List<OrderOperation<T>> getOrder() {
        // Returns the live list, so changes made by callers alter this query and its equality.
        return orderClauses;
    }

    public Query<T> addFetchField(ExpressionField<T> field) {
        this.fetchFields.add(field);
        return this;
    }

    public List<ExpressionField<T>> getFetchFields() {
        return fetchFields;
    }

    /**
     * How long the database may take to answer this query, beyond which it is cancelled.
     */
    public Query<T> timeoutMillis(Integer timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        return this;
    }

    public Optional<Integer> getTimeoutMillis() {
        return Optional.ofNullable(timeoutMillis);
    }

    public boolean isDistinct() {
        return distinct;
    }

    public String toString() {
        // Null skip, limit and expression are left out; distinct, fetch fields and timeout are
        // never printed.
        return MoreObjects.toStringHelper(this).add("skip", skip).add("limit", limit)
                          .add("expression", expression).add("order", orderClauses).omitNullValues()
                          .toString();
    }

    public Expression<T> addOperation(Operation<T> op) {
        // Returns whatever the wrapped expression returns, not this query, so chaining after this
        // call continues on that result.
        return this.expression.addOperation(op);
    }

    public Collection<Operation<T>> getOperations() {
        return this.expression.getOperations();
    }

    public BooleanOperator getBooleanOp() {
        return expression.getBooleanOp();
    }

    public Query<T> distinct(boolean distinct) {
        this.distinct = distinct;
        return this;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Query)) {
            return false;
        }

        Query<?> that = (Query<?>) other;

        // Fetch fields and timeout are not compared, so queries that differ only in those are
        // equal; hashCode uses the same five fields to stay consistent with this.
        return Objects.equals(this.distinct, that.distinct) &&
                Objects.equals(this.limit, that.limit) &&
                Objects.equals(this.orderClauses, that.orderClauses) &&
                Objects.equals(this.skip, that.skip) &&
                Objects.equals(this.expression, that.expression);
    }

    public int hashCode() {
        return Objects.hash(expression, distinct, limit, orderClauses, skip);
    }
}
