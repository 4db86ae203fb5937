/*
 * PagerAdapter over fixed arrays of prebuilt views and titles: page n is views[n] titled
 * titles[n]. A page is attached to the ViewPager when it is instantiated and detached when it is
 * destroyed. count must not exceed either array's length, or getPageTitle and instantiateItem
 * throw.
 */
package renvania.musicplayer.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class ViewPagerAdapter extends PagerAdapter {

    int count;
    String[] titles;
    View[] views;

    public ViewPagerAdapter(int count, String[] titles, View[] views) {
        this.count = count;
        this.titles = titles;
        this.views = views;
    }

    @Override
    public int getCount() {

        return count;
    }

    @Override public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    /**
     * The container is cast to ViewPager, so this adapter only works inside one. The view itself
     * is returned as the page key.
     */
    @Override public Object instantiateItem(ViewGroup container, int position) {
        View item = getPageView(position);
        ((ViewPager) container).addView(item, 0);
        return item;
    }

    @Override public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    /**
     * Since instantiateItem returns the view itself, an identity check matches a page to its key.
     */
    @Override public boolean isViewFromObject(View view, Object object) {
        return view == ((View) object);
    }

    public View getPageView(int position) {
        return views[position];
    }

}
