/*
 * Supplies a view pager with the selfie advice pages. Positions 0 to PAGES − 1 each map to a
 * TutoSelfieFragment for that position, which carries the gender and looking-for values fixed at
 * construction.
 */
package love.waiter.android.adapters;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import love.waiter.android.fragments.Tuto.TutoSelfieFragment;

/** The 5 pages of the selfie advice. */
public class TutoSelfiePageAdapter extends FragmentPagerAdapter {

    public static final int PAGES = 5;

    private final String gender;
    private final String lookingFor;

    public TutoSelfiePageAdapter(FragmentManager fm, String gender, String lookingFor, Context context) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.gender = gender;
        this.lookingFor = lookingFor;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when its fragment manager holds no fragment yet for
        // the position, so each page is built once and then reused.
        return TutoSelfieFragment.newInstance(position, gender, lookingFor);
    }

    @Override
    public int getCount() {
        return PAGES;
    }
}
