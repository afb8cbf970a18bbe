/*
 * Turns a bracketed filter string such as (a eq 'x')and(b gt '3')or(c exists) into an expression
 * tree, and turns a tree back into a predicate over resources or into a string. A
 * StringParseHelper cursor is shared with SimpleExpressionNode.parseNode. This class walks the
 * brackets and the and/or words between them, while parseNode reads one bracketed term and leaves
 * the cursor on its closing ')'. Terms joined by and collect in one AndExpression, and each or
 * closes that group and adds it to a top OrExpression, so and binds tighter than or. makePredicate
 * and toExpression walk a finished tree recursively and hand each leaf LogicOperation to
 * SimpleExpressionNode.
 */
package com.meldavik.vms.serenity.query;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.util.expressions.AndExpression;
import com.meldavik.vms.util.expressions.Expression;
import com.meldavik.vms.util.expressions.LogicOperation;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.OrExpression;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses a query string into a tree-structured search filter.
 */
public class AdvancedFilterExpressionParser {
    private static final Logger LOG = LoggerFactory.getLogger(AdvancedFilterExpressionParser.class);

    private AdvancedFilterExpressionParser() {
        // prevent instantiation
    }

    // the context of the parse operation to prevent us from having to pass around lots of parameters
    static class StringParseHelper {
        String contents;
        /**
         * Cursor position. It may move one past the end, after which isValid() is false and
         * current() throws.
         */
        int index = 0;
        /**
         * Start of the next substr() result. MIN_VALUE means no mark has been set yet, and
         * substr() rejects that.
         */
        int mark = Integer.MIN_VALUE;

        StringParseHelper(String expression) {
            this.contents = expression;
        }

        boolean isValid() {
            return this.has(0);
        }

        /*
         * Moves to the next character in the string.
         *
         * @return true if it's ok to call current() again, false otherwise
         */
        boolean next() {
            this.index++;
            // Returns false once the cursor has moved past the last character, which is what ends
            // the parse loops.
            return this.isValid();
        }

        /*
         * Returns the current character.
         *
         * Preconditions: isValid()
         */
        char current() {
            Preconditions.checkState(this.isValid());
            return this.contents.charAt(this.index);
        }

        /*
         * Returns the character {@code next} characters after {@code current()}.
         *
         * If next == 0, same as {@code current()}
         */
        char peek(int next) {
            // parseNode only calls this with 1, after has(1) has confirmed that the character
            // exists.
            Preconditions.checkArgument((this.index + next) < this.contents.length());
            return this.contents.charAt(this.index + next);
        }

        boolean skipToNext(char find) {
            // The search starts after the cursor, so a match at the current position is skipped.
            // On failure the cursor stays where it was.
            int next = this.contents.indexOf(find, this.index+1);
            if (next == -1) {
                return false;
            }

            this.index = next;
            return true;
        }

        String substr() {
            // Returns the text from mark up to but not including the cursor. For example, with
            // mark 10 and index 13 in "(a eq 'x')and(b...", it returns "and". The cursor must
            // still be on a character.
            Preconditions.checkState(this.mark != Integer.MIN_VALUE);
            Preconditions.checkArgument(this.index >= this.mark);
            Preconditions.checkArgument(this.isValid());
            return this.contents.substring(this.mark, this.index);
        }

        void mark(int delta) {
            Preconditions.checkState(this.index + delta >= 0);
            // A delta of 1 marks the character after the cursor, which starts a token just past a
            // separator.
            mark = this.index + delta;
        }

        /*
         * @return true if there is a character {@code i} positions after the current one
         */
        boolean has(int i) {
            return this.index + i < this.contents.length();
        }
    }

    public static <T extends SerenityResource> Operation<T> parse(final String expression, final Map<String, SerenityField<T>> fields) {
        return parse(expression, fields, Function.identity());
    }

