// Stand-in for the maker's boolean-expression library (de.braretix.ornot).
package de.braretix.ornot;

public final class VarExpr<T> implements BoolExpr<T> {

    private final T _value;

    VarExpr(final T value) {
        _value = value;
    }

    public T getValue() {
        return _value;
    }

    @Override
    public <R> R accept(final Visitor<? super T, R> visitor) {
        return visitor.visit(this);
    }

    @Override
    @SuppressWarnings("unchecked") // expressions are immutable, so one of a subtype serves as one of T
    public BoolExpr<T> eval(final EvalContext<T> context) {
        return (BoolExpr<T>) context.eval(this);
    }

    @Override
    public String toString() {
        return _value.toString();
    }
}
