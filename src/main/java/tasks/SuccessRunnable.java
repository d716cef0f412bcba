/*
 * Calls the dispatcher's listener with the task's result while holding the dispatcher's lock, so
 * clearListener waits for the callback to finish. It checks again for null because the listener
 * may have been cleared after posting.
 */
package tasks;

final class SuccessRunnable
  implements Runnable
{
  final SuccessDispatcher dispatcher;
  final Task task;

  SuccessRunnable(SuccessDispatcher dispatcher, Task task)
  {
    this.dispatcher = dispatcher;
    this.task = task;
  }

  @Override
  public final void run()
  {
    synchronized (SuccessDispatcher.getLock(dispatcher))
    {
      if (SuccessDispatcher.getListener(dispatcher) != null)
        SuccessDispatcher.getListener(dispatcher).onComplete(task.getResult());

      return;
    }
  }
}
