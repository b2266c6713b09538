// Stand-in for the maker's boolean-expression library (de.braretix.ornot).
package de.braretix.ornot;

/**
 * An immutable boolean expression over variables of type T: constants, variables, and, or, not. Its {@code toString()}
 * is the text that {@link BoolExprParserUtil#parse} reads back.
 */
public interface BoolExpr<T> {

    <R> R accept(Visitor<? super T, R> visitor);

    /** Replaces each variable by what the context gives for it and folds the constants away. */
    BoolExpr<T> eval(EvalContext<T> context);

    /** One method per kind of expression. */
    interface Visitor<T, R> {

        R visitTrue(ConstExpr<? extends T> trueExpr);

        R visitFalse(ConstExpr<? extends T> falseExpr);

        /** Not reached by this stand-in, whose constants are true or false only. */
        R visitUnknown(ConstExpr<? extends T> unknownExpr);

        R visit(AndExpr<? extends T> andExpr);

        R visit(OrExpr<? extends T> orExpr);

        R visit(NotExpr<? extends T> notExpr);

        R visit(VarExpr<? extends T> varExpr);
    }
}
