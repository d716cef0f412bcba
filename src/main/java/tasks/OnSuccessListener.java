package tasks;

public interface OnSuccessListener<TResult> {
  void onComplete(TResult result);
}
