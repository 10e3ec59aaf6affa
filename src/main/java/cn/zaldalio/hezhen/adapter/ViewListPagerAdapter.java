/*
 * Pages over a fixed list of ready-made Views. instantiateItem adds the view at a position to the
 * container and returns it as the page key, destroyItem removes it again, and isViewFromObject
 * matches the two by identity.
 */
package cn.zaldalio.hezhen.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ViewListPagerAdapter extends PagerAdapter {
    private List views;

    public ViewListPagerAdapter(List views) {
        this.views = views;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) views.get(position));
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // The inherited default returns POSITION_UNCHANGED, so notifyDataSetChanged does not
        // rebuild pages that have already been added.
        return super.getItemPosition(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View child = (View) views.get(position);
        container.addView(child);
        return child;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    @Override
    public void setPrimaryItem(View container, int position, Object object) {
    }
}
