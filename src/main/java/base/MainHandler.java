package base;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler bound to the given looper, used to run task listeners on the main thread.
 */
public class MainHandler extends Handler {
    public MainHandler(Looper looper) {
        super(looper);
    }
}
