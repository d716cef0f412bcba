/*
 * Passes tasks that are neither successful nor canceled to an OnFailureListener on the given
 * executor. The listener is checked under the lock before posting and again in FailureRunnable
 * under the same lock, so clearListener stops any delivery that has not started yet.
 */
package tasks;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

final class FailureDispatcher
  implements TaskListener
{
  private final Executor executor;

  @Nullable
  @GuardedBy("lock")
  private OnFailureListener listener;
  private final Object lock;

  public FailureDispatcher(Executor executor, OnFailureListener listener)
  {
    lock = new Object();
    this.executor = executor;
    this.listener = listener;
  }

  static OnFailureListener getListener(FailureDispatcher dispatcher)
  {
    return dispatcher.listener;
  }

  static Object getLock(FailureDispatcher dispatcher)
  {
    return dispatcher.lock;
  }

  @Override
  public final void clearListener()
  {
    synchronized (lock)
    {
      listener = null;
    }
  }

  @Override
  public final void onComplete(Task task)
  {
    // only failed tasks reach the failure listener
    if(!task.isSuccessful() && !task.isCanceled())
    {
      synchronized (lock)
      {
        if(listener == null)
          return;
      }
      // The task is posted, not its exception; FailureRunnable reads the exception when it runs.
      executor.execute(new FailureRunnable(this, task));
    }
  }
}
