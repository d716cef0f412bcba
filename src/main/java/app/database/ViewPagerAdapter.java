/*
 * Feeds a ViewPager from a list of views kept in the order they were added; each page object is
 * the view itself. addView and removeViewAt change the list and call notifyDataSetChanged. After
 * that, getItemPosition returns POSITION_NONE for views no longer in the list, so the pager
 * destroys their pages.
 */
package app.database;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {
    private static final String TAG = "p";

    private Context context;
    private List<View> views;

    public ViewPagerAdapter(Context context) {
        this.context = context;
        this.views = new ArrayList<>();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public int getCount() {
        return this.views.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Compares by identity, so a view that is still in the list keeps its current index.
        for (int i=0; i<getCount(); ++i) {
            if (object == this.views.get(i)) {
                return i;
            }
        }
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = this.views.get(position);
        try {
            // A position past the child count would make addView throw, so the view is appended
            // instead; for example, position 3 with one child appends.
            if (position > container.getChildCount()) {
                container.addView(view);
            } else {
                container.addView(view, position);
            }
        } catch (Exception e) {
            // Any exception from addView is printed, and the view is still returned as the page.
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public void addView(View view) {
        this.views.add(view);
        notifyDataSetChanged();
    }

    public View getView(int position) {
        return this.views.get(position);
    }

    public void removeViewAt(int position) {
        Log.d(TAG, "removeView() = " + position);
        this.views.remove(position);
        notifyDataSetChanged();
    }
}
