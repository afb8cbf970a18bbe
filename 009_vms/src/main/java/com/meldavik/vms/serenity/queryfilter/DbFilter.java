/*
 * Turns one query-parameter value into a database filter operation on a single DbField, and
 * converts a parsed filter expression tree into database operations. buildQueryPart chooses the
 * operator, with an override set at construction winning over the requested one. Presence,
 * ignore-case and like operators work on the raw string; every other operator first passes the
 * value through the value mapper and compares against that result. convertToDbFilter walks
 * Expression and LogicOperation nodes recursively, looks each field name up in the QueryEnum map,
 * and hands each leaf to buildQueryPart or to an AdvDbFilter.
 */
package com.meldavik.vms.serenity.queryfilter;

import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.util.OptionalUtil;
import com.meldavik.vms.util.expressions.Expression;
import com.meldavik.vms.util.expressions.LogicOperation;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.OperatorEnum;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class used for all built-in queryParam handling
 *
 *
 * @param <DbT>
 *            Db Type of the parameter
 */
public class DbFilter<DbT> implements QueryFilter {
    private static final Logger LOG = LoggerFactory.getLogger(DbFilter.class);
    private DbField<DbT> field;
    /**
     * Converts the request string into the value compared against the field; the constructors
     * without a mapper use the identity, so the string itself is compared.
     */
    private Function<String, Object> valueMapper;
    /**
     * When present, this replaces the operator passed to buildQueryPart on every call, so the
     * caller's choice is ignored.
     */
    private Optional<OperatorEnum> opOverrideOpt = Optional.empty();
    /**
     * Only the boolean constructor sets this; it makes EQ and NEQ compare the unmapped input
     * ignoring case.
     */
    private boolean caseInsensitive = false;

    public DbFilter(DbField<DbT> field) {
        this(field, s -> s);
    }

    public DbFilter(DbField<DbT> field, boolean caseInsensitive) {
        this(field, s -> s);
        this.caseInsensitive = caseInsensitive;
    }

    public DbFilter(DbField<DbT> field, Function<String, Object> valueMapper) {
        this.field = field;
        this.valueMapper = valueMapper;
    }

    public DbFilter(DbField<DbT> field, Function<String, Object> valueMapper, OperatorEnum op) {
        this.field = field;
        this.valueMapper = valueMapper;
        this.opOverrideOpt = Optional.of(op);
    }

    public DbField<DbT> getField() {
        return field;
    }

