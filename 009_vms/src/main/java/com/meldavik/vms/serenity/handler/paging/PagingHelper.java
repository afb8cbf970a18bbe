/*
 * Builds keyset-paging queries. The first page is the base query with a limit. Each later page
 * adds a condition that selects only rows sorting after the last row of the previous page. The
 * caller passes that row in through setLast after each full page.
 */
package com.meldavik.vms.serenity.handler.paging;

import com.google.common.collect.ImmutableList;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.util.OptionalUtil;
import com.meldavik.vms.util.expressions.AndExpression;
import com.meldavik.vms.util.expressions.LogicOperation;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.OperatorEnum;
import com.meldavik.vms.util.expressions.OrExpression;
import com.meldavik.vms.util.expressions.OrderOperation;
import com.meldavik.vms.util.expressions.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PagingHelper<T extends EntityBase>  {

    private static final Logger LOG = LoggerFactory.getLogger(PagingHelper.class);

    private Query<T> baseQuery;
    private T lastEntry;
    private DbField<T> uniq;
    private ImmutableList<OrderOperation<T>> baseOrder;

    public PagingHelper(DbField<T> uniq, Query<T> baseQuery) {
        this.uniq = uniq;
        this.baseQuery = baseQuery;
        // The caller's sort order is copied before uniq is appended, so nextFilter walks only the
        // original fields and handles uniq on its own. The append changes the passed query's own
        // order list, giving every page a total order ending in uniq ascending.
        this.baseOrder = ImmutableList.copyOf(baseQuery.getOrder());

        // tack on a uniq field for order
        baseQuery.getOrder().add(new OrderOperation<>(uniq, true));
    }

    public void setLast(T lastEntry) {
        this.lastEntry = lastEntry;
    }

    public Query<T> nextPageQuery(int count) {
        if (lastEntry == null) {
            return baseQuery.limit(count);
        }

        Query<T> next = new Query<>(new AndExpression<>(baseQuery.getExpression().get()));
        next.addOperation(nextFilter());
        next.getOrder().addAll(baseQuery.getOrder());
        return next.limit(count);
    }

    private Operation<T> nextFilter() {
        Object uniqueInLastEntry = OptionalUtil.unwrap(uniq.access(lastEntry));
        Object o = uniq.greaterThan(uniqueInLastEntry);
        // Builds the condition from the last sort field outwards, each level wrapping the previous
        // one. Example with one ascending field a, last row a=5, uniq=10: (a > 5) OR (a does not
        // exist) OR (uniq > 10 AND a = 5); descending fields use LT.
        for (int i = baseOrder.size() - 1; i >= 0; --i) {
            OrderOperation<T> sort = baseOrder.get(i);
            OrExpression<T> or = new OrExpression<>();
            DbField<T> field = sort.getField();
            Object fieldOfLastEntry = OptionalUtil.unwrap(field.access(lastEntry));

            LOG.trace("Last {} is {}", field.getName(), fieldOfLastEntry);
            AndExpression<T> and = new AndExpression<>((Operation<T>) o);
            // If the last row lacked this field, only rows that also lack it and pass the inner
            // condition come next.
            if (fieldOfLastEntry == null) {
                and.addOperation(field.doesNotExist());
            } else {
                OperatorEnum op = sort.isAscending() ? OperatorEnum.GT : OperatorEnum.LT;
                and.addOperation(field.isEqualTo(fieldOfLastEntry));
                or.addOperation(new LogicOperation<>(field, op, fieldOfLastEntry));

                // Query doesn't always include them all, so test for 'DOESNT_EXISTS'
                // Doubt we're going to have null in the middle when there are non-nulls
                // on either side, so will only have to add it once at the top level.
                or.addOperation(field.doesNotExist());
            }
            or.addOperation(and);
            o = or;
        }
        LOG.debug("NextFilter is {}", o);
        return (Operation<T>) o;
    }
}
