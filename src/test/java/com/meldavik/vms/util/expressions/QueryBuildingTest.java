package com.meldavik.vms.util.expressions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

/**
 * Builds queries the way the DataStore's callers do, with a field enum like the entities' ones,
 * and checks the tree a backend receives.
 */
class QueryBuildingTest {

    static class Camera {
        String name;
        List<String> tags = new ArrayList<>();
    }

    enum Field implements ExpressionField<Camera> {
        NAME("name", String.class, c -> c.name),
        TAGS("tags", List.class, c -> c.tags);

        private final String name;
        private final Class<?> type;
        private final Function<Camera, Object> accessor;

        Field(String name, Class<?> type, Function<Camera, Object> accessor) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Class<?> getType() {
            return type;
        }

        @Override
        public Function<Camera, Object> getAccessor() {
            return accessor;
        }
    }

    @Test
    void fieldOperationsBecomeAnAndTreeWithOrderAndLimit() {
        Query<Camera> q = Query.and(Field.NAME.isEqualTo("lobby"), Field.TAGS.contains("outdoor"))
                .orderDesc(Field.NAME)
                .limit(10);
        q.addOperation(Field.NAME.exists());

        Expression<Camera> root = q.getExpression().get();
        assertEquals(Expression.BooleanOperator.AND, q.getBooleanOp());
        assertEquals(ImmutableList.of(
                new LogicOperation<>(Field.NAME, OperatorEnum.EQ, "lobby"),
                new LogicOperation<>(Field.TAGS, OperatorEnum.CONTAINS, "outdoor"),
                new LogicOperation<>(Field.NAME, OperatorEnum.EXISTS, null)),
                ImmutableList.copyOf(root.getOperations()));
        OrderOperation<Camera> order = q.getOrder().get(0);
        Field orderField = order.getField();
        assertEquals(Field.NAME, orderField);
        assertFalse(order.isAscending());
        assertEquals(10, q.getLimit().get());
        assertFalse(q.getSkip().isPresent());

        // Two queries built alike are equal; a different limit makes them differ.
        Query<Camera> same = Query.and(Field.NAME.isEqualTo("lobby"), Field.TAGS.contains("outdoor"))
                .orderDesc(Field.NAME).limit(10);
        same.addOperation(Field.NAME.exists());
        assertEquals(same, q);
        assertNotEquals(same.limit(11), q);
    }

    @Test
    void containsAnyIsAnOrOfContainsAndMatchesNothingWhenEmpty() {
        Operation<Camera> any = Field.TAGS.containsAny(ImmutableSet.of("a", "b"));
        assertEquals(new OrExpression<>(Field.TAGS.contains("a"), Field.TAGS.contains("b")), any);

        Expression<Camera> none = (Expression<Camera>) Field.TAGS.containsAny(ImmutableSet.of());
        assertEquals(Expression.BooleanOperator.OR, none.getBooleanOp());
        assertTrue(none.getOperations().isEmpty());
    }

    @Test
    void wrapKeepsAQueryAndAllMatchesEverything() {
        Query<Camera> q = Query.or(Field.NAME.isIn(ImmutableList.of("a", "b")), Field.NAME.doesNotExist());
        assertSame(q, Query.wrap(q));

        Query<Camera> wrapped = Query.wrap(Field.NAME.isEqualTo("a"));
        assertEquals(Expression.BooleanOperator.AND, wrapped.getBooleanOp());
        assertEquals(ImmutableList.of(Field.NAME.isEqualTo("a")), ImmutableList.copyOf(wrapped.getOperations()));

        // As DBToolsOperatorImpl does: the sort field gives the query of everything its type.
        Query<Camera> all = Query.all().orderAsc(Field.NAME);
        assertEquals(Expression.BooleanOperator.AND, all.getBooleanOp());
        assertTrue(all.getOperations().isEmpty());
        assertEquals(List.of(new OrderOperation<>(Field.NAME, true)), all.getOrder());
    }
}
