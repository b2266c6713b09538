// Stand-in for the maker's boolean-expression library (de.braretix.ornot).
package de.braretix.ornot;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** Collects the values of the variables that the evaluated expressions hold. */
public final class CollectEvalContext<T> implements EvalContext<T> {

    private final Set<T> _values = new LinkedHashSet<>();

    private CollectEvalContext() {
    }

    public static <T> Set<T> collect(final Iterable<? extends BoolExpr<T>> expressions) {
        final CollectEvalContext<T> context = new CollectEvalContext<>();
        expressions.forEach(e -> e.eval(context));
        return Collections.unmodifiableSet(context._values);
    }

    @Override
    public BoolExpr<? extends T> eval(final VarExpr<? extends T> expr) {
        _values.add(expr.getValue());
        return expr;
    }
}
