/*
 * Shows the user's own profile screen as a three-page pager driven by a tab strip. Page 0 is an
 * empty fragment whose tab is restyled as a "<" back button, page 1 shows InfosFragment and page 2
 * shows LoisirFragment. A custom tab listener replaces the one the tab strip installs for the
 * pager: tab 0 closes the activity, while tabs 1 and 2 swap label styles and then move the pager.
 * The screen opens on page 1, or on page 2 when the launching intent carries "tab" = "hobbies".
 */
package love.waiter.android;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;

import love.waiter.android.common.ActivitiesHelper;
import love.waiter.android.customView.CustomViewPager;
import love.waiter.android.fragments.InfosFragment;
import love.waiter.android.fragments.LoisirFragment;

public class InfosActivity extends AppCompatActivity {

    private static final String TAG = "InfosActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Status bar colour is applied before super.onCreate, so it is already set when the layout
        // is first shown.
        ActivitiesHelper.setStatusBarColor(this, R.color.waiter_black);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_infos);

        final CustomViewPager viewPager = findViewById(R.id.viewpager);

        SimpleFragmentPagerAdapter adapter = new SimpleFragmentPagerAdapter(this, getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        final TabLayout tabLayout = findViewById(R.id.tablayout);
        tabLayout.setupWithViewPager(viewPager);

        // Select the info page now, while the default listener from setupWithViewPager is still
        // attached, so the pager moves to page 1 and not to the empty page 0.
        tabLayout.getTabAt(1).select();

        // First tab acts as a back button
        TextView backTab = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab_item, null);
        backTab.setText("<");
        backTab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        backTab.setTextColor(ContextCompat.getColor(this, R.color.waiter_pink_1));
        backTab.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/quenda_medium.otf"));
        tabLayout.getTabAt(0).setCustomView(backTab);
        // The tab strip's first child is the LinearLayout holding the tab views, and its first
        // child is the back tab. Giving it weight 0.35 gives it a smaller share of the width than
        // tabs with a higher weight.
        LinearLayout tabItemLayout = (LinearLayout) ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(0);
        LinearLayout.LayoutParams tabItemLayoutParams = (LinearLayout.LayoutParams) tabItemLayout.getLayoutParams();
        tabItemLayoutParams.weight = 0.35f;
        tabItemLayout.setLayoutParams(tabItemLayoutParams);


        // Initial label styles match the "page 1 selected" branch of the listener below: 20sp with
        // pink_1 for the active tab, and 18sp with pink_3 for the other.
        final TextView tab1 = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab_item, null);
        tab1.setText(getString(R.string.my_infos));
        tab1.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/quenda_medium.otf"));
        tab1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        tab1.setTextColor(ContextCompat.getColor(this, R.color.waiter_pink_1));
        tabLayout.getTabAt(1).setCustomView(tab1);

        final TextView tab2 = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab_item, null);
        tab2.setText(getString(R.string.my_hobbies));
        tab2.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/quenda_medium.otf"));
        tab2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tab2.setTextColor(ContextCompat.getColor(this, R.color.waiter_pink_3));
        tabLayout.getTabAt(2).setCustomView(tab2);


        // Removing the listener that setupWithViewPager added leaves only the one below to move
        // the pager. Otherwise tapping tab 0 would still scroll to the empty page.
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override public void onTabSelected(TabLayout.Tab tab) {
                Log.d(TAG, "viewPager.getCurrentItem()=" + viewPager.getCurrentItem());
                Log.d(TAG, "" + tab.getPosition());
                // Tab 0 skips super.onTabSelected, so the pager never moves. Instead it calls the
                // activity's own onBackPressed through InfosActivity.super, which closes the
                // screen.
                if (tab.getPosition() == 0) {
                    InfosActivity.super.onBackPressed();
                } else {
                    if (tab.getPosition() == 1){
                        tab1.setTextColor(ContextCompat.getColor(InfosActivity.this, R.color.waiter_pink_1));
                        tab1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

                        tab2.setTextColor(ContextCompat.getColor(InfosActivity.this, R.color.waiter_pink_3));
                        tab2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    } else if (tab.getPosition() == 2){
                        tab1.setTextColor(ContextCompat.getColor(InfosActivity.this, R.color.waiter_pink_3));
                        tab1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                        tab2.setTextColor(ContextCompat.getColor(InfosActivity.this, R.color.waiter_pink_1));
                        tab2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    }
                    // The inherited ViewPagerOnTabSelectedListener sets the pager's current item
                    // to the tab's position. It runs only after both labels are restyled.
                    super.onTabSelected(tab);
                }
            }
            // Nothing happens on unselect or reselect, because each selection restyles both labels
            // itself.
            @Override public void onTabUnselected(TabLayout.Tab tab) {}
            @Override public void onTabReselected(TabLayout.Tab tab) {}
        });

        // Any other value, or no extra at all, leaves page 1 selected. Selecting tab 2 here goes
        // through the custom listener, so the labels swap styles as well.
        if (getIntent().getStringExtra("tab") != null){
            if (getIntent().getStringExtra("tab").equals("hobbies")){
                tabLayout.getTabAt(2).select();
            }
        }


    }

    /**
     * Builds the fragment for each pager position. A new fragment is created only when the manager
     * asks getItem for a position.
     */
    public class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {

        private Context mContext;

        public SimpleFragmentPagerAdapter(Context context, FragmentManager fragmentManager) {
            super(fragmentManager);
            mContext = context;
        }

        @Override
        public Fragment getItem(int i) {
            // Position 0 returns a blank Fragment, because its tab is intercepted as a back button
            // and is not reached by tab selection.
            if (i == 0){
                return new Fragment();
            } else if (i == 1){
                return new InfosFragment();
            } else {
                return new LoisirFragment();
            }
        }

        @Override
        public int getCount() {
            // Must stay 3: onCreate customises tabs 0 to 2 through getTabAt, which returns null
            // for a tab that does not exist.
            return 3;
        }
    }

}