    /**
     * Builds a query fragment for the given input and operation. NOTE: This method is NOT type safe and should always be used to ensure that the input type matches the target expected
     * quickfilter type
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Operation<DbT> buildQueryPart(String input, OperatorEnum op) {
        // With an override of LIKE, for example, a request made with EQ still produces
        // field.like(input).
        OperatorEnum realOp = opOverrideOpt.orElse(op);
        switch (realOp) {
        // These operators return before the value mapper runs, so a mapper that would reject or
        // alter the input has no effect on them.
        case EXISTS:
            return field.exists();
        case DOES_NOT_EXIST:
            return field.doesNotExist();
        case NEQ_IGNORE_CASE:
            // Do not map value, allow user to pass in null
            return field.isNotEqualIgnoringCase(input);
        case EQ_IGNORE_CASE:
            // Do not map value, allow user to pass in null
            return field.isEqualIgnoringCase(input);
        case LIKE:
            // Do not map value, allow user to pass in null
            return field.like(input);
        default:
            break;
        }

        // If the mapper throws a RuntimeException, the exception is logged only at debug level and
        // mappedInput stays null, so bad input takes the null branch below instead of failing the
        // request.
        Object mappedInput = null;
        try {
            mappedInput = OptionalUtil.unwrap(valueMapper.apply(input));
        } catch (RuntimeException ex) {
            LOG.debug("Invalid input", ex);
        }

        // A value that cannot be mapped still yields an operation. For NEQ, "exists OR does not
        // exist" matches every row. For all other operators, "exists AND does not exist" matches
        // none, so an unparsable value filters everything out.
        if (mappedInput == null) {
            if (realOp == OperatorEnum.NEQ) {
                return Query.or(field.exists(), field.doesNotExist());
            } else {
                return Query.and(field.exists(), field.doesNotExist());
            }
        }

        switch (realOp) {
        case EQ:
            // The raw input is used here rather than mappedInput, so the mapper only serves to
            // check that the value is valid.
            if (caseInsensitive) {
                // NOTE: This figures out the case-sensitivity based on the Query Value,
                // not the actual field.
                return field.isEqualIgnoringCase(input);
            } else {
                // The raw cast lets the Object produced by the mapper be passed where the field's
                // typed comparison is expected; the mapper must return a value of the field's
                // type.
                return ((DbField) field).isEqualTo(mappedInput);
            }
        case GT:
            return ((DbField) field).greaterThan(mappedInput);
        case GTE:
            return ((DbField) field).greaterThanOrEqual(mappedInput);
        case LT:
            return ((DbField) field).lessThan(mappedInput);
        case LTE:
            return ((DbField) field).lessThanOrEqual(mappedInput);
        case NEQ:
            if (caseInsensitive) {
                // NOTE: This figures out the case-sensitivity based on the Query Value,
                // not the actual field.
                return field.isNotEqualIgnoringCase(input);
            } else {
                return ((DbField) field).notEqualTo(mappedInput);
            }
        // Operators not listed here or in the first switch are rejected with
        // UnsupportedOperationException.
        default: {
            throw new UnsupportedOperationException();
        }
        }
    }

    /**
     * Returns empty when the operation cannot be expressed in the database, so the caller can
     * leave that part to in-memory filtering.
     */
    @SuppressWarnings("unchecked")
    static <DbType, T> Optional<Operation<DbType>> convertToDbFilter(Map<String, QueryEnum> qMapping, Operation<T> opr, UserInfo currentUser) {
        Operation<DbType> ret = null;

        if (opr instanceof Expression) {
            Expression<T> expr = (Expression<T>) opr;
            boolean exprIsAnd = expr.getBooleanOp() == Expression.BooleanOperator.AND;
            // Under AND, a child with no database form is skipped, which only loosens the database
            // query. Under OR, skipping a branch would narrow the match, so any unconvertible
            // child makes the whole expression empty.
            Query query = (exprIsAnd ? Query.and() : Query.or());
            boolean valid = true;
            for (Operation<T> subOp : expr.getOperations()) {
                Optional<Operation<DbType>> res = convertToDbFilter(qMapping, subOp, currentUser);
                if (res.isPresent()) {
                    query.addOperation(res.get());
                } else if (!exprIsAnd) {
                    valid = false;
                    break;
                }
            }
            if (valid) {
                ret = query;
            }
        } else if (opr instanceof LogicOperation) {
            LogicOperation<T> logOp = (LogicOperation<T>) opr;
            QueryEnum queryEnum = qMapping.get(logOp.getField().getName());
            // Fields missing from the mapping, or marked not valid for query filters, have no
            // database form.
            if (queryEnum == null || !queryEnum.validForQFilter()) {
                return Optional.empty();
            }
            if (queryEnum.getFilter() instanceof DbFilter) {
                DbFilter<DbType> filter = (DbFilter<DbType>) queryEnum.getFilter();
                OperatorEnum op = logOp.getOperatorEnum();
                if (filter.isCaseInsensitive()) {
                    op = mapToCaseInsensitiveOp(op);
                }
                ret = filter.buildQueryPart((String) logOp.getValue(), logOp.getOperatorEnum());
            } else if (logOp.getOperatorEnum() == OperatorEnum.EQ && queryEnum.getFilter() instanceof AdvDbFilter) {
                AdvDbFilter<DbType> filter = (AdvDbFilter<DbType>) queryEnum.getFilter();
                ret = filter.filterFor(currentUser, (String) logOp.getValue());
            }
        }
        return Optional.ofNullable(ret);
    }

    /**
     * Maps EQ and NEQ to their ignore-case forms and returns every other operator unchanged.
     */
    private static OperatorEnum mapToCaseInsensitiveOp(OperatorEnum op) {
        switch (op) {
        case EQ:
            return OperatorEnum.EQ_IGNORE_CASE;
        case NEQ:
            return OperatorEnum.NEQ_IGNORE_CASE;
        default:
            return op;
        }
    }

    public boolean isCaseInsensitive() {
        return caseInsensitive;
    }
}
