/*
 * Declares the read side of an asynchronous operation: whether it is complete, successful or
 * canceled, its result or exception, and how to register completion, success and failure
 * listeners. The completion listener comes with and without an executor, while the success and
 * failure listeners take an Activity.
 */
package tasks;

import android.app.Activity;

import java.util.concurrent.Executor;

public abstract class Task<TResult> {
  public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> onCompleteListener);

  public abstract Task<TResult> addOnCompleteListenerWithExecutor(Executor executor, OnCompleteListener<TResult> onCompleteListener);

  public abstract Task<TResult> addOnFailureListener(Activity activity, OnFailureListener onFailureListener);

  public abstract Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> onSuccessListener);

  public abstract Exception getException();

  public abstract TResult getResult();

  public abstract <X extends Throwable> TResult getResultOrThrow(Class<X> cls);

  public abstract boolean isCanceled();

  public abstract boolean isComplete();

  public abstract boolean isSuccessful();
}
