// Stand-in for the maker's boolean-expression library (de.braretix.ornot).
package de.braretix.ornot;

/** Gives the expression that a variable stands for while an expression is evaluated. */
@FunctionalInterface
public interface EvalContext<T> {

    BoolExpr<? extends T> eval(VarExpr<? extends T> expr);
}
