/*
 * Builds one message from an optional text, the position's offset and the cause; printStackTrace
 * prints that message and the cause's trace together under a lock on System.err.
 */
package unnamed;

public final class PositionedException extends Exception {

    public Throwable cause;

    public PositionedException(String msg, Position position, Throwable cause) {
        super(
            (msg != null ? msg + " " : "") +
            (position != null ? "(position:" + position.getOffset() + ") " : "") +
            (cause != null ? "caused by: " + cause : "")
        );
        this.cause = cause;
    }

    public final void printStackTrace() {
        // Without a cause nothing is printed.
        if (cause == null) {
            return;
        }
        synchronized (System.err) {
            System.err.println(super.getMessage() +
                "; nested exception is:");
            cause.printStackTrace();
        }
    }
}
