/*
 * Reads one comparison term, such as (a,b eq 'x','y') or (c exists), from the shared cursor and
 * builds its leaf LogicOperations, and turns a LogicOperation into a predicate over resources.
 * opsMap links the operator words of the string to OperatorEnum values in both directions, so
 * parsing and opToString share one vocabulary. parseNode checks the shape of the term character by
 * character and throws MalformedQuryExpressionException on bad input. makePredicate picks a test
 * by operator and field type through getPredicate, then wraps it with the field accessor in
 * preprocess.
 */
package com.meldavik.vms.serenity.query;

import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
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
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleExpressionNode {
    private static final char SINGLE_QUOTE = '\'';
    private static final Logger LOG = LoggerFactory.getLogger(AdvancedFilterExpressionParser.class);
    /**
     * These operators are written without a value. parseNode requires one of them when a term has
     * no quoted values.
     */
    private static final Set<OperatorEnum> unaryOps = ImmutableSet.of(OperatorEnum.EXISTS, OperatorEnum.DOES_NOT_EXIST);
    private static final Set<Character> validAfterQuote = ImmutableSet.of(',', ')'); // chars that can follow a ' in the list
    /**
     * As a BiMap, each word and each operator appear only once, which lets opToString find the
     * word through inverse().
     */
    private static final BiMap<String, OperatorEnum> opsMap = ImmutableBiMap.<String, OperatorEnum>builder()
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

    private SimpleExpressionNode() {
        // prevent instantiation
    }

    public static String opToString(OperatorEnum op) {
        // IS_IN and IS_NOT_IN are not in opsMap and are written as eq and ne. Any other operator
        // missing from the map throws IllegalArgumentException.
        switch (op) {
            case IS_IN:
                return "eq";
            case IS_NOT_IN:
                return "ne";
            default:
                // must be one of the others
                Preconditions.checkArgument(opsMap.containsValue(op));
                return opsMap.inverse().get(op);
        }
    }

    static boolean isUnaryOp(OperatorEnum op) {
        return unaryOps.contains(op);
    }

    public static <T extends SerenityResource> Optional<Predicate<T>> makePredicate(LogicOperation<T> op) {
        Function<T, Object> function = op.getField().getAccessor();
        // The value is cast to String, which holds for operations built by parseNode. An operator
        // that getPredicate does not handle gives Optional.empty() through preprocess.
        return preprocess(getPredicate(op.getOperatorEnum(), (String) op.getValue(), op.getField().getType()), function);
    }

    private static Predicate<Object> getPredicate(final OperatorEnum operator, final String value, Class<?> type) {
        // Fields declared as DateTime are compared as instants. Other fields are compared by
        // toString, case-insensitively, for eq and ne, and as doubles for the ordering operators.
        switch (operator) {
            case EXISTS:
                return (t) -> t != null;

            case DOES_NOT_EXIST:
                return (t) -> t == null;

            case EQ:
                return (type == DateTime.class)
                        ? dateTimeWrapped((n) -> n == 0, value)
                        : (t) -> t != null && t.toString().equalsIgnoreCase(value);

            case GT:
                return (type == DateTime.class)
                        ? dateTimeWrapped((n) -> n > 0, value)
                        : numberWrapped((n, v2) -> n > v2, value);

            case GTE:
                return (type == DateTime.class)
                        ? dateTimeWrapped((n) -> n >= 0, value)
                        : numberWrapped((n, v2) -> n >= v2, value);

            case LT:
                return (type == DateTime.class)
                    ? dateTimeWrapped((n) -> n < 0, value)
                    : numberWrapped((n, v2) -> n < v2, value);

            case LTE:
                return (type == DateTime.class)
                        ? dateTimeWrapped((n) -> n <= 0, value)
                        : numberWrapped((n, v2) -> n <= v2, value);

            case NEQ:
                // For DateTime fields, a null or non-DateTime value fails ne, while for other
                // fields a null value passes it.
                return (type == DateTime.class)
                        ? dateTimeWrapped((n) -> n != 0, value)
                        : (t) -> t == null || !t.toString().equalsIgnoreCase(value);

            case LIKE:
                // The value is upper-cased once, so likei is a case-insensitive substring match:
                // the value ab matches the field value xABy.
                final String vUp = value.toUpperCase();
                return (t) -> t != null && t.toString().toUpperCase().contains(vUp);

            default:
                // IS_IN, IS_NOT_IN and any other operator not listed give null, which preprocess
                // turns into Optional.empty().
                return null;
        }
    }

    private static Predicate<Object> numberWrapped(BiFunction<Double, Double, Boolean> sub, String value) {
        // The value is parsed when the predicate is built, so a non-numeric value throws
        // NumberFormatException at that point. For example, gt '10' on an Integer field holding 12
        // tests 12.0 > 10.0, which is true.
        final double val = Double.valueOf(value);
        return (t) -> {
            if (t instanceof Number) {
                return sub.apply(((Number) t).doubleValue(), val);
            } else {
                return false;
            }
        };
    }

    private static Predicate<Object> dateTimeWrapped(Function<Integer, Boolean> sub, String value) {
        // The value is parsed by Joda's string constructor in UTC. compare is negative when the
        // field time is earlier, so lt holds for field times before the value.
        final DateTime val = new DateTime(value, DateTimeZone.UTC);

        return (t) -> {
            if  (t instanceof DateTime) {
                return sub.apply(DateTimeComparator.getInstance().compare(t, val));
            } else {
                return false;
            }
        };
    }

    private static <T> Optional<Predicate<T>> preprocess(Predicate<Object> sub, Function<T, Object> xform) {
        // The field is read through the accessor and passed through OptionalUtil.unwrap before the
        // test. A null test or a null accessor gives Optional.empty().
        if (sub == null || xform == null) {
            return Optional.empty();
        } else {
            return Optional.of((t) -> {
                Object fieldValue = OptionalUtil.unwrap(xform.apply(t));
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

    static <T extends SerenityResource> Operation<T> parseNode(AdvancedFilterExpressionParser.StringParseHelper parser,
                                                               final Map<String, SerenityField<T>> mapper,
                                                               final Function<String, String> keyRemapper)
    {
        // The cursor must be on the first character after '(', or at 0 for an unbracketed term. It
        // is left on the closing ')' or past the end. Before the first space, commas split field
        // names, and after it they separate quoted values.
        Preconditions.checkArgument(parser.current() != '(', "Leading ( should be stripped");

        List<String> fields = new ArrayList<>();  // list of field names
        List<String> values = new ArrayList<>();  // list of values (if any)
        String op = null;
        // spaces is 0 while reading fields, 1 while reading the operator, and 2 once values may
        // follow.
        int spaces = 0;

        // mark the start of the first field at the current position
        parser.mark(0);

        do {
            final char ch = parser.current();

            if (ch == SINGLE_QUOTE) {
                boolean skipAgain;

                // Marks after the opening quote, so the value excludes both quotes.
                parser.mark(1);

                do {
                    check(parser.skipToNext(SINGLE_QUOTE), "Unmatched single quotes");

                    // A doubled quote '' inside a value is stepped over as an escape. The loop
                    // ends at the first quote not followed by another.
                    skipAgain = parser.has(1) && parser.peek(1) == SINGLE_QUOTE;

                    if (skipAgain) {
                        // currently pointing at the first quote of a '' pair
                        LOG.trace("Skipping escaped single quote");
                        parser.next(); // now pointing at the second quote of the pair

                        // this will loop again
                    }
                } while (skipAgain);

                // The substring still holds '' pairs, which are reduced to ' when the
                // LogicOperations are built.
                values.add(parser.substr());
                // After a closing quote only ',' or ')' or the end of the string may follow, so
                // 'x' 'y' is rejected.
                check(!parser.has(1) || validAfterQuote.contains(parser.peek(1)), "Invalid text in values list");
            } else if (ch == ',') {
                if (spaces == 0) {
                    // In (a,b eq ...) this adds a and marks after the comma, so that b starts
                    // there.
                    fields.add(parser.substr());
                    parser.mark(1);
                } else {
                    // In the values part a comma must be followed directly by the next quote, so
                    // 'x', 'y' with a space is rejected.
                    check(parser.has(1) && parser.peek(1) == SINGLE_QUOTE);
                }
            } else if (ch == ' ') {  // space
                // A third space outside quotes is malformed. Spaces inside values never reach
                // here, because the quote branch skips over them.
                check(++spaces <= 2);

                if (spaces == 1) {
                    fields.add(parser.substr());
                    parser.mark(1);
                } else if (spaces == 2) {
                    op = parser.substr();

                    // A binary operator must be followed directly by the opening quote of its
                    // first value.
                    check(!parser.has(1) || parser.peek(1) == SINGLE_QUOTE);
                }
            } else if (ch == ')') {
                if (spaces == 1) {
                    // For a unary term such as (c exists), the operator ends at ')' rather than at
                    // a second space.
                    op = parser.substr();
                }
                // Leaves the cursor on ')' so the caller can read the join word after it.
                break;
            }
        } while (parser.next());

        // Rejects a term with no operator, no field, or an operator word not in opsMap, such as (a
        // foo 'x').
        check(op != null && !fields.isEmpty() && opsMap.containsKey(op));

        final OperatorEnum opEnum = opsMap.get(op);

        /* One comparison is created for every field/value pair. They are combined with an OR,
         * except for NEQ, where they are combined with an AND.
         */

        final Expression<T> node = opEnum == OperatorEnum.NEQ ? new AndExpression<>() : new OrExpression<>();

        if (values.isEmpty()) {
            // no values present, should be a unary operator
            check(unaryOps.contains(opEnum));

            // Field names pass through keyRemapper before lookup, and names not in the map are
            // dropped. A term naming only unknown fields therefore yields an expression with no
            // operations.
            fields.stream()
                    .map(keyRemapper)
                    .map(mapper::get)
                    .filter(Objects::nonNull)
                    .forEach(field -> node.addOperation(new LogicOperation<>(field, opEnum, null)));
        } else {
            // For example, (a,b eq 'x','y') gives a=x, a=y, b=x and b=y.
            fields.stream()
                    .map(keyRemapper)
                    .filter(mapper::containsKey)
                    .forEach(field -> {
                        values.forEach((value) -> {
                            // Unescapes doubled quotes, so the quoted text it''s becomes it's.
                            node.addOperation(new LogicOperation<>(mapper.get(field), opEnum, value.replaceAll("''", "'")));
                        });
                    });
        }

        return node;
    }
}
