/*
 * Passes successful tasks to an OnSuccessListener on the given executor. The listener is checked
 * under the lock before posting, and SuccessRunnable checks it again under the same lock. So
 * clearListener stops any delivery that has not started yet.
 */
package tasks;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

final class SuccessDispatcher
  implements TaskListener
{
  private final Executor executor;

  @Nullable
  @GuardedBy("lock")
  private OnSuccessListener listener;
  private final Object lock;

  public SuccessDispatcher(Executor executor, OnSuccessListener listener)
  {
    lock = new Object();
    this.executor = executor;
    this.listener = listener;
  }

  static OnSuccessListener getListener(SuccessDispatcher dispatcher)
  {
    return dispatcher.listener;
  }

  static Object getLock(SuccessDispatcher dispatcher)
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
    if(task.isSuccessful())
    {
      synchronized (lock)
      {
        if(listener == null)
          return;
      }
      executor.execute(new SuccessRunnable(this, task));
    }
  }
}
