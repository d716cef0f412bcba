package tasks;

import java.util.ArrayDeque;
import java.util.Queue;

import javax.annotation.concurrent.GuardedBy;

/**
 * Holds listeners until dispatch. Each listener is polled once, so it runs at most once.
 */
final class ListenerQueue
{
  @GuardedBy("mLock")
  private boolean draining;
  private final Object lock = new Object();

  @GuardedBy("mLock")
  private Queue queue;

  public final void dispatch(Task task)
  {
    synchronized (lock)
    {
      // dispatch() before any enqueue does nothing. While another thread drains, this call
      // returns, and that thread's loop picks up listeners added meanwhile.
      if(queue == null || draining)
        return;
      draining = true;
    }
    while (true)
    {
      TaskListener tasklistener;
      synchronized (lock)
      {
        tasklistener = (TaskListener)queue.poll();
        if(tasklistener == null)
        {
          draining = false;
          return;
        }
      }
      // Called outside the lock, so a listener may enqueue more listeners without deadlock.
      tasklistener.onComplete(task);
    }
  }

  public final void enqueue(TaskListener tasklistener)
  {
    synchronized (lock)
    {
      if(queue == null)
        queue = new ArrayDeque<>();
      queue.add(tasklistener);
    }
  }
}
