// Stand-in for the maker's boolean-expression library (de.braretix.ornot).
package de.braretix.ornot;

public final class NotExpr<T> implements BoolExpr<T> {

    private final BoolExpr<T> _expression;

    NotExpr(final BoolExpr<T> expression) {
        _expression = expression;
    }

    @Override
    public <R> R accept(final Visitor<? super T, R> visitor) {
        return visitor.visit(this);
    }

    @Override
    public BoolExpr<T> eval(final EvalContext<T> context) {
        return BoolExprs.not(_expression.eval(context));
    }

    @Override
    public String toString() {
        return "!" + _expression;
    }
}
