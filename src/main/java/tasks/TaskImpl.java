package tasks;

import android.app.Activity;

import java.util.concurrent.Executor;

/**
 * The task behind a TaskCompletionSource. It completes once, with a result or an exception, and
 * then hands itself to every listener queued before or after that.
 */
final class TaskImpl<TResult> extends Task<TResult> {
  private static final Executor MAIN_THREAD = new MainThreadExecutor();
  private final Object lock = new Object();
  private final ListenerQueue listeners = new ListenerQueue();
  private boolean complete;
  private TResult result;
  private Exception exception;

  @Override
  public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> onCompleteListener) {
    return addOnCompleteListenerWithExecutor(MAIN_THREAD, onCompleteListener);
  }

  @Override
  public Task<TResult> addOnCompleteListenerWithExecutor(Executor executor, OnCompleteListener<TResult> onCompleteListener) {
    return add(null, new CompleteDispatcher(executor, onCompleteListener));
  }

  @Override
  public Task<TResult> addOnFailureListener(Activity activity, OnFailureListener onFailureListener) {
    return add(activity, new FailureDispatcher(MAIN_THREAD, onFailureListener));
  }

  @Override
  public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> onSuccessListener) {
    return add(activity, new SuccessDispatcher(MAIN_THREAD, onSuccessListener));
  }

  /**
   * A listener added with an activity is cleared when that activity stops.
   */
  private Task<TResult> add(Activity activity, TaskListener listener) {
    listeners.enqueue(listener);
    if (activity != null)
      TaskStopCallback.getOrCreate(activity).addCallback(listener);
    flushIfComplete();
    return this;
  }

  @Override
  public Exception getException() {
    synchronized (lock) {
      return exception;
    }
  }

  @Override
  public TResult getResult() {
    synchronized (lock) {
      if (!complete)
        throw new IllegalStateException("Task is not yet complete");
      if (exception != null)
        throw new RuntimeException(exception);
      return result;
    }
  }

  @Override
  public <X extends Throwable> TResult getResultOrThrow(Class<X> cls) {
    return getResult();
  }

  @Override
  public boolean isCanceled() {
    return false;
  }

  @Override
  public boolean isComplete() {
    synchronized (lock) {
      return complete;
    }
  }

  @Override
  public boolean isSuccessful() {
    synchronized (lock) {
      return complete && exception == null;
    }
  }

  void setResult(TResult value) {
    if (!trySetResult(value))
      throw TaskCompletionException.fromCompletedTask(this);
  }

  void setException(Exception value) {
    if (!trySetException(value))
      throw TaskCompletionException.fromCompletedTask(this);
  }

  boolean trySetResult(TResult value) {
    return complete(value, null);
  }

  boolean trySetException(Exception value) {
    return complete(null, value);
  }

  /**
   * Completes the task once, then hands it to the queued listeners.
   */
  private boolean complete(TResult value, Exception failure) {
    synchronized (lock) {
      if (complete)
        return false;
      complete = true;
      result = value;
      exception = failure;
    }
    listeners.dispatch(this);
    return true;
  }

  private void flushIfComplete() {
    synchronized (lock) {
      if (!complete)
        return;
    }
    listeners.dispatch(this);
  }
}
