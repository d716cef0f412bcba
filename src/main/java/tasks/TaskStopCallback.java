/*
 * Ties listeners to an Activity's lifecycle fragment under the key "TaskOnStopCallback". When the
 * activity stops, it calls clearListener on every registered listener that is still reachable,
 * then empties the list, so later deliveries find no listener. getOrCreate reuses the instance
 * already on the fragment. The weak references do not keep listeners alive.
 */
package tasks;

import android.app.Activity;

import com.google.android.gms.common.api.internal.LifecycleCallback;
import com.google.android.gms.common.api.internal.LifecycleFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

final class TaskStopCallback extends LifecycleCallback
{
  private final List<WeakReference<TaskListener>> callbacks = new ArrayList<>();

  private TaskStopCallback(LifecycleFragment fragment)
  {
    super(fragment);
    // Registering in the constructor is what lets getOrCreate find this instance on later calls.
    mLifecycleFragment.addCallback("TaskOnStopCallback", this);
  }

  public static TaskStopCallback getOrCreate(Activity activity)
  {
    LifecycleFragment fragment = LifecycleCallback.getFragment(activity);
    TaskStopCallback callback = fragment.getCallbackOrNull("TaskOnStopCallback", TaskStopCallback.class);
    if(callback == null)
      callback = new TaskStopCallback(fragment);
    return callback;
  }

  @Override
  public final void onStop()
  {
    synchronized (callbacks)
    {
      for (WeakReference<TaskListener> reference : callbacks)
      {
        TaskListener listener = reference.get();
        if(listener != null)
          listener.clearListener();
      }
      callbacks.clear();
    }
  }

  public final void addCallback(TaskListener listener)
  {
    // The same lock as onStop, so an add cannot interleave with the clearing loop.
    synchronized (callbacks)
    {
      callbacks.add(new WeakReference<>(listener));
    }
  }
}