    public static <T extends SerenityResource> Operation<T> parse(final String expression,
                                                                  final Map<String, SerenityField<T>> fields,
                                                                  final Function<String, String> keyRemapper)
    {
        // The cursor starts at 0, so an empty expression makes current() throw
        // IllegalStateException.
        StringParseHelper parser = new StringParseHelper(expression);

        if (parser.current() != '(') {
            LOG.debug("Parsing invalid filter {} likely from the OpsCenter", expression);
            // Without a leading bracket, the whole string is read as a single term starting at
            // position 0.
            return SimpleExpressionNode.parseNode(parser, fields, keyRemapper);
        }

        OrExpression<T> top = new OrExpression<>();
        AndExpression<T> sub = new AndExpression<>();

        // next() steps past the '(' so that parseNode starts on the first field character.
        while (parser.next()) {
            Operation<T> node = SimpleExpressionNode.parseNode(parser, fields, keyRemapper);

            sub.addOperation(node);

            // Marks just after the term's closing ')', so the text up to the next '(' is the join
            // word. It must be exactly or/and, with no spaces around it.
            parser.mark(1);
            if (parser.skipToNext('(')) {
                final String join = parser.substr();
                if ("or".equals(join)) {
                    // An or closes the current AND group, so (a)and(b)or(c) yields Or(And(a,b),
                    // And(c)).
                    top.addOperation(sub);
                    sub = new AndExpression<>();
                } else if ("and".equals(join)) {
                    // and is the normal join, don't need to do anything
                } else {
                    throw new MalformedQuryExpressionException("Malformed advanced query filter expression");
                }
            } else {
                // With no further '(' this must be the last term. Any character after its ')' is
                // rejected, while ending exactly there lets next() fail and ends the loop.
                if (parser.has(1)) {  // there's stuff after the last char
                    throw new MalformedQuryExpressionException("Malformed advanced query filter expression");
                }
            }
        }

        // if the top is empty, there's only one subexpr, the sub expr
        if (top.getOperations().isEmpty()) {
            return sub;
        } else {
            // The last AND group is added to the OR only here, after the loop.
            return top.addOperation(sub);
        }
    }

    public static <T extends SerenityResource> Optional<Predicate<T>> makePredicate(Operation<T> op) {
        // Children that yield no predicate are dropped before reducing. An expression with no
        // children, or whose children all yield none, therefore gives Optional.empty(), as does
        // any operation that is neither an Expression nor a LogicOperation.
        if (op instanceof Expression) {
            final Expression<T> expr = (Expression<T>) op;
            // Any boolean operator other than AND is reduced with or.
            final BinaryOperator<Predicate<T>> reducer = (expr.getBooleanOp() == Expression.BooleanOperator.AND)
                    ? Predicate::and
                    : Predicate::or;

            return expr.getOperations()
                    .stream()
                    .map(x -> AdvancedFilterExpressionParser.makePredicate(x))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .reduce(reducer);
        } else if (op instanceof LogicOperation) {
            return SimpleExpressionNode.makePredicate((LogicOperation<T>) op);
        } else {
            return Optional.empty();
        }
    }

    /*
     * Constructs a new fully bracketed query filter string from a tree expression.
     */
    public static <T> String toExpression(Operation<T> op) {
        // The join word is written with no spaces, matching what parse() reads. For example, an
        // And of (a eq 'x') and (b eq 'y') gives (a eq 'x')and(b eq 'y').
        if (op instanceof Expression) {
            final Expression<T> expr = (Expression<T>) op;
            final String join = expr.getBooleanOp().name().toLowerCase();

            if (expr.getBooleanOp() == Expression.BooleanOperator.AND) {
                // ensure no or is inside an and, orexprs cannot be directly transcribed
                Preconditions.checkArgument(!expr.getOperations()
                        .stream().anyMatch(sub -> sub instanceof Expression &&
                                ((Expression) sub).getBooleanOp() == Expression.BooleanOperator.OR),
                        "Cannot create a q filter with an OR inside an AND");
            }

            final List<String> subExprs = expr.getOperations()
                    .stream()
                    .map(AdvancedFilterExpressionParser::toExpression)
                    .collect(Collectors.toList());

            // Or(And(p,q), r) becomes (p)and(q)or(r), which parse() reads back with the same
            // grouping because and binds tighter. An OR under an AND has no such form, which is
            // why it is rejected above.
            return Joiner.on(join).join(subExprs);
        } else if (op instanceof LogicOperation) {
            final LogicOperation<T> logop = (LogicOperation<T>) op;
            // A collection value becomes a comma-separated list of quoted strings, the same form
            // parseNode reads as several values.
            final String value = stringify(logop.getValue());
            final String opStr = SimpleExpressionNode.opToString(logop.getOperatorEnum());
            // Unary operators such as exists carry no value, so the value part is left out.
            final boolean isUnary = SimpleExpressionNode.isUnaryOp(logop.getOperatorEnum());

            // need to enclose in parens
            return isUnary ?
                    String.format("(%s %s)", logop.getField().getName(), opStr) :
                    String.format("(%s %s %s)", logop.getField().getName(), opStr, value);
        } else {
            throw new UnsupportedOperationException("No such operation");
        }
    }

    private static String stringify(Object value) {
        // A null value yields null rather than a quoted string. Collections are flattened element
        // by element, so [x, it's] gives 'x','it''s'.
        if (value == null) {
            return null;
        } else if (value instanceof Collection) {
            return Joiner.on(',').join(((Collection<?>) value)
                    .stream()
                    .map(AdvancedFilterExpressionParser::stringify)
                    .collect(Collectors.toList()));
        } else {
            // all instances of ' have to be turned into ''
            return String.format("'%s'", value.toString().replaceAll("'", "''"));
        }
    }
}
