/*
 * Producer side of a task. It owns one TaskImpl, hands it out as a Task, and completes it through
 * the set or trySet methods; the try variants pass on TaskImpl's boolean.
 */
package tasks;

public class TaskCompletionSource<TResult> {
  private final TaskImpl<TResult> mTask = new TaskImpl<>();

  public Task<TResult> getTask() {
    return this.mTask;
  }

  public void setException(Exception exception) {
    this.mTask.setException(exception);
  }

  public void setResult(TResult tresult) {
    this.mTask.setResult(tresult);
  }

  public boolean trySetException(Exception exception) {
    return this.mTask.trySetException(exception);
  }

  public boolean trySetResult(TResult tresult) {
    return this.mTask.trySetResult(tresult);
  }
}
