/*
 * Pages through a query's results by keyset rather than offset: each later page repeats the base
 * query with a filter for rows that sort after the last row seen. The constructor appends the
 * unique field as a final ascending sort key so each row has a distinct position; update or
 * setLast records the page's last row, and nextPageQuery builds the next query from it.
 */
package com.meldavik.vms.db.api;

import com.google.common.collect.ImmutableList;
import com.meldavik.vms.util.OptionalUtil;
import com.meldavik.vms.util.expressions.AndExpression;
import com.meldavik.vms.util.expressions.LogicOperation;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.OperatorEnum;
import com.meldavik.vms.util.expressions.OrExpression;
import com.meldavik.vms.util.expressions.OrderOperation;
import com.meldavik.vms.util.expressions.Query;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PagingHelper<T extends EntityBase> {

    private static final Logger LOG = LoggerFactory.getLogger(PagingHelper.class);
    
    private Query<T> baseQuery;
    
    private T lastEntry;
    
    private DbField<T> uniq;
    
    private ImmutableList<OrderOperation<T>> baseOrder;
    
    public PagingHelper(DbField<T> uniq, Query<T> baseQuery) {
        this.uniq = uniq;
        this.baseQuery = baseQuery;
        // Copied before the unique-field key is appended, so baseOrder holds only the caller's
        // sort keys, while the base query's own order list is changed in place.
        baseOrder = ImmutableList.copyOf(baseQuery.getOrder());
        baseQuery.getOrder().add(new OrderOperation<>(uniq, true));      
    }
    
    public void setLast(T lastEntry) {
        this.lastEntry = lastEntry;
    }

    /**
     * Moves on past the page just read: the next page starts after its last row. An empty page
     * leaves the position where it was.
     */
    public void update(List<T> page) {
        if (!page.isEmpty()) {
            setLast(page.get(page.size() - 1));
        }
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
        Operation<T> filter = uniq.greaterThan(uniqueInLastEntry);
        
        // Built from the last sort key outwards, so the first key ends up outermost. Example with
        // order a ascending, last row a=5 and unique value 10: (a > 5) OR (a missing) OR (a = 5
        // AND unique > 10), so rows lacking a field count as after every row that has it.
        for (int i = baseOrder.size() - 1; i >= 0; i--) {
            OrderOperation<T> sort = baseOrder.get(i);
            OrExpression<T> or = new OrExpression<>();
            DbField<T> field = sort.getField();
            Object fieldOfLastEntry = OptionalUtil.unwrap(field.access(lastEntry));
            LOG.trace("Last {} is {}", field.getName(), fieldOfLastEntry);
            AndExpression<T> and = new AndExpression<>(filter);
            // A missing last value keeps only rows that also lack this field, ordered by the inner
            // keys.
            if (fieldOfLastEntry == null) {
                and.addOperation(field.doesNotExist());
            } else {
                OperatorEnum op = sort.isAscending() ? OperatorEnum.GT : OperatorEnum.LT;
                and.addOperation(field.isEqualTo(fieldOfLastEntry));
                or.addOperation(new LogicOperation<>(field, op, fieldOfLastEntry));
                or.addOperation(field.doesNotExist());
            }
            or.addOperation(and);
            filter = or;
        }
        LOG.debug("NextFilter is {}", filter);

        return filter;
    }
    
}
