/*
 * Feeds a two-page tab pager. Page 0 is titled "Messages" and page 1 "Alerts", and each page is a
 * NotificationListFragment created from a one-based section number.
 */
package net.selbevo.android.appcenter.util;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import net.selbevo.android.appcenter.NotificationListFragment;

public class TabSectionsPageAdapter extends FragmentPagerAdapter {

    public TabSectionsPageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // fragments are numbered from 1
        position++;

        // getItem is called to instantiate the fragment for the given page.
        Log.d("tabs",Integer.toString(position));

        // Example: the Alerts tab at position 1 is created as section 2.
        return NotificationListFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        // Must agree with the cases in getPageTitle, which returns null for any position past 1.
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position)
        {
            case 0:
                return "Messages";
            case 1:
                return "Alerts";
            default:
                return null;
        }
    }
}
