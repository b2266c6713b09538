// Stand-in for the maker's boolean-expression library (de.braretix.ornot).
package de.braretix.ornot;

public class BoolExprParseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BoolExprParseException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public BoolExprParseException(final String message) {
        super(message);
    }
}
