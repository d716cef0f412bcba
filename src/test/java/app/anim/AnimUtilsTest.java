/*
 * Checks AnimUtils' interpolation helpers against worked numbers, and which Android interpolator
 * class each of its constants holds, under Robolectric so the Android classes can be built.
 */
package app.anim;

import static org.junit.Assert.*;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnimUtilsTest {
    @Test
    public void lerpsAsTheirCommentsSay() {
        // The factor 1.5 is not clamped: 0 + (10 − 0) × 1.5 gives 15.
        assertEquals(15f, AnimUtils.lerp(0, 10, 1.5f), 0);
        // Input 3 lies halfway between 2 and 4, so the result is halfway from 0 to 10; input 1
        // lies below the range and gives the start, 0; a zero-width range from 2 to 2 gives the
        // end, 10.
        assertEquals(5f, AnimUtils.clampedLerp(0, 10, 2, 4, 3), 0);
        assertEquals(0f, AnimUtils.clampedLerp(0, 10, 2, 4, 1), 0);
        assertEquals(10f, AnimUtils.clampedLerp(0, 10, 2, 2, 3), 0);
        // Halfway from 0 to 3 is 1.5, and the expected 2 shows a half is rounded up.
        assertEquals(2, AnimUtils.lerpInt(0, 3, 0.5f));
        assertTrue(AnimUtils.ACCELERATE instanceof FastOutSlowInInterpolator);
        assertTrue(AnimUtils.ACCELERATE_DECELERATE instanceof AccelerateInterpolator);
        assertTrue(AnimUtils.FAST_OUT_SLOW_IN instanceof DecelerateInterpolator);
        assertEquals(0.5f, AnimUtils.LINEAR.getInterpolation(0.5f), 0);
    }
}
