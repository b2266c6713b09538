// Stand-in for the maker's boolean-expression library (de.braretix.ornot).
package de.braretix.ornot;

import java.util.List;
import java.util.stream.Collectors;

public final class AndExpr<T> implements BoolExpr<T> {

    private final List<BoolExpr<T>> _expressions;

    AndExpr(final List<BoolExpr<T>> expressions) {
        _expressions = expressions;
    }

    @Override
    public <R> R accept(final Visitor<? super T, R> visitor) {
        return visitor.visit(this);
    }

    @Override
    public BoolExpr<T> eval(final EvalContext<T> context) {
        return BoolExprs.and(_expressions.stream().map(e -> e.eval(context)));
    }

    @Override
    public String toString() {
        return _expressions.stream().map(Object::toString).collect(Collectors.joining(" & ", "(", ")"));
    }
}
