/*
 * Supplies a fixed, ordered set of fragments to a view pager, adding them through addFragment, and
 * gives the tab strip one icon per page instead of a title.
 */
package org.zalnevex.taxi.driver.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.utils.PagerSlidingTabStrip;

/**
 * Simple wrapper around FragmentPagerAdapter.
 */
public class MainPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.PageIconProvider
{
    /**
     * Indexed by page position, so icons exist for positions 0 to 2 only; a fourth fragment would
     * have no icon.
     */
    protected final int tabIcons[] = { R.drawable.tax_tab_call, R.drawable.tax_tab_map, R.drawable.tax_tab_log };
    protected ArrayList<Fragment> fragments = new ArrayList<Fragment>();

    public MainPagerAdapter(FragmentManager fm)
    {
        super(fm);
    }

    @Override
    public int getPageIconResId(int position)
    {
        return tabIcons[position];
    }

    /**
     * This does not notify observers, so a fragment added after the adapter is attached needs a
     * notifyDataSetChanged call from the caller.
     */
    public void addFragment(Fragment fragment)
    {
        fragments.add(fragment);
    }

    @Override
    public int getCount()
    {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position)
    {
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        // Every title is empty, so pages are told apart only by the icons from getPageIconResId.
        return "";
    }
}
