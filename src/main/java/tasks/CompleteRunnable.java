/*
 * Runs on the dispatcher's executor and calls the listener while holding the dispatcher's lock, so
 * clearListener waits until the callback returns. It checks again for null because the listener
 * may have been cleared after posting.
 */
package tasks;

final class CompleteRunnable implements Runnable {
  final CompleteDispatcher dispatcher;
  final Task task;

  CompleteRunnable(CompleteDispatcher dispatcher, Task task) {
    this.dispatcher = dispatcher;
    this.task = task;
  }

  @Override
  public final void run() {
    synchronized (CompleteDispatcher.getLock(dispatcher)) {
      if (CompleteDispatcher.getListener(dispatcher) != null)
        CompleteDispatcher.getListener(dispatcher).onComplete(task);

      return;
    }
  }
}
