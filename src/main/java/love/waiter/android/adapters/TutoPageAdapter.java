/*
 * Supplies a view pager with the tutorial's pages. Each position from 0 to PAGES − 1 gets a new
 * TutoFragment, built from that position and the gender and looking-for values fixed at
 * construction.
 */
package love.waiter.android.adapters;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import love.waiter.android.fragments.Tuto.TutoFragment;

/** The 8 pages of the app tutorial. */
public class TutoPageAdapter extends FragmentPagerAdapter {

    public static final int PAGES = 8;

    private final String gender;
    private final String lookingFor;

    public TutoPageAdapter(FragmentManager fm, String gender, String lookingFor, Context context) {
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page on screen reaches the resumed
        // state, and neighbouring pages stop at started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.gender = gender;
        this.lookingFor = lookingFor;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return TutoFragment.newInstance(position, gender, lookingFor);
    }

    @Override
    public int getCount() {
        return PAGES;
    }
}
