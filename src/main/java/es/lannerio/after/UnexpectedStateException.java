/*
 * Signals an unexpected state as a checked exception carrying only a detail message.
 */
package es.lannerio.after;

public class UnexpectedStateException extends Exception {
    private static final String TAG = UnexpectedStateException.class.getSimpleName();

    public UnexpectedStateException(String detailMessage) {
        super(detailMessage);
    }
}
