package common;

/**
 * Hands a failed task's exception to its failure listeners.
 */
public class ExceptionWrapper {
    public static Exception wrap(Exception exception) {
        if (exception == null)
            throw new NullPointerException("A failed task has no exception");
        return exception;
    }
}
