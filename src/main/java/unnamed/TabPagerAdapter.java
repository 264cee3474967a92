/*
 * Serves a caller-owned list of page fragments to a ViewPager, returning the stored instances as
 * pages and their titles as tab labels.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.LinkedList;

public class TabPagerAdapter extends FragmentPagerAdapter {

    /**
     * Kept by reference, not copied. FragmentPagerAdapter calls getItem only when its manager
     * holds no fragment for that position.
     */
    LinkedList<BasePageFragment>    tabs;

    public TabPagerAdapter(FragmentManager fm, LinkedList<BasePageFragment> tablist) {
        super(fm);
        tabs = tablist;
    }

    @Override
    public Fragment getItem(int position) {
        return getTab(position);
    }

    public BasePageFragment getTab(int position) {
        return tabs.get(position);
    }

    /**
     * Returns the fragment's own getPosition value, which need not match the index in this list.
     */
    public int getTabId(int position) {
        return tabs.get(position).getPosition();
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs.get(position).getTitle();
    }
}
