/*
 * Holds TaskListeners until dispatch hands them a finished task. Each listener is removed as it is
 * called, so it gets at most one dispatch. A dispatch that starts while another is draining
 * returns at once, and the running drain also serves listeners added meanwhile.
 */
package tasks;

import java.util.ArrayDeque;
import java.util.Queue;

import javax.annotation.concurrent.GuardedBy;

final class ListenerQueue
{
  @GuardedBy("lock")
  private boolean draining;
  private final Object lock = new Object();

  @GuardedBy("lock")
  private Queue<TaskListener> queue;

  public final void dispatch(Task task)
  {
    synchronized (lock)
    {
      if(queue == null || draining)
        return;
      draining = true;
    }
    while (true)
    {
      TaskListener listener;
      synchronized (lock)
      {
        listener = queue.poll();
        if(listener == null)
        {
          draining = false;
          return;
        }
      }
      // Called outside the lock, so a listener can enqueue or dispatch without blocking.
      listener.onComplete(task);
    }
  }

  public final void enqueue(TaskListener listener)
  {
    synchronized (lock)
    {
      if(queue == null)
        queue = new ArrayDeque<>();
      queue.add(listener);
    }
  }
}
