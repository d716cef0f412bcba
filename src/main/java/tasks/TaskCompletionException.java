/*
 * Builds an exception that describes how a completed task ended. It keeps the task's exception as
 * the cause.
 */
package tasks;

public final class TaskCompletionException extends IllegalStateException {
  private TaskCompletionException(String str, Throwable th) {
    super(str, th);
  }

  public static IllegalStateException fromCompletedTask(Task<?> task) {
    // Checks states in order: an exception first, then success, then cancellation. A successful
    // task with result 5 gives "Complete with: result 5". An incomplete task gets a plain
    // IllegalStateException instead.
    if (task.isComplete()) {
      Exception exception = task.getException();
      String str;
      if (exception != null) {
        str = "failure";
      } else if (task.isSuccessful()) {
        str = "result " + task.getResult();
      } else if (task.isCanceled()) {
        str = "cancellation";
      } else {
        str = "unknown issue";
      }
      return new TaskCompletionException("Complete with: " + str, exception);
    }
    return new IllegalStateException("DuplicateTaskCompletionException can only be created from completed Task.");
  }
}
