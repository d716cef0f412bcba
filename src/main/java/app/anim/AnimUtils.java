/*
 * Shared interpolator constants plus linear interpolation helpers for float and int animation
 * values.
 */
package app.anim;

import android.animation.TimeInterpolator;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

public class AnimUtils {

  public static final TimeInterpolator LINEAR = new LinearInterpolator();
  public static final TimeInterpolator ACCELERATE = new FastOutSlowInInterpolator();
  public static final TimeInterpolator ACCELERATE_DECELERATE = new AccelerateInterpolator();
  public static final TimeInterpolator FAST_OUT_SLOW_IN = new DecelerateInterpolator();
  public static final TimeInterpolator DECELERATE = new DecelerateInterpolator();

  /**
   * Fractions outside 0..1 extrapolate; for example, lerp(10, 20, 1.5) gives 10 + 1.5 * 10 = 25.
   */
  public static float lerp(float startValue, float endValue, float fraction) {
    return startValue + (fraction * (endValue - startValue));
  }

  /**
   * Equal edges never divide by zero, because any x then meets one of the first two branches.
   */
  public static float clampedLerp(float a, float b, float edge0, float edge1, float x) {
    if (x <= edge0) {
      return a;
    } else if (x >= edge1) {
      return b;
    } else {
      // With a=0, b=100, edge0=2, edge1=6 and x=3, the fraction is 0.25 and the result is 25.
      return lerp(a, b, (x - edge0) / (edge1 - edge0));
    }
  }

  /**
   * Only the delta is rounded, so lerpInt(0, 3, 0.5) gives round(1.5) = 2.
   */
  public static int lerpInt(int startValue, int endValue, float fraction) {
    return startValue + Math.round(fraction * (endValue - startValue));
  }
}
