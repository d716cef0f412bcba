/*
 * Passes a finished task to an OnCompleteListener on the given executor. onComplete checks the
 * listener under the lock before posting, and CompleteRunnable checks it again under the same
 * lock. So a clearListener call in between stops the callback. The static accessors let the
 * runnable reach the listener and lock.
 */
package tasks;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

final class CompleteDispatcher
  implements TaskListener
{
  private final Executor executor;

  @GuardedBy("lock")
  @Nullable
  private OnCompleteListener listener;
  private final Object lock;

  public CompleteDispatcher(Executor executor, OnCompleteListener listener)
  {
    lock = new Object();
    this.executor = executor;
    this.listener = listener;
  }

  static OnCompleteListener getListener(CompleteDispatcher dispatcher)
  {
    return dispatcher.listener;
  }

  static Object getLock(CompleteDispatcher dispatcher)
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
    synchronized (lock)
    {
      if(listener == null)
        return;
    }
    executor.execute(new CompleteRunnable(this, task));
  }
}
