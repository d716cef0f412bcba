package tasks;

public interface OnFailureListener {
  void onComplete(Exception exception);
}
