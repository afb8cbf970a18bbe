package com.meldavik.vms.serenity.queryfilter;

import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.query.SimpleExpressionNode;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.util.expressions.LogicOperation;
import com.meldavik.vms.util.expressions.OperatorEnum;

import java.util.function.Predicate;

/**
 * Filters resources by testing one field for equality against a value.
 */
public class PostFilter<T extends SerenityResource> implements QueryFilter {

    private SerenityField<T> field;

    public PostFilter(SerenityField<T> field) {
        this.field = field;
    }

    public SerenityField<T> getField() {
        return this.field;
    }

    /**
     * Builds a predicate telling whether a resource is included in the search results.
     * @param value the value the field must equal
     * @return a predicate matching resources whose field equals the value; one that matches nothing
     * if no predicate can be built
     */
    public Predicate<T> buildPredicate(String value) {
        // The raw cast adapts the predicate to type T; when no predicate can be made from the
        // operation, every resource is rejected.
        return (Predicate) SimpleExpressionNode.makePredicate(new LogicOperation<>(field, OperatorEnum.EQ, value))
                .orElse(t -> false);
    }
}
