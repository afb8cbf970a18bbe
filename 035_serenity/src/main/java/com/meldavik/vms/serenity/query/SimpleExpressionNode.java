/*
 * Parses one clause of the form fields op values, such as "name,host eq 'a','b')", into an
 * expression of LogicOperation leaves, and turns one leaf into a Predicate on a resource.
 * parseNode scans characters with the shared StringParseHelper and leaves the cursor on the
 * clause's ')' for the caller. Each field is paired with each value. makePredicate builds an
 * operator test on the clause value and applies it to what the field's accessor reads from the
 * resource.
 */
package com.meldavik.vms.serenity.query;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.util.OptionalUtil;
import com.meldavik.vms.util.expressions.AndExpression;
import com.meldavik.vms.util.expressions.Expression;
import com.meldavik.vms.util.expressions.LogicOperation;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.OperatorEnum;
import com.meldavik.vms.util.expressions.OrExpression;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleExpressionNode {
    private static final char SINGLE_QUOTE = '\'';
    private static final Logger LOG = LoggerFactory.getLogger(AdvancedFilterExpressionParser.class);
    private static final Set<OperatorEnum> unaryOps = ImmutableSet.of(OperatorEnum.EXISTS, OperatorEnum.DOES_NOT_EXIST);

    /**
     * After a closing quote, only a comma before another value or the clause's ')' may follow.
     */
    private static final Set<Character> validAfterQuote = ImmutableSet.of(',', ')');
    /**
     * Operator tokens are matched case-sensitively; any other token makes parseNode throw.
     */
    private static final Map<String, OperatorEnum> opsMap = ImmutableMap.<String, OperatorEnum>builder()
            .put("eq", OperatorEnum.EQ)
            .put("ne", OperatorEnum.NEQ)
            .put("gt", OperatorEnum.GT)
            .put("gte", OperatorEnum.GTE)
            .put("lt", OperatorEnum.LT)
            .put("lte", OperatorEnum.LTE)
            .put("likei", OperatorEnum.LIKE)
            .put("exists", OperatorEnum.EXISTS)
            .put("nexists", OperatorEnum.DOES_NOT_EXIST)
            .build();

    private SimpleExpressionNode() {}

    public static <T extends SerenityResource> Optional<Predicate<T>> makePredicate(LogicOperation<T> op) {
        Function<T, Object> function = op.getField().getAccessor();
        // For unary operators the value is null, and only EXISTS and DOES_NOT_EXIST get it, which
        // ignore it.
        return preprocess(getPredicate(op.getOperatorEnum(), (String) op.getValue()), function);
    }

    private static Predicate<Object> getPredicate(OperatorEnum operator, String value) {
        switch (operator) {
            case EQ:
                // EQ and NEQ compare the field's toString case-insensitively; a null field fails
                // EQ and passes NEQ.
                return t -> t != null && t.toString().equalsIgnoreCase(value);
            case EXISTS:
                return t -> t != null;
            case GT:
                return numberWrapped((n, v) -> n > v, value);
            case GTE:
                return numberWrapped((n, v) -> n >= v, value);
            case LT:
                return numberWrapped((n, v) -> n < v, value);
            case LTE:
                return numberWrapped((n, v) -> n <= v, value);
            case NEQ:
                return t -> t == null || !t.toString().equalsIgnoreCase(value);
            case DOES_NOT_EXIST:
                return t -> t == null;
            case LIKE:
                // The pattern is upper-cased once here, giving a case-insensitive substring match,
                // so 'eb' matches "Web01".
                String vUp = value.toUpperCase();
                return t -> t != null && t.toString().toUpperCase().contains(vUp);
            default: 
                // An operator with no case here yields null, which preprocess turns into an empty
                // Optional.
                return null;
        }
    }

    private static Predicate<Object> numberWrapped(BiFunction<Double, Double, Boolean> sub, String value) {
        // The value is parsed once, when the predicate is built, so a non-numeric value throws
        // NumberFormatException here; at test time a field value that is not a Number fails.
        double val = Double.valueOf(value);
        return t -> t instanceof Number && sub.apply(((Number) t).doubleValue(), val);
    }

    private static <T> Optional<Predicate<T>> preprocess(Predicate<Object> sub, Function<T, Object> xform) {
        if (sub == null || xform == null) {
            return Optional.empty();
        } else {
            return Optional.of(target -> {
                // The accessor result goes through OptionalUtil.unwrap before the operator test
                // sees it.
                final Object fieldValue = OptionalUtil.unwrap(xform.apply(target));
                return sub.test(fieldValue);
            });
        }
    }

    private static void check(boolean condition) {
        check(condition, "Malformed advanced query filter expression");
    }

    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new MalformedQuryExpressionException(message);
        }
    }

    static <T extends SerenityResource> Operation<T> parseNode(AdvancedFilterExpressionParser.StringParseHelper expression,
            Map<String, SerenityField<T>> mapper, Function<String, String> keyRemapper) {
        Preconditions.checkArgument(expression.current() != '(', "Leading ( should be stripped");
        List<String> fields = new ArrayList<>();
        List<String> values = new ArrayList<>();
        String op = null;
        int spaces = 0;
        // The first field name starts at the current character.
        expression.mark(0);
        do {
            char ch = expression.current();
            if (ch == SINGLE_QUOTE) {
                boolean skipAgain;
                // The value starts just after the opening quote.
                expression.mark(1);
                do {
                    check(expression.skipToNext(SINGLE_QUOTE), "Unmatched single quotes");
                    // A doubled quote is an escape: for 'it''s' the first skip stops on the first
                    // quote of the pair, next() moves onto the second, and the next skip finds the
                    // closing quote, giving it''s, which is unescaped when the leaves are built.
                    skipAgain = expression.has(1) && expression.peek(1) == SINGLE_QUOTE;
                    if (skipAgain) {
                        LOG.trace("Skipping escaped single quote");
                        expression.next();
                    }
                } while (skipAgain);

                //Check what came even after the escapes single quotes. the end result
                values.add(expression.substr());
                check(!expression.has(1) || validAfterQuote.contains(expression.peek(1)), "Invalid text in values list");
            } else if (ch == ',') {
                // Before any space, a comma separates field names; after the operator, it must
                // come before another quoted value.
                if (spaces == 0) {
                    fields.add(expression.substr());
                    expression.mark(1);
                } else {
                    check(expression.has(1) && expression.peek(1) == SINGLE_QUOTE);
                }
            } else if (ch == ' ') {
                // The first space ends the last field name and the second ends the operator; a
                // third space outside quotes is malformed. Spaces inside values never reach here,
                // because the quote branch jumps over them.
                check(++spaces <= 2);
                if (spaces == 1) {
                    fields.add(expression.substr());
                    expression.mark(1);
                } else if (spaces == 2) {
                    op = expression.substr();
                    check(!expression.has(1) || expression.peek(1) == SINGLE_QUOTE);
                }

            } else if (ch == ')') {
                // With one space seen, the text since the mark is an operator with no value list,
                // as in "name exists)".
                if (spaces == 1) {
                    op = expression.substr();
                }
                // The cursor stays on ')' so parse can read the joining word after it.
                break;
            }
        } while (expression.next());

        check(op != null && !fields.isEmpty() && opsMap.containsKey(op));
        OperatorEnum opEnum = opsMap.get(op);
        // NEQ leaves are and-ed, so a resource must differ from every value on every field; other
        // operators are or-ed, so any match counts. "a,b eq 'x','y')" gives four leaves: a=x, a=y,
        // b=x, b=y.
        final Expression<T> o = opEnum == OperatorEnum.NEQ ? new AndExpression<>() : new OrExpression<>();
        // A clause with no quoted values is valid only with exists or nexists.
        if (values.isEmpty()) {
            // Unary clauses skip unknown fields, as the clauses with values do.
            check(unaryOps.contains(opEnum));
            fields
            .stream()
            .map(keyRemapper)
            .filter(mapper::containsKey)
            .forEach(field -> o.addOperation(new LogicOperation<>(mapper.get(field), opEnum, null)));
        } else {
            // Names pass through keyRemapper before lookup and unknown ones are dropped, so a
            // clause naming only unknown fields returns an empty expression, which makePredicate
            // turns into no predicate.
            fields
                    .stream()
                    .map(keyRemapper)
                    .filter(mapper::containsKey)
                    .forEach(field -> values.forEach(value -> o.addOperation(new LogicOperation<>(
                            mapper.get(field), opEnum, value.replaceAll("''", "'")))));

        }

        return o;
    }
}
