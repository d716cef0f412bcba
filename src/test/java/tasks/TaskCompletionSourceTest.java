/*
 * Robolectric tests of TaskCompletionSource and its Task. Listeners tied to an Activity run only
 * once the main looper is idled, and the first outcome is final. A failure skips a listener whose
 * Activity has stopped but still reaches one added afterwards. Listener calls are gathered in
 * calls and compared as a list string.
 */
package tasks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskCompletionSourceTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();

    @Test
    public void listenersRunOnTheMainThreadAndASecondResultThrows() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        TaskCompletionSource<Integer> source = new TaskCompletionSource<>();
        Task<Integer> task = source.getTask();
        task.addOnSuccessListener(controller.get(), result -> calls.add("success " + result));
        task.addOnFailureListener(controller.get(), exception -> calls.add("failure"));
        task.addOnCompleteListener(done -> calls.add("complete " + done.isSuccessful()));
        source.setResult(5);
        // setResult only queues the listeners. They run when the looper is idled, success before
        // complete, and the failure listener never runs.
        assertTrue(calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[success 5, complete true]", calls.toString());
        // Once the task is done, trySetResult answers false, setResult throws with the first
        // outcome in its message, and the result stays 5.
        assertFalse(source.trySetResult(6));
        try {
            source.setResult(6);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Complete with: result 5", e.getMessage());
        }
        assertEquals(5, (int) task.getResult());
    }

    @Test
    public void failuresReachFailureListenersButNotAfterTheActivityStops() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        source.getTask().addOnFailureListener(controller.get(), exception -> calls.add("first " + exception.getMessage()));
        // The listener's Activity is stopped before the failure, so it must never be called.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        source.setException(new RuntimeException("boom"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isEmpty());

        // A listener added after the failure is still called with the stored exception.
        source.getTask().addOnFailureListener(Robolectric.buildActivity(Activity.class).setup().get(), exception -> calls.add("late " + exception.getMessage()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[late boom]", calls.toString());
        assertFalse(source.getTask().isSuccessful());
        try {
            source.setException(new RuntimeException("again"));
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Complete with: failure", e.getMessage());
        }
    }
}
