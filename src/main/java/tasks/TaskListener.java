/*
 * Internal callback for a finished task; TaskStopCallback calls clearListener to detach it.
 */
package tasks;

interface TaskListener<TResult>
{
    void clearListener();

    void onComplete(Task task);
}
