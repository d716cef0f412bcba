package tasks;

import android.app.Activity;

import com.google.android.gms.common.api.internal.LifecycleCallback;
import com.google.android.gms.common.api.internal.LifecycleFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance per Activity, kept in its lifecycle fragment under the tag "TaskOnStopCallback". On
 * stop it clears the listeners it holds.
 */
final class TaskStopCallback extends LifecycleCallback
{
  private final List callbacks = new ArrayList();

  private TaskStopCallback(LifecycleFragment lifecyclefragment)
  {
    super(lifecyclefragment);
    // Registering under the tag lets getOrCreate find this instance again.
    mLifecycleFragment.addCallback("TaskOnStopCallback", this);
  }

  public static TaskStopCallback getOrCreate(Activity activity)
  {
    LifecycleFragment lifecyclefragment = LifecycleCallback.getFragment(activity);
    TaskStopCallback taskstopcallback = lifecyclefragment.getCallbackOrNull("TaskOnStopCallback", TaskStopCallback.class);
    if(taskstopcallback == null)
      taskstopcallback = new TaskStopCallback(lifecyclefragment);
    return taskstopcallback;
  }

  /**
   * Clears every listener still reachable, then forgets them all, so listeners added before a stop
   * get no call after it.
   */
  @Override
  public final void onStop()
  {
    synchronized (callbacks)
    {
      for (WeakReference weakreference : (List<WeakReference>) callbacks)
      {
        TaskListener tasklistener = (TaskListener)weakreference.get();
        if(tasklistener != null)
          tasklistener.clearListener();
      }
      callbacks.clear();
    }
  }

  public final void addCallback(TaskListener tasklistener)
  {
    synchronized (callbacks)
    {
      // Weak references keep this list from holding dispatchers alive. The lock covers additions
      // from any thread.
      callbacks.add(new WeakReference(tasklistener));
    }
  }
}
