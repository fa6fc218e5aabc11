/*
 * Feeds a ViewPager eleven pages, each a separate inflation of the same option_page layout, titled
 * with its position number.
 */
package visualizer.colors;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.selrazo.visualizeroverlay.R;

public class InflatingBase extends PagerAdapter {
    public Context context;
    public LayoutInflater inflater;

    public InflatingBase(Context context) {
        this.context = context;
        inflater = (LayoutInflater)  context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * One page per option, 0 to 10.
     */
    @Override
    public int getCount() {
        return 11;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so an identity comparison is
        // enough to match a page to its key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = inflater.inflate(R.layout.option_page, container, false);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key is the view that instantiateItem added, so the cast holds and this removal
        // undoes that add.
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return String.valueOf(position);
    }
}
