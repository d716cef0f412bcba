/*
 * Runs each runnable on the main thread by posting it to a Handler on the main looper; execute
 * returns without waiting.
 */
package tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

final class MainThreadExecutor
  implements Executor
{
  private final Handler handler;

  public MainThreadExecutor()
  {
    handler = new Handler(Looper.getMainLooper());
  }

  @Override
  public final void execute(Runnable runnable)
  {
    handler.post(runnable);
  }
}
