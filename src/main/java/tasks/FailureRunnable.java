package tasks;

import com.google.android.gms.common.internal.Preconditions;

/**
 * Runs on the executor. A failed task's exception is checked to be set before it
 * reaches the listener.
 */
final class FailureRunnable
  implements Runnable
{
  final FailureDispatcher dispatcher;
  final Task task;

  FailureRunnable(FailureDispatcher dispatcher, Task task)
  {
    this.dispatcher = dispatcher;
    this.task = task;
  }

  @Override
  public final void run()
  {
    // Re-checked under the lock, since the listener may have been cleared after posting.
    synchronized (FailureDispatcher.getLock(dispatcher))
    {
      if (FailureDispatcher.getListener(dispatcher) != null)
        FailureDispatcher.getListener(dispatcher).onComplete(Preconditions.checkNotNull(task.getException()));

      return;
    }
  }
}
