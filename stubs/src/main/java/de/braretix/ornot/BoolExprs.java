// Stand-in for the maker's boolean-expression library (de.braretix.ornot).
package de.braretix.ornot;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Builds expressions, folding constants: {@code x & false} is false, {@code x | false} is x, {@code !true} false. */
public final class BoolExprs {

    private static final ConstExpr<?> TRUE = new ConstExpr<>(true);

    private static final ConstExpr<?> FALSE = new ConstExpr<>(false);

    private BoolExprs() {
    }

    @SuppressWarnings("unchecked")
    public static <T> BoolExpr<T> trueExpr() {
        return (BoolExpr<T>) TRUE;
    }

    @SuppressWarnings("unchecked")
    public static <T> BoolExpr<T> falseExpr() {
        return (BoolExpr<T>) FALSE;
    }

    public static <T> BoolExpr<T> var(final T value) {
        return new VarExpr<>(value);
    }

    public static <T> BoolExpr<T> not(final BoolExpr<T> expression) {
        if (expression instanceof ConstExpr<?> constant) {
            return constant.getValue() ? falseExpr() : trueExpr();
        }
        return new NotExpr<>(expression);
    }

    public static <T> BoolExpr<T> and(final Stream<? extends BoolExpr<? extends T>> expressions) {
        return combine(expressions, true);
    }

    public static <T> BoolExpr<T> or(final Stream<? extends BoolExpr<? extends T>> expressions) {
        return combine(expressions, false);
    }

    /** An and drops true operands and is false with a false one; an or the other way round. */
    @SuppressWarnings("unchecked") // expressions are immutable, so one of a subtype serves as one of T
    private static <T> BoolExpr<T> combine(final Stream<? extends BoolExpr<? extends T>> expressions,
            final boolean and) {
        final List<BoolExpr<T>> operands = new ArrayList<>();
        for (final BoolExpr<? extends T> e : expressions.collect(Collectors.toList())) {
            if (!(e instanceof ConstExpr<?> constant)) {
                operands.add((BoolExpr<T>) e);
            } else if (constant.getValue() != and) {
                return (BoolExpr<T>) e;
            }
        }
        if (operands.size() == 1) {
            return operands.get(0);
        }
        if (operands.isEmpty()) {
            return and ? trueExpr() : falseExpr();
        }
        return and ? new AndExpr<>(List.copyOf(operands)) : new OrExpr<>(List.copyOf(operands));
    }
}
