package tasks;

import common.ExceptionWrapper;

/**
 * Runs on the executor. The task's exception passes through ExceptionWrapper.wrap before it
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
        FailureDispatcher.getListener(dispatcher).onComplete(ExceptionWrapper.wrap(task.getException()));

      return;
    }
  }
}
