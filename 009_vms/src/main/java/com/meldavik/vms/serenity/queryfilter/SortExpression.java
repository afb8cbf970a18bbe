/*
 * Compares resources by up to three sort clauses, each an accessor plus a direction, and parses
 * the sort parameter into key and direction pairs. parseSort is static and only checks and splits
 * the text. UltraFilter adds clauses with addClause, and compare walks them in order, deciding on
 * the first clause that differs.
 */
package com.meldavik.vms.serenity.queryfilter;

import com.google.common.collect.ComparisonChain;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.util.StringUtils;
import com.meldavik.vms.util.collections.Comparators;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javax.ws.rs.BadRequestException;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SortExpression<T extends SerenityResource> implements Comparator<T> {
    private static final Logger LOG = LoggerFactory.getLogger(SortExpression.class);

    class SortClause {
        private Function<T, Object> accessor;
        private boolean sortAsc;

        public SortClause(Function<T, Object> accessor, boolean sortAsc) {
            this.accessor = accessor;
            this.sortAsc = sortAsc;
        }

        /**
         * Optional values are unwrapped to their content or null; other non-Comparable values
         * compare by toString.
         */
        @SuppressWarnings("unchecked")
        Comparable<Object> unwrap(T t) {
            Object object = accessor.apply(t);

            if (object instanceof Optional) {
                object = ((Optional<?>) object).orElse(null);
            }

            if (object != null && !(object instanceof Comparable)) {
                object = object.toString();
            }

            return (Comparable<Object>) object;
        }
    }

    private List<SortClause> sorts = new ArrayList<>(3);

    public void addClause(Function<T, Object> accessor, boolean sortAsc) {
        sorts.add(new SortClause(accessor, sortAsc));
    }

    /**
     * Example: "name-asc,size-desc" gives [(name,true),(size,false)]; true means "asc", and any
     * other direction word means descending. A key containing a hyphen yields more than two parts
     * and is rejected with 400.
     */
    public static List<Pair<String, Boolean>> parseSort(String sort) {
        LOG.debug("Parsing sort expression {}", sort);
        List<String> sorts = StringUtils.parseDelimitedList(sort, ",");
        if (sorts.size() > 3) {
            throw new BadRequestException("Too many sorts requested");
        }

        List<Pair<String, Boolean>> clauses = new ArrayList<>(sorts.size());

        for (String sortClause : sorts) {
            String[] parts = sortClause.split("-");
            if (parts.length != 2) {
                throw new BadRequestException("Invalid sort filter");
            }
            boolean reverse = "asc".equals(parts[1]);
            clauses.add(Pair.of(parts[0], reverse));
        }

        return clauses;
    }

    public boolean isValid() {
        return !sorts.isEmpty();
    }

    @SuppressWarnings("unchecked")
    private int nullSafeCompare(Comparable<?> o1, Comparable<?> o2) {
        if (o1 == o2) {
            return 0;
        }
        if (o1 instanceof String && o2 instanceof String) {
            return ((String) o1).compareToIgnoreCase((String) o2);
        } else if (o1 != null && o2 != null) {
            return ComparisonChain.start().compare(o1, o2).result();
        } else {
            return o2 == null ? 1 : -1;
        }
    }

    @Override
    public int compare(T o1, T o2) {
        ComparisonChain chain = ComparisonChain.start();

        for (SortClause clause : sorts) {
            Comparator<Comparable<Object>> comparator = this::nullSafeCompare;
            if (!clause.sortAsc) {
                comparator = Comparators.reversed(comparator);
            }
            chain = chain.compare(clause.unwrap(o1), clause.unwrap(o2), comparator);
        }
        return chain.result();
    }
}
