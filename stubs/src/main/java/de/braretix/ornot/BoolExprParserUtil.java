// Stand-in for the maker's boolean-expression library (de.braretix.ornot).
package de.braretix.ornot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Reads the text that {@code BoolExpr.toString()} writes: variables (any run of characters other than blanks and
 * {@code ( ) & | !}), {@code true}, {@code false}, {@code !x}, {@code x & y}, {@code x | y} and parentheses; {@code &}
 * binds closer than {@code |}.
 */
public final class BoolExprParserUtil {

    private static final Pattern TOKEN = Pattern.compile("[()&|!]|[^\\s()&|!]+");

    private BoolExprParserUtil() {
    }

    public static <T> BoolExpr<T> parse(final String text, final Function<String, ? extends T> variables) {
        final Parser<T> parser = new Parser<>(text, variables);
        final BoolExpr<T> expression = parser.or();
        if (parser.peek() != null) {
            throw new BoolExprParseException("Unexpected '" + parser.peek() + "' in: " + text);
        }
        return expression;
    }

    private static final class Parser<T> {

        private final String _text;
        private final Function<String, ? extends T> _variables;
        private final List<String> _tokens = new ArrayList<>();
        private int _next;

        Parser(final String text, final Function<String, ? extends T> variables) {
            _text = text;
            _variables = variables;
            final Matcher m = TOKEN.matcher(text);
            while (m.find()) {
                _tokens.add(m.group());
            }
        }

        @Nullable String peek() {
            return _next < _tokens.size() ? _tokens.get(_next) : null;
        }

        BoolExpr<T> or() {
            final List<BoolExpr<T>> operands = new ArrayList<>(List.of(and()));
            while ("|".equals(peek())) {
                _next++;
                operands.add(and());
            }
            return BoolExprs.or(operands.stream());
        }

        private BoolExpr<T> and() {
            final List<BoolExpr<T>> operands = new ArrayList<>(List.of(unary()));
            while ("&".equals(peek())) {
                _next++;
                operands.add(unary());
            }
            return BoolExprs.and(operands.stream());
        }

        private BoolExpr<T> unary() {
            final String token = peek();
            if (token == null) {
                throw new BoolExprParseException("Unexpected end of: " + _text);
            }
            _next++;
            switch (token) {
            case "!":
                return BoolExprs.not(unary());
            case "(":
                final BoolExpr<T> inner = or();
                if (!")".equals(peek())) {
                    throw new BoolExprParseException("Missing ')' in: " + _text);
                }
                _next++;
                return inner;
            case ")":
            case "&":
            case "|":
                throw new BoolExprParseException("Unexpected '" + token + "' in: " + _text);
            case "true":
                return BoolExprs.trueExpr();
            case "false":
                return BoolExprs.falseExpr();
            default:
                try {
                    return BoolExprs.var(_variables.apply(token));
                } catch (RuntimeException e) {
                    throw new BoolExprParseException("Unknown variable '" + token + "' in: " + _text, e);
                }
            }
        }
    }
}
