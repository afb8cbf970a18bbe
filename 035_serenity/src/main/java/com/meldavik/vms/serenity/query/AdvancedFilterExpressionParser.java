/*
 * Parses a filter string into a tree of and/or groups over field clauses, and turns such a tree
 * into a Predicate. parse walks the text with a StringParseHelper cursor and hands each
 * parenthesized clause to SimpleExpressionNode.parseNode, which stops on the clause's closing ')'.
 * parse then reads the joining word up to the next '('. "and" binds tighter than "or": (a eq
 * '1')and(b eq '2')or(c eq '3') yields an OrExpression holding And(a,b) and And(c). makePredicate
 * folds the tree from the bottom up and hands each leaf clause back to SimpleExpressionNode.
 */
package com.meldavik.vms.serenity.query;

import com.google.common.base.Preconditions;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.util.expressions.AndExpression;
import com.meldavik.vms.util.expressions.Expression;
import com.meldavik.vms.util.expressions.LogicOperation;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.OrExpression;

import java.util.Map;
import java.util.Optional;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdvancedFilterExpressionParser {
    private static final Logger LOG = LoggerFactory.getLogger(AdvancedFilterExpressionParser.class);

    private AdvancedFilterExpressionParser() {
    }

    /**
     * Cursor over the filter text: index is the current character, and mark is where the next
     * substring starts, with Integer.MIN_VALUE meaning no mark has been set yet.
     */
    static class StringParseHelper {
        String contents;
        int index = 0;
        int mark = Integer.MIN_VALUE;

        StringParseHelper(String expression) {
            contents = expression;
        }

        boolean isValid() {
            return has(0);
        }

        boolean next() {
            ++index;
            return isValid();
        }

        char current() {
            Preconditions.checkState(isValid());
            return contents.charAt(index);
        }

        char peek(int next) {
            // Looks ahead without moving; callers check has(next) first, since reading past the
            // end fails this argument check.
            Preconditions.checkArgument(index + next < contents.length());
            return contents.charAt(index + next);
        }

        /**
         * Searches strictly after the current character; on a miss, index stays where it was.
         */
        boolean skipToNext(char find) {
            int next = contents.indexOf(find, index + 1);
            if (next == -1) {
                return false;
            } else {
                index = next;
                return true;
            }
        }

        /**
         * Returns the text from mark inclusive to index exclusive, so the current character is
         * left out; index must still be inside the string.
         */
        String substr() {
            Preconditions.checkState(mark != Integer.MIN_VALUE);
            Preconditions.checkArgument(index >= mark);
            Preconditions.checkArgument(isValid());
            return contents.substring(mark, index);
        }

        void mark(int delta) {
            Preconditions.checkState(index + delta >= 0);
            mark = index + delta;
        }

        boolean has(int i) {
            return index + i < contents.length();
        }
    }

    public static <T extends SerenityResource> Operation<T> parse(String expression, Map<String, SerenityField<T>> fields) {
        return parse(expression, fields, Function.identity());
    }

    public static <T extends SerenityResource> Operation<T> parse(String expression, Map<String, SerenityField<T>> fields, Function<String, String> keyRemapper) {
        StringParseHelper parser = new StringParseHelper(expression);
        // Text without a leading '(' is read as one bare clause; an empty string fails the state
        // check in current().
        if (parser.current() != '(') {
            LOG.debug("Parsing invalid filter {} likely from the OpsCenter", expression);
            return SimpleExpressionNode.parseNode(parser, fields, keyRemapper);
        }

        OrExpression<T> or = new OrExpression<>();
        AndExpression<T> and = new AndExpression<>();

        // next() steps past the '(' so parseNode starts on the field name; after the last clause
        // it steps past the final ')' and ends the loop.
        while (parser.next()) {
            Operation<T> op = SimpleExpressionNode.parseNode(parser, fields, keyRemapper);
            and.addOperation(op);
            // Marks just after the clause's ')' so that substr yields only the joining word, e.g.
            // "or" in ')or('.
            parser.mark(1);
            if (parser.skipToNext('(')) {
                String join = parser.substr();
                if ("or".equals(join)) {
                    or.addOperation(and);
                    and = new AndExpression<>();
                } else if (!"and".equals(join)) {
                    throw new MalformedQuryExpressionException("Malformed advanced query filter expression");
                }
            } else if (parser.has(1)) {
                throw new MalformedQuryExpressionException("Malformed advanced query filter expression");
            }
        }


        //Don't add the query and predicate if the old or query is empty
        if (or.getOperations().isEmpty()) {
            return and;
        }

        // The last and-group has not been added yet, so it joins the or-group here and the result
        // of addOperation is returned.
        return or.addOperation(and);
    }


    /**
     * Children that give no predicate are dropped before reducing; if none remain, or there are no
     * children, the result is empty. An operation of any other type also gives empty.
     */
    public static <T extends SerenityResource> Optional<Predicate<T>> makePredicate(Operation<T> op) {
        if (op instanceof Expression) {
            Expression<T> expr = (Expression<T>) op;
            BinaryOperator<Predicate<T>> reducer = expr.getBooleanOp() == Expression.BooleanOperator.AND ? Predicate::and : Predicate::or;
            return expr.getOperations()
                    .stream()
                    .map(AdvancedFilterExpressionParser::makePredicate)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .reduce(reducer);
        } else if (op instanceof LogicOperation) {
            return SimpleExpressionNode.makePredicate((LogicOperation<T>) op);
        } else {
            return Optional.empty();
        }
    }

}
