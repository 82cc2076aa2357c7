/*
 * Supplies the two pages of the main pager: position 0 is a new OwnPacksFragment, and any other
 * position is a new ExploreFragment.
 */
package io.dorrolor.stickery.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import io.dorrolor.stickery.fragments.ExploreFragment;
import io.dorrolor.stickery.fragments.OwnPacksFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {

        if (position == 0)
            return new OwnPacksFragment();

        return new ExploreFragment();
    }

    @Override
    public int getCount() {
        // Fixed at 2 pages, matching the two cases in getItem.
        return 2;
    }

}
