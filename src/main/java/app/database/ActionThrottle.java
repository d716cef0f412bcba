/*
 * Remembers when an action was last marked, in a static field shared through a lazily created
 * singleton, and reports expired once more than 5000 ms have passed since then.
 */
package app.database;

public class ActionThrottle {
    private static ActionThrottle instance;
    private static long lastActionTime = 0;

    public static synchronized ActionThrottle getInstance() {
        if (instance == null)
            instance = new ActionThrottle();
        return instance;
    }

    public boolean isExpired() {
        return (System.currentTimeMillis() - lastActionTime > 5000);
    }

    public void reset() {
        lastActionTime = 0;
    }

    public void markAction() {
        lastActionTime = System.currentTimeMillis();
    }
}
