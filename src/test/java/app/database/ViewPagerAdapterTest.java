/*
 * Checks that ViewPagerAdapter attaches views added after it is set on a ViewPager and reports
 * their positions. It also checks that removing a view detaches it and shifts the remaining views
 * down.
 */
package app.database;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewPagerAdapterTest {
    @Test
    public void addedViewsAreShownAndARemovedViewIsDropped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        activity.setContentView(pager);
        ViewPagerAdapter adapter = new ViewPagerAdapter(activity);
        pager.setAdapter(adapter);
        TextView first = new TextView(activity), second = new TextView(activity);
        adapter.addView(first);
        adapter.addView(second);
        // The pager takes the new pages only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(pager, first.getParent());
        assertSame(pager, second.getParent());
        assertEquals(1, adapter.getItemPosition(second));
        adapter.removeViewAt(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(first.getParent());
        // A removed view gets POSITION_NONE, so the pager drops its page; the second view moves to
        // index 0 and stays attached.
        assertEquals(PagerAdapter.POSITION_NONE, adapter.getItemPosition(first));
        assertSame(second, adapter.getView(0));
        assertSame(pager, second.getParent());
    }
}
