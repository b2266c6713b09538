// Stand-in for the maker's boolean-expression library (de.braretix.ornot).
package de.braretix.ornot;

/** The constant true or false; made by {@link BoolExprs#trueExpr()} and {@link BoolExprs#falseExpr()}. */
public final class ConstExpr<T> implements BoolExpr<T> {

    private final boolean _value;

    ConstExpr(final boolean value) {
        _value = value;
    }

    boolean getValue() {
        return _value;
    }

    @Override
    public <R> R accept(final Visitor<? super T, R> visitor) {
        return _value ? visitor.visitTrue(this) : visitor.visitFalse(this);
    }

    @Override
    public BoolExpr<T> eval(final EvalContext<T> context) {
        return this;
    }

    @Override
    public String toString() {
        return Boolean.toString(_value);
    }
}
